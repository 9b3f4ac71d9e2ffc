/*
 * Re-serializes a parsed XML document as a chain of input streams, splicing in separately produced
 * content streams wherever a content placeholder element with a refId appears. getContentStream
 * borrows a pooled SAX parser, registers this object as both content handler and lexical handler,
 * and parses. The callbacks append serialized markup to a shared buffer. At each placeholder that
 * buffer is flushed as UTF-8 bytes into a growing SequenceInputStream chain, and the stream the
 * environment returns for that id is appended after it. endDocument flushes the remaining text.
 * All per-parse state lives in the instance fields, so parses on one instance must not overlap.
 */
package com.norbevia.xts.output;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.messages.MessagesManager;
import com.norbevia.xts.util.xmlutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

final class XTSSAXContentHandler
    extends DefaultHandler
    implements LexicalHandler
{
    //SAX constants
    private static final String NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";
    /**
     * With this feature on, the parser reports xmlns declarations as ordinary attributes, so
     * startElement copies them into the output along with the other attributes.
     */
    private static final String NAMESPACE_PREFIXES_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
    /**
     * Registering this object under this property is what makes the parser call startEntity and
     * the other LexicalHandler methods.
     */
    private static final String LEXICALHANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";

    //constants
    private static final String OPEN_BRACKET_START      = "<";
    /**
     * The start-tag and end-tag closers are the same character, but they are kept as separate
     * constants.
     */
    private static final String OPEN_BRACKET_END        = ">";
    private static final String CLOSE_BRACKET_START     = "</";
    private static final String CLOSE_BRACKET_END       = ">";
    private static final String PROCESSING_INSTRUCTION_START = "<?";
    private static final String PROCESSING_INSTRUCTION_END   = "?>";
    private static final String EQUALS                  = "=";
    private static final String QUOTE                   = "\"";
    private static final String SPACE                   = " ";
    private static final char   ENTITYREF_START         = '&';
    private static final char   ENTITYREF_END           = ';';       

    //member data
    private XTSEnvironment m_env = null;
    /**
     * The output chain built so far. It is null until the first flush, and each later segment
     * wraps the previous value in a SequenceInputStream.
     */
    private InputStream m_in = null;
    /**
     * Serialized markup and text not yet flushed into m_in. It is reset on every flush and at the
     * start of each parse.
     */
    private StringBuffer m_tempHoldingArea = null;
    /**
     * The pending entity reference set by startEntity. The next characters or ignorableWhitespace
     * call consumes it, and startElement clears it.
     */
    private String m_currentEntity = null;
    /**
     * Optional list that receives each resolved content object in document order. When it is null,
     * nothing is collected.
     */
    private List m_contentObjList = null;

    /**
     * The caller keeps ownership of contentObjList and reads it after getContentStream returns.
     */
    public XTSSAXContentHandler(XTSEnvironment env, List contentObjList)
    {
        m_env = env;
        m_contentObjList = contentObjList;
    }

    /**
     * this prevents the emty constructor from being used.
     * 
     */
    private XTSSAXContentHandler()
    {
    }

    /**
     * Return the InputStream wrapped around this handler.
     * 
     * @return
     * @throws XTSException
     */
    public InputStream getContentStream(StreamSource stream)
        throws XTSException
    {
        // Resetting both fields lets the same instance be reused for a later, non-overlapping
        // parse.
        m_tempHoldingArea = new StringBuffer();
        m_in = null;
        try
        {
            InputStream streamInput = stream.getInputStream();
            Reader streamReader = stream.getReader();
            InputSource input = null;
            // A byte stream is preferred over a reader when the source has both.
            if(streamInput != null)
            {
                input = new InputSource(streamInput);
            }
            else if(streamReader != null)
            {
                input = new InputSource(streamReader);                
            }
            // The parser is borrowed from the shared pool, and the finally block below returns it
            // even when parsing throws.
            AXTSPoolObject parser = XTSSAXParserPool.getInstance().acquire();
            try
            {
                XMLReader reader = ((SAXParser)parser.get()).getXMLReader();

                // the source may contain namespaces. We need to pass those
                // on to the final document unmodified.
                reader.setFeature(NAMESPACE_PREFIXES_FEATURE, true);
                // The inner finally restores the namespace-prefixes feature before the parser goes
                // back to the pool, so the next borrower gets its usual setting.
                try
                {
                    reader.setContentHandler(this);
                    reader.setProperty(LEXICALHANDLER_PROPERTY, this);
                    reader.parse(input);
                }
                finally
                {
                    reader.setFeature(NAMESPACE_PREFIXES_FEATURE, false);
                }
            }
            finally
            {
                XTSSAXParserPool.getInstance().put(parser);
            }
        }
        catch (SAXException e)
        {
            // Every failure is wrapped under the same message key. This includes the SAXException
            // that startElement throws for an unknown refId.
            throw new XTSException("output.failedtogeneratecontentstream", e);
        }
        catch (IOException e) 
        {
            throw new XTSException("output.failedtogeneratecontentstream", e);
        }
        catch (XTSException e)
        {
            throw new XTSException("output.failedtogeneratecontentstream", e);
        }

        // The chain returned here was assembled entirely by the callbacks during parse.
        return m_in;
    }

    //
    // start of XMLHandler implemented methods
    //

    /**
     * At the end of the document, close out the last substream.
     */
    public void endDocument()
    {
        // The final flush. Text after the last placeholder, or the whole document if there was no
        // placeholder, becomes the last segment.
        byte[] bytes = null;
        try
        {
            // Bytes are always UTF-8, whatever encoding the source used.
            bytes = m_tempHoldingArea.toString().getBytes("UTF-8");            
        }
        catch(UnsupportedEncodingException e)
        {
            // The exception is only logged, and only when this trace flag is on and a logger
            // exists. Otherwise it is swallowed.
            if(XTSTraceLoggerManager.getInstance().isEnabled[3][0])
            {
                StringBuffer msg = new StringBuffer();
                msg.append("Ignore UnsupportedEncodingException: ").append(e.getMessage()).append("\n");
                IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
                if(logger != null)
                {
                    logger.log(null, 
                    		   8, 
                    		   msg.toString(), 
                    		   null,
                    		   null);
                }
            }
        }
        if(m_in == null)
        {
            m_in = new ByteArrayInputStream(bytes);            
        }
        else
        {
            // For example, with one placeholder the chain ends up as Seq(Seq(bytes before, content
            // stream), bytes after).
            m_in = new SequenceInputStream(m_in, new ByteArrayInputStream(bytes));
        }
    }

    /**
     * Character text goes through xmlencode unless an entity reference is pending. In that case
     * the string returned by xmlutil.outEntityReference is written instead.
     */
    public void characters(char[] ch, int start, int length)
    {
        //
        // just append out the character
        //
        if(m_currentEntity != null)
        {
            m_currentEntity = xmlutil.outEntityReference(m_currentEntity, ch, start, length);
            m_tempHoldingArea.append(m_currentEntity.toCharArray(), 0, m_currentEntity.length());
        }
        else
        {
            xmlutil.xmlencode(new String(ch, start, length), m_tempHoldingArea);
        }
        // Cleared here, so any later chunk of the same entity's text is written as escaped text.
        m_currentEntity = null;
    }

    /**
     * Unlike characters, whitespace with no pending entity is appended without passing through
     * xmlencode.
     */
    public void ignorableWhitespace(char[] ch, int start, int length)
    {
        if(m_currentEntity != null)
        {
            m_currentEntity = xmlutil.outEntityReference(m_currentEntity, ch, start, length);
            m_tempHoldingArea.append(m_currentEntity.toCharArray(), 0, m_currentEntity.length());
            m_currentEntity = null;
        }
        else
        {
            m_tempHoldingArea.append(ch, start, length);
        }
        m_currentEntity = null;        
    }

    /**
     * Look for the XTS specific content element. If found, replace it with the
     * stream pointed to by the refid. Every other element is copied over as
     * is.
     * 
     * @param namespaceURI
     * @param localName
     * @param qName
     * @param atts
     * 
     * @throws SAXException
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    	throws SAXException
    {
        XTSOutputObject obj = null;
        // A new element ends any pending entity reference, so it cannot attach to text inside this
        // element.
        m_currentEntity = null;

        // Elements in this namespace are never written out. Only those with the content local name
        // and a refId trigger a splice. Their children that are outside the namespace are still
        // serialized.
        if(namespaceURI.equals("http://developer.norbevia.com/schemas/xts/output/"))
        {
            if(localName.equals(XTSConstants.ELEM_NM_CONTENT.getName()))
            {
                String refId = atts.getValue("refId");
                if(refId != null)
                {
                    byte[] bytes = null;
                    try
                    {
                        // The flush is done before the lookup, so text written before the
                        // placeholder precedes the spliced stream in the chain.
                        bytes = m_tempHoldingArea.toString().getBytes("UTF-8");
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        if(XTSTraceLoggerManager.getInstance().isEnabled[3][0])
                        {
                            StringBuffer msg = new StringBuffer();
                            msg.append("Ignore UnsupportedEncodingException: ").append(e.getMessage()).append("\n");
                            IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
                            if(logger != null)
                            {
                                logger.log(null, 
		                    		  8, 
		                    		  msg.toString(), 
		                    		  null,
		                    		  null);
                            }
                        }                        
                    }
                    if(m_in == null)
                    {
                        m_in = new ByteArrayInputStream(bytes);                        
                    }
                    else
                    {
                        m_in = new SequenceInputStream(m_in, new ByteArrayInputStream(bytes));
                    }
                    // A new buffer is started so the flushed text is not emitted a second time at
                    // the next flush.
                    m_tempHoldingArea = new StringBuffer();

                    obj = m_env.getContentStream(refId);
                    if(obj == null)
                    {
                        String[] args = {refId};
                        // An unknown refId stops the parse. getContentStream turns this into an
                        // XTSException, and the pooled parser is still returned.
                        throw new SAXException(MessagesManager.getInstance().getMessage(m_env.getLocale(), "output.invalidrefid", args));
                    }
                    try
                    {
                        if(m_in == null)
                        {
                            m_in = obj.getInputStream();
                        }
                        else
                        {
                            m_in = new SequenceInputStream(m_in, obj.getInputStream());
                        }
                    }
                    catch (XTSException e)
                    {
                        throw new SAXException(e.getRootCauseLocalizedMsgString(m_env.getLocale()));
                    }

                    // The resolved object is recorded only after its stream has joined the chain.
                    if(m_contentObjList != null)
                    {
                        m_contentObjList.add(obj);
                    }
                }
            }
            //
            // don't write out anything
            //
        }
        else
        {
            //
            // reform the start element
            //
            m_tempHoldingArea.append(OPEN_BRACKET_START);
            // The qualified name is used, so prefixes from the source are kept. A self-closing
            // element such as <br/> comes out as <br></br>.
            m_tempHoldingArea.append(qName);

            //
            // add any attributes
            //
            int attlen = atts.getLength();
            // Each attribute is written as a space, its qualified name, =, and the value wrapped
            // in double quotes after passing through xmlencode.
            for(int i = 0; i < attlen; i++)
            {
                m_tempHoldingArea.append(SPACE);
                m_tempHoldingArea.append(atts.getQName(i));
                m_tempHoldingArea.append(EQUALS);
                m_tempHoldingArea.append(QUOTE);
                xmlutil.xmlencode(atts.getValue(i), m_tempHoldingArea);
                m_tempHoldingArea.append(QUOTE);
            }

            //
            // close out the element
            //
            m_tempHoldingArea.append(OPEN_BRACKET_END);
        }
    }

    /**
     * reform the end element
     * 
     * @param namespaceURI
     * @param localName
     * @param qName
     */
    public void endElement(String namespaceURI, String localName, String qName)
    {
        // End tags in the placeholder namespace are dropped, to match their dropped start tags.
        if(namespaceURI.equals("http://developer.norbevia.com/schemas/xts/output/"))
        {
        }
        else
        {
            m_tempHoldingArea.append(CLOSE_BRACKET_START);
            m_tempHoldingArea.append(qName);
            m_tempHoldingArea.append(CLOSE_BRACKET_END);
        }
    }

    /**
     * reform the processing instruction
     * 
     * 
     */
    public void processingInstruction(String target, String data)
    {
        // The output is always target, one space, then data. For example, target x with empty data
        // becomes <?x ?>.
        m_tempHoldingArea.append(PROCESSING_INSTRUCTION_START);
        m_tempHoldingArea.append(target);
        m_tempHoldingArea.append(SPACE);        
        m_tempHoldingArea.append(data);        
        m_tempHoldingArea.append(PROCESSING_INSTRUCTION_END);
    }

    //
    // start of LexicalHandler implemented methods
    //

    /**
     * Unused.
     */
    public void startDTD(String name, String publicId, String systemId)
        throws SAXException
    {
    }

    /**
     * Unused.
     */
    public void endDTD()
        throws SAXException
    {
    }

    /**
     * For an entity named copy this holds "&copy;".
     */
    public void startEntity(String name)
        throws SAXException
    {
        //
        // will need to blow out the entity abstraction in characters()
        //
        m_currentEntity = ENTITYREF_START + name + ENTITYREF_END;
    }

    /**
     * Nothing needs undoing here, because characters already cleared the pending reference when it
     * wrote it.
     */
    public void endEntity(String name)
        throws SAXException
    {
        //
        // already blown out
        //
    }

    /**
     * Unused.
     * 
     * @see org.xml.sax.ext.LexicalHandler#startCDATA()
     */
    public void startCDATA()
        throws SAXException
    {
    }

    /**
     * Unused.
     * 
     * @see org.xml.sax.ext.LexicalHandler#endCDATA()
     */
    public void endCDATA()
        throws SAXException
    {
    }

    /**
     * Unused.
     * 
     * @see org.xml.sax.ext.LexicalHandler#comment(char[],int,int)
     */
    public void comment(char[] ch, int start, int end)
        throws SAXException        
    {
    }
}
