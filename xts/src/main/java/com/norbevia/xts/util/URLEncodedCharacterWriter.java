package com.norbevia.xts.util;

import com.norbevia.xts.ext.URLEncoderDecoder;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer that URL-encodes everything written with the given encoding and passes it to the wrapped
 * writer. It keeps no buffer, so flush and close go straight through.
 */
public class URLEncodedCharacterWriter extends Writer  
{
	private String m_encoding = null;
	private Writer m_writer = null;
	
	/**
	 * cannot construct a EncodedCharacterWriter with no wrapped <code>java.io.Writer</code>,
	 * so this constructor is private.
	 */
	private URLEncodedCharacterWriter()
	{
		
	}
	
	public URLEncodedCharacterWriter(Writer wrapped_writer, String encoding)
	{
		if(wrapped_writer == null)
		{
			throw new NullPointerException("Null writer provided to EncodedCharacterWriter constructor.");	
		}
		if(encoding == null)
		{
			throw new NullPointerException("Null encoding provided to EncodedCharacterWriter constructor.");
		}
		m_writer = wrapped_writer;
		m_encoding = encoding;
	}
	
	/* (non-Javadoc)
	 * @see java.io.Writer#write(char[], int, int)
	 */
	public void write(char cbuf[], int off, int len) throws IOException
	{
		// Each chunk is encoded on its own; no state is carried from one write call to the next.
		URLEncoderDecoder.encode(new String(cbuf, off, len), m_encoding, true, m_writer);
	}

	/* (non-Javadoc)
	 * @see java.io.Writer#flush()
	 */
	public void flush() throws IOException
	{
		m_writer.flush();	
	}

	/* (non-Javadoc)
	 * @see java.io.Writer#close()
	 */
	public void close() throws IOException
	{
		m_writer.close();
	}
	
	
}
