/*
 * Decrypts a Base64 string back into text for a script function call. execute reads the provider,
 * encoding, source and optional encode parameters, and gets a security object from
 * XTSSecurityFactory by provider name. It then decodes and decrypts the bytes, builds a String in
 * the chosen charset and may escape it. initialize must run before execute, because an
 * uninitialized instance returns null, and terminate clears that state again. Charset, security
 * and cache failures are rethrown as XTSInstructionException, and any security object obtained is
 * released in a finally block.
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

public final class XTSDecryptFunction extends AXTSInstruction implements
        IXTSFunctionInstruction
{
    private static final String PARAM_NAME_PROVIDER = "provider";
    private static final String PARAM_NAME_ENCODING = "encoding";
    private static final String PARAM_NAME_SOURCE = "source";
    private static final String PARAM_NAME_ENCODE = "encode";

    /**
     * Used when the encoding parameter is null or empty; an unknown name makes new String(byte[],
     * String) throw UnsupportedEncodingException, which execute wraps as function.exception.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Set by initialize and cleared by terminate; execute tests it first and returns null instead
     * of throwing when it is false.
     */
    private boolean m_bInitialized = false;
    /**
     * Identifier passed to initialize and placed in the message arguments of the empty-parameter
     * and wrapped-exception errors raised by execute.
     */
    private String m_sIdentifier = null;

    public String getIdentifier()
    {
        return m_sIdentifier;
    }

    /**
     * Only records the identifier and marks the instance ready; the attribute and parameter maps
     * are not read here but on each execute call.
     */
    public void initialize(XTSEnvironment env, String identifier, Map instAtts,
            Map instParams) throws XTSInstructionException
    {
        m_sIdentifier = identifier;
        m_bInitialized = true;
    }

    public void terminate() throws XTSInstructionException
    {
        m_bInitialized = false;
    }

    public boolean isInitialized()
    {
        return m_bInitialized;
    }

    public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts,
            Map instParams) throws XTSInstructionException
    {
        // Callers must expect a null result from an instance that was never initialized or has
        // been terminated.
        if (!m_bInitialized)
            return null;
        
        String securityProvider = UXTSInstructionUtils.getParameter(
                PARAM_NAME_PROVIDER, instParams);
        // A null or empty provider fails with function.emptyparameter and the arguments {provider,
        // identifier}.
        if (securityProvider == null || securityProvider.length() == 0)
            {
                String[] args =
                    { PARAM_NAME_PROVIDER, m_sIdentifier };
                throw new XTSInstructionException(
                        "function.emptyparameter", args);
            }

        String encoding = UXTSInstructionUtils.getParameter(PARAM_NAME_ENCODING,
                instParams);
        if (encoding == null || encoding.length() == 0)
            {
                encoding = DEFAULT_ENCODING;
            }
        
        String encryptedtext = UXTSInstructionUtils.getParameter(
                PARAM_NAME_SOURCE, instParams);

        // Both a null and an empty source are rejected before any security object is fetched, so
        // nothing needs releasing on this path.
        if (encryptedtext == null || encryptedtext.length() == 0)
            {
                String[] args =
                    { PARAM_NAME_SOURCE, m_sIdentifier };
                throw new XTSInstructionException(
                        "function.emptyparameter", args);
            }
        String cleartext = null;  // the result of decryption
        IXTSCacheSecurity secObj = null;
        try
            {
                // The factory selects the security object from this map, keyed by the attribute
                // "name".
                HashMap attr = new HashMap();
                attr.put("name", securityProvider);

                secObj = (IXTSCacheSecurity)XTSSecurityFactory.getInstance().getObject(env, attr);
                // This exception matches none of the catch clauses below, so it propagates as is,
                // without the identifier; finally skips release because secObj is still null.
                if(secObj == null)
                {
                    throw new XTSInstructionException(
                            "decrypt.emptySecurityObject");
                }
                // first we need to decode the incoming base64 string
                byte[] source = base64.decode(0, encryptedtext);
                // The third argument is passed as null. The decrypted bytes are read in the chosen
                // charset, so text encrypted under a different charset yields different
                // characters.
                byte[] target = secObj.decrypt(env, source, null);
                cleartext = new String(target, encoding);
                
                String encode = UXTSInstructionUtils.getParameter(PARAM_NAME_ENCODE, instParams);
    
                // Escaping is applied to the decrypted text; a missing encode value, or any value
                // other than url, xml, html or javascript, leaves the text unchanged.
                if (encode != null)
                    {
                        if (encode.equals("url"))
                            {
                                cleartext = XTSExt.urlencode(cleartext);
                            }
                        else if (encode.equals("xml"))
                            {
                                cleartext = XTSExt.xmlencode(cleartext);
                            }
                        else if (encode.equals("html"))
                            {
                                cleartext = XTSExt.htmlencode(cleartext);
                            }
                        else if (encode.equals("javascript"))
                            {
                                cleartext = XTSExt.javascriptencode(cleartext);
                            }
                    }
            }
        catch(UnsupportedEncodingException e)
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
            // Runs on success and on every exception thrown after the factory returned an object,
            // so each obtained security object is released once.
            if(secObj != null)
                secObj.release();
        }
        return new XTSFunctionResult(cleartext);
    }
}
