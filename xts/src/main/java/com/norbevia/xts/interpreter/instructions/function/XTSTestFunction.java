package com.norbevia.xts.interpreter.instructions.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.util.Map;

/**
* Implements a simple test function that returns the string "Hello world!"
*/
public final class XTSTestFunction extends AXTSInstruction 
         implements IXTSFunctionInstruction {

    /**  Instruction identifier */
    private String         m_sIdentifier              = null;
    
    /**
    * Obtains the instruction identifier string.
    * @return Instruction identifier string
     */
    public String getIdentifier() {
        return m_sIdentifier;
    }
    
    /**
    * Initializes the transformation instruction to ensure that all required
    * data is available for when the instruction is executed.  Once the
    * instruction is initialized, the only method thant should be called is
    * execute(...), which may be called any number of times.
    * @param   env            Environment variable for current transformation
    * @param   sIdentifier    Instruction name identifier string
    * @param   instAtts       Instruction tag attribute list
    * @param   instParams     Instruction tag parameter list
    */
    public void initialize(
		XTSEnvironment         env, 
		String                 sIdentifier, 
		final Map              instAtts, 
        final Map              instParams)
            throws XTSInstructionException {
    }

    /**
    * Cleans up any resources used by this transform when the transformation
    * instruction is no longer needed.  If isInitialized() returns true, the
    * execute(...) method may be called.  If isInitialized() returns false,
    * the execute method will not be called.
    */
    public void terminate()
        throws XTSInstructionException {
    }
    
    /**
     * Checks whether the instruction object is in an initialized state --
     * i.e. that initialization has occurred and that cleanup has not occurred.
     * @return  true if the object is initialized, false otherwise
     */
     public boolean isInitialized() {

         return m_sIdentifier != null;
     } 

     /** 
      * Executes a transformation instruction
      * The calling function should make sure that the instruction has been
      * initialized via the initialize(...) routine.  Failure to do so 
      * risks producing incorrect results.
      * @param instAtts Instruction atrribute map
      * @param instParams Instruction parameter map
    * 
      */
    public IXTSInstructionResult execute(
		XTSEnvironment         		env, 
		final Map					instAtts, 
		final Map               	instParams)
            throws XTSInstructionException {
    	
        return new XTSFunctionResult("Hello world!");
    }
}
