/*
 * Collects characters in memory and then turns them into a Reader over the same array, with
 * m_iMode as the switch. Output mode allows writing, flushing and reading out the contents.
 * convert moves to input mode, and getBuf or getBufSize move to unusable mode. Any guarded call
 * outside output mode throws IllegalStateException, and reset is the only call that returns to
 * output mode, emptying the buffer as it does.
 */
package com.norbevia.xts.util;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * This extension of CharArrayWriter adds a state of converting to a
 * Reader. Once converted to a Reader you can no longer write to the
 * original Writer.
 */
public class CharArrayReaderWriter extends CharArrayWriter
{
  private static final int MODE_OUTPUT   = 0;
  private static final int MODE_INPUT    = 1;
  private static final int MODE_UNUSABLE = 2;
  protected int m_iMode = MODE_OUTPUT;

  public CharArrayReaderWriter ()
  {
    super();
  }

  public CharArrayReaderWriter (int size)
  {
    super(size);
  }

  public synchronized void write (int b)
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("CharArrayReaderWriter is not in output mode.");

    super.write(b);
  }

  public synchronized void write (char[] c, int off, int len)
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("CharArrayReaderWriter is not in output mode.");

    super.write(c, off, len);
  }

  /**
   * The inherited write(String) and the append methods of CharArrayWriter route through this
   * method, so the mode check also covers them.
   */
  public synchronized void write (String str, int off, int len)
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("CharArrayReaderWriter is not in output mode.");

    super.write(str, off, len);
  }

  public synchronized void writeTo (Writer writer) throws IOException
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("CharArrayReaderWriter is not in output mode.");

    super.writeTo(writer);
  }

  public synchronized void reset ()
  {
    m_iMode = MODE_OUTPUT;
    super.reset();
  }

  public synchronized char[] toCharArray ()
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("CharArrayReaderWriter is not in output mode.");

    return super.toCharArray();
  }

  public int size ()
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("CharArrayReaderWriter is not in output mode.");

    return super.size();
  }

  public String toString ()
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("CharArrayReaderWriter is not in output mode.");

    return super.toString();
  }

  /**
   * Leaves the mode and contents as they are, so the data can still be converted or read after a
   * caller closes the writer.
   */
  public synchronized void close ()
  {
    // no-op
  }


  public synchronized void flush ()
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("CharArrayReaderWriter is not in output mode.");

    super.flush();
  }

  public CharArrayReader convert ()
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("CharArrayReaderWriter is not in output mode.");

    m_iMode = MODE_INPUT;
    // super.size() is needed since the overridden size() would now throw; the Reader reads buf in
    // place, which is why later writes are refused.
    return new CharArrayReader(buf, 0, super.size());
  }

  public char[] getBuf()
  {
    m_iMode = MODE_UNUSABLE;
    return buf;
  }

  public int getBufSize()
  {
    m_iMode = MODE_UNUSABLE;
    return super.size();
  }
}
