/*
 * Instruction result that wraps a fixed string: getResult returns a new XTSSource over it on each
 * call, writeCopyTo writes it as UTF-8 bytes, and release drops it.
 */
package com.norbevia.xts.interpreter.instructions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

public final class XTSFaultBlockResult implements IXTSInstructionResult
{
	private String m_result = null;

	public XTSFaultBlockResult(String result) throws XTSInstructionException
	{
        m_result = result;
	}

	public XTSSource getResult()
	{		
		return new XTSSource(new StringReader(m_result));
	}

	public void release() throws XTSInstructionException
	{
        // After release, getResult and writeCopyTo both throw NullPointerException because the
        // string is null.
        m_result = null;
	}

	public void writeCopyTo(OutputStream out) throws XTSInstructionException
	{
        try
        {
            out.write(m_result.getBytes("UTF-8"));
        }
        catch (IOException ex)
        {
    		String[] args = {this.getClass().getName()};
            throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, ex);
        }
	}
}
