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
 * Base class for cacheable Java blocks. It is its own SAX ContentHandler and LexicalHandler:
 * parsed input is routed back into this object, and each event is forwarded to the result's
 * handlers only while firing is on for the current thread. All per-run state is held in
 * ThreadLocals, so one instance can run execute on several threads at once without one thread's
 * events reaching another thread's result.
 */
public class AXTSJavaBlock extends DefaultHandler implements LexicalHandler, IXTSJavaBlock
{	
// -- Members --
	protected static final String LEXICAL_HANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";
	protected static final String NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";
	protected static final String NAMESPACE_PREFIXES_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
	
	/**
	 * dummy object used as part of the activate mechanism (see m_activate)
	 */ 	
	protected static final Object m_dummy = new Object();
	
	/**
	 * Unique name for the execution block
	 */
	protected String m_id = null;
	
	/**
	 * SAX result object receiving the result event stream
	 */
	protected ThreadLocal m_result = new ThreadLocal();

	/**
	 * Content handler receiving the SAX events
	 */
	protected ThreadLocal m_contentHandler = new ThreadLocal();

	/**
	 * Lexical handler receiving the SAX events
	 */
	protected ThreadLocal m_lexicalHandler = new ThreadLocal();

	/**
	 * mechanism used to activate/deactivate event firing at block level;
	 * events are fired back to the result as long m_activate is non null
	 */ 
	protected ThreadLocal m_activate = new ThreadLocal();

// -- Public methods --

 	/**
 	 * IXTSJavaBlock.isCacheable implementation.
 	 * 
 	 * Return 'true' because our blocks are cacheable 
 	 */
	public boolean isCacheable(){
		return true;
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
		// Presence, not value, is the flag: any non-null object means on and null means off. The
		// shared static object serves only as a non-null marker.
		m_activate.set(bFireEvents?m_dummy:null);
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
		// A thread that never called setFireEvents reads null here and is treated as off.
		return m_activate.get()!=null;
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
		
		// Checked before any per-thread state is touched, so a rejected call leaves the previous
		// handlers in place.
		if (false==( result instanceof SAXResult)){
			throw new XTSBlockProcessorException("blkprocessor.nonsaxresult"/*NOXLATE*/);
		}
	
		// initialize the result objects and handlers
		SAXResult sresult   = (SAXResult)result;
        // The handlers are stored per thread and read back on every event, so they must be set
        // before parsing starts. A null lexical handler is allowed; lexical events are then
        // dropped.
        m_result.set(sresult);
        m_contentHandler.set(sresult.getHandler());
        m_lexicalHandler.set(sresult.getLexicalHandler());

		// initialize the m_activate so no events are fired by default
		setFireEvents(false);
        		
		// Firing was just reset to off, so a subclass must call setFireEvents(true) before
		// anything reaches the result. State left by an earlier run on this thread never carries
		// over.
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
    		// Any other Source type ends here, and so does a null source.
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
    	
    	// The input comes from the caller's SAXSource, and so does the reader when one is attached;
    	// otherwise a reader is borrowed from the shared parser pool. The reader is reconfigured below
    	// to call this object, which replaces its previous handlers.
    	XMLReader oReader = source.getXMLReader();
        InputSource oInput = source.getInputSource();
        AXTSPoolObject oSAXParser = null;

        try{	
    		if (oReader==null){
    			oSAXParser = XTSSAXParserPool.getInstance().acquire();
    			oReader = ((SAXParser)oSAXParser.get()).getXMLReader();
    		}
    		// direct all SAX events from the input to our ContentHandlers (see methods below)
    		oReader.setContentHandler(this);
    		// A reader that does not recognise the lexical-handler property throws here. No events
    		// are parsed in that case, and the failure surfaces as executefailed.
    		oReader.setProperty(LEXICAL_HANDLER_PROPERTY, this);
    		oReader.parse(oInput);
        }
        catch(Exception e){
			throw new XTSBlockProcessorException("blkprocessor.executefailed"/*NOXLATE*/, e);
    	}
        finally{
        	if (oSAXParser!=null){
        		XTSSAXParserPool.getInstance().put(oSAXParser);
        	}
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
			// Inputs are tried in order: byte stream, then character reader, then system id. Only
			// the first one present is used, so a source with both a stream and a reader is parsed
			// from the stream.
			InputSource oInput = null;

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
			
			// This is thrown inside the try, so the catch below wraps it again as executefailed,
			// with this exception as the cause.
			if ( oInput == null ) {
				throw new XTSBlockProcessorException("blkprocessor.missinginputsource"/*NOXLATE*/);
			}
							
			// The parser is borrowed from a shared pool. The finally below returns it whether or
			// not parsing fails, so an error never leaves the pool short.
			AXTSPoolObject oSAXParser = XTSSAXParserPool.getInstance().acquire();
			try{
				XMLReader oReader = ((SAXParser)oSAXParser.get()).getXMLReader();
	
	    		// direct all SAX events from the input to our ContentHandlers (see methods below)
	    		oReader.setProperty(LEXICAL_HANDLER_PROPERTY, this);
	    		oReader.setContentHandler(this);		
				oReader.parse(oInput);
			}
			finally{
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
		// Unchecked and unwrapped, unlike the other execute failures.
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
		// Every forwarding method below follows the same rule. The event is dropped while firing
		// is off for this thread, and also when the result has no handler of that kind.
		if (isFireEvents()){
        	ContentHandler handler = (ContentHandler)m_contentHandler.get(); 	
			if (handler!=null)	{
				handler.startDocument();
			}
        }
	}
	                     
    /**
     * See corresponding interfaces
     */            
	public void endDocument()throws SAXException{
		if (isFireEvents()){
	       	ContentHandler handler = (ContentHandler)m_contentHandler.get();	
			if (handler!=null){
				handler.endDocument();
			}
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void startPrefixMapping(String prefix, String uri)throws SAXException{
		if (isFireEvents()){
	        ContentHandler handler = (ContentHandler)m_contentHandler.get();	
			if (handler!=null){
				handler.startPrefixMapping(prefix, uri);
			}
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void endPrefixMapping(String prefix)throws SAXException{
		if (isFireEvents()){
	        ContentHandler handler = (ContentHandler)m_contentHandler.get();	
			if (handler!=null){
				handler.endPrefixMapping(prefix);
			}
		}
	}

    /**
     * See corresponding interfaces
     */            
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts ) throws SAXException{
		if (isFireEvents()){
	        ContentHandler handler = (ContentHandler)m_contentHandler.get();	
			if (handler!=null){
				handler.startElement(namespaceURI, localName, qName, atts);
			}
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void endElement(String namespaceURI, String localName, String qName ) throws SAXException{
		if (isFireEvents()){
	        ContentHandler handler = (ContentHandler)m_contentHandler.get();	
			if (handler!=null){
				handler.endElement( namespaceURI, localName, qName );
			}
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void characters(char[] ch, int start, int length ) throws SAXException{
		if (isFireEvents()){
	        ContentHandler handler = (ContentHandler)m_contentHandler.get();	
			if (handler!=null){
				handler.characters( ch, start, length );
			}
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException{
		if (isFireEvents()){
			ContentHandler handler = (ContentHandler)m_contentHandler.get();	
			if (handler!=null){
				handler.ignorableWhitespace( ch, start, length );
			}
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void processingInstruction(String target, String data) throws SAXException{
		if (isFireEvents()){
			ContentHandler handler = (ContentHandler)m_contentHandler.get();	
			if (handler!=null){
				handler.processingInstruction(target, data);
			}
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void skippedEntity(String name ) throws SAXException{
		if (isFireEvents()){
			ContentHandler handler = (ContentHandler)m_contentHandler.get();		
			if (handler!=null){
				handler.skippedEntity( name );
			}
		}
	}	

      
// -- LexicalHandler methods --

    /**
     * See corresponding interfaces
     */            
	public void startDTD(String name, String publicId, String systemId) throws SAXException{
		if (isFireEvents()){
			// Lexical events go to the result's LexicalHandler, which a SAXResult may leave null
			// even when a ContentHandler is set. Such events are then dropped silently.
			LexicalHandler handler = (LexicalHandler)m_lexicalHandler.get();
			if (handler!=null){
				handler.startDTD(name, publicId, systemId );
			}
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void endDTD()throws SAXException{
		if (isFireEvents()){
			LexicalHandler handler = (LexicalHandler)m_lexicalHandler.get();
	    	if (handler!=null){
				handler.endDTD();
			}
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void startEntity(String name)throws SAXException{
		if (isFireEvents()){
			LexicalHandler handler = (LexicalHandler)m_lexicalHandler.get();
			if (handler!=null){
				handler.startEntity(name);
			}
		}

	}
	
    /**
     * See corresponding interfaces
     */            
	public void endEntity(String name)throws SAXException{
		if (isFireEvents()){
			LexicalHandler handler = (LexicalHandler)m_lexicalHandler.get();
			if (handler!=null){
				handler.endEntity(name);
			}
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void startCDATA() throws SAXException{
		if (isFireEvents()){
	    	LexicalHandler handler = (LexicalHandler)m_lexicalHandler.get();
			if (handler!=null){
				handler.startCDATA();
			}
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void endCDATA()throws SAXException{
		if (isFireEvents()){
			LexicalHandler handler = (LexicalHandler)m_lexicalHandler.get();
			if (handler!=null){	
				handler.endCDATA();
			}
		}
	}
	
    /**
     * See corresponding interfaces
     */            
	public void comment(char[] ch, int start, int length) throws SAXException{
		if (isFireEvents()){
			LexicalHandler handler = (LexicalHandler)m_lexicalHandler.get();	
			if (handler!=null){
				handler.comment( ch, start, length );
			}
		}
	}
}
