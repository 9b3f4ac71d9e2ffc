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
     * Determines if the end of the stream has been reached
     */
    private boolean endOfStream = false;


    public int read() throws IOException {

	int c = next();
	if (c == '&') {
	    buffer.setLength(0);
	    do {
		buffer.append((char) c);
		// A key matches only once ';' completes it, so "&amp" followed by any other char is
		// emitted literally.
		if (c == ';') {
		    String match = buffer.toString();
		    for (int i = 0; i < KEY.length; i++) {
			if (match.equals(KEY[i])) {
			    return VALUE[i];
			}
		    }
		}
		// stop before reading a character that would not fit
		if (buffer.length() >= LONGEST_KEY) {
		    break;
		}
		c = next();
	    } while (c != -1);
	    // No key matched: emit the '&' and scan the buffered characters again, since another
	    // '&' among them may start a key ("&&amp;" gives "&&"). This also happens when the
	    // stream ended while buffering.
	    rescan.insert(0, buffer.substring(1));
	    return '&';
	}
	return c;
    }


    /**
     * Characters read ahead that are to be scanned again before the wrapped reader is read
     */
    private StringBuffer rescan = new StringBuffer();


    private int next() throws IOException {

	if (rescan.length() > 0) {
	    int c = rescan.charAt(0);
	    rescan.deleteCharAt(0);
	    return c;
	}
	return in.read();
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
	return (endOfStream && numRead == 0) ? -1 : numRead;
    }


    public long skip(long n) throws IOException {
	
	long numSkipped = 0;
	while (!endOfStream && numSkipped < n) {
	    if (read() == -1) {
		endOfStream = true;
		break;
	    }
	    numSkipped++;
	}
	return numSkipped;
    }
}
