package com.norbevia.xts.baltic.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.ext.XTSExt;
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
 * Sign Report Spec instruction implementation.<p>
 * 
 * This instruction signs the report specification passed in the parameter
 * <b>source</b>. <p>
 * 
 * Optional parameters: <p>
 * - <b>provider</b>: Name of the security provider. <p>
 * - <b>encoding</b>: Character encoding of the source. <p>
 * - <b>encode</b>: Defines how the signed report specification needs
 * 		to be encoded. Supported values are <code>url</code>,
 * <code>xml</code>, <code>html</code> and <code>javascript</code>. <p>
 */
public final class XTSSignReportSpecFunction extends AXTSInstruction 
                                             implements IXTSFunctionInstruction 
{
    /** Identifier of the parameter holding the security provider name. */
    private static final String PARAM_NAME_PROVIDER = "provider";
    
    /** Identifier of the parameter holding the encoding. */
    private static final String PARAM_NAME_ENCODING = "encoding";
    
    /** Identifier of the parameter holding the source to be signed. */
    private static final String PARAM_NAME_SOURCE = "source";
       
    /** Identifier of the parameter holding how the result is to be encoded. */
    private static final String PARAM_NAME_ENCODE = "encode";
    
    /** Default encoding to use */
    private static final String DEFAULT_ENCODING = "UTF-8";

    /** Default security provider name. */
    private static final String DEFAULT_SECURITY_PROVIDER = "norbevia.cam";

    /** Indicator if this function is initialized. */
    private boolean m_bInitialized = false;
    /** Identifier of the function. */
    private String m_sIdentifier = null;
    
    /**
     * Constructor
     */
    public XTSSignReportSpecFunction() 
    {        
    }
    
    /**
     * Retrieves the identifier of this function instance.
     * 
     * @return Identifier of this instruction instance.
     */
    public String getIdentifier() 
    {
        return m_sIdentifier;
    }

    /**
     * Initializes this function instance.
     * 
     * @param env Environment of this instruction instance.
     * @param sIdentifier Identifier of this instruction instance.
     * @param inAttributes Map of attribute specifications of this instruction.
     * @param inParams Map of parameters of the instruction to process.
     * @exception XTSInstructionException if anything went wrong while 
     *                                    initializing this instruction.
     */
    public void initialize(XTSEnvironment env, String sIdentifier,
                           Map inAttributes, Map inParams)
                    throws XTSInstructionException{
        m_sIdentifier = sIdentifier;
        m_bInitialized = true;
    }

    /**
     * Terminates this function instance.
     * 
     * @exception XTSInstructionException if anything went wrong while 
     *                                    terminating this instruction.
     */
    public void terminate() throws XTSInstructionException {
        m_bInitialized = false;
    }
    
    /**
     * Retrieves the status of this function.
     * 
     * @return <code>true</code> if this function is initialized, otherwise 
     *         <code>false</code>.
     */
    public boolean isInitialized() {
        return m_bInitialized;
    }
    
    /**
     * Executes the specified instruction.
     * 
     * @param env Environment of this instruction instance.
     * @param inAttributes Map of attribute specifications of this instruction.
     * @param inParams Map of parameters of the instruction to process.     
     * @return Result of the execution of the instruction, or 
     *         <code>null</code> if this function is not initialized.
     * @exception XTSInstructionException if anything went wrong while 
     *                                    processing this instruction.
     */
    public IXTSInstructionResult execute(XTSEnvironment env, Map inAttributes, 
                                         Map inParams) 
                     throws XTSInstructionException
    {
        // A function that was never initialized, or has been terminated, returns null instead of
        // throwing.
        if(!m_bInitialized) return null;
        
        // Parameter <b>provider</b> is optional. If it's empty use the default
        // value.
        String sSecurityProvider = UXTSInstructionUtils.getParameter(
                        PARAM_NAME_PROVIDER, inParams);
        // Null or empty falls back to the default provider, so the factory lookup below always
        // gets a non-empty name.
        if(sSecurityProvider == null || sSecurityProvider.length() == 0)
        {
            sSecurityProvider = DEFAULT_SECURITY_PROVIDER;
        }
        
        // Parameter <b>encoding</b> is optional. If it's empty use the default
        // value.
        String sEncoding = UXTSInstructionUtils.getParameter(
                PARAM_NAME_ENCODING, inParams);
        // The same encoding is used to turn the source into bytes and to turn the signed bytes
        // back into text. An unknown encoding name ends in the UnsupportedEncodingException
        // handler below.
        if(sEncoding == null || sEncoding.length() == 0)
        {
            sEncoding = DEFAULT_ENCODING;
        }
        
        // If parameter value is empty string or null compose exception message
        // for module logging. Throw the exception.
        String sValue = UXTSInstructionUtils.getParameter(PARAM_NAME_SOURCE, 
                inParams);
        // Unlike provider and encoding, the source has no default; null or empty fails with the
        // parameter name and the function identifier.
        if(sValue == null || sValue.length() == 0) {
                String sArgs[] = new String[2];
                sArgs[0] = PARAM_NAME_SOURCE;
                sArgs[1] = m_sIdentifier;

                throw new XTSInstructionException(
                        "function.emptyparameter", sArgs);
        }
        
        // Declared outside the try block so the finally block can release whatever the factory
        // handed out.
        IXTSCacheSecurity secObj = null;
        try
        {
            // The factory picks the security object by its "name" attribute.
            HashMap attr = new HashMap();
            attr.put("name", sSecurityProvider);
            secObj = (IXTSCacheSecurity)XTSSecurityFactory.getInstance().getObject(env, attr);
            // This exception is thrown inside the try block but matches none of the catch clauses,
            // so it leaves as is, without the function identifier. The finally block skips release
            // because the object is null.
            if (null == secObj)
            {
                throw new XTSInstructionException("signspec.emptySecurityObject");
            }
            
            byte[] data = secObj.signReportSpec(env, sValue.getBytes(sEncoding), null);
            // Decoding with the signing encoding keeps the text round trip symmetric, for example
            // UTF-8 in and UTF-8 out.
            sValue = new String(data, sEncoding);        
            
            // If an encoding is specified, the content is encoded.
            String nxt = UXTSInstructionUtils.getParameter(
                    PARAM_NAME_ENCODE, inParams);
            // Encoding is applied after signing. Only the exact lowercase values url, xml, html
            // and javascript are recognised. Any other value, including an empty one or a
            // different case, returns the signed text unencoded.
            if (nxt != null) {
                if (nxt.equals("url")) {
                    sValue = XTSExt.urlencode(sValue);
                } else if (nxt.equals("xml")) {
                    sValue = XTSExt.xmlencode(sValue);
                } else if (nxt.equals("html")) {
                	sValue = XTSExt.htmlencode(sValue);
                } else if (nxt.equals("javascript")) {
                	sValue = XTSExt.javascriptencode(sValue);
                }
            }                        
        }
        catch (UnsupportedEncodingException e)
        {
            String sArgs[] = new String[1];
            sArgs[0] = m_sIdentifier;
            
            throw new XTSInstructionException("function.exception", sArgs, e);
        }
        catch (XTSSecurityException e)
        {
            String sArgs[] = new String[1];
            sArgs[0] = m_sIdentifier;
            
            throw new XTSInstructionException("function.exception", sArgs, e);
        }
        catch (XTSCacheException e) 
        {
            String sArgs[] = new String[1];
            sArgs[0] = m_sIdentifier;
            
            throw new XTSInstructionException("function.exception", sArgs, e);
        }
        finally
        {
            // Runs on success and on every exception once an object has been obtained, so each
            // object from the factory is released exactly once.
            if (secObj != null)
            {
                secObj.release();
            }            
        }
        
        return new XTSFunctionResult(sValue);
    }
}
