package com.norbevia.xts.baltic.security;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.accman.jcam.crypto.ReportSpecProtectionSession;
import com.norbevia.accman.jcam.crypto.SecureStateSession;
import com.norbevia.accman.jcam.crypto.xml.GenericTrustedSession;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.AXTSFastCacheObject;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.security.IXTSCacheSecurity;
import com.norbevia.xts.security.XTSSecurityException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;

/**
 * The purpose of this class is to provide the glue logic for using the Baltic Security library.
 */
public final class NorbeviaCAM
     extends AXTSFastCacheObject
     implements IXTSCacheSecurity
{
    /**
     * Fixed identifier that getIdentifier returns for every instance of this class.
     */
    private static final String IDENTIFIER = "norbevia.cam";
    /**
     * Encoded as UTF-8 and passed to CAMFactory.initialize in initialize_Impl.
     */
    private static final String INIT_PARAM = "<initializeDocument><serviceID>CC</serviceID></initializeDocument>";

    /**
     * The instance of the CAM factory.
     */
    private CAMFactory m_oCAMFactory = null;

    /**
     * This method returns the unique identifier.
     */
    public String getIdentifier()
    {
        return IDENTIFIER;
    }




    /**
     * This method is called by initialize and initializes the object.
     */
    protected void initialize_Impl(XTSEnvironment env, Map atts)
                            throws XTSCacheException
    {
        try
        {
            // Until this field is set, every public method throws cognoscam.uninitialize. The one
            // exception is the empty-input shortcut in verifyUserCapabilities.
            m_oCAMFactory = new CAMFactory();
            if (m_oCAMFactory != null)
            {
                // An encoding failure and a crypto failure are both wrapped under the same key,
                // cognoscam.initializefailed, so callers see one error kind for any failed
                // start-up.
                m_oCAMFactory.initialize(INIT_PARAM.getBytes("UTF-8"));
            }
        }
        catch(UnsupportedEncodingException e)
        {
            // the encoding doesn't exist
            throw new XTSCacheException("cognoscam.initializefailed", e);
        }
        catch(CAMCryptoException e)
        {
            // a crypto error
            throw new XTSCacheException("cognoscam.initializefailed", e);
        }
    }






    /**
     * Called when this object is released; terminates the CAM factory.
     */
    protected void finalize()
                     throws Throwable
    {
        // The factory is terminated after the superclass finalizer runs. Clearing the field
        // afterwards makes any later call report cognoscam.uninitialize rather than use a
        // terminated factory.
        super.finalize();

        if (m_oCAMFactory != null)
        {
            m_oCAMFactory.terminate();
        }
        m_oCAMFactory = null;
    }




    /**
     * This method calls the CamCryto API for encryption
     * @param source the data to be encrypted
     * @param paramMap the parameters used for encryption
     * @return the encrypted bytes
     */
    public byte[] encrypt(XTSEnvironment env, byte[] source, Map paramMap)
                   throws XTSSecurityException
    {
        if (m_oCAMFactory == null)
        {
            throw new XTSSecurityException("cognoscam.uninitialize");
        }
        byte[] result = null;
        try
        {
            // Create a session with CAM
            EncryptingSession session = m_oCAMFactory.createEncryptingSession();
            // A new session is created on every call; none is kept or shared between calls.
            if (session != null)
            {
                result = session.encryptData(source);
            }
            else
            {
                // A null session is reported under its own key, cognoscam.emptysession, kept apart
                // from crypto failures.
                throw new XTSSecurityException("cognoscam.emptysession");
            }
        }
        catch(CAMCryptoException e)
        {
            throw new XTSSecurityException("cognoscam.encryptexception", e);
        }
        return result;
    }






    /**
     * This method calls the CamCryto API for decryption
     * @param source the data to be decrypted
     * @param paramMap the parameters used for decryption
     * @return the decrypted bytes
     */
    public byte[] decrypt(XTSEnvironment env, byte[] source, Map paramMap)
                   throws XTSSecurityException
    {
        if (m_oCAMFactory == null)
        {
            throw new XTSSecurityException("cognoscam.uninitialize");
        }
        byte [] result = null;
        try
        {
            // Create a session with CAM
            EncryptingSession session = m_oCAMFactory.createEncryptingSession();
            // Mirrors encrypt: the same kind of session, decryptData instead of encryptData, and
            // decryptexception as the failure key.
            if (session != null)
            {
                result = session.decryptData(source);
            }
            else
            {
                throw new XTSSecurityException("cognoscam.emptysession");
            }
        }
        catch(CAMCryptoException e)
        {
            throw new XTSSecurityException("cognoscam.decryptexception", e);
        }
        return result;
    }




    /**
     * This method calls the CamCryto API and creates an HttpClient.
     * @param host the name of the server to connect to
     * @param port the port number
     * @param secure an indicator that the communication connection should be made securely
     * @param paramMap the map for parameters.
     * @return the instance of the Http Client
     */
    public HttpClient getHttpClient(XTSEnvironment env,
                                    String host,
                                    int port,
                                    boolean secure,
                                    Map paramMap)
                             throws XTSSecurityException
    {
        if (m_oCAMFactory == null)
        {
            throw new XTSSecurityException("cognoscam.uninitialize");
        }

        HttpClient client = null;
        try
        {
            client = m_oCAMFactory.createHttpClient(host, port, secure);
        }
        catch(CAMCryptoException e)
        {
            // Host, port and secure flag become the message arguments in that order, with the flag
            // as text. For example, port 443 with secure set gives {host, "443", "true"}.
            String sSecure = (secure) ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
            String sPort = Integer.toString(port);
            String args[] = {host, sPort, sSecure};
            throw new XTSSecurityException("cognoscam.httpclientexception", args, e);
        }
        return client;
    }


    /**
     * This method calls the CamCryto API and signs the report spec.
     * @param source Report Specification
     * @param paramMap the map of parameters
     * @return signed report specification
     */
    public byte[] signReportSpec(XTSEnvironment env, byte[] source, Map paramMap)
                          throws XTSSecurityException
    {
        if (m_oCAMFactory == null)
        {
            throw new XTSSecurityException("cognoscam.uninitialize");
        }
        byte [] result = null;
        try
        {
            // Create a session with CAM
            ReportSpecProtectionSession reportSpecProtector = m_oCAMFactory.createReportSpecProtectionSession();
            if (reportSpecProtector != null)
            {
                // The spec must be set on the session before protectData is called, because
                // protectData returns the protected form of that spec.
                reportSpecProtector.setSpec(source);
                result = reportSpecProtector.protectData();
            }
            else
            {
                throw new XTSSecurityException("cognoscam.emptysession");
            }
        }
        catch(CAMCryptoException e)
        {
            throw new XTSSecurityException("cognoscam.signspecexception", e);
        }
        return result;
    }




    /**
     * This method checks whether a verified secure state requests external handling.
     * @param passport the passport
     * @param secureState the secure state token
     * @param paramMap the map parameters.
     * @return the request external flag, or false if the secure state cannot be verified.
     */
    public boolean getRequestExternal(XTSEnvironment env,
                                      byte[] passport,
                                      byte[] secureState,
                                      Map paramMap)
                               throws XTSSecurityException
    {
        if (m_oCAMFactory == null)
        {
            throw new XTSSecurityException("cognoscam.uninitialize");
        }
        // Stays false for a null session, for a token that fails verification, and for any
        // CAMCryptoException.
        boolean result = false;

        try
        {
            SecureStateSession secureStateSession = m_oCAMFactory.createSecureStateSession(passport, secureState);
            if (secureStateSession != null)
            {
                boolean verified = secureStateSession.verifySecureStateToken();
                // The request-external flag is read only from a session whose token verified. An
                // unverified token yields false rather than an exception.
                if (verified)
                {
                    result = secureStateSession.getRequestExternal();
                }
            }
        }
        catch(CAMCryptoException e)
        {
            // a secure state that cannot be checked is treated as not external
        }
        return result;
    }






    /**
     * This method calls the CamCryto API to verify if the user has the trust capabilities
     * @param token the trust token
     * @param userCapabilities the user capabilities
     * @param passportID the passport id
     * @return whether the user has trust capabilities.
     */
    public boolean verifyUserCapabilities(String token,
                                          String userCapabilities,
                                          String passportID)
                                   throws XTSSecurityException
    {
        // shortcut the call and return if no caps or session exist
        if (((userCapabilities == null) || ("".equals(userCapabilities)))
          && ((token == null) || ("".equals(token))))
        {
            // Only both inputs being null or empty qualifies. This returns true even if the
            // factory was never initialized.
            return true;
        }
        // create the session and verify was trusted
        if (m_oCAMFactory == null)
        {
            throw new XTSSecurityException("cognoscam.uninitialize");
        }
        boolean result = false;

        try
        {
            GenericTrustedSession gts = null;
            gts = m_oCAMFactory.createGenericTrustedSession();
            // Token and capabilities are compared as UTF-8 bytes; passportID is passed as a
            // string.
            result = gts.verifyTrustToken(token.getBytes("UTF-8"), userCapabilities.getBytes("UTF-8"), passportID);
        }
        catch(CAMCryptoException e)
        {
            throw new XTSSecurityException("cognoscam.sessioncapabilityexception", e);
        }
        catch(Exception e)
        {
            // Any other exception raised here, including an encoding failure, is reported under
            // the same sessioncapabilityexception key.
            throw new XTSSecurityException("cognoscam.sessioncapabilityexception", e);
        }
        return result;
    }






}
