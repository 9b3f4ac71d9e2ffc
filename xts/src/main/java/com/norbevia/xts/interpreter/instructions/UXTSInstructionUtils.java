/*
 * Static helpers that drain a Reader or an InputStream into a text buffer while returning a fresh
 * stream over the same content, and that read the first value of a named parameter.
 */
package com.norbevia.xts.interpreter.instructions;

import com.norbevia.xts.util.ByteArrayIOStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

public final class UXTSInstructionUtils
{
    private static final int DEFAULT_READ_SIZE = 4096;
		
    /**
     * The returned reader covers the whole buffer, so any text already in it before the call is
     * read back too.
     */
    public static Reader copyReader(Reader reader, StringBuffer buffer) throws IOException
    {
        char[] cbuf = new char[DEFAULT_READ_SIZE];
        int bytesRead = reader.read(cbuf, 0, DEFAULT_READ_SIZE); 

        while (bytesRead != -1)
        {
            buffer.append(cbuf, 0, bytesRead);
            bytesRead = reader.read(cbuf, 0, DEFAULT_READ_SIZE); 
        }

        return new StringReader(buffer.toString());
    }
        
    /**
     * The stream is drained to its end, and each chunk is kept both in bio, which becomes the
     * returned stream, and in raw, which is decoded as UTF-8 into the buffer.
     */
    public static InputStream copyInputStream(InputStream stream, StringBuffer buffer) throws IOException
    {
        ByteArrayIOStream bio = new ByteArrayIOStream();
        // decode the text once at the end so multi-byte characters split across reads stay intact
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] bbuf = new byte[DEFAULT_READ_SIZE];

        int bytesRead = stream.read(bbuf, 0, DEFAULT_READ_SIZE); 

        while (bytesRead != -1)
        {
            bio.write(bbuf, 0, bytesRead);
            raw.write(bbuf, 0, bytesRead);
            bytesRead = stream.read(bbuf, 0, DEFAULT_READ_SIZE); 
        }
        buffer.append(new String(raw.toByteArray(), "UTF-8"));

        return bio.convert();
    }

    /**
     * Parameter values are String arrays and only the first value is returned; an empty array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String getParameter(String name, Map instParams)
    {
        String[] values = (String[])(String[])instParams.get(name);
        if (values != null)
            return values[0];

        return null;
    }
}
