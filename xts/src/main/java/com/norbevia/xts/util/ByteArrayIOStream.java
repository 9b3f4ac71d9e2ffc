/*
 * Collects bytes in memory and then hands the same bytes over for reading, with m_iMode as a
 * switch. Writes and every accessor work only in output mode. convert moves to input mode and
 * returns a stream over the internal buffer, while getBuf and getBufSize move to a mode that only
 * reset leaves. reset is the only way back to output mode, and it also empties the buffer.
 */
package com.norbevia.xts.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This extension of ByteArrayOutputStream adds a state of converting
 * to an InputStream. Once converted to an input stream you can no
 * longer write to the original OutputStream.
 */
public class ByteArrayIOStream extends ByteArrayOutputStream
{
  private static final int MODE_OUTPUT   = 0;
  private static final int MODE_INPUT    = 1;
  private static final int MODE_UNUSABLE = 2;
  /**
   * Protected so subclasses can read or set the mode; every guard compares it with MODE_OUTPUT
   * only, so input and unusable modes block the same calls.
   */
  protected int m_iMode = MODE_OUTPUT;

  public ByteArrayIOStream ()
  {
    super();
  }

  public ByteArrayIOStream (int size)
  {
    super(size);
  }

  public synchronized void write (int b)
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("IO Stream is not in output mode.");

    super.write(b);
  }

  public synchronized void write (byte[] b, int off, int len)
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("IO Stream is not in output mode.");

    super.write(b, off, len);
  }

  public synchronized void writeTo (OutputStream out) throws IOException
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("IO Stream is not in output mode.");

    super.writeTo(out);
  }

  public synchronized void reset ()
  {
    m_iMode = MODE_OUTPUT;
    super.reset();
  }

  public synchronized byte[] toByteArray ()
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("IO Stream is not in output mode.");

    return super.toByteArray();
  }

  public int size ()
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("IO Stream is not in output mode.");

    return super.size();
  }

  public String toString ()
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("IO Stream is not in output mode.");

    return super.toString();
  }

  public String toString (String enc)  throws UnsupportedEncodingException
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("IO Stream is not in output mode.");

    return super.toString(enc);
  }

  public synchronized void close () throws IOException
  {
    // no-op
  }

  public ByteArrayInputStream convert ()
  {
    if (m_iMode != MODE_OUTPUT)
      throw new IllegalStateException("IO Stream is not in output mode.");

    m_iMode = MODE_INPUT;
    // super.size() is needed because the overridden size() would now throw; ByteArrayInputStream
    // reads buf in place over the first count bytes without copying, which is why later writes are
    // refused.
    return new ByteArrayInputStream(buf, 0, super.size());
  }

  public byte[] getBuf()
  {
    m_iMode = MODE_UNUSABLE;
    return buf;
  }

  public int getBufSize()
  {
    // The mode changes before the count is read, so later calls to size() throw; super.size()
    // still returns the count here.
    m_iMode = MODE_UNUSABLE;
    return super.size();
  }
}
