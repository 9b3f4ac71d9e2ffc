/*
 * Wraps a single InputStream as an XML instruction result with a fixed UTF-8 text/xml content type
 * and no attachments or headers. getResult hands the current stream to an XTSSource. writeCopyTo
 * drains that stream into memory, copies it to the caller's stream and swaps in a fresh in-memory
 * stream, so the content can still be read afterwards. release closes whichever stream is current.
 */
package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.XTSSource;
import com.norbevia.xts.util.ByteArrayIOStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;

/**
 * implement IXTSInstructionResult for FileRead requests. 
 */
public class XTSFileReadResult implements IXTSOutputableInstructionResult 
{
    private static final String XML_BASE_CONTENT_TYPE = "text/xml; charset=utf-8"; //$NON-NLS-1$ 
	private ContentType m_contentType    = null;
	private InputStream m_stream            = null;
	
	/**
	 * Takes the stream as given and owns it from here on: writeCopyTo or release closes it.
	 */
	public XTSFileReadResult(InputStream isSource) throws XTSInstructionException {
	    m_stream = isSource;
	}


	/**
	 * Output to XTSSource object
	 * 
	 * @return XTSSource
	 */
	 public XTSSource getResult() 
        throws XTSInstructionException
	 {
	     // Wraps whichever stream is current, so calling this after writeCopyTo yields the
	     // in-memory copy rather than the drained original.
	     return new XTSSource(m_stream);
	 }

	/**
	 * Release resources
	 * 
	 * @throws XTSInstructionException
	 */
	public void release() 
       	throws XTSInstructionException
    {
        try {
            // The null check makes a second release a no-op, since the first one clears the field.
            if (m_stream != null) {
                m_stream.close();
                m_stream = null;
            } // clean up the stream
        } // try to close stream
        catch (IOException e) {
            throw new XTSInstructionException("protocol.fileclosefailed", e);
        }
    }

    /**
     * A copy of the current XTSSource content is written to the OutputStream
     * specified
     * 
     * @param out
     * @throws XTSInstructionException
     */
    public void writeCopyTo(OutputStream out) throws XTSInstructionException 
    {
        try 
        {
            ByteArrayIOStream bio = new ByteArrayIOStream();

            // Reads in 4 KB chunks until -1; the whole content is held in memory before anything
            // reaches out.
            byte[] buf = new byte[4 * 1024];
            int br = m_stream.read(buf, 0, buf.length);
            while (br != -1) 
            {
                bio.write(buf, 0, br);
                br = m_stream.read(buf, 0, buf.length);
            }

            bio.writeTo(out);

            // The drained original is closed only after m_stream points at the copy, so the result
            // stays readable; any failure, including one on close, is wrapped as
            // writetooutputstreamfailed.
            InputStream drained = m_stream;
            m_stream = bio.convert();
            drained.close();
        } 
        catch (Exception e) 
        {
			String[] args = new String[] { this.getClass().getName() };
			throw new XTSInstructionException(
					"instruction.writetooutputstreamfailed", args, e);
        }
    }

    public boolean attachmentsSupported() 
    {
        return false;
    }

    public int getSupportedOptionsBitMap() 
    {
	    return 7;
    }

    public boolean statusHeaderSupported() 
    {
        return false;
    }

    public boolean protocolHeaderSupported() 
    {
        return false;
    }

    public InputStream getAttachmentInputStream()
            throws XTSInstructionException 
    {
        return null;
    }

    public InternetHeaders getStatusHeaders() throws XTSInstructionException 
    {
        return null;
    }

    public InternetHeaders getProtocolHeaders() throws XTSInstructionException 
    {
        return null;
    }

    public ContentType getDefaultMimeType() 
    	throws XTSInstructionException
    {
        // create if it has not been created yet
        if (m_contentType == null) {
	        // Built on the first call and reused after that, so every caller gets the same
	        // ContentType instance.
	        try {
	            m_contentType = new ContentType(XML_BASE_CONTENT_TYPE);
	        }
	        catch (ParseException e) {             
	            Object[] args = new Object[] {XML_BASE_CONTENT_TYPE};
	            throw new XTSInstructionException("protocol.invalidcontenttype", args, e); //$NON-NLS-1$
	        } // catch derived protocol errors.	        
        }
        
        return m_contentType;
    }
}
