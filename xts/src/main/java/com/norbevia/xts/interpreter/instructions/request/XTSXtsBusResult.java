package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.XTSSource;
import com.norbevia.xts.output.XTSConstants;
import com.norbevia.xts.output.XTSOutputObject;
import com.norbevia.xts.output.XTSOutputSpecUtils;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.soaputil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Result class for processing XTSBUS Protocol.
 * This implements IXTSOutputableInstructionResult interface.
 */
public final class XTSXtsBusResult implements IXTSOutputableInstructionResult
    {
    // ====  constants ====
    private static final String XML_BASE_CONTENT_TYPE = "text/xml; charset=utf-8";

    // ====  private members ====
    private ContentType m_contentType = null;
    private Reader m_soapEnvReader = null;
    private Document m_resultDoc = null;

    private boolean m_bSeparateSoapHeader = false;
    private Reader m_soapHdrReader = null;

    private InputStream m_soapAttIn = null;

    private XTSEnvironment m_requestEnv = null;
    private InternetHeaders m_protocolHdrs = null;

    private List m_cleanUpObjList = null;

    /**
     * Private empty ctor.
     */
    private XTSXtsBusResult()
    {
    }

    /**
     * Ctor for Result class for processing XTSBUS Protocol.
     * 
     * @param requestEnv - For this request.
     * @param resultDoc - the result document from the xts bus forward result which is the actual result.
     * @param soapVersion - the SOAP version to use for the result
     * @param includeEnvelope - includeEnvelope - if true the result is wrapped inside a SOAP envelope.
     * @param separateSoapHeader - true if the SOAP header should separated from the SOAP body.
     * @throws XTSInstructionException
     */
    public XTSXtsBusResult(XTSEnvironment requestEnv, Document resultDoc, int soapVersion, boolean includeEnvelope, boolean separateSoapHeader) throws XTSInstructionException
    {
        m_requestEnv = requestEnv;
        m_resultDoc = resultDoc;
        // The result document must have an "output" child under its root element. Without it, the
        // next statement fails with a NullPointerException.
        Element outputElement = resultDoc.getRootElement().element("output");
        
        // We need to determine if the filtered reply is XML so that
        // it can be included directly if includeEnvelope = true.
        // Get the first part element if available.
        Element partElem = null;
        // Only the first part becomes the reply body. When that part is inlined, a second part
        // becomes the attachment stream, and any further parts are ignored.
        List partElemList = outputElement.elements(XTSConstants.ELEM_NM_PART);
        if (partElemList.size() > 0)
        {
            partElem = (Element)partElemList.get(0);
        }

        // Check if SET Param SoapHeaderElements
        Element soapHdrElem = null;            
        // The SOAP header parameter is only looked up when the header is to be returned separately
        // or placed inside an envelope.
        if (separateSoapHeader || includeEnvelope)
        {
            List setSoapHdrParamList = XTSConstants.getProtocolHeaderParamSetSoapHeaderList(outputElement);
            if (setSoapHdrParamList.size() > 0)
            {
                Element setSoapHeaderParamElem = (Element)setSoapHdrParamList.get(0);
                // A dom4j element that still has a parent cannot be added to another one, so the
                // header is detached before it goes into the new envelope.
                soapHdrElem = setSoapHeaderParamElem.element("Header");
                
                if (soapHdrElem != null)
                {
                    // detach from setSoapHeaderParamElem
                    soapHdrElem.detach();
                }
            }
        }

        // When both flags are set, the same header is returned through getSOAPHeader and is also
        // placed in the envelope built below.
        if (separateSoapHeader && soapHdrElem != null)
        {
             // Give this SOAP Header to the soap header reader
            m_soapHdrReader = new StringReader(soapHdrElem.asXML());
        }
        
        // we don't have a part element in our result therefore no need to parse the reply into a stream.
        if (partElem == null)
        {
            // With no part, neither protocol headers nor an attachment stream are set. The early
            // return below skips all of that processing.
            if (!includeEnvelope)
            {
                // empty reply string (no body part, no attachments)
                m_soapEnvReader = new StringReader(new String(""));
            }
            else
            {
                if (soapHdrElem == null)
                {
                    // create our own SOAP Header element
                    soapHdrElem = soaputil.createSOAPHeader(soapVersion);                
                }

                // create our SOAP Body element that contains an empty body
                Element soapBodyElem = soaputil.createSOAPBody(soapVersion);                

                // create SOAP Envelope element
                Element soapEnvElem = soaputil.createSOAPEnvelope(soapVersion, soapHdrElem, soapBodyElem);
    
                // create main reader for the SOAP Envelope
                m_soapEnvReader = new StringReader(soapEnvElem.asXML());
            }
            
            return;
        }

        // Determine Content-Type eg. text/xml
        String sContentType = null;
        Element ctEle = XTSConstants.getEntityHeaderParamContentTypeElement(partElem);
        if (ctEle != null)
        {
            sContentType = ctEle.getTextTrim();
        }
        // A missing or blank Content-Type is treated as XML in UTF-8, so such a part is parsed
        // inline.
        if (sContentType == null || sContentType.length() == 0)
        {
            sContentType = XML_BASE_CONTENT_TYPE;
        }

        // Get the ContentType object from the Content-Type
        ContentType contentType = null;
        try
        {
            contentType = new ContentType(sContentType);
        }
        catch (ParseException e)
        {
            String[] args = {sContentType, "part"};
            throw new XTSInstructionException("protocol.bus.invalidcontenttype", args, e);
        }
               
        boolean bPartInlined = false;
        Element rootele = null;
    
        // Only the exact base type text/xml is parsed inline. Every other type, including other
        // XML media types, goes to the stream path under bPartInlined.
        if (contentType != null && contentType.getBaseType().equals("text/xml"))
        {
            // Objects that generateInputStream records in this list are released in release().
            if (m_cleanUpObjList == null)
            {
                m_cleanUpObjList = new ArrayList();
            }
    
            // we found inline xml for the payload so parse it into a document.
            Document doc = null;
    
            AXTSPoolObject reader = null;
            try
            {
                // The reader is acquired outside the try block, so a failed acquire never reaches
                // the finally block that returns a reader to the pool.
                reader = XTSSAXReaderPool.getInstance().acquire();
            }
            catch (XTSException e)
            {
                throw new XTSInstructionException("request.parseoutputfailed", e);
            }
            
            try
            {
                // The part's content is parsed into a fresh document, and only its root element is
                // kept.
                doc = ((SAXReader)reader.get()).read(XTSOutputSpecUtils.generateInputStream(m_requestEnv, partElem, false, m_cleanUpObjList, null));
                
                rootele = doc.getRootElement();
                
                // detach the root element from its parsed document
                rootele.detach();
            }
            catch (Exception e)
            {
                throw new XTSInstructionException("request.parseoutputfailed", e);
            }
            finally
            {
                // The pooled reader is always returned, even when parsing fails.
                XTSSAXReaderPool.getInstance().put(reader);
            }
    
            bPartInlined = true;
        }
    
        if (!includeEnvelope)
        {
            // rootele is null only when the part was not inlined. In that case the body is empty
            // and the part's content is delivered through getAttachmentInputStream.
            if (rootele == null)
            {
                // empty reply string (no body part, no attachments)
                m_soapEnvReader = new StringReader(new String(""));

            }
            else
            {
                // we have some data for the reply
                m_soapEnvReader = new StringReader(rootele.asXML());
            }
        }
        else
        {
            if (soapHdrElem == null)
            {
                // create our own SOAP Header element
                soapHdrElem = soaputil.createSOAPHeader(soapVersion);                
            }            
            
            // create the SOAP Body element and give it the inlined element (if any)
            // as its contents.
            Element soapBodyElem = soaputil.createSOAPBody(soapVersion);                
            
            // A part that is not inlined leaves the SOAP Body empty.
            if (rootele != null)
            {
                // This works only because rootele was detached from its parsed document earlier.
                soapBodyElem.add(rootele);
            }
            
            // create SOAP Envelope element
            Element soapEnvElem = soaputil.createSOAPEnvelope(soapVersion, soapHdrElem, soapBodyElem);
    
            // create main reader for the SOAP Envelope
            m_soapEnvReader = new StringReader(soapEnvElem.asXML());
        }
    
        // Check if SET Param Headers
        List protocolHeaderElemList = outputElement.elements(XTSConstants.ELEM_NM_PROTOCOLHEADER);
        // Only the first protocolheader element is used. Each param adds its "name" attribute with
        // its trimmed text, and repeated names are kept as separate values.
        if (protocolHeaderElemList.size() > 0)
        {
            // we found a protocolheader
            Element protocolHeaderElem = (Element)protocolHeaderElemList.get(0);
            List paramElemList = protocolHeaderElem.elements(XTSConstants.ELEM_NM_PARAM);
    
            if (paramElemList.size() > 0)
            {
                // found some param element
                m_protocolHdrs = new InternetHeaders();

                Element paramElem = null;
                Iterator it = paramElemList.iterator();
                while (it.hasNext())
                {
                    paramElem = (Element)it.next();
                    m_protocolHdrs.addHeader(paramElem.attributeValue("name"), paramElem.getTextTrim());
                }
            }
        }
    
        // For a part that is not inlined, the part itself becomes the attachment stream. Its
        // entityheader params become the protocol headers only when no protocolheader params were
        // found above.
        if (!bPartInlined)
        {
            if (m_cleanUpObjList == null)
            {
                m_cleanUpObjList = new ArrayList();
            }
            
            // part is not inlined so generate a mime input stream from the part element
            try
            {
                // Check if any Param elements
                if (partElem != null && m_protocolHdrs == null)
                {
                    // we found an entityheader
                    Element entityHeaderElem = partElem.element(XTSConstants.ELEM_NM_ENTITYHEADER);
                    
                    if (entityHeaderElem != null)
                    {
                        // get a list of all param elements
                        List paramElemList = entityHeaderElem.elements(XTSConstants.ELEM_NM_PARAM);
                        if (paramElemList.size() > 0)
                        {
                            // found some param element
                            m_protocolHdrs = new InternetHeaders();
                            
                            Element paramElem = null;
                            Iterator it = paramElemList.iterator();
                            
                            while (it.hasNext())
                            {
                                paramElem = (Element)it.next();
                                m_protocolHdrs.addHeader(paramElem.attributeValue("name"), paramElem.getTextTrim());
                            }           
                        }
                    }
                }
                
                m_soapAttIn = XTSOutputSpecUtils.generateInputStream(m_requestEnv, partElem, false, m_cleanUpObjList, null);
            }
            catch (XTSException e)
            {
                throw new XTSInstructionException("request.parseoutputfailed", e);
            }
        }
        else
        {
            // return back an attachment input stream (if exists)
            if (partElemList.size() > 1)
            {
                try
                {
                    m_soapAttIn = XTSOutputSpecUtils.generateInputStream(m_requestEnv, (Element)partElemList.get(1), true, m_cleanUpObjList, null);
                }
                catch (XTSException e)
                {
                    throw new XTSInstructionException("request.parseoutputfailed", e);
                }
            }         
        }
    }

    /**
     * Get the result of the processing as XTSSource. 
     *  
     * @return XTSSource a reader reference object to get the service reply message
     * @throws XTSInstructionException
     */
    public XTSSource getResult() throws XTSInstructionException
    {
        return new XTSSource(m_soapEnvReader);
    }

    /**
     * Release/cleanup the previously aquired resourses during processing. 
     *  
     * @throws XTSInstructionException
     */
    public void release() throws XTSInstructionException
     {
        // The environment is cleaned up on every call. The list and the readers are emptied or set
        // to null, so a repeated call does not release the same objects twice.
        m_requestEnv.cleanup();
        
        if (m_cleanUpObjList != null)
        {
            XTSOutputObject outputObj;
            Iterator it = m_cleanUpObjList.iterator();
            while (it.hasNext())
            {
                outputObj = (XTSOutputObject)it.next();
                outputObj.release();
                outputObj = null;
            }
            // Clearing the list keeps a second release() from releasing the same output objects
            // again.
            m_cleanUpObjList.clear();
        }
    
        try
        {
            if (m_soapEnvReader != null)
            {
                m_soapEnvReader.close();
                m_soapEnvReader = null;
            }
            
            if (m_soapAttIn != null)
            {
                m_soapAttIn.close();
                m_soapAttIn = null;
            }
    
            if (m_soapHdrReader != null)
            {
                m_soapHdrReader.close();
                m_soapHdrReader = null;
            }
        }
        catch (IOException e)     
        {
            throw new XTSInstructionException("protocol.ioexception", e);            
        }
    }

    /**
     * Get the SOAP Header (if available). This is only available if the SOAP header
     * was requested separately and the result provided one.
     *  
     * @return Reader - the soap header if available else null.
     */
    public Reader getSOAPHeader()
    {
        // This is non-null only when separateSoapHeader was set and the result carried a SOAP
        // Header element. It becomes null after release().
        return m_soapHdrReader;
    }

    /**
     * Write a copy of the original content to the output stream. The result of many operations 
     * can only be read once. Therefore to make a copy this operation should be called. 
     * 
     * @param out - OutputStream to write the copy to
     * @throws XTSInstructionException
     */
    public void writeCopyTo(OutputStream out) throws XTSInstructionException
    {
        try 
        {
            // The reader can be read only once, so its characters are copied into memory as UTF-8
            // and then replaced by a reader over that copy.
            ByteArrayIOStream bio = new ByteArrayIOStream();
            
            // The reply is character data, so it is copied through a
            // buffered reader/writer.
            Writer writer = new BufferedWriter(new OutputStreamWriter(bio, "UTF-8"));
    
            char[] buf = new char[4096];
            int bytesRead = m_soapEnvReader.read(buf, 0, buf.length);
    
            while (bytesRead != -1)
            {
                writer.write(buf, 0, bytesRead);
                bytesRead = m_soapEnvReader.read(buf, 0, buf.length);
            }
    
            // Without this flush, characters still held in the BufferedWriter would be missing
            // from the copy and from the replacement reader.
            writer.flush();        
            bio.writeTo(out);
    
            // we need to swap m_soapEnvReader
            m_soapEnvReader = new BufferedReader(new InputStreamReader(bio.convert(), "UTF-8")); 
        }
        catch (IOException e)
        {
            String[] args = {this.getClass().getName()};
            throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);
        }                
    }

    /**
     * Tells caller if MIME multipart/attachments is supported. This value will
     * be used to determine what options to allow in <protocolheader>
     */
    public boolean attachmentsSupported()
    {
        return true;
    }

    /**
     * Get the options (bitmap) acceptable by this subclass of IXTSOutputableInstructionResult. 
     * 
     * @return int
     */
    public int getSupportedOptionsBitMap()
    {
        // non-mime + attach + Status Header + protocol header + fault header
        return 31;
        }

    /**
     * Flag to indicate if status headers are supported.
     */
    public boolean statusHeaderSupported()
    {
        return false;
    }

    /**
     * Flag to indicate if protocolheader headers are supported.
    */
    public boolean protocolHeaderSupported()
    {
        return true;
    }

    /**
     * Get the attachments form the service response message. 
     * 
     * @return InputStream 
     * @throws XTSInstructionException
     */
    public InputStream getAttachmentInputStream() throws XTSInstructionException
    {
        // This is null when the part was not inlined as XML but had no content stream, when an
        // inlined part had no second part, or when there was no part at all.
        return m_soapAttIn;
    }

    /**
     * Get the status headers. 
     * 
     * @return InternetHeaders - always null, status headers are not supported. 
     * @throws XTSInstructionException
     */
    public InternetHeaders getStatusHeaders() throws XTSInstructionException
    {
        return null;
    }

    /**
     * Get the protocol headers. 
     * 
     * @return InternetHeaders - the protocol headers, or null if there are none. 
     * @throws XTSInstructionException
     */
    public InternetHeaders getProtocolHeaders() throws XTSInstructionException
    {
        // This is null when neither protocolheader params nor entityheader params were found, and
        // always null when the result has no part.
        return m_protocolHdrs;
    }

    /**
     * Get the default mime type of the reply. This is the mimetype that is returned
     * if the user did not specify a mimetype when writing the output to a file.
     *
     * @return ContentType
     * @throws XTSInstructionException
     */
    public ContentType getDefaultMimeType() throws XTSInstructionException
    {                   
        // m_contentType is assigned nowhere else in this class, so this always returns text/xml
        // with charset utf-8.
        if (m_contentType == null)
        {
            try
            {
                // Default to XML in UTF-8.
                m_contentType = new ContentType(XML_BASE_CONTENT_TYPE);
            }
            catch (ParseException e)
            {
                Object[] args = {XML_BASE_CONTENT_TYPE};
                throw new XTSInstructionException("protocol.invalidcontenttype", args, e);
            }   
        }
      
        return m_contentType;
    }
}
