package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.io.Reader;
import java.util.Map;

/**
 * This is a null transform that doesn't do any transformations.  The result object
 * is an XTSFilterTransformResult, which passes through the body, but allows any transformers
 * that follow in the transform chain to still exist.
 */

public class NullTransform extends AXTSInstruction implements IXTSTransformInstruction 
{
	//The instruction's name
	private String m_sIdentifier = null;

		
	//================================================================
	//== I X % S I N S T R U C T I O N
	//================================================================
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#getIdentifier()
	 */
	public String getIdentifier() 
	{
		return m_sIdentifier;
	}

	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#initialize(com.norbevia.xts.XTSEnvironment, java.lang.String, java.util.Map, java.util.Map)
	 */
	public void initialize(
		XTSEnvironment env,
		String identifier,
		Map instAtts,
		Map instParams)
		throws XTSInstructionException 
	{
		//keep the friendly name of the instruction
		m_sIdentifier = identifier;	
	}
	
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#terminate()
	 */
	public void terminate()
	{
		//Remove any resources
		m_sIdentifier = null;
	}
	
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#isInitialized()
	 */
	public boolean isInitialized()
	{
		// Depends only on the identifier, since there is nothing to compile.
		return m_sIdentifier != null;
	}
	
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#execute(com.norbevia.xts.XTSEnvironment, java.util.Map, java.util.Map, java.io.Reader)
	 */
	public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts, Map instParams, Reader body)
		throws XTSInstructionException	
	{
		// The body is handed on unread, and the parameters and attributes are ignored. The filter
		// result passes the body through so that later transformers in the chain still run.
		return new XTSFilterTransformResult(this, body);
	}
}
