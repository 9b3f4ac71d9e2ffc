package com.norbevia.xts.interpreter.instructions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * XTSSource
 */
public final class XTSSource
{
	/**
	 * Each constructor sets either the reader or the stream; the encoding applies only to the
	 * stream.
	 */
	Reader		m_reader = null;	
	InputStream	m_stream = null;
	String		m_encoding = null;
	
	/**
	 * Constructor
	 * 
	 * @param stream an InputStream
	 */
	public XTSSource(InputStream stream)
	{
		// A stream without mark support is wrapped so the header checks can mark and reset it;
		// getInputStream then returns the wrapper.
		if (!stream.markSupported())
			m_stream = new BufferedInputStream( stream );
		else
			m_stream = stream;
	}
	
	/**
	 * For example, bytes 0x01, 0x02, 0x03, 0x04 give the key 0x04030201. Two-byte byte-order marks
	 * and the 0x00bfbbef key are matched on those bytes alone, because longFromHeader stops early
	 * for them.
	 */
	private static final Map encodingMap = Collections.synchronizedMap(new HashMap());
	private static final String ENCODING_UTF_8 = "UTF-8";
	private static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
	private static final String ENCODING_ASCII = "ASCII";
	private static final String ENCODING_UCS_2_12 = "UTF-16BE";
	private static final String ENCODING_UCS_2_21 = "UTF-16LE";
	private static final String ENCODING_UCS_4_1234 = "UTF-32BE";
	private static final String ENCODING_UCS_4_4321 = "UTF-32LE";
	private static final String ENCODING_UCS_4_2143 = "ISO-10646-UCS-4";
	private static final String ENCODING_UCS_4_3412 = "ISO-10646-UCS-4";
	private static final String ENCODING_PARM = "encoding=";

	// Keys are the first bytes of the stream, read with the first byte as the lowest.
	static 
	{
		encodingMap.put(new Long (0x3c000000), ENCODING_UCS_4_1234);
		encodingMap.put(new Long (0x0000003c), ENCODING_UCS_4_4321);
		encodingMap.put(new Long (0x003c0000), ENCODING_UCS_4_2143);
		encodingMap.put(new Long (0x00003c00), ENCODING_UCS_4_3412);
		
		encodingMap.put(new Long (0x0000fffe), ENCODING_UCS_2_12);
		encodingMap.put(new Long (0x0000feff), ENCODING_UCS_2_21);
		
		encodingMap.put(new Long (0x3f003c00), ENCODING_UCS_2_12);
		encodingMap.put(new Long (0x003f003c), ENCODING_UCS_2_21);
		encodingMap.put(new Long (0x6d783f3c), ENCODING_UTF_8);
		encodingMap.put(new Long (0x00bfbbef), ENCODING_UTF_8);
	}
	
	/**
	 * Constructor
	 * 
	 * @param stream An InputStream
	 * @param encoding The character encoding of the specified stream
	 */
	public XTSSource(InputStream stream, String encoding)
	{
		// No detection is done here; the given encoding is stored as is.
		this(stream);
		m_encoding = encoding;
	}
	
	/**
	 * Constructor
	 * 
	 * @param reader The Reader
	 */
	public XTSSource(Reader reader)
	{
		m_reader = reader;
	}
	
	/**
	 * Retrieves the reader
	 *  
	 * @return the reader for this source, or null
	 */
	public Reader getReader()
	{
		return m_reader;
	}
	
	/**
	 * Retrieves the input stream
	 * 
	 * @return the input stream for this source, or null
	 */
	public InputStream getInputStream()
	{
		return m_stream;
	}
	
	/**
	 * Returns the encoding associated with the input stream
	 * @return the encoding
	 */
	public String getEncoding()
	{
		return m_encoding;
	}
	
	private int[] getHeader()
		throws IOException
	{
		if (m_stream == null)
			return null;

		int[] header = new int[4];
		// After reset the four bytes are still there for the next reader.
		m_stream.mark(4);
		header[0] = m_stream.read();
		header[1] = m_stream.read();
		header[2] = m_stream.read();
		header[3] = m_stream.read();
		m_stream.reset();
		return header;
	}

	/**
	 * Detect encoding of the input stream
	 * 
	 * @return detected encoding, or null
	 */
	public String detectEncoding()
	{
		try
		{
			int[] header = getHeader();
			if (header == null)
				return null;
			long headerNumber = longFromHeader(header);
			
			// Any other header falls back to UTF-8, so this returns null only after an
			// IOException. It also replaces any encoding given to the constructor.
			m_encoding = (String)encodingMap.get(new Long (headerNumber));
			if (m_encoding == null)
				m_encoding = ENCODING_UTF_8;
			// Skips two bytes after a byte-order mark and three after the 0x00bfbbef signature, so
			// readers start at the content. The declaration check leaves the position unchanged.
			updateStream(headerNumber);
			return m_encoding;
		}
		catch (IOException exc)
		{
			m_encoding = null;
			return m_encoding;
		}
	}
	
	private void updateStream(long header)
		throws IOException
	{
		if (header == 0x0000feff || header == 0x0000fffe)	
		{
			m_stream.read();
			m_stream.read();
		}	
		else
		{
			if (header == 0x6d783f3c)
				read8bitEncodingDeclaration();
			else if (header == 0x00bfbbef)
			{
				m_stream.read();
				m_stream.read();
				m_stream.read();
			}
		}	
	}
	
	// Return the first four bytes as an integer, accounting for BOM
	private long longFromHeader(int[] header)
	{
		// At end of stream read() gives -1, and OR-ing it sets every high bit. So a stream that
		// ends within the bytes used for the key matches no key and becomes UTF-8.
		long result = 0;

		result |= (long)header[0];
		result |= (long)(header[1] << 8);
	
		if (!hasBOM(header))
		{	
			result |= (long)(header[2] << 16);
				
			if (result != 0x00bfbbef)  
				result |= (long)(header[3] << 24);
		} 
			
		return result;
	}
	
	private boolean hasBOM(int[] header)
	{
		if (header[0] == 0xFF && header[1] == 0xFE)
			return true;
		 
		if (header[1] == 0xFF && header[0] == 0xFE)
			return true;
		
		return false;
	}
	
    /**
     * Reads the encoding declaration of an 8-bit encoded XML stream.
     */
    private void read8bitEncodingDeclaration() throws IOException
    {
    	if (m_stream == null) return;
    	if (m_encoding == ENCODING_UTF_8)
    	{
			try
			{
				// Use a buffer of 100 characters and assume that if there's an
				// encoding declaration it appears within that space.
				int readBufferPos = 0;
				int readBufferLength = 0;
				int maxbuffer = 100;
				char[] readBuffer = new char[maxbuffer];
				boolean done = false;
				boolean error = false;
				// Marking 101 bytes allows up to 100 reads before reset returns to the start.
				m_stream.mark(maxbuffer+1);
				while (!done && (readBufferLength < maxbuffer))
				{
					int ch = m_stream.read();
					readBuffer[readBufferLength++] = (char)ch;

					switch (ch)
					{
					case -1:
						done = true;
						error = true;
						break;
					case '>':
						done = true;
						break;
					default:
						break;
					}
				}
				m_stream.reset();
					
				// Without a '>' inside 100 bytes, or at end of stream, the UTF-8 default stays.
				if (error || (readBufferLength >= maxbuffer))
					return;

				// Each byte becomes one char, which is enough for an 8-bit declaration.
				String sBuf = new String(readBuffer);

				int encparm_pos = sBuf.indexOf(ENCODING_PARM);
				if (encparm_pos == -1)
					return;

				int nextCharPosition = encparm_pos + ENCODING_PARM.length();
				if (nextCharPosition >= sBuf.length())
					return;

				int nextChar = sBuf.charAt(nextCharPosition);
				// The value must be quoted. For example, encoding='iso8859_1' gives ISO-8859-1,
				// and an unquoted or unclosed value keeps UTF-8.
				if (nextChar != '"' && nextChar != '\'')
					return;

				int start_pos = encparm_pos + ENCODING_PARM.length() + 1;
				int end_pos = sBuf.indexOf(nextChar, start_pos);
				if (end_pos == -1)
					return;

				String encodingName = sBuf.substring(start_pos, end_pos);
				encodingName = encodingName.toUpperCase();
					
				// Use a proper encoding name
				if (encodingName.equals(ENCODING_ISO_8859_1) || encodingName.equals("8859_1")
					|| encodingName.equals("ISO8859_1"))
					m_encoding = ENCODING_ISO_8859_1;
				else if (encodingName.equals("US-ASCII") || encodingName.equals(ENCODING_ASCII))
					m_encoding = ENCODING_ASCII;
				else 
					m_encoding = encodingName;
			}
			catch (IOException exc)
			{
				// A read failure keeps the UTF-8 default.
				m_encoding = ENCODING_UTF_8;
			}
		} 
    }	    
}
