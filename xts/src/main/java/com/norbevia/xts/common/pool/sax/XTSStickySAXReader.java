package com.norbevia.xts.common.pool.sax;

import com.norbevia.xts.common.pool.AXTSPoolObject;

import org.dom4j.io.SAXContentHandler;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Represents a reference to SAXReader.
 *
 */
public class XTSStickySAXReader extends AXTSPoolObject {
	
	private static final String IDENTIFIER = "XTSStickySAXReader";

	private static final String[] EXTERNAL_ENTITY_FEATURES = {
		"http://xml.org/sax/features/external-general-entities",
		"http://xml.org/sax/features/external-parameter-entities",
		"http://apache.org/xml/features/nonvalidating/load-external-dtd"
	};
	
	/**
	 * Default Constructor. Clients are expected to use the pool when
	 * acquiring and releasing instances of this class.
	 */
	public XTSStickySAXReader() {
		SAXReader reader = new SAXReader();
		disableExternalEntities(reader);
		// Kept for the life of this object; put() never releases it.
		hardRef = reader;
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
    	// The reader is always strongly held, so there is nothing to re-check.
    	return true;
    }
    
    public void put() {
    	try {
			XMLReader reader = ((SAXReader)hardRef).getXMLReader();
			if(reader != null) {
				// Assumes the dom4j SAXContentHandler from a previous read. Either step may find
				// null when the reader was never used.
				SAXContentHandler handler = (SAXContentHandler)reader.getContentHandler();
				if(handler != null) {
					// Lets the pooled reader release the last document's input source. The reader
					// itself stays held.
					handler.setInputSource(null);	
				}
			}
    	}catch(SAXException e) {
    		// Just eat the Exception, there is nothing we can do from here
    	}
    }
 }
