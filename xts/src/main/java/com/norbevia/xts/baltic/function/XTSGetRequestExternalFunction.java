/*
 * Returns "true" or "false" from the external-request check of a cache security object. Parameters
 * are read with defaults (provider name, UTF-8 encoding, empty secure state), and only the
 * passport is required. The object is fetched from the security factory by provider name and given
 * the passport and secure state as bytes in the chosen encoding. It is released in a finally block
 * whether or not the check succeeds. Encoding and security failures are wrapped in an instruction
 * exception that carries the function identifier.
 */
package com.norbevia.xts.baltic.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.XTSCacheException;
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

public final class XTSGetRequestExternalFunction extends AXTSInstruction implements IXTSFunctionInstruction {
    private static final String PARAM_NAME_PROVIDER         = "provider";

    private static final String PARAM_NAME_ENCODING         = "encoding";

    private static final String PARAM_NAME_SECURESTATE      = "secureState";

    private static final String PARAM_NAME_PASSPORT         = "passport";

    /**
     * Charset used to turn the passport and secure state into bytes when no encoding parameter is
     * given or it is empty.
     */
    private static final String DEFAULT_ENCODING            = "UTF-8";
    
    /**
     * Provider name looked up in the security factory when the provider parameter is missing or
     * empty.
     */
    private static final String DEFAULT_SECURITY_PROVIDER   = "norbevia.cam";

    private boolean m_bInitialized = false; 
    private String m_sIdentifier   = null;

    public String getIdentifier() {
        return m_sIdentifier;
    }

    public void initialize(XTSEnvironment env,
                           String identifier,
                           Map instAtts,
                           Map instParams) throws XTSInstructionException {
        m_sIdentifier = identifier;
        m_bInitialized = true;
    }

    public void terminate() throws XTSInstructionException {
        m_bInitialized = false;
    }

    public boolean isInitialized() {
        return m_bInitialized;
    }

    public IXTSInstructionResult execute(XTSEnvironment env,
                                         Map instAtts,
                                         Map instParams) throws XTSInstructionException {
        // An uninitialized instance returns null instead of a result, and no security object is
        // acquired.
        if (!m_bInitialized) {
            return null;
        }

        String securityProvider = UXTSInstructionUtils.getParameter(
                                PARAM_NAME_PROVIDER, instParams );

        if (securityProvider == null || securityProvider.length() == 0) {
            securityProvider = DEFAULT_SECURITY_PROVIDER;
        }

        String encoding = UXTSInstructionUtils.getParameter(
                                PARAM_NAME_ENCODING, instParams );

        if (encoding == null || encoding.length() == 0) {
            encoding = DEFAULT_ENCODING;
        }

        String passport = UXTSInstructionUtils.getParameter(
                                PARAM_NAME_PASSPORT, instParams );

        // The passport is the only mandatory parameter; a null or empty value fails before any
        // security object is acquired.
        if (passport == null || passport.length() == 0) {
            String[] aStringMessageParameters = new String[] { PARAM_NAME_PASSPORT, m_sIdentifier } ;

            throw new XTSInstructionException(  "function.emptyparameter",
                                                aStringMessageParameters );
        }

        String secureState = UXTSInstructionUtils.getParameter(
                                PARAM_NAME_SECURESTATE, instParams );

        // A missing secure state becomes an empty string, so getBytes yields a zero-length array
        // rather than failing on null.
        if (secureState == null || secureState.length() == 0) {
            secureState = new String("");
        }

        IXTSCacheSecurity secObj = null;
        boolean signSpecification = false;

        try {
        	//get security object
        	HashMap attr = new HashMap();
        	// The factory selects the object from the "name" entry of this attribute map.
        	attr.put("name", securityProvider);
        	secObj = (IXTSCacheSecurity)(XTSSecurityFactory.getInstance().getObject(env, attr));

        	if(secObj == null) {
                // The finally block still runs here but has nothing to release, because secObj is
                // null.
                throw new XTSInstructionException("getrequestexternal.emptySecurityObject");
        	}

            // Both byte arrays use the same encoding; the boolean returned becomes the function
            // result.
            signSpecification = secObj.getRequestExternal(env, passport.getBytes(encoding), 
                                                         secureState.getBytes( encoding ), 
                                                         null);
        } catch(UnsupportedEncodingException e) {
            // getBytes raises this when the encoding parameter names a charset the JVM does not
            // support.
            String[] aStringMessageParameters = new String[] { m_sIdentifier } ;
			throw new XTSInstructionException(	"function.exception",
														aStringMessageParameters, 
														e );
        } catch(XTSSecurityException ex) {
            String[] aStringMessageParameters = new String[] { m_sIdentifier } ;
			throw new XTSInstructionException( "function.exception", aStringMessageParameters, ex );
        } catch(XTSCacheException ex) {
            String[] aStringMessageParameters = new String[] { m_sIdentifier } ;
			throw new XTSInstructionException( "function.exception", aStringMessageParameters, ex );        
        } finally {
        	//release the security object
        	if(null != secObj)
        	{
        		// Runs on every path once an object was obtained, including when
        		// getRequestExternal throws.
        		secObj.release();
        	}
        }
        // Boolean.toString gives exactly "true" or "false", so callers can compare the result as
        // text.
        Boolean result = new Boolean(signSpecification);

        return new XTSFunctionResult(result.toString());
    }
}
