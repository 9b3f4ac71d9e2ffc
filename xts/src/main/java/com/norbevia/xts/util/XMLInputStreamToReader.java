package com.norbevia.xts.util;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
*
* This class converts an XML Stream to a Reader while guaranteeing that XML entity references are
* preserved. This is not supposed to be a general purpose class but a specialized class
* just for this problem. It will not match the exact character count nor is it guaranteed that the
* exact input characters will be preserved in the output.
* There are also subtleties concerning Namespaces, re-ordering of attributes etc. These should be fine 
* unless an essential design element of teh Orion environment is violated.
* 
* The approach used is meant to be the simplest possible, but it is not expected to scale well 
* for very large streams, i.e. more then a few K.  It does however get around the end to end issue
* with the utility xmlutil.outEntityReference(entityRefStr) which transforms the XML entity reference
* to a double character reference unless called in very special circumstances that will be difficult
* to predict.  It is just too restrictive.
*/
public final class XMLInputStreamToReader extends DefaultHandler implements LexicalHandler {
   public final static String NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";
   public final static String NAMESPACE_PREFIXES_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
   
   private static final String LEXICALHANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";

	   // open bracket
	   private static final char OPEN_BRACKET_START = '<'; 
	   private static final char OPEN_BRACKET_END = '>';
	   
	   // close bracket
	   private static final char CLOSE_BRACKET_START[] = {'<','/'};	   
	   private static final char CLOSE_BRACKET_END = '>';
	   
	   // processing instruction
	   private static final char PROCESSING_INSTRUCTION_START[] = {'<','?'};
	   private static final char PROCESSING_INSTRUCTION_END[] = {'?','>'};

	   // Namespace definition
	   private static final char XMLNS[] = {'x','m','l','n','s'};;
	   
	   // needed for CDATA Sections
	   private static final char CDATA_START[] = {'<'
			  									 ,'!'
			  									 ,'['
			  									 ,'C'
			  									 ,'D'
			  									 ,'A'
			  									 ,'T'
			  									 ,'A'
			  									 ,'['
			  								  };
	   
	   private static final char CDATA_END[] = {']',']','>'};

       // equals sign
	   private static final char EQUALS = '=';;
	   
	   // quote
	   private static final char QUOTE = '\"';;
	   
	   // space
	   private static final char SPACE = ' ';
	   
	   // namespace qualified name separator
	   private static final char COLON = ':';

	   // entity definition
	   private static final char ENTITYREF_START = '&'; 
	   private static final char ENTITYREF_END = ';';

	   // record current entity for processing by next characters() call back
	   private String m_currentEntity = null;
	   
	   // true between startCDATA and endCDATA, where text is written without encoding
	   private boolean m_inCDATA = false;
	   
	   // incrementally build the string to be finally converted to a Reader for return
	   private StringBuffer m_resultBuf = null;
	   
	   // filter used to create pipeline when preprocessing the input XML before main processing
	   private XMLFilter m_xmlFilter = null;
	   
	   /**
	    * Prefix to URI declarations reported since the last startElement. The default namespace is
	    * stored under the empty prefix.
	    */
	   private HashMap m_workingPrefixNSMap = new HashMap();
	   
	   private XMLInputStreamToReader(XMLFilter xmlFilter) {
	       m_xmlFilter = xmlFilter;
		   m_resultBuf = new StringBuffer();
	   }
	   
	   private XMLInputStreamToReader() {
		   m_resultBuf = new StringBuffer();
		   
	   }

	   public static Reader convert(InputStream xmlInputStream)
		  throws org.xml.sax.SAXException, IOException, XTSException {
		   return convert(xmlInputStream, null);
	   }
		   
	   // converts to a Reader that is filtered by the optional XMLFilter "xmlFilter" 
	   public static Reader convert(InputStream xmlInputStream, XMLFilter xmlFilter)
	       throws org.xml.sax.SAXException, IOException, XTSException {

		   // A fresh handler per call, so the buffer, pending entity and prefix map are never
		   // shared between conversions.
		   XMLInputStreamToReader isToRdr = new XMLInputStreamToReader();

		   // The pooled parser is returned in finally, even when parsing throws.
		   AXTSPoolObject parser = XTSSAXParserPool.getInstance().acquire();
		  
		   try {
				        
			   XMLReader reader = ((SAXParser)parser.get()).getXMLReader();
			   
			   // allows chaining of custom filters
			   if (xmlFilter != null) {
				   // chain before this filter
				   xmlFilter.setParent(reader);
				   // The filter reads from the pooled reader, and handlers are set on the filter,
				   // so every event passes through it before reaching this handler.
				   reader = xmlFilter;
			   }
			   
			   reader.setContentHandler(isToRdr);
				// Without the lexical handler, startEntity and the CDATA events would not arrive:
				// entity references would come out as plain expanded text and CDATA markers would
				// be lost.
				reader.setProperty(LEXICALHANDLER_PROPERTY, isToRdr);
				
			   // now parse using this reader
			   reader.parse(new InputSource(xmlInputStream));
		   } finally {
			   XTSSAXParserPool.getInstance().put(parser);
		   }
			   
	       // The whole document is held in memory before the Reader is returned. The buffer is set
	       // in the constructor, so this is never null here.
	       return isToRdr.getResult();
	   }
	   
	   private Reader getResult() {
		   if (m_resultBuf != null) {
			   return new StringReader(m_resultBuf.toString());
		   } else {
			   return null;
		   }
	   }
	   
	   // mostly just re-assemble the transformed XML from the event calls for possible return
	   
	   // so internal maps can be adjusted for later possible use in startElement() 
	   public void startPrefixMapping(String prefix, String uri) throws SAXException {
		   // Collected here and written as xmlns attributes on the next start tag.
		   m_workingPrefixNSMap.put(prefix, uri);
	   }

	   // so internal maps can be adjusted for removal for later possible use in startElement() 
	   public void endPrefixMapping(String prefix) throws SAXException {
		   // Usually a no-op, since startElement already cleared the map.
		   m_workingPrefixNSMap.remove(prefix);
	   }
	   
	   // organize this so we can make use of the standard XTS utility xmlutil.outEntityReference(entityRefStr)
	   public void characters(char[] ch, int start, int length)
	        throws SAXException {
		   // With an entity pending, this callback's characters are its replacement text and are
		   // handed over together with "&name;". The field is cleared afterwards, so only the
		   // first callback after startEntity is treated this way.
		   if (m_currentEntity != null) {
               // special treatment for entities
        	   m_resultBuf.append(xmlutil.outEntityReference(m_currentEntity, ch, start, length));
		   } else if (m_inCDATA) {
			   m_resultBuf.append(ch, start, length);
		   } else {
			   xmlutil.xmlencode(new String(ch, start, length), m_resultBuf);
		   }
		   // just use so...will get set again if necessary
		   m_currentEntity = null;
	   }
	   
	   // don't need to transform any white space
	   public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException { 

		   m_resultBuf.append(ch, start, length);
	   }
	   
	   // Document design should guarantee the Namespace prefix definitions are at this point (and not from parent xmlns decl...)
	   public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
	       throws SAXException {
		   // just use so...will get set again if necessary
		   m_currentEntity = null;

           // The tag is rebuilt from qName. Attributes follow in parser order, always
           // double-quoted with XML-encoded values.
           m_resultBuf.append(OPEN_BRACKET_START);
           
           m_resultBuf.append(qName);

		   int attlen = atts.getLength();
		   for (int i = 0; i < attlen; i++) {
			   m_resultBuf.append(SPACE);
			   m_resultBuf.append(atts.getQName(i));
			   m_resultBuf.append(EQUALS);
			   m_resultBuf.append(QUOTE);
			   xmlutil.xmlencode(atts.getValue(i), m_resultBuf);
			   m_resultBuf.append(QUOTE);
		   }

		   // now add the namespace declarations collected since the last element
		   if (!m_workingPrefixNSMap.isEmpty()) {
			   Iterator it = m_workingPrefixNSMap.entrySet().iterator();
			   String prefix = null;
			   Map.Entry pair = null;
			   while (it.hasNext()) {
				   pair = (Map.Entry)it.next();

				   m_resultBuf.append(SPACE);
				   m_resultBuf.append(XMLNS);
				   prefix = (String)pair.getKey();
				   // The empty prefix is the default namespace: prefix "a" with URI "u" gives `
				   // xmlns:a="u"`, and prefix "" gives ` xmlns="u"`.
				   if (prefix.length() > 0) {
				      m_resultBuf.append(COLON);
				      m_resultBuf.append((String)(pair.getKey()));
				   }
				   m_resultBuf.append(EQUALS);
				   m_resultBuf.append(QUOTE);
				   xmlutil.xmlencode((String)(pair.getValue()), m_resultBuf);
				   m_resultBuf.append(QUOTE);
			   }
			   // now reset...
			   m_workingPrefixNSMap.clear();
		   }
		   
           // Empty elements are always written as a start and end tag pair, never in the
           // self-closing form.
           m_resultBuf.append(OPEN_BRACKET_END);
	   }
	   
	   public void endElement(String namespaceURI, String localName, String qName)
	       throws SAXException {
           m_resultBuf.append(CLOSE_BRACKET_START);
           m_resultBuf.append(qName);
           m_resultBuf.append(CLOSE_BRACKET_END);
	   }
	   
	   /**
	    * Written as `<?target data?>` with one space between the parts, so empty data still leaves
	    * a trailing space.
	    */
	   public void processingInstruction(String target, String data) throws SAXException {
		   m_resultBuf.append(PROCESSING_INSTRUCTION_START);
		   m_resultBuf.append(target);
		   m_resultBuf.append(SPACE);
		   m_resultBuf.append(data);
		   m_resultBuf.append(PROCESSING_INSTRUCTION_END);
	   }

	   /*
	    * Lexical Handler events: _startEntity, _endEntity, _startCDATA, _endCDATA, _comment, _startDTD, _endDTD
	    */
	   
	   // store away entity ref value in variable that'll get tacked onto the next characters() callback
	   public void startEntity(String name) throws SAXException {
		   // For example, entity "foo" is stored as "&foo;".
		   m_currentEntity = ENTITYREF_START + name + ENTITYREF_END;
	   }
	   
	   // do nothing
	   public void endEntity(String name) throws SAXException {
	   }
	   
	   // do nothing
       public void startDTD(String name, String publicId, String systemId)
              throws SAXException {
       }

       /**
        * The DTD and comments produce no output, so the result has no doctype and no comments.
        */
       public void endDTD() throws SAXException {
    }

       // add CDATA start and end markers...just text otherwise
       public void startCDATA() throws SAXException {
          // Only the markers are written here; the section's text arrives through characters().
          m_resultBuf.append(CDATA_START, 0, CDATA_START.length);
          m_inCDATA = true;
       }

       public void endCDATA() throws SAXException {
          m_inCDATA = false;
          m_resultBuf.append(CDATA_END, 0, CDATA_END.length);
       }

       // do nothing
       public void comment(char ch[], int start, int length)
              throws SAXException {
    }   
}
