package com.norbevia.xts.common.pool.sax;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;

import java.lang.ref.SoftReference;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Wraps an instance of SAXParser in a soft reference.
 *
 */
public class XTSSoftSAXParser extends AXTSPoolObject {

	private static final String IDENTIFIER = "XTSSoftSAXParser";

	private static final String NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";
	private static final String NAMESPACE_PREFIXES_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
	private static final String LEXICALHANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";

	/**
	 * Turned off on the factory, so every parser it creates inherits the setting.
	 */
	private static final String[] EXTERNAL_ENTITY_FEATURES = {
		"http://xml.org/sax/features/external-general-entities",
		"http://xml.org/sax/features/external-parameter-entities",
		"http://apache.org/xml/features/nonvalidating/load-external-dtd"
	};

	/**
	 * One stateless handler shared by all instances. put() installs it in place of the caller's
	 * handlers so the pooled parser drops them.
	 */
	private static final DefaultHandler m_defaultContentHandler =
		new DefaultHandler();

	private static SAXParserFactory m_factory = null;

	static {
		// Any failure leaves m_factory null. The class still loads, and each constructor then
		// throws pool.saxparserfactoryfailed.
		try {
			m_factory = SAXParserFactory.newInstance();
			try {
				m_factory.setFeature(NAMESPACE_FEATURE, true);
				m_factory.setFeature(NAMESPACE_PREFIXES_FEATURE, false);
			}
			catch(Exception e) {
				// Fallback for a factory that rejects the SAX feature names. The prefixes feature
				// then keeps the factory default.
				m_factory.setNamespaceAware(true);
			}
			for(int i = 0; i < EXTERNAL_ENTITY_FEATURES.length; i++) {
				try {
					// Each feature is tried on its own, so one unsupported name does not stop the
					// others.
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
	
	/** The soft reference. */
	protected SoftReference softRef = null;

	/**
	 * Default Constructor. Clients are expected to use the pool when
	 * acquiring and releasing instances of this class.
	 */
	public XTSSoftSAXParser() throws XTSException {
		if(m_factory == null) {
			throw new XTSException("pool.saxparserfactoryfailed");
		}
		
		try {

			SAXParser parser = m_factory.newSAXParser();
			// Held strongly until the first put(), so the parser cannot be collected before it is
			// handed out.
			hardRef = parser;
			softRef = new SoftReference(parser);
			
			if (XTSTraceLoggerManager.getInstance().isEnabled[3][0]) {
				
				IXTSLogger logger =
					XTSTraceLoggerManager.getInstance().getLogger(3, 0);
	
				if (logger != null) {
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
	 * @return	The class identifier.
	 */
	public String getIdentifier() {
		return IDENTIFIER;
	}

	/**
	 * Verifies that the reference was not cleared. If the reference has not
	 * been cleared, then it is wrapped in a hard reference.
	 * 
	 * @return true if the reference is still valid.
	 */
	public boolean validate() {
		// Must run before each reuse. It re-pins the parser from the soft reference; null means it
		// was collected and this object is unusable.
		hardRef = softRef.get();

		return (hardRef != null);
	}
	
	/**
	 * Cleans up the hard reference.
	 */
	public void put() {
		try {
			XMLReader reader = ((SAXParser)hardRef).getXMLReader();
			reader.setContentHandler(m_defaultContentHandler);
			reader.setEntityResolver(m_defaultContentHandler);
			reader.setDTDHandler(m_defaultContentHandler);
			reader.setErrorHandler(m_defaultContentHandler);
			// If this throws, the remaining reset is skipped, but the strong reference is still
			// dropped below.
			reader.setProperty(LEXICALHANDLER_PROPERTY, null);
		}
		catch(SAXException e) {
			// just suppress this.
		}

		// While pooled, only the soft reference keeps the parser alive.
		hardRef = null;
	}
}
