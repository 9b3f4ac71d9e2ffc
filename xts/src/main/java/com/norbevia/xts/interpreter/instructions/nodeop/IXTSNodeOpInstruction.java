package com.norbevia.xts.interpreter.instructions.nodeop;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.io.Reader;
import java.util.Map;

import org.dom4j.Document;

/**
 * This class is the common interface for Node Operation instruction executors.
 * 
 */
public interface IXTSNodeOpInstruction
{
    /** Property prefix for node operation factories */
    String PROPERTY_PREFIX       = "nodeoperation.class."; //$NON-NLS

    /**
     * executes the node operation on an in-memory XML document
     * 
     * @param env environment to retrieve parameter values for resolution
     * @param inputDoc the document to operate.
     * @param instAtts the instruction's attributes
     * @param instParams this instruction's parameters
     * @param body this instruction's body data
     * 
     * @exception XTSInstructionException thrown if this statement is not valid
     */
    void execute(XTSEnvironment env, Document inputDoc, Map instAtts, Map instParams, Reader body) throws XTSInstructionException;
}
