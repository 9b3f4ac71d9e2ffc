package com.norbevia.xts.common.pool.sax;

import com.norbevia.xts.common.pool.AXTSPoolObject;

import java.lang.ref.SoftReference;

import org.dom4j.io.SAXContentHandler;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Wraps an instance of SAXReader in a soft reference.
 *
 */
public class XTSSoftSAXReader extends AXTSPoolObject {
	
	private static final String IDENTIFIER = "XTSSoftSAXReader";

	private static final String[] EXTERNAL_ENTITY_FEATURES = {
		"http://xml.org/sax/features/external-general-entities",
		"http://xml.org/sax/features/external-parameter-entities",
		"http://apache.org/xml/features/nonvalidating/load-external-dtd"
	};

	/** The soft reference. */
	protected SoftReference softRef = null;
	
	/**
	 * Default Constructor. Clients are expected to use the pool when
	 * acquiring and releasing instances of this class.
	 */
	public XTSSoftSAXReader() {
		SAXReader reader = new SAXReader();
		// Set on the reader itself. Unsupported features are skipped one by one.
		disableExternalEntities(reader);
		// Strong reference until the first put(), so the reader survives until first use.
		hardRef = reader;
		softRef = new SoftReference(reader);
	}

	private static void disableExternalEntities(SAXReader reader) {
		for(int i = 0; i < EXTERNAL_ENTITY_FEATURES.length; i++) {
			try {
				reader.setFeature(EXTERNAL_ENTITY_FEATURES[i], false);
			}
			catch(SAXException e) {
				// feature not supported by this parser.
			}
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
	 * Verifies that the reference did not get cleared. If the reference
	 * has not been cleared, then it is wrapped in a hard reference.
	 * 
	 * @return True if the reference is valid.
	 */
	public boolean validate() {
		// Re-pins the reader for use. Null means it was collected while pooled.
		hardRef = softRef.get();

        return (hardRef != null);
    }
    
	/**
	 * Cleans up the hard reference.
	 */
    public void put() {
    	try {
			XMLReader reader = ((SAXReader)hardRef).getXMLReader();
			if(reader != null) {
				// Assumes the handler is the dom4j SAXContentHandler left by a read. Clearing its
				// input source stops the pooled reader holding the last document's source.
				SAXContentHandler handler = (SAXContentHandler)reader.getContentHandler();
				if(handler != null) {
					handler.setInputSource(null);	
				}
			}
    	}catch(SAXException e) {
    		// Just eat the Exception, there is nothing we can do from here.
    	}
    	// From here only the soft reference keeps the reader.
    	hardRef = null;
    }
}
