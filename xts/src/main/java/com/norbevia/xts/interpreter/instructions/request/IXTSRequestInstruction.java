package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.io.Reader;
import java.util.Map;

/**
 * Interface for request types.
 */
public interface IXTSRequestInstruction
{
    /**
     * Prefix for properties
     */
    public static final String PROPERTY_PREFIX = "request.class.";

    /**
     * Execute a request.
     * 
     * @param env An XTSEnvironment object containing the environment under which to run the instruction.
     * @param instAtts A Map containing the instruction attributes for the instruction.
     * @param instParams A Map containing the instruction parameters for the instruction.
     * @param body A Reader so the method may be invoked in an operation with a body.
     *      This Reader object can be 'null', which indicates there is no body.
     * @return An IXTSInstructionResult object containing the results of the execution.
     * @exception XTSInstructionException Thrown if an error occurs during the execution.
     */
    public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts,
                                         Map instParams, Reader body)
        throws XTSInstructionException;
}
