package com.norbevia.xts.interpreter.instructions.transform;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * XML encoder that performs a high performance encoding
 * by substitution special XML characters with ampersand
 * sequences.
 * 
 */
public class XMLEncodeReader extends FilterReader
{
	
	// Constants
	
	private static final char[] LESSTHAN = {'&', 'l', 't', ';'}; // &lt;
    /**
     * Only '&' and '<' are substituted; every other character passes through unchanged. One input
     * character expands to at most five.
     */
    private static final char[] AMPERSAND = {'&', 'a', 'm', 'p', ';'}; // &amp;
    
    /*
     * When no more than this many characters remain free in the
     * destination buffer, the characters are encoded one at a time.
     * 
     */
    private static final int MIN_BUFFER_SIZE  = 32;
	
	// Attributes
    
    /**
     * The replacement sequence whose remaining characters
     * still have to be returned.
     * 
     */
    private char[] buffer                     = null;
    
    /**
     * Offset is used to store the current position
     * in the buffer.
     * 
     */
    private int bufferOffset                  = -1;
    
	/**
	 * Whether or not the end of stream from inner reader
     * has been reached.
     * 
	 */
	private boolean endOfStream               = false;
    
    /**
     * Construct the XML encoder.
     * 
     * @param rdr the reader containing the data to encode
     */
    public XMLEncodeReader(Reader rdr)
    {
        super(rdr);
    }
    
	/**
	 * Read one character from the source, substitute the
	 * character if it is a special XML one, and then place
	 * the data in the provided buffer.
	 * 
	 * @return one character
	 * @exception IOException in case of I/O exception
	 */
	public int read() throws IOException
    {
		// Characters left over from a replacement started by an earlier call are returned before
		// anything new is read. -1 means nothing is pending.
		if (bufferOffset != -1)
		{
            int c = buffer[bufferOffset++];
			if (bufferOffset == buffer.length)
            {
				bufferOffset = -1;
            }
			return c;
		}
		
		// For a special character, return its first character now and keep the rest pending. For
		// example, '&' returns '&' and leaves "amp;" for the next four calls.
		int c = in.read();
		switch (c)
        {
			case '&' :
               buffer = AMPERSAND;
               bufferOffset = 1;
               return buffer[0];
			case '<' :
               buffer = LESSTHAN;
               bufferOffset = 1;
               return buffer[0];
			default :
				return c;
		}
	}
	
	/**
	 * Read up to N characters from the source, perform the encoding.
	 * 
	 * @param text the buffer to place the data
	 * @param offset the offset in the buffer to start the copy
	 * @param length the number of characters to copy
	 * @return the number of characters actually copied
	 * @exception IOException in case of I/O exception
	 */
	public int read(char[] text, int offset, int length) throws IOException
    {
		// Let check if it is possible to place more characters
		// in the provided buffer
		// If we reach the end of the stream, we are not able
		// to put more data in the buffer.
		if (endOfStream)
        {
			return -1;
        }

		// Let first check if we have already some data from
		// the last encoding performed.
		int currpos = offset;
		int endpos = offset + length;
        
        // The bulk path runs only with more than 32 free slots. Smaller requests go through read()
        // one character at a time.
        if (endpos - currpos > MIN_BUFFER_SIZE)
        {		
            // A pending sequence is at most four characters, so it always fits in the more than 32
            // free slots.
            if (bufferOffset != -1)
            {
                int charsToWrite = buffer.length - bufferOffset;
                System.arraycopy(buffer, bufferOffset, text, currpos, charsToWrite);
                bufferOffset = -1;
                currpos += charsToWrite;
            }
            while (endpos - currpos > MIN_BUFFER_SIZE) // currpos needs to be incremented inside
                                                       // inner loop
            {	
                // Here we request an eighth of the remaining space from
                // the inner reader, placed at the end of the buffer.
                // The rest of the space accommodates the expansion.
                int writeBufSize = (endpos - currpos) >> 3;
                // Raw input goes at the tail and encoded output is written from currpos. Each
                // character grows to at most five, so output never overtakes unread input. With
                // 100 free slots, 12 characters are read at 88 and at most 60 are written.
                int writepos = endpos - writeBufSize;
                                                             
                // Get the chars from the inner reader
                // and then send all the encoded data.
                int totalRead = in.read(text, writepos, writeBufSize);
                // Characters already encoded in this call are returned. The endOfStream flag makes
                // the next call return -1.
                if (totalRead == -1)
                {
                    // We are at the end of the stream
                    // and we have copied all the chars,
                    // the next call will indicate
                    endOfStream = true;
                    return (currpos == offset) ? -1 : currpos - offset;
                }
                
                int endwritepos = writepos + totalRead;
                for (; writepos < endwritepos; writepos++)
                {
                    char c = text[writepos];
                    
                    switch (c)
                    {
                        case '&':
                        {
                           System.arraycopy(AMPERSAND, 0, text, currpos, AMPERSAND.length);
                           currpos += AMPERSAND.length;
                           break;
                        }
                        case '<':
                        {
                           System.arraycopy(LESSTHAN, 0, text, currpos, LESSTHAN.length);
                           currpos += LESSTHAN.length;
                           break;
                        }
                        default:
                        {
                            text[currpos++] = c;
                            break;
                        }
                    }
                }
            }
        }
        
        // This also fills the last 32 or fewer slots. A replacement that does not fit stays
        // pending for the next call.
        while (currpos < endpos)
		{
			int temp = read();
			if (temp == -1)
			{
				endOfStream = true;
				return (currpos == offset) ? -1 : currpos - offset;
			}
			text[currpos++] = (char)temp;
		}
       
		return currpos - offset;
		
	}
    
	/**
	 * Read N character in order to skip them.
	 * 
	 * @param n number of characters to skip
	 * @return the number of characters skipped
	 * @exception IOException in case of I/O exception
	 */
	public long skip(long n) throws IOException
	{
		// Characters are read one at a time through the encoding path.
		// The result therefore counts encoded characters.
		long numSkipped = 0;
		while (!endOfStream && numSkipped < n)
		{
			if (read() == -1)
			{
				endOfStream = true;
				break;
			}
			numSkipped++;
		}
		return numSkipped;
	}
}
