package com.norbevia.xts.interpreter.instructions.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.ext.XTSExt;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.util.Map;

/**
* Implements a function instruction that web64-encodes a string,
* optionally compressing it.
*/
public final class XTSWeb64EncodeFunction extends AXTSInstruction 
         implements IXTSFunctionInstruction {

    /**  Parameter name for 'source' (string to encode) */
    private static final String PARAM_NAME_SOURCE        = "source";

    /**  Parameter name for 'compress' (compression flag) */
    private static final String PARAM_NAME_COMPRESS      = "compress";

    /** State variable to indicate the instruction has been initialized */
    private boolean   m_bInitialized                = false;


    /**  Instruction identifier */
    private String    m_sIdentifier                 = null;
    
    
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

        m_sIdentifier    = sIdentifier;

        m_bInitialized   = true;
    }

    /**
    * Cleans up any resources used by this transform when the transformation
    * instruction is no longer needed.  If isInitialized() returns true, the
    * execute(...) method may be called.  If isInitialized() returns false,
    * the execute method may not be called.
    */
    public void terminate()
        throws XTSInstructionException {

        m_bInitialized = false;
    }
    
    /**
     * Checks whether the instruction object is in an initialized state --
     * i.e. that initialization has occurred and that cleanup has not occurred.
     * @return  true if the object is initialized, false otherwise
     */
     public boolean isInitialized() {

         return m_bInitialized;
     } 


    /** 
     * Executes a transformation instruction
     * The calling function should make sure that the instruction has been
     * initialized via the initialize(...) routine.  Otherwise null is
     * returned.
     * @param instAtts Instruction atrribute map
     * @param instParams Instruction parameter map
     */
    public IXTSInstructionResult execute(
		XTSEnvironment         env, 
		final Map              instAtts, 
		final Map              instParams)
            throws XTSInstructionException {

        if (!m_bInitialized) {
            return null;
        }
            

        // Extract 'source' parameter
        String source = UXTSInstructionUtils.getParameter(
        				      PARAM_NAME_SOURCE, instParams);
         
        if((source == null) || (source.length() == 0)) {
            final String[] args = { 
            	PARAM_NAME_SOURCE
               , m_sIdentifier
            };
            
            throw new XTSInstructionException("function.emptyparameter", args);
        }

        // Extract 'compress' parameter
        boolean bCompress = false;
        String compress = UXTSInstructionUtils.getParameter(
        				      PARAM_NAME_COMPRESS, instParams);
        if((compress != null) 
            && compress.equalsIgnoreCase(Boolean.TRUE.toString())) {
            bCompress = true;
        }


        return new XTSFunctionResult(XTSExt.web64encode(source, bCompress));
    }  // end of execute( XTSEnvironment, 
       //                 java.util.Map, java.util.Map )

}  // end of public final class XTSWeb64EncodeFunction
