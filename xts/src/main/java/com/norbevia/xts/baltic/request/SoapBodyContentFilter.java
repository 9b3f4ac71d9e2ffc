package com.norbevia.xts.baltic.request;

import com.norbevia.xts.util.CharArrayReaderWriter;
import com.norbevia.xts.util.soaputil;
import com.norbevia.xts.util.xmlutil;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.NamespaceSupport;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 *
 * This class will record all child nodes under the SOAP:Body element
 * (the SOAP:Body element itself is not recorded).
 *
 * Sample usage:
 *	try
 *	{
 *		UrlInputSource src = new UrlInputSource("file:///test.xml");
 *		XMLReader xr = XMLReaderFactory.createXMLReader();
 *		SoapBodyContentFilter bf = new SoapBodyContentFilter(xr);
 *		bf.setContentHandler(myContentHandler);
 *
 *		bf.parse(src);
 *		BufferedReader input = new BufferedReader(bf.getBuffer());
 *
 *		String line = null;
 *		while ((line = input.readLine()) != null) {
 *			System.out.println(line);
 *		}
 *	}
 *	catch (Exception ex)
 *	{
 *		System.err.println("SoapBodyContentFilter: Exception:\n" + ex.getMessage());
 *		ex.printStackTrace();
 *	}
 *
 */

public class SoapBodyContentFilter extends XMLFilterImpl implements LexicalHandler {

	// members

		// define property id for lexical handler
		private static final String LEXICALHANDLER_PROPERTY    = "http://xml.org/sax/properties/lexical-handler";
	
		// constants
		private static final int	BUFFER_SIZE			= 4096;
		
		// characters
		private static final char	OPEN_BRACKET_START	= '<';
		private static final char	OPEN_BRACKET_END	= '>';
		private static final char[]	CLOSE_BRACKET_START	= { '<', '/' };
		private static final char	CLOSE_BRACKET_END	= '>';
		private static final char[]	PROCESSING_INSTRUCTION_START	= { '<', '?' };
		private static final char[]	PROCESSING_INSTRUCTION_END		= { '?', '>' };
		private static final char[]	XMLNS				= { 'x', 'm', 'l', 'n', 's' };
		private static final char	EQUALS				= '=';
		private static final char	QUOTE				= '"';
		private static final char	SPACE				= ' ';
		private static final char	COLON				= ':';
		private static final char[]	EQUALS_QUOTE		= { '=', '"' };
		private static final char[]	SPACE_XMLNS			= { ' ', 'x', 'm', 'l', 'n', 's' };
		private static final char	ENTITYREF_START		= '&';
		private static final char	ENTITYREF_END		= ';';


		private static final char[]	CDATA_START				= {'<', '!', '[', 'C', 'D', 'A', 'T', 'A', '['};
		private static final char[]	CDATA_END				= { ']', ']', '>' };
		
		// members
		private XMLReader					m_parent = null;
		/**
		 * Created only when a matching Body starts, so it stays null when the document has no Body
		 * at depth 2. A second matching Body in the same parse gets a fresh buffer, so only the
		 * last one is kept.
		 */
		private CharArrayReaderWriter		m_recordBuf = null; // the object that is the container of the record
		/**
		 * True from the Body start tag until the Body end tag. It decides both what is written to
		 * the buffer and which content events go on to the content handler.
		 */
		private boolean						m_record = false;	// record everything within the scoop?	
		private String						m_currentEntity = null;	// current entity encountered (if any). it will be
																// reset to null when any non-whitespace characters encountered
		private HashMap						m_NSMap = null;		// keep track of XML namespace
		/**
		 * Holds every prefix in scope across the whole document. This lets the declarations a Body
		 * inherits from its ancestors be copied onto the first recorded element. See endElement
		 * for how its contexts are kept balanced.
		 */
		private NamespaceSupport			m_GlobalNSMap = new NamespaceSupport();
		/**
		 * Depth of the element being handled. The document element is 1, so a Body that is a child
		 * of the envelope is 2.
		 */
		private int							m_curlevel = 0;		// current level of XML tree
		private boolean						m_inCDATA = false;	// inside a recorded CDATA section?

		/**
		 * The caller's handler, set through the lexical-handler property. The filter itself takes
		 * that property on the parent, so the caller's handler is kept here and fed from the
		 * LexicalHandler methods below.
		 */
		private LexicalHandler				m_lexicalHandler = null; // user lexical handler
		
	// implementation
	
		// constructor
		public SoapBodyContentFilter() 
		{
			super();
		}

		// constructor
		public SoapBodyContentFilter(XMLReader parent) 
		{
			super(parent);
		}
		
		// setup to process new input document
		private void setup()
		{
			// Clears all per-parse state so one instance can parse several documents. The buffer
			// from the previous parse is dropped here, so read getBuffer before parsing again.
			m_recordBuf = null;
			m_record = false;
			m_curlevel = 0;
			m_currentEntity = null;
			m_inCDATA = false;
			m_NSMap = null;
			m_GlobalNSMap.reset();
		}
		
		// get result buffer
		public Reader getBuffer()
		{
			// Null before any parse, and after a parse that found no Body at depth 2.
			if (m_recordBuf != null)
				return m_recordBuf.convert();
			else
				return null;
		}
		
		/**
		 * Parse an XML document.
		 *
		 * <p>The application can use this method to instruct the XML
		 * reader to begin parsing an XML document from any valid input
		 * source (a character stream, a byte stream, or a URI).</p>
		 *
		 * <p>Applications may not invoke this method while a parse is in
		 * progress (they should create a new XMLReader instead for each
		 * nested XML document).  Once a parse is complete, an
		 * application may reuse the same XMLReader object, possibly with a
		 * different input source.</p>
		 *
		 * @param input The input source for the top-level of the
		 *        XML document.
		 * @exception java.io.IOException An IO exception from the parser,
		 *            possibly from a byte stream or character stream
		 *            supplied by the application.
		 * @exception SAXException Any SAX exception, possibly
		 *            wrapping another exception.
		 * @see org.xml.sax.InputSource
		 * @see org.xml.sax.SAXException
		 * @see org.xml.sax.SAXParseException
		 */
		public void parse(InputSource input)
		throws java.io.IOException, SAXException
		{
			// Reset first, so no event of this parse sees state left over from the last one.
			setup();
			// register myself to parent to receive lexical handler event
			XMLReader xr = super.getParent();
			// A parent must already be set, or this call fails before parsing starts. Registering
			// here sends CDATA and entity boundaries to this filter, which needs them to write
			// CDATA markers and entity references into the buffer.
			xr.setProperty(LEXICALHANDLER_PROPERTY, this);
			super.parse(input);
		}

		/**
		 * Parse an XML document from a system identifier (URI).
		 *
		 * <p>This method is a shortcut for the common case of reading a
		 * document from a system identifier.  It is the exact
		 * equivalent of the following:</p>
		 *
		 * <pre>
		 * parse(new InputSource(systemId));
		 * </pre>
		 *
		 * <p>If the system identifier is a URL, it must be fully resolved
		 * by the application before it is passed to the parser.</p>
		 *
		 * @param systemId The system identifier (URI).
		 * @exception org.xml.sax.SAXException Any SAX exception, possibly
		 *            wrapping another exception.
		 * @exception java.io.IOException An IO exception from the parser,
		 *            possibly from a byte stream or character stream
		 *            supplied by the application.
		 * @see org.xml.sax.InputSource
		 * @see #parse(org.xml.sax.InputSource)
		 */
		public void parse(String systemId)
		throws java.io.IOException, SAXException
		{
			// This overload resets state but does not register the filter as the parent's lexical
			// handler. CDATA markers and entity references are recorded only if that registration
			// is already in place.
			setup();
			super.parse(systemId);
		}
		
		/**
		 * Set the value of a property.
		 *
		 * <p>The property name can be any fully-qualified URI.  It is
		 * possible for an XMLReader to recognize a property name but
		 * temporarily be unable to set its value.  XMLReader
		 * implementations are free to define their own properties, but
		 * should not use URIs in the http://sax.sf.net/properties
		 * namespace (which is reserved for standard properties in future
		 * versions of SAX).</p>
		 *
		 * <p>XMLReader implementations are not required to recognize any
		 * specific property names, though an initial core set is
		 * documented for SAX2.</p>
		 *
		 * <p>Implementors are free (and encouraged) to invent their own properties,
		 * using names built on their own URIs.</p>
		 *
		 * @param name The property identifier (a URI).
		 * @param value The requested value of the property.
		 * @exception org.xml.sax.SAXNotRecognizedException If the
		 *            property value can't be assigned or retrieved.
		 * @exception org.xml.sax.SAXNotSupportedException When the
		 *            XMLReader recognizes the property name but 
		 *            cannot set the requested value.
		 * @see #getProperty
		 */
		public void setProperty(String name, Object value)
			throws SAXNotRecognizedException, SAXNotSupportedException
		{
			// Kept here rather than passed to the parent, because parse makes this filter the
			// parent's lexical handler and would replace the caller's one. Every other property
			// goes to the parent unchanged.
			if (name.equals(LEXICALHANDLER_PROPERTY))
			{
				m_lexicalHandler = (LexicalHandler)value;
			}
			else
			{
				super.setProperty(name, value);
			}
		}
		
		/**
		 * Receive notification of the beginning of a document.
		 *
		 * <p>The SAX parser will invoke this method only once, before any
		 * other event callbacks (except for {@link #setDocumentLocator
		 * setDocumentLocator}).</p>
		 *
		 * <p>An XMLFilter might use this method to initialize its state and
		 * get access to its parent (which may itself be an XMLFilter).</p>
		 *
		 * @exception org.xml.sax.SAXException Any SAX exception, possibly
		 *            wrapping another exception.
		 * @see org.xml.sax.XMLFilter#getParent
		 * @see org.xml.sax.ContentHandler#startDocument
		 */
		public void startDocument() throws SAXException
		{
			// Opens the context that receives the document element's prefix declarations.
			// startPrefixMapping for an element arrives before that element's startElement pushes
			// a context.
			m_GlobalNSMap.pushContext();
			m_curlevel = 0;
			super.startDocument();
		}

		/**
		 * Receive notification of the end of a document.
		 *
		 * <p><strong>There is an apparent contradiction between the
		 * documentation for this method and the documentation for {@link
		 * org.xml.sax.ContentHandler#endDocument}.  Until this ambiguity
		 * is resolved in a future major release, clients should make no
		 * assumptions about whether endDocument() will or will not be
		 * invoked when the parser has reported a fatalError() or thrown
		 * an exception.</strong></p>
		 *
		 * <p>The SAX parser will invoke this method only once, and it will
		 * be the last method invoked during the parse.  The parser shall
		 * not invoke this method until it has either abandoned parsing
		 * (because of an unrecoverable error) or reached the end of
		 * input.</p>
		 *
		 * @exception org.xml.sax.SAXException Any SAX exception, possibly
		 *            wrapping another exception.
		 * @see org.xml.sax.ContentHandler#endDocument
		 */
		public void endDocument() throws SAXException
		{
			// Closes the context opened in startDocument.
			m_GlobalNSMap.popContext();
			
			super.endDocument();
		}

		/**
		 * Begin the scope of a prefix-URI Namespace mapping.
		 *
		 * <p>The information from this event is not necessary for
		 * normal Namespace processing: the SAX XML reader will
		 * automatically replace prefixes for element and attribute
		 * names when the http://xml.org/sax/features/namespaces
		 * feature is true (the default).</p>
		 *
		 * <p>There are cases, however, when applications need to
		 * use prefixes in character data or in attribute values,
		 * where they cannot safely be expanded automatically; the
		 * start/endPrefixMapping event supplies the information
		 * to the application to expand prefixes in those contexts
		 * itself, if necessary.</p>
		 *
		 * <p>Note that start/endPrefixMapping events are not
		 * guaranteed to be properly nested relative to each-other:
		 * all startPrefixMapping events will occur before the
		 * corresponding {@link
		 * org.xml.sax.ContentHandler#startElement startElement}
		 * event, and all {@link
		 * org.xml.sax.ContentHandler#endPrefixMapping
		 * endPrefixMapping} events will occur after the
		 * corresponding {@link
		 * org.xml.sax.ContentHandler#endElement endElement}
		 * event, but their order is not guaranteed.</p>
		 *
		 * @param prefix The Namespace prefix being declared.
		 * @param uri The Namespace URI the prefix is mapped to.
		 * @exception org.xml.sax.SAXException The client may throw
		 *            an exception during processing.
		 * @see org.xml.sax.ContentHandler#endPrefixMapping
		 * @see org.xml.sax.ContentHandler#startElement
		 */
		public void startPrefixMapping(String prefix, String uri)
			throws SAXException
		{
			// Declared into the current top context. That is the slot the following startElement
			// leaves below its own push, and endElement discards it.
			m_GlobalNSMap.declarePrefix(prefix, uri);
			
			// While recording, new declarations are queued so the next recorded start tag writes
			// them as xmlns attributes. Outside the Body they only update the global map.
			if (m_NSMap != null)
			{
				m_NSMap.put(prefix, uri);
			}
			
			// Prefix mappings are forwarded whether or not recording, unlike element and text
			// events.
			super.startPrefixMapping(prefix, uri);
		}

		/**
		 * End the scope of a prefix-URI mapping.
		 *
		 * <p>See {@link #startPrefixMapping startPrefixMapping} for
		 * details.  These events will always occur immediately after the
		 * corresponding {@link org.xml.sax.ContentHandler#endElement
		 * endElement} event, but the order of
		 * {@link org.xml.sax.ContentHandler#endPrefixMapping
		 * endPrefixMapping} events is not otherwise
		 * guaranteed.</p>
		 *
		 * @param prefix The prefix that was being mapping.
		 * @exception org.xml.sax.SAXException The client may throw
		 *            an exception during processing.
		 * @see org.xml.sax.ContentHandler#startPrefixMapping
		 * @see org.xml.sax.ContentHandler#endElement
		 */
		public void endPrefixMapping(String prefix)
			throws SAXException
		{
			// Nothing is undone here; the element's declarations leave the global map in
			// endElement.
			super.endPrefixMapping(prefix);
		}

		/**
		 * Receive notification of the beginning of an element.
		 *
		 * <p>The Parser will invoke this method at the beginning of every
		 * element in the XML document; there will be a corresponding
		 * {@link #endElement endElement} event for every startElement
		 * event (even when the element is empty). All of the element's
		 * content will be reported, in order, before the corresponding
		 * endElement event.</p>
		 *
		 * <p>This event allows up to three name components for each
		 * element:</p>
		 *
		 * <ol>
		 * <li>the Namespace URI;</li>
		 * <li>the local name; and</li>
		 * <li>the qualified (prefixed) name.</li>
		 * </ol>
		 *
		 * <p>Any or all of these may be provided, depending on the
		 * values of the <var>http://xml.org/sax/features/namespaces</var>
		 * and the <var>http://xml.org/sax/features/namespace-prefixes</var>
		 * properties:</p>
		 *
		 * <ul>
		 * <li>the Namespace URI and local name are required when 
		 * the namespaces property is <var>true</var> (the default), and are
		 * optional when the namespaces property is <var>false</var> (if one is
		 * specified, both must be);</li>
		 * <li>the qualified name is required when the namespace-prefixes property
		 * is <var>true</var>, and is optional when the namespace-prefixes property
		 * is <var>false</var> (the default).</li>
		 * </ul>
		 *
		 * <p>Note that the attribute list provided will contain only
		 * attributes with explicit values (specified or defaulted):
		 * #IMPLIED attributes will be omitted.  The attribute list
		 * will contain attributes used for Namespace declarations
		 * (xmlns* attributes) only if the
		 * <code>http://xml.org/sax/features/namespace-prefixes</code>
		 * property is true (it is false by default, and support for a
		 * true value is optional).</p>
		 *
		 * <p>Like {@link #characters characters()}, attribute values may have
		 * characters that need more than one <code>char</code> value.</p>
		 *
		 * @param uri The Namespace URI, or the empty string if the
		 *        element has no Namespace URI or if Namespace
		 *        processing is not being performed.
		 * @param localName The local name (without prefix), or the
		 *        empty string if Namespace processing is not being
		 *        performed.
		 * @param qName The qualified name (with prefix), or the
		 *        empty string if qualified names are not available.
		 * @param atts The attributes attached to the element.  If
		 *        there are no attributes, it shall be an empty
		 *        Attributes object.
		 * @exception org.xml.sax.SAXException Any SAX exception, possibly
		 *            wrapping another exception.
		 * @see org.xml.sax.ContentHandler#startElement
		 * @see org.xml.sax.ContentHandler#endElement
		 * @see org.xml.sax.Attributes
		 * @see org.xml.sax.helpers.AttributesImpl
		 */
		public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException
		{
			// An entity seen earlier no longer applies to text that comes after a new tag.
			m_currentEntity = null;
			// Counted before the Body test, so the test sees this element's own depth.
			m_curlevel++;
			// Pushed after this element's prefix declarations were made, so they sit one context
			// below. endElement relies on this layout.
			m_GlobalNSMap.pushContext();
			
			boolean callparent = false;
			
			if (m_record == false)
			{
				// if this is the element we are looking for, record everything within the node
				if ((m_curlevel == 2) && (localName.equals("Body")) && (uri.equals(soaputil.getSOAPNamespaceURI(11))))
				{
					// Body matches only by local name, depth 2 and the namespace from
					// soaputil.getSOAPNamespaceURI(11). A Body at any other depth or in another
					// namespace is ordinary content. The Body tag itself is never written.
					m_record = true;
					m_recordBuf = new CharArrayReaderWriter(BUFFER_SIZE);
					// Seeded with every prefix in scope at the Body, including those declared on
					// the Body itself. The recorded fragment then carries the declarations it
					// inherited from the envelope.
					m_NSMap = new HashMap();
					{
						Enumeration myEnum = m_GlobalNSMap.getPrefixes();
						while (myEnum.hasMoreElements())
						{
							String ns_prefix = (String)myEnum.nextElement();
							String ns_uri = m_GlobalNSMap.getURI(ns_prefix);
							// The xml prefix is bound by XML itself and needs no declaration, so
							// it is left out.
							if (!ns_prefix.equals("xml"))
							{
								m_NSMap.put(ns_prefix, ns_uri);
							}
						}
					}
					// The Body start is forwarded, so the content handler sees the Body and
					// everything inside it, and nothing outside it.
					callparent = true;
				}
			}
			else
			{
				
				try
				{		
					// Start tags are rebuilt from the event: the qualified name as reported, then
					// the attributes, then the queued namespace declarations.
					m_recordBuf.write(OPEN_BRACKET_START);
				
					// element tag
					m_recordBuf.write(qName);
				
					// attributes
					int attlen = atts.getLength();
					for (int i=0; i<attlen; i++)
					{
						m_recordBuf.write(SPACE);
						m_recordBuf.write(atts.getQName(i));
						m_recordBuf.write(EQUALS_QUOTE);
						// Attribute values go through xmlutil.xmlencode; attribute names are
						// written as reported.
						xmlutil.xmlencode(atts.getValue(i), m_recordBuf);
						m_recordBuf.write(QUOTE);
					}
				
					// Only the first recorded start tag after the Body, or one after new
					// declarations, carries xmlns attributes. The map is cleared once written, so
					// descendants do not repeat them. Example: with prefixes a and b in scope at
					// the Body, the first child is written as <x:Item xmlns:a="..."
					// xmlns:b="...">, and its children get none unless they declare new prefixes.
					// The order follows HashMap iteration and is not fixed.
					if (m_NSMap.isEmpty() == false)
					{
						Iterator it = m_NSMap.entrySet().iterator();
						String prefix = null;
						Map.Entry pair = null;
						while (it.hasNext())
						{
							m_recordBuf.write(SPACE_XMLNS);
							pair = (Map.Entry)it.next();
						
							prefix = (String)pair.getKey();
							// An empty prefix stands for the default namespace and is written as a
							// bare xmlns.
							if (prefix.length() > 0)
							{
								m_recordBuf.write(COLON);
								m_recordBuf.write( (String)(pair.getKey()) );
							}
							m_recordBuf.write(EQUALS_QUOTE);
							m_recordBuf.write( (String)(pair.getValue()) );
							m_recordBuf.write(QUOTE);
						}
				
						m_NSMap.clear();
					}
				
			
					// Always a full start tag. Empty elements come out as a start and end tag
					// pair, never as a self-closing tag.
					m_recordBuf.write(CLOSE_BRACKET_END);
					
					callparent = true;
					
				}
				catch (IOException e)
				{
					// A buffer write failure ends the parse as a SAXException that carries only
					// the message.
					throw new SAXException(e.getMessage());
				}
			}
			
			if (callparent) {super.startElement(uri, localName, qName, atts);}
		}

		/**
		 * Receive notification of the end of an element.
		 *
		 * <p>The SAX parser will invoke this method at the end of every
		 * element in the XML document; there will be a corresponding
		 * {@link #startElement startElement} event for every endElement
		 * event (even when the element is empty).</p>
		 *
		 * <p>For information on the names, see startElement.</p>
		 *
		 * @param uri The Namespace URI, or the empty string if the
		 *        element has no Namespace URI or if Namespace
		 *        processing is not being performed.
		 * @param localName The local name (without prefix), or the
		 *        empty string if Namespace processing is not being
		 *        performed.
		 * @param qName The qualified name (with prefix), or the
		 *        empty string if qualified names are not available.
		 * @exception org.xml.sax.SAXException Any SAX exception, possibly
		 *            wrapping another exception.
		 */
		public void endElement(String uri, String localName, String qName)
			throws SAXException
		{
			boolean callparent = false;
			
			if (m_record == true)
			{
				// m_curlevel still holds the closing element's depth here, because it is
				// decremented only below. The Body end stops recording without writing its end
				// tag, so the buffer holds just the Body's children.
				if ((m_curlevel == 2) && (localName.equals("Body")) && (uri.equals(soaputil.getSOAPNamespaceURI(11))))
				{
					m_record = false;
					// Dropped so that prefix declarations after the Body are no longer queued.
					m_NSMap = null;
				}
				else
				{
					try
					{
						m_recordBuf.write(CLOSE_BRACKET_START);
					
						// element tag
						m_recordBuf.write(qName);
					
						m_recordBuf.write(CLOSE_BRACKET_END);
					}
					catch (IOException e)
					{
						throw new SAXException(e.getMessage());
					}
				}
				// Set for the Body end and for every recorded end, matching what startElement
				// forwarded.
				callparent = true;
			}
			
			// Two pops and a push return the stack to the depth it had before this element's
			// startElement, with a fresh top context. The first pop removes the context this
			// element pushed. The second removes the one holding this element's declarations. The
			// push leaves an empty slot for the next sibling's declarations. Example: depth 3
			// before <a xmlns:p="...">, 4 after its start, and 3 again after its end, with p no
			// longer bound.
			m_GlobalNSMap.popContext();
			m_GlobalNSMap.popContext();
			m_GlobalNSMap.pushContext(); // to balance out the push called by startElement()
			
			// Decremented after the Body test above, which needs the closing element's depth.
			m_curlevel--;
			
			if (callparent) {super.endElement(uri, localName, qName);}
		}

		/**
		 * Receive notification of character data.
		 *
		 * <p>The Parser will call this method to report each chunk of
		 * character data.  SAX parsers may return all contiguous
		 * character data in a single chunk, or they may split it into
		 * several chunks; however, all of the characters in any single
		 * event must come from the same external entity so that the
		 * Locator provides useful information.</p>
		 *
		 * <p>The application must not attempt to read from the array
		 * outside of the specified range.</p>
		 *
		 * <p>Note that some parsers will report whitespace using the
		 * ignorableWhitespace() method rather than this one (validating
		 * parsers must do so).</p>
		 *
		 * @param ch The characters from the XML document.
		 * @param start The start position in the array.
		 * @param length The number of characters to read from the array.
		 * @exception org.xml.sax.SAXException Any SAX exception, possibly
		 *            wrapping another exception.
		 * @see #ignorableWhitespace
		 * @see org.xml.sax.Locator
		 */
		public void characters(char[] ch, int start, int length)
			throws SAXException
		{
			boolean callparent = false;
			
			if (m_record == true)
			{
				try
				{
					// Right after startEntity, the chunk is passed to xmlutil.outEntityReference
					// together with the reference built there. Its result is written in place of
					// the raw characters.
					if (m_currentEntity != null)
						m_recordBuf.write(xmlutil.outEntityReference(m_currentEntity,ch, start, length));
					else if (m_inCDATA)
						m_recordBuf.write(ch, start, length);
					else
						xmlutil.xmlencode(new String(ch, start, length), m_recordBuf);
				}
				catch (IOException e)
				{
					throw new SAXException(e.getMessage());
				}
				
				callparent = true;
			}
			
			// Text is forwarded only inside the Body.
			if (callparent) {super.characters(ch, start, length);}
			
			// Cleared after every characters call. Only the first chunk after startEntity is
			// treated as entity text; if the parser splits that text, later chunks are written as
			// they are.
			m_currentEntity = null;	// reset current entity
		}

		/**
		 * Receive notification of ignorable whitespace in element content.
		 *
		 * <p>Validating Parsers must use this method to report each chunk
		 * of ignorable whitespace (see the W3C XML 1.0 recommendation,
		 * section 2.10): non-validating parsers may also use this method
		 * if they are capable of parsing and using content models.</p>
		 *
		 * <p>SAX parsers may return all contiguous whitespace in a single
		 * chunk, or they may split it into several chunks; however, all of
		 * the characters in any single event must come from the same
		 * external entity, so that the Locator provides useful
		 * information.</p>
		 *
		 * <p>The application must not attempt to read from the array
		 * outside of the specified range.</p>
		 *
		 * @param ch The characters from the XML document.
		 * @param start The start position in the array.
		 * @param length The number of characters to read from the array.
		 * @exception org.xml.sax.SAXException Any SAX exception, possibly
		 *            wrapping another exception.
		 * @see #characters
		 */
		public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException
		{
			boolean callparent = false;
			
			if (m_record == true)
			{
				// Whitespace is copied verbatim.
				m_recordBuf.write(ch, start, length);
				callparent = true;
			}
			
			if (callparent) {super.ignorableWhitespace(ch, start, length);}
		}

		/**
		 * Receive notification of a processing instruction.
		 *
		 * <p>The Parser will invoke this method once for each processing
		 * instruction found: note that processing instructions may occur
		 * before or after the main document element.</p>
		 *
		 * <p>A SAX parser should never report an XML declaration (XML 1.0,
		 * section 2.8) or a text declaration (XML 1.0, section 4.3.1)
		 * using this method.</p>
		 *
		 * @param target The processing instruction target.
		 * @param data The processing instruction data, or null if
		 *        none was supplied.
		 * @exception org.xml.sax.SAXException Any SAX exception, possibly
		 *            wrapping another exception.
		 */
		public void processingInstruction(String target, String data)
			throws SAXException
		{
			boolean callparent = false;
			
			if (m_record == true)
			{
				try
				{
					// Rebuilt as <?target data?>, with one space between target and data.
					m_recordBuf.write(PROCESSING_INSTRUCTION_START);
					m_recordBuf.write(target);
					m_recordBuf.write(SPACE);
					m_recordBuf.write(data);
					m_recordBuf.write(PROCESSING_INSTRUCTION_END);
				}
				catch (IOException e)
				{
					throw new SAXException(e.getMessage());
				}
				callparent = true;
			}
			
			if (callparent) {super.processingInstruction(target, data);}
		}

		/**
		 * Receive notification of a skipped entity.
		 *
		 * <p>The Parser will invoke this method once for each entity
		 * skipped.  Non-validating processors may skip entities if they
		 * have not seen the declarations (because, for example, the
		 * entity was declared in an external DTD subset).  All processors
		 * may skip external entities, depending on the values of the
		 * <var>http://xml.org/sax/features/external-general-entities</var>
		 * and the
		 * <var>http://xml.org/sax/features/external-parameter-entities</var>
		 * properties.</p>
		 *
		 * @param name The name of the skipped entity.  If it is a
		 *        parameter entity, the name will begin with '%', and if
		 *        it is the external DTD subset, it will be the string
		 *        "[dtd]".
		 * @exception org.xml.sax.SAXException Any SAX exception, possibly
		 *            wrapping another exception.
		 */
		public void skippedEntity(String name)
			throws SAXException
		{
			super.skippedEntity(name);
		}
		
		/**
		 * Report the start of DTD declarations, if any.
		 *
		 * <p>This method is intended to report the beginning of the
		 * DOCTYPE declaration; if the document has no DOCTYPE declaration,
		 * this method will not be invoked.</p>
		 *
		 * <p>All declarations reported through
		 * {@link org.xml.sax.DTDHandler DTDHandler} or
		 * {@link org.xml.sax.ext.DeclHandler DeclHandler} events must appear
		 * between the startDTD and {@link #endDTD endDTD} events.
		 * Declarations are assumed to belong to the internal DTD subset
		 * unless they appear between {@link #startEntity startEntity}
		 * and {@link #endEntity endEntity} events.  Comments and
		 * processing instructions from the DTD should also be reported
		 * between the startDTD and endDTD events, in their original 
		 * order of (logical) occurrence; they are not required to
		 * appear in their correct locations relative to DTDHandler
		 * or DeclHandler events, however.</p>
		 *
		 * <p>Note that the start/endDTD events will appear within
		 * the start/endDocument events from ContentHandler and 
		 * before the first 
		 * {@link org.xml.sax.ContentHandler#startElement startElement}
		 * event.</p>
		 * 
		 * @param name The document type name.
		 * @param publicId The declared public identifier for the
		 *        external DTD subset, or null if none was declared.
		 * @param systemId The declared system identifier for the
		 *        external DTD subset, or null if none was declared.
		 * @exception SAXException The application may raise an
		 *            exception.
		 * @see #endDTD
		 * @see #startEntity
		 */
		public void startDTD(String name, String publicId, String systemId)
			throws SAXException
		{
			// Lexical events reach the caller's handler whether or not recording is on. DTD events
			// are never recorded.
			if (m_lexicalHandler != null)
				m_lexicalHandler.startDTD(name, publicId, systemId);
		}


		/**
		 * Report the end of DTD declarations.
		 *
		 * <p>This method is intended to report the end of the
		 * DOCTYPE declaration; if the document has no DOCTYPE declaration,
		 * this method will not be invoked.</p>
		 *
		 * @exception SAXException The application may raise an exception.
		 * @see #startDTD
		 */
		public void endDTD()
			throws SAXException
		{
			if (m_lexicalHandler != null)
				m_lexicalHandler.endDTD();
		}


		/**
		 * Report the beginning of some internal and external XML entities.
		 *
		 * <p>The reporting of parameter entities (including
		 * the external DTD subset) is inconsistent, especially
		 * among the non-validating SAX drivers.  For maximum
		 * portability, applications should rely on system and
		 * public IDs only to resolve entities, not to detect
		 * whether they are external or internal.</p>
		 *
		 * <p>Note that sax.properties.lexical-handler.parameter-entities 
		 * controls whether parameter entities are reported.</p>
		 *
		 * @param name The name of the parameter entity, or null
		 *        if the entity is an external DTD subset.
		 * @exception SAXException The application may raise an exception.
		 * @see #endEntity
		 */
		public void startEntity(String name)
			throws SAXException
		{
			// Stored as &name; so characters can write a reference instead of the expanded text.
			// Example: name "foo" gives "&foo;". It is set even outside the Body, and the next
			// characters or startElement clears it.
			m_currentEntity = ENTITYREF_START + name + ENTITYREF_END;
			
			if (m_lexicalHandler != null)
				m_lexicalHandler.startEntity(name);
		}


		/**
		 * Report the end of an entity.
		 *
		 * @param name The name of the entity that is ending.
		 * @exception SAXException The application may raise an exception.
		 * @see #startEntity
		 */
		public void endEntity(String name)
			throws SAXException
		{
			if (m_lexicalHandler != null)
				m_lexicalHandler.endEntity(name);
		}


		/**
		 * Report the start of a CDATA section.
		 *
		 * <p>The contents of the CDATA section will be reported
		 * through the regular
		 * {@link org.xml.sax.ContentHandler#characters characters}
		 * event; this event is intended only to report
		 * the boundary.</p>
		 *
		 * @exception SAXException The application may raise an exception.
		 * @see #endCDATA
		 */
		public void startCDATA()
			throws SAXException
		{
			if (m_record == true)
			{
				try
				{
					// CDATA markers wrap the characters events that follow, which are written
					// between them unchanged.
					m_recordBuf.write(CDATA_START);
					m_inCDATA = true;
				}
				catch (IOException e)
				{
					throw new SAXException(e.getMessage());
				}
			}
				
			// Forwarded to the caller's handler even outside the Body, although the marker is
			// written only inside it.
			if (m_lexicalHandler != null)
				m_lexicalHandler.startCDATA();
		}


		/**
		 * Report the end of a CDATA section.
		 *
		 * @exception SAXException The application may raise an exception.
		 * @see #startCDATA
		 */
		public void endCDATA()
			throws SAXException
		{
			if (m_record == true)
			{
				try
				{
					m_recordBuf.write(CDATA_END);
					m_inCDATA = false;
				}
				catch (IOException e)
				{
					throw new SAXException(e.getMessage());
				}
			}
			
			if (m_lexicalHandler != null)
				m_lexicalHandler.endCDATA();
		}


		/**
		 * Report an XML comment anywhere in the document.
		 *
		 * <p>This callback will be used for comments inside or 
		 * outside the document element, including comments in the
		 * external DTD subset (if read).  Comments in the DTD must
		 * be properly nested inside start/endDTD and
		 * start/endEntity events (if used).</p>
		 *
		 * @param ch An array holding the characters in the comment.
		 * @param start The starting position in the array.
		 * @param length The number of characters to use from the array.
		 * @exception SAXException The application may raise an exception.
		 */
		public void comment(char ch[], int start, int length)
			throws SAXException
		{
			// Comments go only to the caller's handler and are never written to the buffer.
			if (m_lexicalHandler != null)
				m_lexicalHandler.comment(ch, start, length);
		}

}
