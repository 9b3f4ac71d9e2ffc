package com.norbevia.xts.atlantic;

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
 * A SAX Filter that parses the CogX result and throws a Sax Exception if the
 * result code of the standardresult is not success.
 */
public final class CCogxResultXMLFilter implements XMLFilter, ContentHandler{
	/**
	 * The parent XML reader we are chaining onto.
	 */
	private XMLReader m_parent = null;

	/**
	 * The content handler as set by the call to setContentHandler()
	 */
	private ContentHandler m_parentContentHandler = null;

	/**
	 * Flag indicating we have already seen the result code, ie. we have found the 
	 * standardresult element.
	 */
	private boolean m_bSeenResultCode = false;

	/**
	 * Buffer for storing the any messages seen during parsing.
	 */
	private StringBuffer m_errorMessageBuf = null;
	
	/**
	 * Flag indicating we are in the middle of parsing a message element.
	 */
	private boolean m_bProcessingMessage = false;

	/**
	 * Locale for the current request.
	 */
	private Locale m_locale = null;

	/**
	 * The namespce URI
	 */
	private static final String COGX_NAMESPACE_URI = "http://developer.norbevia.com/schemas/cogx/"; //$NON-NLS-1$
	
	/**
	 * CoGX envelope
	 */
	public static final String COGX_ENVELOPE = "envelope"; //$NON-NLS-1$

	/**
	 * The element local name of cogx result element.
	 */
	private static final String COGX_ELEM_LOCALNAME_RESULT = "result"; //$NON-NLS-1$

	/**
	 * The element local name of standard result element.
	 */
	private static final String COGX_ELEM_LOCALNAME_STANDARD_RESULT = "standardresult";//$NON-NLS-1$

	/**
	 * The element local name of message element.
	 */
	private static final String COGX_ELEM_LOCALNAME_MESSAGE = "message";//$NON-NLS-1$

	/**
	 * The attribute name for the result code on the standard result element.
	 */
	private static final String COGX_ATT_NAME_RESULT_CODE = "resultcode";//$NON-NLS-1$

	/**
	 * The value of the result code attribute indicating that the request was
	 * processed successfully
	 */
	private static final String COGX_ATT_VALUE_RESULT_CODE_SUCCESS = "Success"; //$NON-NLS-1$

	/**
	 * Constructor.
	 */
	public CCogxResultXMLFilter(Locale locale) {
		super();
		m_locale = locale;
	}

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            the parent xml reader instance that we are chaining to.
	 */
	public CCogxResultXMLFilter(Locale locale, XMLReader parent) {
		// A parent is required here. With the other constructor, every XMLReader method throws
		// NullPointerException until setParent is called.
		super();
		if (parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}
		m_parent = parent;
		m_locale = locale;
	}

	/**
	 * @see org.xml.sax.XMLFilter#setParent(org.xml.sax.XMLReader)
	 * 
	 * Sets the parent XML reader, this filter should be chained onto.
	 */
	public void setParent(XMLReader parent) {
		if (parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}
		// If a parent is already set and is itself a filter, the new reader becomes that filter's
		// parent, extending the chain. If it is not a filter, the new reader is ignored.
		if (m_parent != null) {
			// someone has already chained up so set it as the parent of this.
			if (m_parent instanceof XMLFilter) {
				XMLFilter parentFilter = (XMLFilter) m_parent;
				parentFilter.setParent(parent);
			}
		} else {
			m_parent = parent;
		}
	}

	/**
	 * @see org.xml.sax.XMLFilter#getParent()
	 */
	public XMLReader getParent() {
		return m_parent;
	}

	/**
	 * @see org.xml.sax.XMLReader#setFeature(java.lang.String, boolean)
	 */
	public void setFeature(String name, boolean state)
			throws SAXNotRecognizedException, SAXNotSupportedException {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}

		m_parent.setFeature(name, state);
	}

	/**
	 * @see org.xml.sax.XMLReader#getFeature(java.lang.String)
	 */
	public boolean getFeature(String name) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}
		return m_parent.getFeature(name);
	}

	/**
	 * @see org.xml.sax.XMLReader#setProperty(java.lang.String,
	 *      java.lang.Object)
	 */
	public void setProperty(String name, Object value)
			throws SAXNotRecognizedException, SAXNotSupportedException {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}

		m_parent.setProperty(name, value);
	}

	/**
	 * @see org.xml.sax.XMLReader#getProperty(java.lang.String)
	 */
	public Object getProperty(String name) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}

		return m_parent.getProperty(name);
	}

	/**
	 * @see org.xml.sax.XMLReader#setEntityResolver(org.xml.sax.EntityResolver)
	 */
	public void setEntityResolver(EntityResolver resolver) {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}

		m_parent.setEntityResolver(resolver);
	}

	/**
	 * @see org.xml.sax.XMLReader#getEntityResolver()
	 */
	public EntityResolver getEntityResolver() {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}

		return m_parent.getEntityResolver();
	}

	/**
	 * @see org.xml.sax.XMLReader#setDTDHandler(org.xml.sax.DTDHandler)
	 */
	public void setDTDHandler(DTDHandler handler) {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}

		m_parent.setDTDHandler(handler);
	}

	/**
	 * @see org.xml.sax.XMLReader#getDTDHandler()
	 */
	public DTDHandler getDTDHandler() {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}

		return m_parent.getDTDHandler();
	}

	/**
	 * @see org.xml.sax.XMLReader#setContentHandler(org.xml.sax.ContentHandler)
	 */
	public void setContentHandler(ContentHandler handler) {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}

		// Make sure the call to m_parent.setContentHandler is called with this
		// whenever
		// the client sets the content handler.
		m_parentContentHandler = handler;

		// The parent must send its events to this filter so the result check runs. The client
		// handler is kept and gets every event forwarded. Afterwards getContentHandler reports
		// what the parent holds, which is this filter.
		m_parent.setContentHandler(this);
	}

	/**
	 * @see org.xml.sax.XMLReader#getContentHandler()
	 */
	public ContentHandler getContentHandler() {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}
		return m_parent.getContentHandler();
	}

	/**
	 * @see org.xml.sax.XMLReader#setErrorHandler(org.xml.sax.ErrorHandler)
	 */
	public void setErrorHandler(ErrorHandler handler) {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}

		m_parent.setErrorHandler(handler);
	}

	/**
	 * @see org.xml.sax.XMLReader#getErrorHandler()
	 */
	public ErrorHandler getErrorHandler() {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}

		return m_parent.getErrorHandler();
	}

	/**
	 * @see org.xml.sax.XMLReader#parse(org.xml.sax.InputSource)
	 */
	public void parse(InputSource input) throws SAXException, IOException {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}

		// reset the flags
		m_bSeenResultCode = false;
		m_errorMessageBuf = null;
		m_bProcessingMessage = false;

		m_parent.parse(input);
	}

	/**
	 * @see org.xml.sax.XMLReader#parse(java.lang.String)
	 */
	public void parse(String systemId) throws SAXException, IOException {
		if (m_parent == null) {
			throw new NullPointerException("Null parent");//$NON-NLS-1$
		}

		// reset the flags
		m_bSeenResultCode = false;
		m_errorMessageBuf = null;
		m_bProcessingMessage = false;

		m_parent.parse(systemId);
	}

	/**
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
		// Forwarding methods do nothing when no client handler is set, so the filter can be used
		// purely to check the result.
		if (m_parentContentHandler != null) {
			m_parentContentHandler.setDocumentLocator(locator);
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
		if (m_parentContentHandler != null) {
			m_parentContentHandler.startDocument();
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
		if (m_parentContentHandler != null) {
			m_parentContentHandler.endDocument();
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String,
	 *      java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		if (m_parentContentHandler != null) {
			m_parentContentHandler.startPrefixMapping(prefix, uri);
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
		if (m_parentContentHandler != null) {
			m_parentContentHandler.endPrefixMapping(prefix);
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String,
	 *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// Only the first standardresult in the CogX namespace is checked; later ones pass through
		// unchecked. A missing resultcode aborts the parse. Any value other than exactly "Success"
		// (case-sensitive) starts message collection.
		if (!m_bSeenResultCode) {
			if (localName.equals(COGX_ELEM_LOCALNAME_STANDARD_RESULT)
					&& uri.equals(COGX_NAMESPACE_URI)) {
				String resultCode = atts
						.getValue(COGX_ATT_NAME_RESULT_CODE);
				if (resultCode == null) {
					// The message is looked up in the request locale given to the constructor.
					throw new SAXException(MessagesManager
							.getInstance().getMessage(m_locale,
									"request.cogx.noresultcode"));//$NON-NLS-1$ //$NON-NLS-2$
				}

				if (!resultCode.equals(COGX_ATT_VALUE_RESULT_CODE_SUCCESS)) {
					//Not success, prepare for getting messages
					m_errorMessageBuf = new StringBuffer();
				}

				m_bSeenResultCode = true;
			}
		} else if (m_errorMessageBuf != null
				&& localName.equals(COGX_ELEM_LOCALNAME_MESSAGE)
				&& uri.equals(COGX_NAMESPACE_URI)) {
			// Message text is collected only after a non-success result code has been seen.
			m_bProcessingMessage = true;
		}

		if (m_parentContentHandler != null) {
			m_parentContentHandler.startElement(uri, localName, qName, atts);
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// When a failure is pending, the closing result element aborts the parse before the client
		// handler sees it, so endDocument is never delivered. The exception text is the message
		// texts joined with no separator, and it is empty if no message element appeared.
		if (m_errorMessageBuf != null) {
			if (localName.equals(COGX_ELEM_LOCALNAME_RESULT)
					&& uri.equals(COGX_NAMESPACE_URI)) {
				//throw SAX Exception  
				throw new SAXException(m_errorMessageBuf.toString());
			} else if (localName.equals(COGX_ELEM_LOCALNAME_MESSAGE)
					&& uri.equals(COGX_NAMESPACE_URI)) {
				m_bProcessingMessage = false;
			}
		}
		if (m_parentContentHandler != null) {
			m_parentContentHandler.endElement(uri, localName, qName);
		}

	}

	/**
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// One element's text may arrive in several characters calls; every chunk is appended.
		if (m_bProcessingMessage) {
			m_errorMessageBuf.append(ch, start, length);
		}
		if (m_parentContentHandler != null) {
			m_parentContentHandler.characters(ch, start, length);
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		// Ignorable whitespace is forwarded only and never added to the message buffer.
		if (m_parentContentHandler != null) {
			m_parentContentHandler.ignorableWhitespace(ch, start, length);
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String,
	 *      java.lang.String)
	 */
	public void processingInstruction(String target, String data)
			throws SAXException {
		if (m_parentContentHandler != null) {
			m_parentContentHandler.processingInstruction(target, data);
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {
		if (m_parentContentHandler != null) {
			m_parentContentHandler.skippedEntity(name);
		}
	}
}
