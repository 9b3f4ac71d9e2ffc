package com.norbevia.xts.interpreter.instructions.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.util.Map;

/**
* Identifies an object that can be used as a function instruction.
*/
public interface IXTSFunctionInstruction {

    final String  PROPERTY_PREFIX  = "function.class.";

    /**
    * Executes a function instruction
    * The calling function should make sure that the instruction has been
    * initialized via the initialize(...) routine.  Failure to do so will
    * produce incorrect results.
    *
    * @param  env           Environment context
    * @param  instAtts      Instruction atrribute map
    * @param  instParams    Instruction parameter map
    */
    public IXTSInstructionResult execute(XTSEnvironment      env,
                                         Map                 instAtts,
                                         Map                 instParams)
            throws XTSInstructionException;

}
