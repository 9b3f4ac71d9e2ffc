/*
 * Holds one query value as a string, handed out as a fresh reader on each getResult call or as
 * UTF-8 bytes in writeCopyTo, neither of which consumes the stored string.
 */
package com.norbevia.xts.interpreter.instructions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

/**
 * This class implements <code>IXTSInstructionResult</code>
*/
public final class XTSQueryValueResult implements IXTSInstructionResult 
{
  private String m_result = null;

  public XTSQueryValueResult(String result) throws XTSInstructionException 
  {
    m_result = result;	
  }

  public XTSSource getResult() 
  {
    return new XTSSource(new StringReader(m_result));
  }

  public void release() throws XTSInstructionException 
  {
    // Once released the value is gone, so getResult and writeCopyTo must be called before this.
    m_result = null;
  }
  
  public void writeCopyTo(OutputStream out) throws XTSInstructionException
  {
    try
    {
      out.write(m_result.getBytes("UTF-8"));
    }
    catch (IOException e)
    {
      String[] args = {this.getClass().getName()};
      throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);
    }
  }
}
