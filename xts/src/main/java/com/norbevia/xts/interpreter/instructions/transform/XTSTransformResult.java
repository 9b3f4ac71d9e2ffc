package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.XTSSource;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.CharArrayReaderWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;

/**
 * This class represents the result of a transform
 * instruction as created by a factory.
 * 
 */
public class XTSTransformResult implements IXTSOutputableInstructionResult
{
    
	// Constants
	private static final String DEFAULT_CONTENT_TYPE = "text/xml; charset=utf-8"; 

	// Attributes
	private Object m_result                    = null;
	private StringBuffer m_strBuf              = null;
    private String m_defaultContentType        = null;
	private IXTSTransformInstruction m_parent  = null;
	
	/**
	 * Construct a result from a transform instruction.
     * 
     * @param parent the parent instruction
	 * @param stream the stream that will contains the result
	 * @param defaultContentType the content type of the result
	 */
	public XTSTransformResult(IXTSTransformInstruction parent, InputStream stream, String defaultContentType)
	{
        m_parent = parent;
		// m_result holds either an InputStream or a Reader, and every method branches on which.
		m_result = stream;
        m_defaultContentType = defaultContentType;  
	}
	
	public XTSTransformResult(IXTSTransformInstruction parent, Reader reader)
	{
        m_parent = parent;
        m_result = reader;
        // Reader results always get the UTF-8 XML content type.
        m_defaultContentType = DEFAULT_CONTENT_TYPE;
    }
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstructionsResult#getResult()
	 */
	public XTSSource getResult()
	{
		// Each call wraps the current m_result. After writeCopyTo, this is the in-memory copy.
		return (m_result instanceof Reader) ? new XTSSource((Reader)m_result) : new XTSSource((InputStream)m_result);
	}
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstructionsResult#release()
	 */
	public void release() throws XTSInstructionException
	{
		try 
		{
			// close all elements of the result
			if (m_result != null)
			{
				if (m_result instanceof Reader)
                {
					((Reader)m_result).close();
                }
				else
                {
					((InputStream)m_result).close();
                }
				// Cleared after closing so that a second release does nothing.
				m_result = null;
			}
		} 
		catch (IOException e) 
		{
			throw new XTSInstructionException("protocol.ioexception", e);
		}
	}	
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult#writeCopyTo(OutputStream)
	 */
	public void writeCopyTo(OutputStream out) throws XTSInstructionException 
	{
		try
		{
			// Assure to encode the bytes according the specified encoding
	        ByteArrayIOStream bio = new ByteArrayIOStream();
	        if (m_result instanceof Reader)
	        {
	            Reader reader = (Reader)m_result;
	            // Characters are written out as UTF-8 regardless of m_defaultContentType.
	            Writer outputStreamWriter = new BufferedWriter(new OutputStreamWriter(bio, XTSConstants.DEFAULT_ENCODING));
	            CharArrayReaderWriter copyOfWriter = new CharArrayReaderWriter(); 
	            char[] buf = new char[4096];
	            int bytesRead = reader.read(buf, 0, 4096);
	            while (bytesRead != -1)
	            {
	            	outputStreamWriter.write(buf, 0, bytesRead);
                    // A second copy of the characters is kept because reading consumes the reader.
                    // It replaces m_result so getResult and later writes still see the data.
                    copyOfWriter.write(buf, 0, bytesRead);
	            	bytesRead = reader.read(buf, 0, 4096);
	            }	        	        	
                // Flush before writeTo, or buffered characters would be missing from out.
                outputStreamWriter.flush();
                // TODO: Fix this overhead so not requiring three objects for a copy
                copyOfWriter.flush();
                // out receives data only after the whole source has been read and held in memory.
                bio.writeTo(out);
                reader.close();
                m_result = copyOfWriter.convert();
	        }
	        else
	        {
	            InputStream stream = (InputStream) m_result;
	            byte[] buf = new byte[4096];
	            int bytesRead = stream.read(buf, 0, 4096);
	            while (bytesRead != -1)
	            {
	            	bio.write(buf, 0, bytesRead);
	            	bytesRead = stream.read(buf, 0, 4096);
	            }
                bio.writeTo(out);
                // Bytes are copied unchanged, and the buffer becomes the new result for the same
                // reason as above.
                stream.close();
                m_result = bio.convert();
	        }
	    }
	   catch (IOException e)
	   {
	       String args[] = {this.getClass().getName()};
	       throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);
	   }
	}
	
	/**
	 * This method returns the options supported as bit map.
	 * 
	 * @return the options bitmap.
	 */
	public int getSupportedOptionsBitMap()
	{
		return 7;
	}

	/**
	 * Indicates if the result support attachment.
	 * 
	 * @return false because the result doesn't support
	 * attachment.
	 */
	public boolean attachmentsSupported()
	{
		// This implementation doesn't support attachments.
		return false;
	}
	
	/**
	 * Indicates if the status header are available.
	 * 
	 * @return false because the status headers are
	 * not available.
	 */
	public boolean statusHeaderSupported()
	{
		// Result doesn't contain any status headers.
		return false;
	}
	
	/**
	 * Indicates if the protocol headers are available.
	 * 
	 * @return false because the protocol headers are
	 * not available.
	 */
	public boolean protocolHeaderSupported()
	{
		// Result doesn't contain any protocol headers.
		return false;
	}
	
	/**
	 * If the transformation result should also share a stream
	 * of data not contained in the result, the result 
	 * implements the attachment capabilities.
	 * 
	 * @return null always 
	 */
	public InputStream getAttachmentInputStream() throws XTSInstructionException
    {
		return null;
	}
	
	/**
	 * In case of protocol like HTTP, the result can
	 * provide some specific headers that have to be
	 * provided by a service replying to a logical request.
	 * 
	 * @return null always
	 */
	public InternetHeaders getStatusHeaders() throws XTSInstructionException
    {
		return null;
	}

	/**
	 * In case of protocol like HTTP, the result can
	 * provide some specific headers that have to be
	 * provided by the client.
	 * 
	 * @return null always
	 */
	public InternetHeaders getProtocolHeaders() throws XTSInstructionException
    {
		return null;
	}

	/**
	 * Return the MIME type of the result.
	 * 
	 * @return the MIME type
	 * @throws XTSInstructionException if the content type can't be parsed
	 */
	public ContentType getDefaultMimeType() throws XTSInstructionException
	{
        try
        {
            return new ContentType(m_defaultContentType);
        }
        catch(ParseException e)
        {
        	// The parent must be an AXTSInstruction for this cast. Its identifier is reported
        	// along with the content type that failed to parse.
        	Object[] args = {((AXTSInstruction)m_parent).getIdentifier(), m_defaultContentType};
            throw new XTSInstructionException("instruction.transform.invalidcontenttype", args, e);	
        }
		
	}
}
