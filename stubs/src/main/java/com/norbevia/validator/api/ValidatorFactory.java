// Stand-in for outside code: the Norbevia validator library API (com.norbevia.validator.api),
// which no Maven registry serves. Used by baltic/validation and ext Validator.
package com.norbevia.validator.api;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates rules documents and verify sessions.
 * <p>
 * Option 0 (put(0, true)) makes a rules document mandatory: loading a namespace for which no
 * import resolver has a document then fails instead of giving a document without rules.
 * <p>
 * Values of parameters marked sign="true" are signed with HMAC-SHA256. The key is the UTF-8 text
 * of the system property com.norbevia.validator.secret when set, else random bytes drawn once per
 * process (signed values then verify only in the process that signed them).
 */
public class ValidatorFactory
{
	static final String SECRET_PROPERTY = "com.norbevia.validator.secret";
	private static final String HMAC = "HmacSHA256";
	private static SecretKeySpec s_key = null;

	private final List<IImportResolver> m_resolvers = new ArrayList<IImportResolver>();
	private boolean m_mandatory = false;

	private ValidatorFactory()
	{
	}

	public static ValidatorFactory newInstance() throws ValidatorException
	{
		// check once that signing works here
		newMac();
		return new ValidatorFactory();
	}

	/**
	 * Sets an option; 0 is "a rules document is mandatory". Other options are ignored.
	 */
	public void put(int option, boolean value)
	{
		if (option == 0)
		{
			m_mandatory = value;
		}
	}

	public void addImportResolver(IImportResolver resolver)
	{
		if (resolver != null)
		{
			m_resolvers.add(resolver);
		}
	}

	public Document createDocument()
	{
		return new Document(this);
	}

	public VerifySession createVerifySession(Document document) throws ValidatorException
	{
		if (document == null || !document.isLoaded())
		{
			throw new ValidatorException("validator document not loaded");
		}
		return new VerifySession(document);
	}

	boolean isMandatory()
	{
		return m_mandatory;
	}

	/**
	 * The first document that a resolver supplies for the namespace, or null.
	 */
	Reader resolve(String namespace)
	{
		for (IImportResolver resolver : m_resolvers)
		{
			Reader reader = resolver.xmlDocument(namespace);
			if (reader != null)
			{
				return reader;
			}
		}
		return null;
	}

	static Mac newMac() throws ValidatorException
	{
		try
		{
			Mac mac = Mac.getInstance(HMAC);
			mac.init(key());
			return mac;
		}
		catch (GeneralSecurityException e)
		{
			throw new ValidatorException("cannot sign values: " + e.getMessage(), e);
		}
	}

	private static synchronized SecretKeySpec key()
	{
		if (s_key == null)
		{
			String secret = System.getProperty(SECRET_PROPERTY);
			byte[] bytes;
			if (secret != null && secret.length() > 0)
			{
				bytes = secret.getBytes(StandardCharsets.UTF_8);
			}
			else
			{
				bytes = new byte[32];
				new SecureRandom().nextBytes(bytes);
			}
			s_key = new SecretKeySpec(bytes, HMAC);
		}
		return s_key;
	}
}
