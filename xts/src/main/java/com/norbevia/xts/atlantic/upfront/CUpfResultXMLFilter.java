package com.norbevia.xts.atlantic.upfront;

import com.norbevia.xts.messages.MessagesManager;

import java.io.IOException;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * A result parser for a Connection to the Upfront server
 * 
 * 
 */
public final class CUpfResultXMLFilter implements org.xml.sax.XMLFilter,
		ContentHandler {

	/** the namespace URI for a standard Upfront response */
	private static final String UPF_NAMESPACE_URI = "http://developer.norbevia.com/schemas/upfront/";
	/** The "real" Upfront "standard result" element localname (i.e. no prefix) */
	private static final String UPF_ELEM_LOCALNAME_STANDARD_RESULT = "Standard_Result";
	/**
	 * The "real" Upfront "message" element localname (i.e. no prefix)
	 */
	@SuppressWarnings("unused")
	private static final String UPF_ELEM_LOCALNAME_MESSAGE = "Message";
	/**
	 * The "real" Upfront "resultcode" element attribute localname (i.e. no
	 * prefix)
	 */
	private static final String UPF_ATT_NAME_RESULT_CODE = "ResultCode";
	/**
	 * The "real" Upfront "resultcode" element attribute localvalue for a
	 * success (i.e. no prefix)
	 */
	private static final String UPF_ATT_VALUE_RESULT_CODE_SUCCESS = "Success";

	/** The SAX XML Reader used to parse the XML */
	private XMLReader m_parent;
	/**
	 * Downstream handler that receives every forwarded event. When it is null, events are dropped
	 * but the result check still runs.
	 */
	private ContentHandler m_parentContentHandler;
	/** Have we seen the result code yet? */
	private boolean m_bSeenResultCode;
	/**
	 * If there is an error, the error message from Upfront, <code>null</code>
	 * if no error is seen
	 */
	private StringBuffer m_errorMessageBuf;
	/** The containing message's locale, used for error messages. */
	private Locale m_locale;

	// Public Methods

	/**
	 * Constructs a SAX-style parser used for parsing Upfront results. <BR>
	 * <STRONG>Do not forget to set the parent reader before you start
	 * parsing.</STRONG>
	 * 
	 * @param locale
	 *            The containing message's locale, used for messages.
	 */
	public CUpfResultXMLFilter(Locale locale) {
		// With no parent, every reader method and parse throws NullPointerException until
		// setParent is called.
		m_parent = null;
		m_parentContentHandler = null;
		m_bSeenResultCode = false;
		m_errorMessageBuf = null;
		m_locale = locale;
	}

	/**
	 * Constructs a SAX-style parser used for parsing Upfront results.
	 * 
	 * @param locale
	 *            The containing message's locale, used for messages.
	 * @param parent
	 *            The parent XMLReader used for parsing (non-null)
	 */
	public CUpfResultXMLFilter(Locale locale, XMLReader parent) {
		// The parent is required here. Only the one-argument constructor allows a later setParent.
		if (parent == null) {
			throw new NullPointerException("Null parent");
		}
		m_parent = parent;
		m_parentContentHandler = null;
		m_bSeenResultCode = false;
		m_errorMessageBuf = null;
		m_locale = locale;
	}

	/**
	 * @see org.xml.sax.XMLFilter#setParent(org.xml.sax.XMLReader)
	 */
	public void setParent(XMLReader parent) {
		if (parent == null) {
			throw new NullPointerException("Null parent");
		}
		// Once a parent exists, a new reader is handed down to a filter parent, so this filter
		// stays on top of the chain. A parent that is not a filter stays in place.
		if (m_parent != null) {
			if (m_parent instanceof XMLFilter) {
				((XMLFilter) m_parent).setParent(parent);
			}
		} else {
			// If we had no previous parent - this is the earliest parent
			m_parent = parent;
		}
	}

	/**
	 * @see org.xml.sax.XMLFilter#getParent()
	 * @return Returns the parent XML Reader
	 */
	public XMLReader getParent() {
		return m_parent;
	}

	/**
	 * @see org.xml.sax.XMLReader#setFeature(java.lang.String, boolean)
	 */
	public void setFeature(String name, boolean state)
			throws SAXNotRecognizedException, SAXNotSupportedException {

		// All reader configuration is passed straight to the parent; this filter keeps none of it.
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		m_parent.setFeature(name, state);
	}

	/**
	 * Get the value of a feature.
	 * 
	 * @param name
	 *            The feature name
	 * @return Returns the feature value
	 * @see org.xml.sax.XMLReader#getFeature(java.lang.String)
	 */
	public boolean getFeature(String name) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		return m_parent.getFeature(name);
	}

	/**
	 * Set the value of a property.
	 * 
	 * @param name
	 *            The property to set
	 * @param value
	 *            The new property value
	 * @see org.xml.sax.XMLReader#setProperty(java.lang.String,
	 *      java.lang.Object)
	 */
	public void setProperty(String name, Object value)
			throws SAXNotRecognizedException, SAXNotSupportedException {

		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		m_parent.setProperty(name, value);
	}

	/**
	 * Get the value of a property.
	 * 
	 * @param name
	 *            The name of the property.
	 * @return Returns the property value
	 * @see org.xml.sax.XMLReader#getProperty(java.lang.String)
	 */
	public Object getProperty(String name) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		return m_parent.getProperty(name);
	}

	/**
	 * Set the entity resolver.
	 * 
	 * @param resolver
	 *            The new entity resolver.
	 * @see org.xml.sax.XMLReader#setEntityResolver(org.xml.sax.EntityResolver)
	 */
	public void setEntityResolver(EntityResolver resolver) {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		m_parent.setEntityResolver(resolver);
	}

	/**
	 * Get the entity resolver.
	 * 
	 * @return Returns The current entity resolver
	 * @see org.xml.sax.XMLReader#getEntityResolver()
	 */
	public EntityResolver getEntityResolver() {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		return m_parent.getEntityResolver();
	}

	/**
	 * Set the DTD handler.
	 * 
	 * @param handler
	 *            The new DTD handler
	 * @see org.xml.sax.XMLReader#setDTDHandler(org.xml.sax.DTDHandler)
	 */
	public void setDTDHandler(DTDHandler handler) {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		m_parent.setDTDHandler(handler);
	}

	/**
	 * Get the DTD handler.
	 * 
	 * @return Returns the current DTD handler.
	 * @see org.xml.sax.XMLReader#getDTDHandler()
	 */
	public DTDHandler getDTDHandler() {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		return m_parent.getDTDHandler();
	}

	/**
	 * Set the content handler.
	 * 
	 * @param handler
	 *            The new content handler.
	 * @see org.xml.sax.XMLReader#setContentHandler(org.xml.sax.ContentHandler)
	 */
	public void setContentHandler(ContentHandler handler) {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		// This filter puts itself between the parent and the given handler so it can inspect the
		// result element. After this call the parent reports this filter, not the given handler,
		// as its content handler.
		m_parentContentHandler = handler;
		m_parent.setContentHandler(this);
	}

	/**
	 * Get the content handler.
	 * 
	 * @return Returns the current content handler.
	 * @see org.xml.sax.XMLReader#getContentHandler()
	 */
	public ContentHandler getContentHandler() {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		// This is the parent's handler, which is this filter once setContentHandler has run.
		return m_parent.getContentHandler();
	}

	/**
	 * Set the error handler.
	 * 
	 * @param handler
	 *            The new error handler.
	 * @see org.xml.sax.XMLReader#setErrorHandler(org.xml.sax.ErrorHandler)
	 */
	public void setErrorHandler(ErrorHandler handler) {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		m_parent.setErrorHandler(handler);
	}

	/**
	 * Get the error handler.
	 * 
	 * @return Returns the current error handler
	 * @see org.xml.sax.XMLReader#getErrorHandler()
	 */
	public ErrorHandler getErrorHandler() {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		return m_parent.getErrorHandler();
	}

	/**
	 * Parse an InputSource.
	 * 
	 * @param input
	 *            The input source.
	 * @see org.xml.sax.XMLReader#parse(org.xml.sax.InputSource)
	 */
	public void parse(InputSource input) throws SAXException, IOException {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		// Reset the per-document state so the filter can be reused. Without this, a failure buffer
		// from the previous parse would make the next document throw, and the result check would
		// be skipped.
		m_bSeenResultCode = false;
		m_errorMessageBuf = null;
		m_parent.parse(input);
	}

	/**
	 * Parse a system identifier.
	 * 
	 * @param systemId
	 *            The system identifier.
	 * @see org.xml.sax.XMLReader#parse(java.lang.String)
	 */
	public void parse(String systemId) throws SAXException, IOException {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");
		}
		m_bSeenResultCode = false;
		m_errorMessageBuf = null;
		m_parent.parse(systemId);
	}

	// ContentHandler

	/**
	 * Receive a Locator object for document events. See
	 * org.xml.sax.ContentHandler.setDocumentLocator
	 */
	public void setDocumentLocator(Locator locator) {

		if (m_parentContentHandler != null) {
			m_parentContentHandler.setDocumentLocator(locator);
		}
	}

	/**
	 * Start document processing. See
	 * org.xml.sax.ContentHandler.startDocument
	 */
	public void startDocument() throws SAXException {

		if (m_parentContentHandler != null) {
			m_parentContentHandler.startDocument();
		}
	}

	/**
	 * End of document processing. See org.xml.sax.ContentHandler.endDocument
	 */
	public void endDocument() throws SAXException {

		if (m_parentContentHandler != null) {
			m_parentContentHandler.endDocument();
		}
	}

	/**
	 * Start a namespace mapping. See
	 * org.xml.sax.ContentHandler.startPrefixMapping
	 */
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {

		if (m_parentContentHandler != null) {
			m_parentContentHandler.startPrefixMapping(prefix, uri);
		}
	}

	/**
	 * End a namespace mapping. See org.xml.sax.ContentHandler.endPrefixMapping
	 */
	public void endPrefixMapping(String prefix) throws SAXException {

		if (m_parentContentHandler != null) {
			m_parentContentHandler.endPrefixMapping(prefix);
		}
	}

	/**
	 * Start an XML element. See org.xml.sax.ContentHandler.startElement
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {

		// If it's the result element, check that it has a success
		if ((!m_bSeenResultCode)
				&& localName.equals(UPF_ELEM_LOCALNAME_STANDARD_RESULT)
				&& uri.equals(UPF_NAMESPACE_URI)) {
			// Only the first Standard_Result in the Upfront namespace is checked. The match needs
			// a parent that reports namespace URIs and local names. A result element without
			// ResultCode aborts the parse with a localised message.
			String resultCode = atts.getValue(UPF_ATT_NAME_RESULT_CODE);
			if (resultCode == null) {
				// We have to have a resultCode if we are to get a Success
				// response
				throw new SAXException(MessagesManager.getInstance().getMessage(
						m_locale, "request.upf.noresultcode"));
			}
			// Look for success
			if (!resultCode.equals(UPF_ATT_VALUE_RESULT_CODE_SUCCESS)) {
				// A non-null buffer marks a failed result. From here on, all character data,
				// including text inside nested elements, is collected as the error message.
				m_errorMessageBuf = new StringBuffer();
			}
			// Set for failures too, so later Standard_Result elements are neither checked nor
			// start a new buffer.
			m_bSeenResultCode = true;
		}

		// The start of a failed result is still forwarded. Downstream sees its start but never its
		// end.
		if (m_parentContentHandler != null) {
			m_parentContentHandler.startElement(uri, localName, qName, atts);
		}
	}

	/**
	 * End an XML element. See org.xml.sax.ContentHandler.endElement
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// If it's the end of a failed result element, report the error message
		if ((m_errorMessageBuf != null)
				&& localName.equals(UPF_ELEM_LOCALNAME_STANDARD_RESULT)
				&& uri.equals(UPF_NAMESPACE_URI)) {
			// Throwing here ends the parse, so the downstream handler gets neither this endElement
			// nor endDocument. If the result held no text, the message is empty.
			throw new SAXException(m_errorMessageBuf.toString());
		}

		if (m_parentContentHandler != null) {
			m_parentContentHandler.endElement(uri, localName, qName);
		}
	}

	/**
	 * Parse character data. See org.xml.sax.ContentHandler.characters
	 */
	public void characters(char ch[], int start, int length)
			throws SAXException {

		// Record the error message if there is an error
		if (m_errorMessageBuf != null) {
			// Text may arrive in several chunks, so it is appended rather than replaced. It is
			// still forwarded below.
			m_errorMessageBuf.append(ch, start, length);
		}

		if (m_parentContentHandler != null) {
			m_parentContentHandler.characters(ch, start, length);
		}
	}

	/**
	 * Parse ignorable whitespace. See
	 * org.xml.sax.ContentHandler.ignorableWhitespace
	 */
	public void ignorableWhitespace(char ch[], int start, int length)
			throws SAXException {

		if (m_parentContentHandler != null) {
			m_parentContentHandler.ignorableWhitespace(ch, start, length);
		}
	}

	/**
	 * Receive a processing instruction. See
	 * org.xml.sax.ContentHandler.processingInstruction
	 */
	public void processingInstruction(String target, String data)
			throws SAXException {

		if (m_parentContentHandler != null) {
			m_parentContentHandler.processingInstruction(target, data);
		}
	}

	/**
	 * Skipped entity event. See org.xml.sax.ContentHandler.skippedEntity
	 */
	public void skippedEntity(String name) throws SAXException {

		if (m_parentContentHandler != null) {
			m_parentContentHandler.skippedEntity(name);
		}
	}

};
