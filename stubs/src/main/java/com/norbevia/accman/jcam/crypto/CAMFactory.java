/*
 * Stand-in for outside code: the CAM crypto library of the sign-in and crypto service, which
 * cannot be had. Used by com.norbevia.xts.baltic.security.NorbeviaCAM (encrypt, decrypt,
 * getHttpClient, signReportSpec, getRequestExternal, verifyUserCapabilities). It does the work
 * with the JDK (javax.crypto) instead of the service; it is not compatible with the real
 * service's data.
 */
package com.norbevia.accman.jcam.crypto;

import com.norbevia.accman.jcam.crypto.xml.GenericTrustedSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Entry point of the stand-in. All operations use keys derived from one secret:
 * <ul>
 * <li>The secret is the system property {@value #KEY_PROPERTY}. When it is absent or empty a
 * random secret made once per process is used, so nothing made elsewhere verifies. The
 * factory reads the setting in {@link #initialize}; the static helpers read it on each call.</li>
 * <li>Encryption key: SHA-256 of "XTS-CAM-AES" + NUL + secret (AES-256). Signing key: SHA-256 of
 * "XTS-CAM-HMAC" + NUL + secret (HMAC-SHA256). Each signature covers a purpose label and the
 * length-prefixed inputs, so a signature of one kind is never valid for another.</li>
 * </ul>
 * Data forms:
 * <ul>
 * <li>Encrypted data: 12 random IV bytes followed by the AES/GCM ciphertext with its 128-bit tag.
 * Changed or foreign ciphertext fails decryption with CAMCryptoException.</li>
 * <li>Protected report spec: the spec bytes unchanged, followed by the comment
 * <code>&lt;!--cam-signature:BASE64--&gt;</code> where BASE64 is the HMAC of the spec bytes. A
 * comment after the root element keeps an XML spec well-formed. The comment is written in
 * UTF-16 when the spec starts with a UTF-16 byte order mark or an evident UTF-16 '&lt;', otherwise
 * in US-ASCII (right for UTF-8 and the ISO-8859 family). See {@link #verifyProtectedSpec}.</li>
 * <li>Secure state token: the text <code>requestExternal=true;signature=BASE64</code> (or
 * <code>false</code>), BASE64 being the HMAC of the passport bytes and the flag text. Made by
 * {@link #createSecureStateToken}.</li>
 * <li>Trust token (user capabilities signature): BASE64 of the HMAC of the passport ID (UTF-8) and
 * the capabilities bytes. Made by {@link #signTrustToken}.</li>
 * </ul>
 */
public class CAMFactory
{
	/** System property holding the secret all keys derive from. */
	public static final String KEY_PROPERTY = "cam.crypto.key";

	/** Secret used when {@value #KEY_PROPERTY} is not set: random, made once per process. */
	private static final String DEFAULT_KEY = java.util.UUID.randomUUID().toString() + java.util.UUID.randomUUID();

	private static final String ROOT_ELEMENT = "initializeDocument";
	private static final String SERVICE_ELEMENT = "serviceID";

	private static final String PURPOSE_SPEC = "reportSpec";
	private static final String PURPOSE_STATE = "secureState";
	private static final String PURPOSE_TRUST = "trustToken";

	private static final String SIGNATURE_START = "<!--cam-signature:";
	private static final String SIGNATURE_END = "-->";
	private static final String STATE_FLAG = "requestExternal=";
	private static final String STATE_SIGNATURE = ";signature=";

	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Keys of this factory; null before initialize and after terminate. */
	private volatile Keys m_keys = null;

	public CAMFactory()
	{
	}

	/**
	 * Starts the factory. The document must be an XML <code>initializeDocument</code> with a
	 * non-empty <code>serviceID</code> (NorbeviaCAM sends
	 * <code>&lt;initializeDocument&gt;&lt;serviceID&gt;CC&lt;/serviceID&gt;&lt;/initializeDocument&gt;</code>).
	 */
	public void initialize(byte[] initDocument) throws CAMCryptoException
	{
		if (initDocument == null)
		{
			throw new CAMCryptoException("no initialize document");
		}
		Element root;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(initDocument)).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new CAMCryptoException("initialize document is not readable XML", e);
		}
		if (!ROOT_ELEMENT.equals(root.getTagName()))
		{
			throw new CAMCryptoException("initialize document root is not " + ROOT_ELEMENT);
		}
		NodeList services = root.getElementsByTagName(SERVICE_ELEMENT);
		if (services.getLength() == 0 || services.item(0).getTextContent().trim().length() == 0)
		{
			throw new CAMCryptoException("initialize document has no " + SERVICE_ELEMENT);
		}
		m_keys = Keys.fromSetting();
	}

	/** Stops the factory; later create calls fail. */
	public void terminate()
	{
		m_keys = null;
	}

	public EncryptingSession createEncryptingSession() throws CAMCryptoException
	{
		final Keys keys = keys();
		return new EncryptingSession()
		{
			public byte[] encryptData(byte[] data) throws CAMCryptoException
			{
				if (data == null)
				{
					throw new CAMCryptoException("no data to encrypt");
				}
				byte[] iv = new byte[IV_LENGTH];
				RANDOM.nextBytes(iv);
				try
				{
					Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
					cipher.init(Cipher.ENCRYPT_MODE, keys.aes, new GCMParameterSpec(TAG_BITS, iv));
					byte[] sealed = cipher.doFinal(data);
					byte[] result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
					System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
					return result;
				}
				catch (GeneralSecurityException e)
				{
					throw new CAMCryptoException("encryption failed", e);
				}
			}

			public byte[] decryptData(byte[] data) throws CAMCryptoException
			{
				if (data == null || data.length < IV_LENGTH + TAG_BITS / 8)
				{
					throw new CAMCryptoException("data is too short to be encrypted data");
				}
				try
				{
					Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
					cipher.init(Cipher.DECRYPT_MODE, keys.aes, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
					return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
				}
				catch (GeneralSecurityException e)
				{
					throw new CAMCryptoException("decryption failed: data changed or not encrypted with this key", e);
				}
			}
		};
	}

	/**
	 * A plain HttpClient for the given server; secure selects the https protocol. The port -1
	 * (none in the URL) stands for the protocol's default port.
	 */
	public HttpClient createHttpClient(String host, int port, boolean secure) throws CAMCryptoException
	{
		keys();
		if (host == null || host.length() == 0)
		{
			throw new CAMCryptoException("no host");
		}
		HostConfiguration hc = new HostConfiguration();
		try
		{
			hc.setHost(host, port, secure ? "https" : "http");
		}
		catch (RuntimeException e)
		{
			throw new CAMCryptoException("cannot configure host " + host + ":" + port, e);
		}
		HttpClient client = new HttpClient();
		client.setHostConfiguration(hc);
		return client;
	}

	public ReportSpecProtectionSession createReportSpecProtectionSession() throws CAMCryptoException
	{
		final Keys keys = keys();
		return new ReportSpecProtectionSession()
		{
			private byte[] m_spec = null;

			public void setSpec(byte[] spec) throws CAMCryptoException
			{
				if (spec == null)
				{
					throw new CAMCryptoException("no report spec");
				}
				m_spec = spec.clone();
			}

			public byte[] protectData() throws CAMCryptoException
			{
				if (m_spec == null)
				{
					throw new CAMCryptoException("setSpec was not called");
				}
				return protectSpec(keys, m_spec);
			}
		};
	}

	public SecureStateSession createSecureStateSession(byte[] passport, byte[] secureState) throws CAMCryptoException
	{
		final Keys keys = keys();
		final byte[] pp = (passport == null) ? null : passport.clone();
		final byte[] state = (secureState == null) ? null : secureState.clone();
		return new SecureStateSession()
		{
			public boolean verifySecureStateToken() throws CAMCryptoException
			{
				return readStateFlag(keys, pp, state) != null;
			}

			public boolean getRequestExternal() throws CAMCryptoException
			{
				return Boolean.TRUE.equals(readStateFlag(keys, pp, state));
			}
		};
	}

	public GenericTrustedSession createGenericTrustedSession() throws CAMCryptoException
	{
		final Keys keys = keys();
		return new GenericTrustedSession()
		{
			public boolean verifyTrustToken(byte[] token, byte[] data, String passportID) throws CAMCryptoException
			{
				if (token == null || data == null)
				{
					return false;
				}
				byte[] given = decode(new String(token, StandardCharsets.US_ASCII));
				return given != null && MessageDigest.isEqual(given, trustMac(keys, data, passportID));
			}
		};
	}

	/**
	 * Makes a secure state token for the passport (taken as UTF-8 bytes), signed with the key of
	 * the current {@value #KEY_PROPERTY} setting.
	 */
	public static String createSecureStateToken(String passport, boolean requestExternal)
	{
		String flag = STATE_FLAG + requestExternal;
		byte[] mac = Keys.fromSetting().mac(PURPOSE_STATE, passport.getBytes(StandardCharsets.UTF_8), flag.getBytes(StandardCharsets.US_ASCII));
		return flag + STATE_SIGNATURE + Base64.getEncoder().encodeToString(mac);
	}

	/**
	 * Makes the signature text for a user capabilities document (the exact XML text that is
	 * verified, taken as UTF-8 bytes) and passport ID, with the key of the current
	 * {@value #KEY_PROPERTY} setting.
	 */
	public static String signTrustToken(String userCapabilities, String passportID)
	{
		byte[] mac = trustMac(Keys.fromSetting(), userCapabilities.getBytes(StandardCharsets.UTF_8), passportID);
		return Base64.getEncoder().encodeToString(mac);
	}

	/**
	 * True when the bytes are a spec protected by protectData with the key of the current
	 * {@value #KEY_PROPERTY} setting, unchanged.
	 */
	public static boolean verifyProtectedSpec(byte[] protectedSpec)
	{
		if (protectedSpec == null)
		{
			return false;
		}
		Charset cs = commentCharset(protectedSpec);
		String text = new String(protectedSpec, cs);
		int start = text.lastIndexOf(SIGNATURE_START);
		if (start < 0 || !text.endsWith(SIGNATURE_END))
		{
			return false;
		}
		byte[] given = decode(text.substring(start + SIGNATURE_START.length(), text.length() - SIGNATURE_END.length()));
		int commentLength = text.substring(start).getBytes(cs).length;
		byte[] spec = Arrays.copyOf(protectedSpec, protectedSpec.length - commentLength);
		return given != null && MessageDigest.isEqual(given, Keys.fromSetting().mac(PURPOSE_SPEC, spec));
	}

	private Keys keys() throws CAMCryptoException
	{
		Keys keys = m_keys;
		if (keys == null)
		{
			throw new CAMCryptoException("CAM factory is not initialized");
		}
		return keys;
	}

	private static byte[] protectSpec(Keys keys, byte[] spec)
	{
		String comment = SIGNATURE_START + Base64.getEncoder().encodeToString(keys.mac(PURPOSE_SPEC, spec)) + SIGNATURE_END;
		byte[] tail = comment.getBytes(commentCharset(spec));
		byte[] result = Arrays.copyOf(spec, spec.length + tail.length);
		System.arraycopy(tail, 0, result, spec.length, tail.length);
		return result;
	}

	/** UTF-16 (big or little endian) when the bytes evidently are, else US-ASCII. */
	private static Charset commentCharset(byte[] b)
	{
		if (b.length >= 2)
		{
			if ((b[0] == (byte) 0xFE && b[1] == (byte) 0xFF) || (b[0] == 0 && b[1] == '<'))
			{
				return StandardCharsets.UTF_16BE;
			}
			if ((b[0] == (byte) 0xFF && b[1] == (byte) 0xFE) || (b[0] == '<' && b[1] == 0))
			{
				return StandardCharsets.UTF_16LE;
			}
		}
		return StandardCharsets.US_ASCII;
	}

	/**
	 * The request-external flag of a secure state token that verifies for the passport, or null
	 * when it does not (absent, malformed, or not signed with this key for this passport).
	 */
	private static Boolean readStateFlag(Keys keys, byte[] passport, byte[] state)
	{
		if (passport == null || state == null)
		{
			return null;
		}
		String text = new String(state, StandardCharsets.US_ASCII).trim();
		int sep = text.indexOf(STATE_SIGNATURE);
		if (sep < 0)
		{
			return null;
		}
		String flag = text.substring(0, sep);
		Boolean value;
		if (flag.equals(STATE_FLAG + "true"))
		{
			value = Boolean.TRUE;
		}
		else if (flag.equals(STATE_FLAG + "false"))
		{
			value = Boolean.FALSE;
		}
		else
		{
			return null;
		}
		byte[] given = decode(text.substring(sep + STATE_SIGNATURE.length()));
		byte[] expected = keys.mac(PURPOSE_STATE, passport, flag.getBytes(StandardCharsets.US_ASCII));
		return (given != null && MessageDigest.isEqual(given, expected)) ? value : null;
	}

	private static byte[] trustMac(Keys keys, byte[] data, String passportID)
	{
		byte[] pid = ((passportID == null) ? "" : passportID).getBytes(StandardCharsets.UTF_8);
		return keys.mac(PURPOSE_TRUST, pid, data);
	}

	/** Base64 text (line breaks and surrounding blanks allowed) to bytes; null if not Base64. */
	private static byte[] decode(String text)
	{
		try
		{
			return Base64.getMimeDecoder().decode(text.trim());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/** The encryption and signing keys derived from the secret. */
	private static final class Keys
	{
		final SecretKeySpec aes;
		final SecretKeySpec hmac;

		private Keys(String secret)
		{
			aes = new SecretKeySpec(digest("XTS-CAM-AES\0" + secret), "AES");
			hmac = new SecretKeySpec(digest("XTS-CAM-HMAC\0" + secret), "HmacSHA256");
		}

		static Keys fromSetting()
		{
			String secret = System.getProperty(KEY_PROPERTY);
			return new Keys((secret == null || secret.length() == 0) ? DEFAULT_KEY : secret);
		}

		private static byte[] digest(String text)
		{
			try
			{
				return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			}
			catch (GeneralSecurityException e)
			{
				throw new IllegalStateException("SHA-256 is not available", e);
			}
		}

		/** HMAC of the purpose label and each part, every one preceded by its 4-byte length. */
		byte[] mac(String purpose, byte[]... parts)
		{
			ByteArrayOutputStream input = new ByteArrayOutputStream();
			writePart(input, purpose.getBytes(StandardCharsets.US_ASCII));
			for (byte[] part : parts)
			{
				writePart(input, part);
			}
			try
			{
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(hmac);
				return mac.doFinal(input.toByteArray());
			}
			catch (GeneralSecurityException e)
			{
				throw new IllegalStateException("HmacSHA256 is not available", e);
			}
		}

		private static void writePart(ByteArrayOutputStream out, byte[] part)
		{
			int n = part.length;
			out.write(n >>> 24);
			out.write(n >>> 16);
			out.write(n >>> 8);
			out.write(n);
			out.write(part, 0, n);
		}
	}
}
