/*
 * Reads a service response from a ServerConnection and turns it into an instruction result. The
 * constructor splits a multipart body into the SOAP envelope part and any later attachment parts.
 * It parses the envelope through a chain of SAX filters that capture the Fault, the Header and the
 * body content, and it can pass the body through an XSLT template before storing it as a Reader.
 * The accessors then serve that state: m_result for the body, m_soapHdrReader for the header and
 * m_soapAttIn for attachments. The connection stays open only when attachments remain to be
 * streamed, and in that case release() must be called to free it.
 */
package com.norbevia.xts.baltic.request;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;
import com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.XTSSource;
import com.norbevia.xts.interpreter.instructions.request.XTSBusException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSAuditLoggerManager;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.output.XTSOutputSpecUtils;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.CharArrayReaderWriter;
import com.norbevia.xts.util.MultipartMimeInputStream;
import com.norbevia.xts.util.message;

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
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.Header;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * 
 * XTSCMResult encapsulates a NorbeviaMashupResult
 * as described by the NorbeviaMashup standard
 *
 */
public final class XTSCMResult implements IXTSOutputableInstructionResult
{
    /**
     * Used as the chunk size for reading the envelope part and the result reader, and as the
     * starting capacity of the in-memory buffers.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Compared case-insensitively with the primary type of the response content type to choose
     * multipart parsing.
     */
    private static final String MULTIPART = "multipart";
    private static final String BOUNDARY = "boundary";
    private static final String XML_BASE_CONTENT_TYPE = "text/xml; charset=utf-8";
    private static final String NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";
    private static final String NAMESPACE_PREFIXES_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
    private static final String LEXICALHANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";
    
    /**
     * Built only on the first call to getDefaultMimeType and reused after that.
     */
    private ContentType m_contentType = null;
    private ServerConnection m_conn = null;
    /**
     * Holds the body content, either as filtered SAX output or as XSLT output; writeCopyTo swaps
     * it for a fresh reader over the same text.
     */
    private Reader m_result = null;
    /**
     * Non-null only when the multipart body goes on past the envelope part; it is then wrapped so
     * that it streams the remaining parts.
     */
    private InputStream m_soapAttIn = null; 
    private Reader m_soapHdrReader = null;
    /**
     * True only while an attachment stream holds the connection open, so that release() frees the
     * connection once and only then.
     */
    private boolean m_bConnected = false;    
    
    private XTSCMResult()
    {
    }
       
    /**
     * XTSCMResult constructor 
     * @param env  XTSEnvironment  
     * @param conn  ServerConnection  
     * @param instAtts  Map  
     * @param instParams  Map  
     * @param includeEnvelope boolean
     * @exception XTSInstructionException  
     * @exception XTSBusException  
     *   
     */    
    public XTSCMResult(XTSEnvironment env,
                       ServerConnection conn,
                       Map instAtts, 
                       Map instParams,
                       boolean includeEnvelope) throws  XTSInstructionException, 
                                                        XTSBusException
    {    	
        // The timer starts only when performance logging is enabled; a non-null pLogger also
        // controls the matching stop-timer log at the end of the constructor.
        IXTSLogger pLogger = null;
        if (XTSPerfLoggerManager.getInstance().isEnabled[1][0]) {
            pLogger = XTSPerfLoggerManager.getInstance().getLogger(1, 0);
            if (pLogger != null) {
                pLogger.log(env,
                            6,
                            getClass().getName(),
                            "XTSCMResult",
                            "sub-timer: start post parsing");
                pLogger.starttimer();
            }
        }
        m_conn = conn;
        InputStream in = null;
        ContentType ct = null;
        try {
            in = m_conn.getInputStream();
        } catch(java.io.IOException e) {
            // The connection is released before the exception is thrown, because no result object
            // will exist to release it later.
            m_conn.release();
            String[] args = new String[1];
            args[0] = "cm";
            throw new XTSInstructionException("protocol.bus.responsefailed", args, e);
        }
        String contentType = null;
        // If the content type is unavailable, contentType stays null and the whole stream is
        // treated as a plain SOAP envelope further down.
        try {
            contentType = m_conn.getResponseContentType();
        } catch(java.lang.IllegalStateException e) {
           // this exception can be ignored, but we still have to parse the response
        }
        if (contentType != null) {
            try {
                ct = new ContentType(contentType);
            } catch(javax.mail.internet.ParseException e) {
                m_conn.release();
                Object[] args = new Object[2];
                args[0] = contentType;
                args[1] = "cm";
                throw new XTSInstructionException("protocol.bus.invalidcontenttype", args, e);
            }
        }
        InputStream soapEnvIn = null;
        try {
            // Only the primary type is checked. For example, "multipart/related; boundary=abc"
            // gives boundary_start "--abc" and boundary_end "--abc--".
            if (ct != null && ct.getPrimaryType().equalsIgnoreCase(MULTIPART)) {
                // Handle the SOAP envelope
                String boundary = ct.getParameter(BOUNDARY);
                String boundary_start = "--" + boundary;
                String boundary_end = boundary_start + "--";
                // The first non-blank line must equal the opening boundary exactly, so no text may
                // come before the first part.
                String line = message.getFirstNonWhiteSpaceLine(in);
                // ensure first line of stream is valid
                if (line == null) {
                    Object[] args = new String[1];
                    args[0] = "cm";
                    throw new XTSInstructionException("protocol.bus.endofstream", args);
                }
                if (!line.equals(boundary_start)) {
                    Object[] args = new String[1];
                    args[0] = "cm";
                    throw new XTSInstructionException("protocol.bus.invalidboundary", args);
                }
                // parse headers associated with this part

                InternetHeaders hd = null;
                try {
                    // InternetHeaders reads the part headers up to the blank line, which leaves
                    // the stream at the first byte of the envelope body.
                    hd = new InternetHeaders(in);                       
                } catch(MessagingException e) {
                    Object[] args = new String[1];
                    args[0] = "cm";
                    throw new XTSInstructionException("protocol.bus.invalidmimeheaders", args, e);
                }
                String bodySize = hd.getHeader("Content-Length", null);  // check to see if content-length header was sent
                byte[] buf = null;
                int size;
                // When Content-Length is present, exactly that many bytes are read. For size 10000
                // with full reads, the loop reads 4096, 4096 and 1808 bytes and stops when
                // remaining reaches 0.
                if (bodySize != null) {
                    try {
                        size = Integer.parseInt(bodySize.trim());
                    } catch(NumberFormatException e) {
                        Object[] args = new String[1];
                        args[0] = "cm";
                        throw new XTSInstructionException("protocol.bus.invalidmimeheaders", args, e);
                    }
                    // A negative length is rejected. A length of zero skips the read loop and
                    // produces an empty envelope.
                    if (size < 0) {
                        Object[] args = new String[1];
                        args[0] = "cm";
                        throw new XTSInstructionException("protocol.bus.invalidmimeheaders", args);
                    }
                    ByteArrayIOStream partOut = new ByteArrayIOStream(BUFFER_SIZE);
                    byte[] chunk = new byte[BUFFER_SIZE];
                    // read() may return fewer bytes than requested, so keep reading until the part is complete
                    int remaining = size;
                    while (remaining > 0) {
                        int count = in.read(chunk, 0, Math.min(remaining, chunk.length));
                        // If the stream ends early, the loop stops with a short envelope, and the
                        // boundary scan below then meets end of stream and throws.
                        if (count == -1) {
                            break;
                        }
                        partOut.write(chunk, 0, count);
                        remaining -= count;
                    }
                    soapEnvIn = partOut.convert();
                    // Skip to the next part boundary
                    while(true) {      
                        buf = message.readLine(in);
                        if (buf == null) {
                            Object[] args = new String[1];
                            args[0] = "cm";
                            throw new XTSInstructionException("protocol.bus.endofstream", args);
                        }
                        line = new String(buf, "UTF-8");
                        line = line.trim();
                        if (line.equals(boundary_start) || line.equals(boundary_end)) {
                            break;
                        }
                    }     
                } else {
                    // Without Content-Length, every line up to the next boundary is buffered as
                    // the envelope. The boundary line itself is not written.
                    ByteArrayIOStream out = new ByteArrayIOStream(BUFFER_SIZE);
                    while(true) {
                      buf = message.readLine(in);
                      if (buf == null) {
                          Object[] args = new String[1];
                          args[0] = "cm";
                          throw new XTSInstructionException("protocol.bus.endofstream", args);
                      }
                      line = new String(buf, "UTF-8");
                      line = line.trim();
                      if (line.equals(boundary_start) || line.equals(boundary_end)) {
                           break;
                      }  
                      out.write(buf);
                    }
                    soapEnvIn = out.convert();
                } 
                // line holds the last boundary that was matched. An opening boundary means more
                // parts follow, so the rest of the stream becomes the attachment source. A closing
                // boundary means there are no attachments.
                if (!line.equals(boundary_end)) {
                    m_soapAttIn = in;
                }
            } else {
                // A response that is not multipart is parsed straight from the connection stream.
                soapEnvIn = in;
            }
        } catch(java.io.IOException e) {
            m_conn.release();
            String[] args = new String[1];
            args[0] = "cm";
            throw new XTSInstructionException("protocol.bus.responsefailed", args, e);
        } catch(XTSInstructionException e) {
            m_conn.release();
            throw e;
        }
        if (XTSAuditLoggerManager.getInstance().isEnabled[3][1]) {

            StringBuffer buf = new StringBuffer();
            try {
                // The returned stream is used in place of the original, so the envelope can still
                // be parsed after its text has been captured for the audit log.
                soapEnvIn = UXTSInstructionUtils.copyInputStream(soapEnvIn, buf);
                IXTSLogger logger = XTSAuditLoggerManager.getInstance().getLogger(3, 1);
                if (logger != null) {
                      logger.log(env,
                               3,
                               buf.toString(),
                               null,
                               null);
                }

            } catch(java.io.IOException e) {
                m_conn.release();
                throw new XTSInstructionException("instruction.failedtocopyreader", e);
            }
        }
        // Now we have the SOAP Envelope, parse it for the content
        AXTSPoolObject parser = null;
        try {
            // The parser is borrowed from a pool, and the finally block below returns it whether
            // parsing succeeds or fails.
            parser = XTSSAXParserPool.getInstance().acquire();
        } catch(XTSException e) {
            m_conn.release();
            throw new XTSInstructionException("instruction.request.saxreaderfailed", e);
        }
        try {
            XMLReader reader = null;
            try {
                reader = ((SAXParser)parser.get()).getXMLReader();
            } catch(SAXException e) {
                m_conn.release();
                throw new XTSInstructionException("instruction.request.saxreaderfailed",e );
            }
            XMLFilter filter = null;
            // Builds the chain reader → Fault filter → Header filter → body-content filter.
            // Parsing through the outermost filter pushes every event through each stage, so one
            // pass fills all three buffers.
            SoapEntityFilter faultFilter = new SoapEntityFilter("Fault", 3);
            faultFilter.setParent(reader);
            filter = faultFilter; 
            SoapEntityFilter hdrFilter = new SoapEntityFilter("Header", 2);
            hdrFilter.setParent(filter);
            filter = hdrFilter;                 
            SoapBodyContentFilter bcFilter = new SoapBodyContentFilter();
            bcFilter.setParent(filter);   
            filter = bcFilter; 
            //Determine if we are going to perform XSLT on the output.
            String postxslt = UXTSInstructionUtils.getParameter("postxslt", instParams);
            // A non-empty postxslt parameter selects the XSLT path. Otherwise the body content
            // buffer is used as is.
            if (postxslt != null && postxslt.length() > 0) {
                //Read and parse the output
                try {
                    CharArrayReaderWriter rw = new CharArrayReaderWriter(BUFFER_SIZE);
                    Map atts = new HashMap();
                    atts.put("xslt", postxslt);
                    URIResolver uriResolver = (URIResolver)instParams.get("uriResolver");
                    if (uriResolver != null) {
                        atts.put("urlResolver", uriResolver);
                    }
                    CMTemplate cmTemplate = null;
                    String cache = (String)instAtts.get("cache");
                    // Only the exact value "false" bypasses the template factory and builds a new
                    // template for this request. Any other value, including no value, uses the
                    // factory.
                    if (cache != null && cache.equals("false")) {
                        cmTemplate = new CMTemplate();
                        cmTemplate.initialize(env, atts);
                    } else {
                        cmTemplate = (CMTemplate)CMTemplateFactory.getInstance().getObject(env, atts);
                    }
                    // A null template from either path is reported as a template failure for the
                    // named stylesheet.
                    if (cmTemplate == null) {
                        String[] args = new String[1];
                        args[0] = postxslt;
                        throw new XTSInstructionException("instruction.request.cmtemplatefailed", args);
                    }
                    String encoding = UXTSInstructionUtils.getParameter("encoding", instParams);
                    String mediaType = UXTSInstructionUtils.getParameter("mediaType", instParams);
                    // The filter chain serves as the XMLReader of the SAXSource, so the transform
                    // parses the envelope through the filters and sees only the body content. The
                    // output goes to an in-memory writer that becomes m_result.
                    javax.xml.transform.sax.SAXSource source = new javax.xml.transform.sax.SAXSource(filter, new InputSource(soapEnvIn));
                    javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(rw);
                    cmTemplate.execute(env, source, result, encoding, mediaType);
                    m_result = rw.convert();
                } catch(XTSCacheException e) {
                    m_conn.release();
                    String[] args = new String[1];
                    args[0] = postxslt;
                    throw new XTSInstructionException("instruction.request.cmtemplatefailed", args, e);
                } catch(XTSInstructionException e) {
                    m_conn.release();
                    throw e;
                }
            } else 
            {
                //Do not do XSLT on the message.
                try {
                    // Parsing through bcFilter drives the whole chain, so the header and fault
                    // filters are filled as well.
                    bcFilter.parse(new InputSource(soapEnvIn));
                    m_result = bcFilter.getBuffer();
                } catch(SAXException e) {
                    m_conn.release();
                    throw new XTSInstructionException("instruction.request.parseresponsefailed", e);
                } catch(IOException e) {
                    m_conn.release();
                    throw new XTSInstructionException("instruction.request.parseresponsefailed", e);
                }
            }
            if (hdrFilter != null) {
                // The header buffer is read here on both paths, because both paths parse through
                // the same chain.
                m_soapHdrReader = hdrFilter.getBuffer();
            }
            if (faultFilter != null) {
                Reader m_soapFaultReader;
                m_soapFaultReader = faultFilter.getBuffer();
                // A captured Fault ends construction. The header text is copied into a separate
                // StringReader so that the exception carries its own header reader, and the parser
                // is still returned by the finally block.
                if (m_soapFaultReader != null) {
                    m_conn.release();
                    Reader hdrReader = null;
                    StringBuffer buf = new StringBuffer();
                    if (m_soapHdrReader != null) {
                        try {
                            m_soapHdrReader = UXTSInstructionUtils.copyReader(m_soapHdrReader, buf);
                            hdrReader = new StringReader(buf.toString());
                        } catch(java.io.IOException e) {
                            throw new XTSInstructionException("instruction.failedtocopyreader", e);
                        }    
                    }
                    throw new XTSBusException("request.soapfault",
                                          m_soapFaultReader,
                                          hdrReader,
                                          11, 
                                          includeEnvelope);
                }
            }
        }
        finally {
            // Runs on every exit from the parse, including the SOAP fault exception, so pooled
            // parsers are not lost.
            XTSSAXParserPool.getInstance().put(parser);
        }
        
        // If there are no attachments to stream then release the connection
        if (m_soapAttIn == null) {
            m_conn.release();
        } else {
            // ct is non-null here, because m_soapAttIn is set only on the multipart path. The same
            // boundary is used to split the remaining parts.
            try {
                // Stream the remaining attachments
                m_soapAttIn = new MultipartMimeInputStream(m_soapAttIn, ct.getParameter(BOUNDARY), true);
            } catch(UnsupportedEncodingException e) {
                m_conn.release();
                String[] args = new String[1];
                args[0] = "cm";
                throw new XTSInstructionException("protocol.unsupportedencodingexception", args, e);
            } catch(IOException e) {
                m_conn.release();
                throw new XTSInstructionException("protocol.ioexception", e);
            }
            // Marks the connection as still held, so that release() frees it after the attachments
            // are consumed.
            m_bConnected = true;
        }
        // Logged only if the timer was started at the top of the constructor.
        if (pLogger != null) {
            pLogger.stoptimer();
            pLogger.log(env,
                        1,
                        getClass().getName(),
                        "XTSCMResult",
                        "sub-timer: done post parsing");
        }
    }


    /**
     * Writes a copy of the result to the output stream specified
     * @param out  OutputStream  
     * @exception XTSInstructionException  
     *   
     */   
    @Override
    public void writeCopyTo(OutputStream out) throws XTSInstructionException
    {
        // Drains m_result completely, encodes it as UTF-8 into memory and writes the bytes to out.
        // It then rebuilds m_result over the same bytes, so getResult or a later copy still sees
        // the full content. m_result must not have been nulled by release().
        try {
            ByteArrayIOStream bio = new ByteArrayIOStream();
            // Copy the reader to the ByteArrayIOStream
            Writer writer = new BufferedWriter(new OutputStreamWriter(bio, "UTF-8"));
            char[] buf = new char[BUFFER_SIZE];
            // The counts are characters, not bytes. UTF-8 encoding happens later, in the writer.
            int bytesRead = m_result.read(buf, 0, BUFFER_SIZE);
            while(bytesRead != -1) {
                writer.write(buf, 0, bytesRead);
                bytesRead = m_result.read(buf, 0, BUFFER_SIZE);
            }
            // Flushing is needed before writeTo; otherwise the characters still held in the
            // BufferedWriter would be missing from the output.
            writer.flush();
            bio.writeTo(out);                        // Write the data to the output stream
            // Convert the ByteArrayIOStream to a reader for future processing
            m_result =  new BufferedReader(new InputStreamReader(bio.convert(), "UTF-8"));
        } catch(IOException e) {
            String[] args = new String[1];
            args[0] = getClass().getName();
            throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);
        }
    }
    
    /**
     * Returns the result as a XTSSource. 
     * this method provides a way to get the data stream that would be returned
     * from this instruction
     * 
     * 
     * @return XTSSource  
     * @exception XTSInstructionException  
     *   
     */   
    @Override
    public XTSSource getResult() throws XTSInstructionException
    {
        // Wraps whatever m_result holds at the time of the call, which after writeCopyTo is the
        // rebuilt reader.
        return new XTSSource(m_result);
    }
   
    /**
     * Release frees any resources associated with the result
     * @exception XTSInstructionException  
     *   
     */   
    @Override
    public void release() throws XTSInstructionException
    {
        // The constructor already released the connection unless attachments kept it open, so this
        // flag prevents a second release of that connection.
        if (m_bConnected) {
            m_conn.release();
            m_bConnected = false;
        }
        try {
            // Each resource is nulled after closing, so a repeated call finds nothing left to
            // close.
            if (m_result != null) {
                m_result.close();
                m_result = null;
            }
            if (m_soapAttIn != null) {
                m_soapAttIn.close();
                m_soapAttIn = null;
            }
            if (m_soapHdrReader != null) {
                m_soapHdrReader.close();
                m_soapHdrReader = null;
            }
        } catch(IOException e) {
            throw new XTSInstructionException("protocol.ioexception", e);
        }
    }
    
    /**
     * Returns a reader serving up the soap message header 
     * returns null if there was no soap header
     * 
     * @return Reader  
     *   
     */   
    public Reader getSOAPHeader()
    {
        return m_soapHdrReader;
    }
    
    /**
     * Returns true if attachments are supported in this result
     * 
     * @return boolean  
     *   
     */   
    @Override
    public boolean attachmentsSupported()
    {
        // Fixed value. Attachments are supported even when the response had none, in which case
        // getAttachmentInputStream returns null.
        return true;
    }
    
    /**
     * Returns the bit map of output options supported by this result
     * 
     * @return int  
     *   
     */   
    @Override
    public int getSupportedOptionsBitMap()
    {
        // A fixed value that does not depend on the response that was parsed.
        return 31;
    }

    /**
     * Returns true if status headers are supported in this result
     * 
     * @return boolean  
     *   
     */       
    @Override
    public boolean statusHeaderSupported()
    {
        // Matches getStatusHeaders, which always returns null.
        return false;
    }
    
    /**
     * Returns true if protocol headers are supported in this result
     * 
     * @return boolean  
     *   
     */      
    @Override
    public boolean protocolHeaderSupported()
    {
        return true;
    }
    
    /**
     * Returns an InputStream for the attachments
     * 
     * @return InputStream  
     * @exception XTSInstructionException  
     *   
     */      
    @Override
    public InputStream getAttachmentInputStream() throws XTSInstructionException
    {
        // Null when the multipart body ended after the envelope or the response was not multipart.
        // Otherwise it is the MultipartMimeInputStream built in the constructor.
        return m_soapAttIn;
    }

    /**
     * Returns status headers in a InternetHeaders object
     * 
     * @return InternetHeaders  
     * @exception XTSInstructionException  
     *   
     */      
    @Override
    public InternetHeaders getStatusHeaders() throws XTSInstructionException
    {
        return null;
    }

    /**
     * Returns protocol headers in a InternetHeaders object
     * 
     * @return InternetHeaders  
     * @exception XTSInstructionException  
     *   
     */      
    @Override
    public InternetHeaders getProtocolHeaders() throws XTSInstructionException
    {
        // Copies the HTTP response headers, skipping any that XTSOutputSpecUtils classifies as
        // MIME headers. addHeader appends, so repeated header names are all kept.
        InternetHeaders iHdrs = new InternetHeaders();
        Header[] hdrs = m_conn.getResponseHeaders();
        Header hdr = null;
        String hdrName;
        for(int i=0; i < hdrs.length; i++) {
            hdr = hdrs[i];
            hdrName = hdr.getName();
            if (!XTSOutputSpecUtils.isMimeHeader(hdrName)) {
                iHdrs.addHeader(hdrName, hdr.getValue());
            }
        }
        return iHdrs;
    }
    
    /**
     * Returns the default MIME type of this result
     * 
     * @return ContentType  
     * @exception XTSInstructionException  
     *   
     */     
    @Override
    public ContentType getDefaultMimeType() throws XTSInstructionException
    {
        // Parsed once from the fixed text/xml UTF-8 type and cached. A ParseException could only
        // come from that constant.
        if (m_contentType == null) {
            try {
                m_contentType = new ContentType(XML_BASE_CONTENT_TYPE);
            } catch(ParseException e) {
                Object[] args = new Object[1];
                args[0] = XML_BASE_CONTENT_TYPE;
                throw new XTSInstructionException("protocol.invalidcontenttype", args, e);
            }   
        }
        return m_contentType;
    }

}
