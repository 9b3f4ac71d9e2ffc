package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.io.Reader;
import java.util.Map;

import org.dom4j.Document;

/**
 * This interface defines the requirements for an extended transformer. 
 * Extended transformers are able to interact with the input document.
 */
public interface IXTSTransformInstruction2 extends IXTSTransformInstruction {	
	/** 
	 * Execute the transformation
	 * @param env 
	 * @param doc the input xml document
	 * @param instAtts the attributes of the instruction
	 * @param instParams maps parameter names to values
	 * @param body the body of the instruction
	 * @return IXTSInstructionResult
	 */
	IXTSInstructionResult execute(XTSEnvironment env, Document doc, Map instAtts, Map instParams, Reader body) throws XTSInstructionException;
}
