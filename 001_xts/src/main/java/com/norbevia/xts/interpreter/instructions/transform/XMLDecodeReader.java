package com.norbevia.xts.interpreter.instructions.transform;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Decodes only the five predefined XML entities while streaming. Other references, such as numeric
 * ones, pass through unchanged.
 */
public class XMLDecodeReader extends FilterReader {


    /**
     * Strings to be replaced
     */
    private static final String[] KEY =
        { "&amp;", "&gt;", "&lt;", "&apos;", "&quot;" };


    /**
     * Values to replace strings with
     */
    private static final int[] VALUE =
        { '&', '>', '<', '\'', '"' };


    /**
     * Longest key
     */
    private static final int LONGEST_KEY = 6;


    /**
     * Contructs an XMLDecodeReader instance.
     *
     * @param rdr Reader to be wrapped
     */
    public XMLDecodeReader(Reader rdr) {

	super(rdr);
    }


    /**
     * Stores key currently being read
     */
    private StringBuffer buffer = new StringBuffer();


    /**
     * Offset to where read has reached in the key
     */
    private int bufferOffset = -1;


    /**
     * Determines if the end of the stream has been reached
     */
    private boolean endOfStream = false;


    public int read() throws IOException {

	if (bufferOffset != -1) {
	    int c = buffer.charAt(bufferOffset);
	    bufferOffset++;
	    if (bufferOffset == buffer.length()) {
		buffer.setLength(0);
		bufferOffset = -1;
	    }
	    return c;
	} else {
	    int c = in.read();
	    if (c == '&') {
		do {
		    buffer.append((char) c);
		    bufferOffset++;
		    // A key matches only once ';' completes it, so "&amp" followed by any other char is
		    // emitted literally.
		    if (c == ';') {
			String match = buffer.toString();
			for (int i = 0; i < KEY.length; i++) {
			    if (match.equals(KEY[i])) {
				buffer.setLength(0);
				bufferOffset = -1;
				return VALUE[i];
			    }
			}
		    }
		    // stop before reading a character that would not fit
		    if (buffer.length() >= LONGEST_KEY) {
			break;
		    }
		    c = in.read();
		} while (c != -1);
		// emit the unmatched characters from the beginning
		bufferOffset = 0;
		// Unmatched buffered chars are emitted from the start. This also happens when the stream
		// ended while buffering.
		return read();
	    } else {
		return c;
	    }
	}
    }


    public int read(char[] text, int offset, int length) throws IOException {

	// Once end of stream has been seen, the wrapped reader is never read again.
	if (endOfStream) {
	    return -1;
	}
	int numRead = 0;
	for (int i = offset; i < offset + length; i++) {
	    int temp = read();
	    if (temp == -1) {
		endOfStream = true;
		break;
	    }
	    text[i] = (char) temp;
	    numRead++;
	}
	return numRead;
    }


    public long skip(long n) throws IOException {
	
	char c[] = new char[(int) n]; 
	int numSkipped = read(c);
	return numSkipped;
    }
}
