/*
 * Collects the trimmed text of each enumValue element from a SAX parse into one comma-separated
 * string. The buffer m_value is non-null only between an enumValue start tag and the next end tag,
 * so characters outside it are ignored. Read getRequiredCapabilities after the parse ends.
 */
package com.norbevia.xts.capability;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for RequiredCapabilities.parseRequiredCapabilities: reads a capability XML
 * "Language" Expression and collects the text of each enumValue element as a comma-separated
 * list, the form RequiredCapabilities(env, expr, true) takes.
 */
public class RCparser extends DefaultHandler implements LexicalHandler {

	private static final String ENUMVALUE = "enumValue";

	private final StringBuilder m_capabilities = new StringBuilder();

	private StringBuilder m_value = null;

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Without namespace processing the local name is empty, so the qualified name is matched
		// instead.
		String name = (localName == null || localName.length() == 0) ? qName : localName;
		if (ENUMVALUE.equals(name))
			m_value = new StringBuilder();
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (m_value != null)
			m_value.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (m_value != null) {
			String value = m_value.toString().trim();
			// Blank values add nothing, so texts " A ", "" and "B" give "A,B".
			if (value.length() > 0) {
				if (m_capabilities.length() > 0)
					m_capabilities.append(',');
				m_capabilities.append(value);
			}
			// Clearing the buffer stops later text from being collected.
			m_value = null;
		}
	}

	/**
	 * @return the enumValue texts in document order, comma-separated
	 */
	public String getRequiredCapabilities() {
		return m_capabilities.toString();
	}

	/**
	 * Lexical events are ignored, but CDATA text still arrives through characters.
	 */
	public void startDTD(String name, String publicId, String systemId) throws SAXException {}
	public void endDTD() throws SAXException {}
	public void startEntity(String name) throws SAXException {}
	public void endEntity(String name) throws SAXException {}
	public void startCDATA() throws SAXException {}
	public void endCDATA() throws SAXException {}
	public void comment(char[] ch, int start, int length) throws SAXException {}
}
