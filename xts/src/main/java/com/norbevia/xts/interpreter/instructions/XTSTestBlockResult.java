/*
 * Wraps a reader with a test block's output; getResult wraps that same reader each time, so text
 * read through one source is gone for the next. writeCopyTo drains it into memory, writes UTF-8,
 * and swaps in a reader over the buffer.
 */
package com.norbevia.xts.interpreter.instructions;

import com.norbevia.xts.util.CharArrayReaderWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

/**
 * This class implements <code>IXTSInstructionResult</code>
*/
public final class XTSTestBlockResult implements IXTSInstructionResult 
{
  private Reader m_reader = null;

  public XTSTestBlockResult(Reader reader) throws XTSInstructionException 
  {
    m_reader = reader;
  }

  public XTSSource getResult() 
  {
    return new XTSSource(m_reader);
  }

  public void release() throws XTSInstructionException 
  {
    try
    {
      // The null check and reset to null make a second release do nothing.
      if (m_reader != null)
      {
        m_reader.close();
        m_reader = null;
      }
    }
    catch (IOException e)
    {
      throw new XTSInstructionException("protocol.ioexception", e);
    }
  }
  
  public void writeCopyTo(OutputStream out) throws XTSInstructionException
  {
    try
    {
      CharArrayReaderWriter rw = new CharArrayReaderWriter();
      char [] chars = new char[4096];
      int charsRead = m_reader.read(chars, 0, chars.length);
      while (charsRead != -1)
      {
        rw.write(chars, 0, charsRead);
        charsRead = m_reader.read(chars, 0, chars.length);
      }
      
      rw.flush();
      out.write(new String(rw.toCharArray()).getBytes("UTF-8"));
      // Closing the drained original and replacing it leaves m_reader at the start of the full
      // text again after a copy.
      m_reader.close();
      m_reader = rw.convert();
    }
    catch (IOException e)
    {
      String[] args = {this.getClass().getName()};
      throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);
    }
    
  }
}
