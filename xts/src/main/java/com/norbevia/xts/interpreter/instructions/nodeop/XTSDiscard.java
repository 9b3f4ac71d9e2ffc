package com.norbevia.xts.interpreter.instructions.nodeop;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.io.Reader;
import java.util.Map;

import org.dom4j.Document;

/**
 * This class implements the Discard instruction. This is the implementation used by the interpreter.
 * If for some reason, we need to change the implementation, we will just re-flect it here, but
 * everyone referencing it will change automatically.
 * 
 */
public final class XTSDiscard extends AXTSInstruction implements IXTSNodeOpInstruction
{
    /** Instruction statement */
    private String              m_sIdentifier      = null;

    /**
     * implements method from interface
     * 
     * @return statement identifier for the instruction.
     */
    public String getIdentifier()
    {
        // Null until initialize runs with a non-null identifier; isInitialized follows this field.
        return m_sIdentifier;
    }

    /**
     * implements method from interface
     * 
     * @param env used for the initialization
     * @param identifier XTS statement identifier for this instruction
     * @param instAtts instruction's attributes
     * @param instParams instruction's parameters
     * 
     * @throws XTSInstructionException if the statement is invalid.
     */
    public void initialize(XTSEnvironment env, String identifier, Map instAtts, Map instParams) throws XTSInstructionException
    {
        // Environment, attributes and parameters are ignored; only the identifier is kept.
        m_sIdentifier = identifier;
    }

    /**
     * implements method from interface
     * 
     * @throws XTSInstructionException This should never be thrown by this method
     */
    public void terminate() throws XTSInstructionException
    {
    }

    /**
     * implements method from interface
     * 
     * @return initialized state
     */
    public boolean isInitialized()
    {
        // True once a non-null identifier was given. terminate does nothing, so this stays true
        // after it.
        return (m_sIdentifier != null);
    }

    /**
     * This method does nothing with the document; the discard itself is handled by the caller.
     *  
     * @param env environment to retrieve parameter values for resolution
     * @param inputDoc the document to operate.
     * @param instAtts the instruction's attributes
     * @param instParams this instruction's parameters
     * @param body this instruction's body data
     * 
     * @exception XTSInstructionException thrown if this statement is not valid
     */
    public void execute(XTSEnvironment env, Document inputDoc, Map instAtts, Map instParams, Reader body) throws XTSInstructionException
    {
    }
}
