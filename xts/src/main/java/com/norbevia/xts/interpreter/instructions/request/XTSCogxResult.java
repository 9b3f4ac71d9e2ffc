package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.atlantic.CCogxResultXMLFilter;
import com.norbevia.xts.atlantic.upfront.CUpfResultXMLFilter;
import com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.XTSSource;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.CogXConnection;
import com.norbevia.xts.util.SequenceReader;
import com.norbevia.xts.util.XMLInputStreamToReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;

/**
 * implement IXTSInstructionResult for cogx request.
 * 
 */
public final class XTSCogxResult implements IXTSOutputableInstructionResult {
    
    /**
     * These pieces build the envelope start and end tags around the result. EQUALS and QUOTE are
     * not used by the code shown here.
     */
    private static final String OPEN_BRACKET_START = "<"; //$NON-NLS-1$ 
    private static final String OPEN_BRACKET_END = ">"; //$NON-NLS-1$ 
    private static final String CLOSE_BRACKET_START = "</"; //$NON-NLS-1$ 
    private static final String CLOSE_BRACKET_END = ">"; //$NON-NLS-1$ 
    private static final String COGX_XMLNS_DECLARATION = 
            new String("xmlns:cogx=\"http://developer.norbevia.com/schemas/cogx/\""); //$NON-NLS-1$ 
    private static final String EQUALS = "="; //$NON-NLS-1$ 
    private static final String QUOTE = "\""; //$NON-NLS-1$ 
    private static final String SPACE = " "; //$NON-NLS-1$ 
    private static final String UPFRONT = "upfront"; //$NON-NLS-1$
    

	private CogXConnection m_conn = null;

	private Reader m_cogxResultReader  = null;

    private String  m_contentType      = "text/xml"; //$NON-NLS-1$
    
    /**
     * Private default constructor.
     */
    private XTSCogxResult() {
    }
    
    /**
     * Create a result object from the instruction
     * 
     * @param env    
     *          the environment
     * @param conn
     * 			the cogx connection
     * @param baseDebugDir
     * 			the directory for writing debug files
     * 
     * @throws XTSInstructionException
     */
	public XTSCogxResult(
		XTSEnvironment env,
		CogXConnection conn,
		String baseDebugDir) 
	throws XTSInstructionException {
	    // The connection is kept so that release() can disconnect it later.
	    m_conn = conn;

	    // get content type
        try {
            // The response is read before the encoding, routing or result is taken from the
            // connection. An I/O failure is reported as response.ioerror, with the exception
            // message as its only argument.
            m_conn.read(); // read the response.
            
            // The connection's encoding is appended to the base type. For example, an encoding of
            // UTF-8 gives "text/xml; charset=UTF-8".
            m_contentType = m_contentType + "; charset=" + m_conn.getEncoding(); //$NON-NLS-1$
        }
        catch (IOException io) {         
            String[] args = new String[] {io.getMessage()};
            throw new XTSInstructionException("response.ioerror", args); //$NON-NLS-1$
        }
        
        // This builds the envelope start tag, which declares the cogx prefix: "<" + qualified name
        // + " xmlns:cogx=..." + ">". Everything appended later is read after this tag.
        StringBuffer resultStartBuf = new StringBuffer();
        resultStartBuf.append(OPEN_BRACKET_START);
        resultStartBuf.append(XTSCogxRequest.COGX_ENVELOPE_QNAME.getQualifiedName());
        resultStartBuf.append(SPACE);
        resultStartBuf.append(COGX_XMLNS_DECLARATION);
        resultStartBuf.append(OPEN_BRACKET_END);
		m_cogxResultReader = new StringReader(resultStartBuf.toString());        
        
        // add the routing information, if any, after the envelope start
        try {
            // Routing bytes are added only when the array is non-empty. If there are none, the
            // stream goes straight from the start tag to the result. Any failure here is reported
            // with the target name.
            byte[] routingBytes = m_conn.getRouting();
            if (routingBytes.length>0) {
                m_cogxResultReader = new SequenceReader(m_cogxResultReader,
                	XMLInputStreamToReader.convert(new ByteArrayInputStream(routingBytes)));                
            }
        }
        catch (Exception e) {         
            String[] args = new String[] {m_conn.getTarget()};
            throw new XTSInstructionException("response.cogx.parseroutingfailed", args, e); //$NON-NLS-1$
        } // try catch        

        // The cogx filter always runs. For the "upfront" target, matched case-insensitively, the
        // upfront filter wraps it and takes the cogx filter as its parent.
        XMLFilter filter = new CCogxResultXMLFilter(env.getLocale());
        if (m_conn.getTarget().equalsIgnoreCase(UPFRONT)) {
            filter = new CUpfResultXMLFilter(env.getLocale(), filter);
        } // upfront-specific handling
        
        // A SAXException passes its own message through unchanged. Every other failure becomes
        // parseresultfailed, with the target name as its argument.
        try {
          m_cogxResultReader = new SequenceReader(m_cogxResultReader,
                	XMLInputStreamToReader.convert(new ByteArrayInputStream(m_conn.getResult()), 
                			filter));                
        }
        catch (SAXException e) {         
            // rethrow SAX errors with their message
            throw new XTSInstructionException(e.getMessage());
        }
        catch (Exception e) {         
            String[] args = new String[] {m_conn.getTarget()};
            throw new XTSInstructionException("response.cogx.parseresultfailed", args, e); //$NON-NLS-1$
        } // try catch
        
        // The closing tag comes last. The final stream order is: start tag, optional routing,
        // filtered result, end tag.
        StringBuffer resultEndBuf = new StringBuffer();
        resultEndBuf.append(CLOSE_BRACKET_START);
        resultEndBuf.append(XTSCogxRequest.COGX_ENVELOPE_QNAME.getQualifiedName());
        resultEndBuf.append(CLOSE_BRACKET_END);
        
        m_cogxResultReader = new SequenceReader(m_cogxResultReader, new StringReader(resultEndBuf.toString()));

    } // constructor
    
    
    /**
     * Output to XTSSource object
     * 
     * @return XTSSource
     *          contains the tranport request result buffer
     */
    public XTSSource getResult() {
        // The same reader is wrapped on every call, so once it has been consumed a later call only
        // sees what is left. writeCopyTo replaces the reader with a fresh one.
        return new XTSSource(m_cogxResultReader);
    } // getResult()
    
    
    /**
     * Release resources
     * 
     * @throws XTSInstructionException
     *          if an I/O exception occurred
     */
    public void release() throws XTSInstructionException {
        // The connection is dropped before the reader is closed. The reader is set to null only
        // after a successful close.
        m_conn.disconnect();
        try {
          	if (m_cogxResultReader != null) {               
                m_cogxResultReader.close();                
                m_cogxResultReader = null;
            } // clean up the read buffer     
        } // try to close stream
        catch (IOException e) {         
            throw new XTSInstructionException("protocol.ioexception", e); //$NON-NLS-1$
        } // try catch i/o exceptions during cleanup/close        
        
    } // release()
    
    
    /**
     * A copy of the current XTSSource content is written to the OutputStream
     * specified
     * 
     * @param out
     * 			  OutputStream to write to
     * 
     * @throws XTSInstructionException
     *          if an I/O exception occurred
     */
	public void writeCopyTo(OutputStream out) throws XTSInstructionException {
        try {
            // Draining the reader empties it. The text is therefore buffered as UTF-8, copied to
            // out, and then re-read from that buffer so getResult() still returns the full
            // content.
            ByteArrayIOStream bio = new ByteArrayIOStream();
            Writer writer = new BufferedWriter(new OutputStreamWriter(bio, "UTF-8"));

            char[] buf = new char[4*1024];
            int br = m_cogxResultReader.read(buf, 0, buf.length);
            while (br != -1) {
                writer.write(buf, 0, br);
                br = m_cogxResultReader.read(buf, 0, buf.length);
            }
            // The BufferedWriter may still hold characters, so it must be flushed before the
            // buffer is written out or converted.
            writer.flush();
            
            bio.writeTo(out);

            // From here on, the reader decodes the buffered UTF-8 bytes rather than the connection
            // data.
            m_cogxResultReader = new BufferedReader(new InputStreamReader(bio.convert(), "UTF-8"));
            
        } catch (IOException e) {
            String[] args = new String[] {this.getClass().getName()};
            throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);            
        } // try catch        
    } // writeCopyTo
    
    
	/* --------------------------------------------------------------------
	 * Result objects must implement the following methods to allow 
	 * for correct consumption of XTSInstructionResults
	 * -------------------------------------------------------------------- */
	public boolean attachmentsSupported() {
		return false;
	} // attachmentsSupported()
	
	
	public int getSupportedOptionsBitMap() {
		return 7;
	} // getSupportedOptionsBitMap()


	public boolean statusHeaderSupported() {
		return false;
	} // statusHeaderSupported()


	public boolean protocolHeaderSupported() {
        return false;
    } // protocolHeaderSupported()


	public InputStream getAttachmentInputStream() throws XTSInstructionException {
		return null;
	} // getAttachmentInputStream()


	public InternetHeaders getStatusHeaders() throws XTSInstructionException {
		return null;
	} // getStatusHeaders()


	public InternetHeaders getProtocolHeaders() throws XTSInstructionException {
		return null;
	} // getProtocolHeaders()

    /**
     * This returns null if m_contentType does not parse, so callers must handle a null type.
     */
    public ContentType getDefaultMimeType() throws XTSInstructionException {
		ContentType contentType = null;
		try {
			contentType = new ContentType(m_contentType);
		} catch (ParseException e) {
			// ignore
		}		
    	return contentType;
    } // getDefaultMimeType()

}
