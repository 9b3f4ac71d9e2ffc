/*
 * Keeps one SAXParser under a strong reference, so the garbage collector never reclaims it while
 * this object exists. A single static factory is set up once when the class loads: it is made
 * namespace-aware and has external entity loading turned off wherever the parser supports it. Each
 * constructor call then takes a new parser from that factory. validate always reports the parser
 * as usable. put resets the parser's reader handlers to a shared DefaultHandler, so the next
 * borrower does not inherit the previous user's callbacks.
 */
package com.norbevia.xts.common.pool.sax;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Represents a references to SAXParser.
 *
 */
public class XTSStickySAXParser extends AXTSPoolObject {

	private static final String IDENTIFIER = "XTSStickySAXParser";

	private static final String NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";
	private static final String NAMESPACE_PREFIXES_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
	private static final String LEXICALHANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";

	private static final String[] EXTERNAL_ENTITY_FEATURES = {
		"http://xml.org/sax/features/external-general-entities",
		"http://xml.org/sax/features/external-parameter-entities",
		"http://apache.org/xml/features/nonvalidating/load-external-dtd"
	};

	private static final DefaultHandler m_defaultContentHandler =
		new DefaultHandler();

	/**
	 * If factory setup fails, this stays null and every constructor call throws
	 * pool.saxparserfactoryfailed.
	 */
	private static SAXParserFactory m_factory = null;

	static {
		try {
			m_factory = SAXParserFactory.newInstance();
			try {
				m_factory.setFeature(NAMESPACE_FEATURE, true);
				m_factory.setFeature(NAMESPACE_PREFIXES_FEATURE, false);
			}
			catch(Exception e) {
				// Used when the factory rejects either namespace feature, so namespace processing
				// is still switched on.
				m_factory.setNamespaceAware(true);
			}
			for(int i = 0; i < EXTERNAL_ENTITY_FEATURES.length; i++) {
				try {
					// Each feature is tried on its own, so one unsupported feature is skipped
					// without stopping the others from being disabled.
					m_factory.setFeature(EXTERNAL_ENTITY_FEATURES[i], false);
				}
				catch(Exception e) {
					// feature not supported by this parser.
				}
			}
		}
		catch(Exception e) {
			m_factory = null;
		}
	}
	
	/**
	 * Default Constructor. Clients are expected to use the pool when
	 * acquiring and releasing instances of this class.
	 */
	public XTSStickySAXParser() throws XTSException {
		if(m_factory == null) {
			throw new XTSException("pool.saxparserfactoryfailed");
		}
		
		try {
			hardRef = m_factory.newSAXParser();
			
			if (XTSTraceLoggerManager.getInstance().isEnabled[3][0]) {
				
				IXTSLogger logger =
					XTSTraceLoggerManager.getInstance().getLogger(3, 0);
	
				if (logger != null) {
					// The trace message records which concrete parser class the factory produced.
					logger.log(
						null,
						8,
						"SAX Parser class: " + hardRef.getClass().getName(),
						null,
						null);
				}
			}
		}
		catch(SAXException e) {
			throw new XTSException("pool.saxparserinitfailed", e);
		}
		catch(ParserConfigurationException e) {
			throw new XTSException("pool.saxparserinitfailed", e);
		}
	}
	
	/**
	 * Returns the unique identifier for this class.
	 * 
	 * @return The class identifier.
	 */
	public String getIdentifier() {
		return IDENTIFIER;
	}
	
	/**
	 * Always returns true because the hard reference is always definitely
	 * held on to, and therefore cannot be removed.
	 * 
	 * @return true.
	 */
	public boolean validate() {
    	return true;
    }

	/**
	 * Unlike put in the soft variant, hardRef is kept set here, so the same parser instance stays
	 * in place for the next borrow.
	 */
	public void put() {
		try {
			XMLReader reader = ((SAXParser)hardRef).getXMLReader();
			reader.setContentHandler(m_defaultContentHandler);
			reader.setEntityResolver(m_defaultContentHandler);
			reader.setDTDHandler(m_defaultContentHandler);
			reader.setErrorHandler(m_defaultContentHandler);
			// If the reader rejects this property, the SAXException is ignored, and the four
			// handler resets above it stay in effect.
			reader.setProperty(LEXICALHANDLER_PROPERTY, null);
		}
		catch(SAXException e) {
			// just suppress this.
		}
	}
}
