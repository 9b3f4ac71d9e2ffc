/*
 * Encrypts text for a script function call. execute checks the provider and source parameters,
 * turns the source into bytes in the requested charset (UTF-8 by default) and encrypts them with
 * the security object that XTSSecurityFactory returns for the provider. The ciphertext is
 * Base64-encoded and may then be escaped. initialize must precede execute, because an
 * uninitialized instance returns null. Charset, security and cache errors are wrapped with the
 * identifier, and the security object is released in finally.
 */
package com.norbevia.xts.baltic.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.ext.XTSExt;
import com.norbevia.xts.ext.base64;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.function.IXTSFunctionInstruction;
import com.norbevia.xts.interpreter.instructions.function.XTSFunctionResult;
import com.norbevia.xts.security.IXTSCacheSecurity;
import com.norbevia.xts.security.XTSSecurityException;
import com.norbevia.xts.security.XTSSecurityFactory;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class implements function xts.encrypt. It expects the parameters: provider - the name of the security 
 * object which provides the encryption algorithm, encoding - the character encoding of the source
 * string, source - the data to be encrypted, and optionally encode - url, xml, html or javascript.
 * It returns a Base64 encoded string containing the encrypted data.
 */
public final class XTSEncryptFunction extends AXTSInstruction implements IXTSFunctionInstruction
{

    private static final String PARAM_NAME_PROVIDER = "provider";
    private static final String PARAM_NAME_ENCODING = "encoding";
    private static final String PARAM_NAME_SOURCE = "source";
    private static final String PARAM_NAME_ENCODE = "encode";

    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Toggled by initialize and terminate; execute returns null rather than throwing while it is
     * false.
     */
    private boolean m_bInitialized = false;
    /**
     * Identifier from initialize, used as a message argument when parameters are missing or a
     * checked exception is wrapped.
     */
    private String m_sIdentifier = null;

    @Override
    public String getIdentifier()
    {
        return m_sIdentifier;
    }

    /**
     * Stores only the identifier and sets the flag; parameters are read later, on each execute
     * call.
     */
    @Override
    public void initialize(
            XTSEnvironment env,
            String identifier,
            Map instAtts,
            Map instParams)
            throws XTSInstructionException
    {
        m_sIdentifier = identifier;
        m_bInitialized = true;
    }

    @Override
    public void terminate()
            throws XTSInstructionException
    {
        m_bInitialized = false;
    }

    @Override
    public boolean isInitialized()
    {
        return m_bInitialized;
    }

    @Override
    public IXTSInstructionResult execute(
            XTSEnvironment env,
            Map instAtts,
            Map instParams)
            throws XTSInstructionException
    {
        if (!m_bInitialized)
        {
            return null;
        }
        
        String securityProvider = UXTSInstructionUtils.getParameter(PARAM_NAME_PROVIDER, instParams);
        // The provider is mandatory; a null or empty value raises function.emptyparameter with
        // {provider, identifier}.
        if (securityProvider == null || securityProvider.length() == 0)
        {
            String args[] = { PARAM_NAME_PROVIDER, m_sIdentifier };
            throw new XTSInstructionException("function.emptyparameter", args);
        }
        String encoding = UXTSInstructionUtils.getParameter(PARAM_NAME_ENCODING, instParams);
        if (encoding == null || encoding.length() == 0)
        {
            encoding = DEFAULT_ENCODING;
        }
        String cleartext = UXTSInstructionUtils.getParameter(PARAM_NAME_SOURCE, instParams);
        // Only null is rejected here: an empty source is passed on as a zero-length byte array,
        // whereas the decrypt function also refuses an empty source.
        if (cleartext == null)
        {
            String args[] = { PARAM_NAME_SOURCE, m_sIdentifier };
            throw new XTSInstructionException("function.emptyparameter", args);
        }
        String encryptedtext = null;
        IXTSCacheSecurity secObj = null;
        try
        {
            HashMap attr = new HashMap();
            attr.put("name", securityProvider);

            secObj = (IXTSCacheSecurity) XTSSecurityFactory.getInstance().getObject(env, attr);
            // This error is not among the caught types, so it leaves execute unwrapped, and
            // finally releases nothing since secObj is null.
            if (secObj == null)
            {
                throw new XTSInstructionException("encrypt.emptySecurityObject");
            }
            // An unsupported charset name throws UnsupportedEncodingException here, which the
            // first catch turns into function.exception.
            byte[] source = cleartext.getBytes(encoding);
            byte[] target = secObj.encrypt(env, source, null);
            // Base64 turns the binary ciphertext into a String result; the decrypt function
            // reverses this with base64.decode before decrypting.
            encryptedtext = base64.encode(0, target);
            
            String encode = UXTSInstructionUtils.getParameter(PARAM_NAME_ENCODE, instParams);

            // Escaping applies to the Base64 text, not the cleartext; url encoding matters because
            // standard Base64 output can contain '+', '/' and '='. Unknown encode values leave the
            // text as it is.
            if (encode != null)
            {
                if (encode.equals("url"))
                {
                    encryptedtext = XTSExt.urlencode(encryptedtext);
                }
                else if (encode.equals("xml"))
                {
                    encryptedtext = XTSExt.xmlencode(encryptedtext);
                }
                else if (encode.equals("html"))
                {
                    encryptedtext = XTSExt.htmlencode(encryptedtext);
                }
                else if (encode.equals("javascript"))
                {
                    encryptedtext = XTSExt.javascriptencode(encryptedtext);
                }
            }
            
        }
        catch (UnsupportedEncodingException e)
        {
            String[] args =
            { m_sIdentifier };
            throw new XTSInstructionException(
                    "function.exception", args, e);
        }
        catch (XTSSecurityException e)
        {
            String[] args =
            { m_sIdentifier };
            throw new XTSInstructionException(
                    "function.exception", args, e);
        }
        catch (XTSCacheException e)
        {
            String[] args =
            { m_sIdentifier };
            throw new XTSInstructionException(
                    "function.exception", args, e);
        }
        finally
        {
            // Releases the security object on both success and failure paths once the factory has
            // supplied one.
            if(secObj != null)
                secObj.release();
        }
        
        return new XTSFunctionResult(encryptedtext);

    }

}
