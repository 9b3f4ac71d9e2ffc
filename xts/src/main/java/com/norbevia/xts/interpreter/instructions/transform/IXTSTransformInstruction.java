package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.io.Reader;
import java.util.Map;

/**
 * This interface defines the requirements for a transformer. Transfomers
 * take the body of an instruction and process that in some capacity. 
 */
public interface IXTSTransformInstruction {	
	/** 
	 * Execute the transformation
	 * @param env 
	 * @param instAtts the attributes of the instruction
	 * @param instParams maps parameter names to values
	 * @param body the body of the instruction
	 * @return IXTSInstructionResult
	 */
	IXTSInstructionResult execute(XTSEnvironment env, Map instAtts, Map instParams, Reader body) throws XTSInstructionException;

	/**
	 * Ends with a dot, so appending a transformer name gives a complete key, e.g.
	 * "transform.class.null".
	 */
	public static final String PROPERTY_PREFIX = "transform.class.";
}
