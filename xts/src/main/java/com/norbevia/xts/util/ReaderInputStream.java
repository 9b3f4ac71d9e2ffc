package com.norbevia.xts.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Streams the characters of a Reader as bytes in a charset (UTF-8 by default). Closing the
 * stream closes the reader.
 */
public class ReaderInputStream extends InputStream
{
	private static final String DEFAULT_CHARSET = "UTF-8";

	private final Reader m_reader;
	private final CharsetEncoder m_encoder;
	private final CharBuffer m_chars = CharBuffer.allocate(4096);
	private final ByteBuffer m_bytes = ByteBuffer.allocate(8192);
	private boolean m_eof = false;
	private boolean m_flushed = false;

	public ReaderInputStream(Reader reader)
	{
		this(reader, Charset.forName(DEFAULT_CHARSET));
	}

	/**
	 * @throws UnsupportedEncodingException at once when the charset is unknown or its name illegal
	 */
	public ReaderInputStream(Reader reader, String charset) throws UnsupportedEncodingException
	{
		this(reader, lookup(charset));
	}

	private ReaderInputStream(Reader reader, Charset charset)
	{
		m_reader = reader;
		m_encoder = charset.newEncoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
		m_chars.flip();
		m_bytes.flip();
	}

	private static Charset lookup(String charset) throws UnsupportedEncodingException
	{
		try
		{
			return Charset.forName(charset);
		}
		catch (IllegalArgumentException e)
		{
			throw new UnsupportedEncodingException(charset);
		}
	}

	// Encodes more characters into m_bytes; returns false once everything has been delivered.
	private boolean fill() throws IOException
	{
		m_bytes.compact();
		try
		{
			while (m_bytes.position() == 0 && !m_flushed)
			{
				if (!m_eof)
				{
					m_chars.compact();
					int n = m_reader.read(m_chars);
					m_chars.flip();
					if (n < 0)
						m_eof = true;
				}
				// A lone high surrogate at the buffer end stays in m_chars until its pair arrives.
				if (m_encoder.encode(m_chars, m_bytes, m_eof).isUnderflow() && m_eof
						&& m_encoder.flush(m_bytes).isUnderflow())
					m_flushed = true;
			}
		}
		finally
		{
			m_bytes.flip();
		}
		return m_bytes.hasRemaining();
	}

	public int read() throws IOException
	{
		if (!m_bytes.hasRemaining() && !fill())
			return -1;
		return m_bytes.get() & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		if (!m_bytes.hasRemaining() && !fill())
			return -1;
		int n = Math.min(len, m_bytes.remaining());
		m_bytes.get(b, off, n);
		return n;
	}

	public void close() throws IOException
	{
		m_reader.close();
	}
}
