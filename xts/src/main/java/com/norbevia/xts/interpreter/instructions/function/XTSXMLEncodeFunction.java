package com.norbevia.xts.interpreter.instructions.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.ext.XTSExt;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.util.Map;

/**
 * This class implements the XML Encode data operation.
 * 
 */
public final class XTSXMLEncodeFunction extends AXTSInstruction implements IXTSFunctionInstruction
{
    /** source parameter name */
    private static final String PARAM_NAME_SOURCE = "source"; //$NON-NLS-1$
    
    /** Initialized state of this instruction */
    private boolean m_bInitialized = false;
    
    /** Instruction statement */
    private String m_sIdentifier = null;

    /**
     * implements method from interface
     * 
     * @return statement identifier for the instruction.
     */
    public String getIdentifier()
    {
        return m_sIdentifier;
    }

    /**
     * implements method from interface
     * 
     * @param env used for the execution
     * @param identifier instruction statement identifier for this instruction
     * @param instAtts instruction's attributes
     * @param instParams instruction's parameters
     * 
     * @throws XTSInstructionException if the statement is invalid.
     */
    public void initialize(XTSEnvironment env, String identifier, Map instAtts, Map instParams) throws XTSInstructionException
    {
        // Attributes and parameters are not checked here; the source parameter is only read at
        // execute time.
        m_sIdentifier = identifier;
        
        m_bInitialized = true;
    }

    /**
     * implements method from interface
     * 
     * @throws XTSInstructionException This should never be thrown by this method
     */
    public void terminate() throws XTSInstructionException
    {
        // After terminate, execute returns null until initialize is called again.
        m_bInitialized = false;
    }

    /**
     * implements method from interface
     * 
     * @return initialized state
     */
    public boolean isInitialized()
    {
        return m_bInitialized;
    }

    /**
     * Executes the function
     * 
     * @param env environment to retrieve result from scratch area
     * @param instAtts not used
     * @param instParams 
     * 
     * @throws XTSInstructionException 
     * @return result from the function
     */
    public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts, Map instParams) throws XTSInstructionException
    {
        // An uninitialized instance yields a null result instead of an exception, so callers must
        // handle null.
        if (m_bInitialized == false)
        {
            return null;
        }

        String source = UXTSInstructionUtils.getParameter(PARAM_NAME_SOURCE, instParams);        
        // A missing or empty source is an error. The message arguments are the parameter name and
        // this statement's identifier.
        if (source == null || source.length() == 0) 
        {
            String[] args = new String[] { PARAM_NAME_SOURCE, m_sIdentifier };
            throw new XTSInstructionException("function.emptyparameter", args); //$NON-NLS
        }

        // Only the encoded form of source is returned, wrapped as a function result.
        return new XTSFunctionResult(XTSExt.xmlencode(source));
    }

}
