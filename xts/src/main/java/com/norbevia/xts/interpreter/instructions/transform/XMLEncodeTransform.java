package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.io.Reader;
import java.util.Map;

/**
 * This class implements the high performance XML encoder instruction used
 * by the interpreter.
 * 
 */
public class XMLEncodeTransform extends AXTSInstruction implements IXTSTransformInstruction
{
	/**
	 * The identifier is the only state this instruction keeps, so one instance can serve any
	 * number of execute calls.
	 */
	private String  m_sIdentifier     = null;
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#getIdentifier()
	 */
	public String getIdentifier()
	{
		return m_sIdentifier;
	}
	
	/**
	 * Initialize the XML encoder instruction based on the provided parameters.
	 * 
	 * @param env           the environment
	 * @param identifier    an identifier for this instruction
	 * @param instAtts      instructions attributes
	 * @param instParams    instructions parameters different from 'from'
	 * @exception XTSInstructionException if the instruction can't be initialised.
	 */
	public void initialize(XTSEnvironment env, String identifier, Map instAtts, Map instParams) throws XTSInstructionException
	{
		// Only the identifier is kept; env, instAtts and instParams are ignored here.
		m_sIdentifier = identifier;
	}

	/**
	 * Clean the instruction.
	 */
	public void terminate()
	{
		// After this, isInitialized returns false until initialize is called again.
		m_sIdentifier = null;
	}
	
	/**
	 * This method returns true if the instruction is fully initialized
	 * and ready to be executed.
	 * 
	 * @return true if the instruction is fully initialized
	 */
	public boolean isInitialized()
	{
		// A null identifier passed to initialize also leaves the instruction uninitialized.
		return m_sIdentifier != null;
	}
	
	/**
	 * Execute the instruction using the given parameters
	 * which came given the in the from/params elements.
	 * 
	 * @param env          the environment
	 * @param instAtts     instructions attributes
	 * @param instParams   instructions parameters different from 'from'
     * @param body         contains the data to encode
	 * @return the result as an IXTSInstructionResult or a subclass
	 * @exception XTSInstructionException if the instruction can't be executed.
	 */
    public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts, Map instParams, Reader body) throws XTSInstructionException 
    {
    	// Let create the reader that will read from the reader retrieved
    	// in the previous instruction.  The reader created here is a
        // composition of readers which we implement as a lazy strategy
        // for the processing of the data from the
    	// source reader.
    	// The data are processed only when the reader is asked for the data by it client.
    	Reader xmlEncodeReader = new XMLEncodeReader(body);
    	
		// Assemble the list of XMLEncode readers
		return new XTSFilterTransformResult(this, xmlEncodeReader);		
	}
}
