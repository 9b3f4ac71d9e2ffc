/*
 * Common contract for instruction results: read as an XTSSource, copy to an OutputStream, and
 * release when finished.
 */
package com.norbevia.xts.interpreter.instructions;

import java.io.OutputStream;

public interface IXTSInstructionResult 
{
    public XTSSource getResult() throws XTSInstructionException;
    public void writeCopyTo(OutputStream out) throws XTSInstructionException;
	public void release() throws XTSInstructionException;
}
