package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.XTSSource;
import com.norbevia.xts.output.XTSConstants;
import com.norbevia.xts.output.XTSOutputObject;
import com.norbevia.xts.output.XTSOutputSpecUtils;
import com.norbevia.xts.util.ByteArrayIOStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class is responsible for parsing the Document that is a result of a call to
 * an xts request and extracting the result of the request as well as inserted
 * attachments.  The Document is expected to be the same one containing the
 * fully filled out root element.  It must have the structure as per the
 * Document that is the result of XTSProcessor.execute(). 
 */
public final class XTSXtsResult 
    implements IXTSOutputableInstructionResult
{
    private static final String XML_BASE_CONTENT_TYPE = 
        "text/xml; charset=utf-8";

    private ContentType m_contentType = null;
    private XTSEnvironment m_requestEnv = null;
    private List m_cleanUpObjList = new ArrayList();
    private InternetHeaders m_protocolHdrs = null;
    private InputStream m_in = null;
    private InputStream m_attIn = null;
    
    private XTSXtsResult()
    {
        
    }
    
    /**
     * Construct a new XTSXtsResult from the result of a call to XTSProcessor.execute(...).
     * @param requestEnv The request environment that was passed to XTSProcessor.execute(...).
     * @param resultDoc The Document expected to be the same one containing the fully filled 
     * out xml response object.  It must have the structure as per the Document that is the 
     * result of XTSProcessor.execute().  
     * @throws XTSInstructionException if an error occurs .
     */
    public XTSXtsResult(XTSEnvironment requestEnv, Document resultDoc)
        throws XTSInstructionException
    {
        m_requestEnv = requestEnv;
        // This relies on root/output existing. XTSXtsRequest always creates it, along with at
        // least one protocolHeader child.
        Element outputElement = resultDoc.getRootElement().element("output");
        
        List protocolHeaderElemList = outputElement.elements(XTSConstants.ELEM_NM_PROTOCOLHEADER);

        Iterator phIt = protocolHeaderElemList.iterator();
        while (phIt.hasNext()) {
        	
        	Element protocolHeaderElem = (Element)phIt.next();
        	
            List paramElemList = protocolHeaderElem.elements(XTSConstants.ELEM_NM_PARAM);

            // A protocolHeader without param children changes nothing. If none has params,
            // getProtocolHeaders() returns null.
            if (paramElemList.size() > 0)
            {
                if (m_protocolHdrs == null)
                    m_protocolHdrs = new InternetHeaders();
                
                Element paramElem = null;
                Iterator it = paramElemList.iterator();
                while (it.hasNext())
                {
                    paramElem = (Element)it.next();
                    // Each param becomes a header named by its "name" attribute, with its trimmed
                    // text as the value.
                    m_protocolHdrs.addHeader(
                        paramElem.attributeValue("name"), 
                        paramElem.getTextTrim());
                }
            }
        }
        
        Element partElem = null;
        List partElemList = outputElement.elements(XTSConstants.ELEM_NM_PART);
        
        // The first part element becomes the main result stream. When no part exists, m_in stays
        // null and writeCopyTo() writes nothing.
        if (partElemList.size() > 0)
        {
            partElem = (Element)partElemList.get(0);
            try
            {
                m_in = XTSOutputSpecUtils.generateInputStream(
                    m_requestEnv, partElem, false, m_cleanUpObjList, null); 
            }
            catch (XTSException xtse)
            {
                throw new XTSInstructionException("protocol.xts.parseinternalresultfailed", xtse);
            }
        }
        
        // The second part element becomes the attachment stream. Any part after the second is not
        // read.
        if (partElemList.size() > 1)
        {
            partElem = (Element)partElemList.get(1);
            try
            {
                m_attIn = XTSOutputSpecUtils.generateInputStream(
                    m_requestEnv, partElem, true, m_cleanUpObjList, null); 
            }
            catch (XTSException xtse)
            {
                throw new XTSInstructionException("protocol.xts.parseinternalresultfailed", xtse);
            }
        }
    }
    
    /**
     * @see IXTSInstructionResult#getResult()
     */
    public XTSSource getResult() 
        throws XTSInstructionException
    {
        // A morphlet that wrote no part gives an empty result. With a second part, the first is
        // given as a reader, so that an output object reads the attachment stream.
        if (m_attIn != null)
            return new XTSSource(new java.io.InputStreamReader(m_in, java.nio.charset.StandardCharsets.UTF_8));
        return new XTSSource(m_in != null ? m_in : new java.io.ByteArrayInputStream(new byte[0]));
    }
    
    /**
     * @see IXTSInstructionResult#release()
     */
    public void release()
        throws XTSInstructionException
    {
        // The environment is cleaned up before the output objects are released and the streams are
        // closed.
        m_requestEnv.cleanup();
        
        if (m_cleanUpObjList != null)
        {
            Iterator it = m_cleanUpObjList.iterator();
            while (it.hasNext())
            {
                XTSOutputObject outputObj = (XTSOutputObject)it.next();
                outputObj.release();
                outputObj = null;
            }
            // The list is cleared so that another call to release() does not release the same
            // objects again.
            m_cleanUpObjList.clear();
        }
        
        try
        {
            if (m_in != null)
            {
                m_in.close();
                // Nulling each stream after closing it makes a later release() skip it, and
                // writeCopyTo() then returns without writing.
                m_in = null;
            }
            
            if (m_attIn != null)
            {
                m_attIn.close();
                m_attIn = null;
            }
        }
        catch (IOException ioe)
        {
            throw new XTSInstructionException("protocol.ioexception", ioe);
        }
    }

    /**
     * Write a copy of the result out to an OutputStream.
     * 
     * @param out OutputStream to be written to.
     * @throws XTSInstructionException if an error occurs.
     * @see IXTSInstructionResult#writeCopyTo(OutputStream)
     */
    public void writeCopyTo(OutputStream out) throws XTSInstructionException
    {
        if (m_in == null)
            return;
        
        try
        {
            // The stream is fully buffered so the content can be written out and still read again
            // afterwards.
            ByteArrayIOStream bio = new ByteArrayIOStream();
        
	        byte[] buf = new byte[4096];
	        int bytesRead = m_in.read(buf, 0, buf.length);
	        while(bytesRead != -1)
	        {
	            bio.write(buf, 0, bytesRead);
	            bytesRead = m_in.read(buf, 0, buf.length);
	        }
	        
	        bio.writeTo(out);
	        
	        // m_in is replaced by the buffered copy, so a later getResult() or writeCopyTo() still
	        // sees the whole content rather than an exhausted stream.
	        InputStream origIn = m_in;
	        m_in = bio.convert();
	        origIn.close();
        }
        catch(IOException e)
        {
            String[] args = {this.getClass().getName()};
            throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);        
        }
    }

    /**
     * @see IXTSOutputableInstructionResult#attachmentsSupported()
     */
    public boolean attachmentsSupported()
    {
        // true means the second part, when present, is offered through getAttachmentInputStream().
        return true;
    }

    /**
     * @see IXTSOutputableInstructionResult#getSupportedOptionsBitMap()
     */
    public int getSupportedOptionsBitMap()
    {
        return 31;
    }

    /**
     * @see IXTSOutputableInstructionResult#statusHeaderSupported()
     */
    public boolean statusHeaderSupported()
    {
        // Status headers are not supported, which matches getStatusHeaders() always returning
        // null.
        return false;
    }
    
    /**
     * @see IXTSOutputableInstructionResult#protocolHeaderSupported()
     */
    public boolean protocolHeaderSupported()
    {
        return true;
    }

    /**
     * @see IXTSOutputableInstructionResult#getAttachmentInputStream()
     */
    public InputStream getAttachmentInputStream()
        throws XTSInstructionException
    {
        // This is null when the output had fewer than two part elements.
        return m_attIn;
    }

    /**
     * @see IXTSOutputableInstructionResult#getStatusHeaders()
     */
    public InternetHeaders getStatusHeaders()
        throws XTSInstructionException
    {
        return null;
    }

    /**
     * @see IXTSOutputableInstructionResult#getProtocolHeaders()
     */
    public InternetHeaders getProtocolHeaders()
        throws XTSInstructionException
    {
        return m_protocolHdrs;
    }

    /**
     * @see IXTSOutputableInstructionResult#getDefaultMimeType()
     */
    public ContentType getDefaultMimeType()
        throws XTSInstructionException
    {
        // The content type is parsed once on first call and reused afterwards.
        if (m_contentType == null)
        {
            try
            {
                m_contentType = new ContentType(XML_BASE_CONTENT_TYPE);
            }
            catch (ParseException pe)
            {
                Object[] args = {XML_BASE_CONTENT_TYPE};
                throw new XTSInstructionException("protocol.invalidcontenttype", args, pe);
            }
        }
        
        return m_contentType;
    }
}
