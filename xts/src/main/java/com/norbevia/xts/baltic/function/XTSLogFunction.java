/*
 * Hands every parameter of the call, unchanged, to the shared user-defined logger together with
 * the environment, and returns an empty string. The result contributes no text to the output. If
 * the logger throws, the failure becomes an instruction exception whose only parameter is the
 * logger's message, localized for the environment's locale.
 */
package com.norbevia.xts.baltic.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.baltic.logging.IPFUserDefinedLogger;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.function.IXTSFunctionInstruction;
import com.norbevia.xts.interpreter.instructions.function.XTSFunctionResult;

import java.util.Map;

/**
 * XTSLogFunction is a function for the XTS interpreter that passes
 * its parameters to the user defined IPF logger and returns an
 * empty string.
 */
			
public class XTSLogFunction extends AXTSInstruction implements  IXTSFunctionInstruction
{
  private boolean        m_bInitialized  = false;	// the flag used to store the state
  													// of the instruction
  private String         m_sIdentifier   = null;	// stores the function identifier

  public String getIdentifier()
  {
      return m_sIdentifier;
  }
  
  public void initialize(XTSEnvironment env,
                          String identifier,
                          Map instAtts,
                          Map instParams)
                              throws XTSInstructionException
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
  
  public IXTSInstructionResult execute(XTSEnvironment env,
                                        Map instAtts,
                                        Map instParams)
                                            throws XTSInstructionException
  {
    // When uninitialized, nothing is logged and null is returned instead of the empty result.
    if(!m_bInitialized) {
      return null;
    }

    try {
      IPFUserDefinedLogger.getInstance().log(env, instParams);
    } catch(XTSException xte) {
			// The cause's text is resolved in the caller's locale and passed as a message
			// parameter; the original exception is not attached as a cause.
			String[] aStringMessageParameters = new String[] { xte.getLocalizedMsgString(env.getLocale()) } ;
 		   throw new XTSInstructionException(	"function.ipflog.logfailed", aStringMessageParameters );
    }

    // An empty string lets the call be used for its logging side effect without inserting text.
    return new XTSFunctionResult( "" );
   }
}
