package com.norbevia.xts.blockprocessor;

import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Same event-forwarding block as AXTSJavaBlock, but the result and handlers live in plain fields.
 * One instance therefore serves one execute at a time: a second concurrent call would overwrite
 * the handlers while the first is still parsing. isCacheable returns false for these blocks.
 */
public class AXTSNonCacheableJavaBlock extends DefaultHandler implements LexicalHandler, IXTSJavaBlock
{	
// -- Members --
	protected static final String LEXICAL_HANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";
	protected static final String NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";
	protected static final String NAMESPACE_PREFIXES_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
	
	protected String m_id = null;
	protected Result m_result = null;
	protected ContentHandler m_contentHandler = null;
	protected LexicalHandler m_lexicalHandler = null;
	/**
	 * Starts off, and execute resets it to off on every call, so events reach the result only
	 * after a subclass switches firing on.
	 */
	protected boolean m_activate = false;

// -- Public methods --

 	/**
 	 * IXTSJavaBlock.isCacheable implementation.
 	 * 
 	 * Return 'false' because these blocks are not cacheable 
 	 */
	public boolean isCacheable(){
		return false;
	};

 	/**
 	 * IXTSJavaBlock.initialize implementation
 	 * 
 	 * Simply stores the block identifier
 	 */
 	public void initialize(String blkid) throws XTSBlockProcessorException{
		m_id = blkid;
	};
 
	/**
	 * Indicates wether the compilation/execution of the java block should
	 * be fired back to the result or not.
	 * 
	 * This methods provide a basic mechanism for the java block subclasses allowing
	 * the possibility to decide to silently parse an SAX event stream (and possibly
	 * perform some processing on it) without firing back the content of the SAX events
	 * to the result.
	 * 
	 * @param bFireEvents indicates if SAX events are to be fired back to the Result
	 * object (true) or not (false)
	 */
	protected void setFireEvents(boolean bFireEvents){
		// Shared by every thread using this instance, unlike the per-thread flag in AXTSJavaBlock.
		m_activate=bFireEvents;
	}
	
	/**
	 * Returns a flag indicating if the SAX events processed by the blocks
	 * are fired back to the result.
	 * 
	 * @return true if SAX events are fired back to the Result object
	 * false if no SAX events are fired back to the Result object.
	 * @see #setFireEvents.
	 */
	protected boolean isFireEvents(){
		return m_activate;
	}
	
	/**
 	 * IXTSJavaBlock.execute implementation
 	 * 
 	 * According to the concrete transform source type (StreamSource, SAXSource or DOMSource) the
 	 * block methods 'executeStreamSource', 'executeSAXSource' or 'executeDOMSource' are called
 	 * for processing the transformation.  
 	 * 
 	 * Note for implementers
 	 * ---------------------
 	 * Concrete block implementation or subclasses should not override this method
 	 * unless it really wants to change the basic stream/sax source mechanism of the transform.
 	 */
	public void execute(Source source, Result result) throws XTSBlockProcessorException {
		
		// Checked before the fields are overwritten, so a rejected call keeps the previous result
		// and handlers.
		if (false==( result instanceof SAXResult)){
			throw new XTSBlockProcessorException("blkprocessor.nonsaxresult"/*NOXLATE*/);
		}
	
		// initialize the result objects and handlers
		m_result   = result;
        // The cast cannot fail because of the check above. Either handler may be null; events of
        // that kind are then dropped.
        m_contentHandler = ((SAXResult)m_result).getHandler();
        m_lexicalHandler = ((SAXResult)m_result).getLexicalHandler();

		//java block are not cacheable, thus we initialize the m_activate so no events are fired
		setFireEvents(false);
		        		
		// Firing was just reset, so a subclass must call setFireEvents(true) before any event is
		// forwarded.
		if ( source instanceof SAXSource ){
        	 executeSAXSource((SAXSource)source, result); 
        }
		else if ( source instanceof StreamSource ){
			 executeStreamSource((StreamSource)source, result);
		}
		else if ( source instanceof DOMSource ){
       		executeDOMSource((DOMSource)source, result);
		}	
    	else {	
    		// Reached for any other Source type and for a null source.
    		throw new XTSBlockProcessorException("blkprocessor.unknownsource"/*NOXLATE*/);
    	}
	}      

    /**
     * Executes the transformation with a SAX source
     * by copying its SAX events, one by one to our 
     * result that is expected to be also SAX.
     * 
     */      	
    protected void executeSAXSource(SAXSource source, Result result) throws XTSBlockProcessorException{
    	
    	// The caller's reader is reconfigured to call back into this object, replacing its earlier
    	// content and lexical handlers.
    	XMLReader oReader = source.getXMLReader();
        InputSource oInput = source.getInputSource();

        try{	
			AXTSPoolObject oSAXParser = null;
			try{
				if (oReader == null){
					oSAXParser = XTSSAXParserPool.getInstance().acquire();
					oReader = ((SAXParser)oSAXParser.get()).getXMLReader();
				}
	    		// direct all SAX events from the input to our ContentHandlers (see methods below)
	    		oReader.setContentHandler(this);
	    		oReader.setProperty(LEXICAL_HANDLER_PROPERTY, this);
	    		oReader.parse(oInput);
			}
			finally{
				if (oSAXParser != null){
					XTSSAXParserPool.getInstance().put(oSAXParser);
				}
			}
        }
        catch(Exception e){
			throw new XTSBlockProcessorException("blkprocessor.executefailed"/*NOXLATE*/, e);
    	}
    }
    
    /**
     * Executes the transformation with a stream source
     * by parsing it with a SAX parser and copying the 
     * resulting SAX events one by one to our result that 
     * is expected to be also SAX.
     * 
     */   
    protected void executeStreamSource(StreamSource source, Result result)throws XTSBlockProcessorException{
    	
    	try{
			InputSource oInput = null;

			// Byte stream first, then reader, then system id; only the first available one is
			// parsed.
			InputStream in = source.getInputStream();
			if (in==null){
				Reader r = source.getReader();
				if (r==null){
					String sSystemId = source.getSystemId();
					if (sSystemId!=null)	
					{
						oInput = new InputSource(sSystemId);
					}
				}
				else{
					oInput = new InputSource(r);
				}
			}
			else{
				oInput = new InputSource(in);
			}

        	// Thrown inside the try, so the catch below rewraps it as executefailed with this
        	// exception as its cause.
        	if ( oInput == null ) {
        		throw new XTSBlockProcessorException("blkprocessor.missinginputsource"/*NOXLATE*/);
			}
							
			AXTSPoolObject oSAXParser = XTSSAXParserPool.getInstance().acquire();
			try{
				XMLReader oReader = ((SAXParser)oSAXParser.get()).getXMLReader();
				
	    		// direct all SAX events from the input to our ContentHandlers (see methods below)
	    		oReader.setProperty(LEXICAL_HANDLER_PROPERTY, this);
	    		oReader.setContentHandler(this);		
				oReader.parse(oInput);
			}
			finally{
				// The pooled parser goes back to the pool even when parsing throws.
				XTSSAXParserPool.getInstance().put(oSAXParser);
			}
		}
		catch(Exception e){
			throw new XTSBlockProcessorException("blkprocessor.executefailed"/*NOXLATE*/, e);
		}
	}		       

    /**
     * DOM sources are not supported.
     */    
    protected void executeDOMSource(DOMSource source, Result result)throws XTSBlockProcessorException{
		throw new UnsupportedOperationException("blkprocessor.domsource"/*NOXLATE*/);
	}

 	/**
 	 * IXTSJavaBlock.terminate implementation	 
 	 */ 	
	public void terminate() throws XTSBlockProcessorException{
	};
		
// -- ContentHandler methods --
        
    /**
     * See corresponding interfaces (ContentHandler)
     */            
	public void startDocument() throws SAXException{
		// Each event method forwards only when firing is on and the matching handler exists.
		// Otherwise the event is dropped without error.
		if (isFireEvents() && m_contentHandler!=null)	{
			m_contentHandler.startDocument();
		}
	}
	                     
    /**
     * See corresponding interfaces
     */            
	public void endDocument()throws SAXException{
		if (isFireEvents() && m_contentHandler!=null){
			m_contentHandler.endDocument();
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void startPrefixMapping(String prefix, String uri)throws SAXException{
		if (isFireEvents() && m_contentHandler!=null){
			m_contentHandler.startPrefixMapping(prefix, uri);
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void endPrefixMapping(String prefix)throws SAXException{
		if (isFireEvents() && m_contentHandler!=null){
			m_contentHandler.endPrefixMapping(prefix);
		}
	}

    /**
     * See corresponding interfaces
     */            
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts ) throws SAXException{
		if (isFireEvents() && m_contentHandler!=null){
			m_contentHandler.startElement(namespaceURI, localName, qName, atts);
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void endElement(String namespaceURI, String localName, String qName ) throws SAXException{
		if (isFireEvents() && m_contentHandler!=null){
			m_contentHandler.endElement( namespaceURI, localName, qName );
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void characters(char[] ch, int start, int length ) throws SAXException{
		if (isFireEvents() && m_contentHandler!=null){
			m_contentHandler.characters( ch, start, length );
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException{
		if (isFireEvents() && m_contentHandler!=null){
			m_contentHandler.ignorableWhitespace( ch, start, length );
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void processingInstruction(String target, String data) throws SAXException{
		if (isFireEvents() && m_contentHandler!=null){
			m_contentHandler.processingInstruction(target, data);
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void skippedEntity(String name ) throws SAXException{
		if (isFireEvents() && m_contentHandler!=null){
			m_contentHandler.skippedEntity( name );
		}
	}	

      
// -- LexicalHandler methods --

    /**
     * See corresponding interfaces
     */            
	public void startDTD(String name, String publicId, String systemId) throws SAXException{
		if (isFireEvents() && m_lexicalHandler!=null){
			m_lexicalHandler.startDTD(name, publicId, systemId );
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void endDTD()throws SAXException{
		if (isFireEvents() && m_lexicalHandler!=null){
			m_lexicalHandler.endDTD();
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void startEntity(String name)throws SAXException{
		if (isFireEvents() && m_lexicalHandler!=null){
			m_lexicalHandler.startEntity(name);
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void endEntity(String name)throws SAXException{
		if (isFireEvents() && m_lexicalHandler!=null){
			m_lexicalHandler.endEntity(name);
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void startCDATA() throws SAXException{
		if (isFireEvents() && m_lexicalHandler!=null){
			m_lexicalHandler.startCDATA();
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void endCDATA()throws SAXException{
		if (isFireEvents() && m_lexicalHandler!=null){
			m_lexicalHandler.endCDATA();
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void comment(char[] ch, int start, int length) throws SAXException{
		if (isFireEvents() && m_lexicalHandler!=null){
			m_lexicalHandler.comment( ch, start, length );
		}
	}
}
