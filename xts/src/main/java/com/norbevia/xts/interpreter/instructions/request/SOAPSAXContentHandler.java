/*
 * Strips the SOAP envelope from a message while the SAX parser streams it, rebuilding the markup
 * as text in string buffers. processEnvelope parses with a pooled parser and returns the body
 * buffer. The callbacks run a small state machine (envelope, header, body) with depth counters,
 * which decides the buffer that receives each element, text or processing instruction. Namespace
 * prefixes reported by the parser are kept in two maps and written as xmlns attributes on the next
 * element written. A Fault element directly under Body stops the parse through a SAXException, so
 * the body buffer holds only the fault markup.
 */
package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.messages.MessagesManager;
import com.norbevia.xts.util.soaputil;
import com.norbevia.xts.util.xmlutil;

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
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class provides a SAX parsing of a SOAP response which is done
 * to remove the SOAP envelope.  It can optionally preserve the SOAP
 * envelope and SOAP header or just the SOAP header.
 * 
 * Since we are using a SAX parser, we have to do some gymnastics to
 * preserve namespace and lexical mappings.
 */
final class SOAPSAXContentHandler extends DefaultHandler implements LexicalHandler
{
	private static final String    ENCODING = "UTF-8";
	
	public static final String     NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";
	public static final String     NAMESPACE_PREFIXES_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
	/**
	 * Registering the handler under this property makes the parser call the entity and CDATA
	 * methods below.
	 */
	private static final String    LEXICALHANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";
	
	private static final char      ENTITYREF_START = '&';
	private static final char      ENTITYREF_END = ';';
	private static final char      OPEN_BRACKET_START = '<';
	private static final char      OPEN_BRACKET_END = '>';
	private static final char[]    CLOSE_BRACKET_START = {'<', '/'};
	private static final char      CLOSE_BRACKET_END = '>';
	private static final char[]    PROCESSING_INSTRUCTION_START = {'<', '?'};
	private static final char[]    PROCESSING_INSTRUCTION_END = {'?', '>'};
	private static final char[]    XMLNS = {'x', 'm', 'l', 'n', 's'};
	private static final char      EQUALS = '=';
	private static final char      QUOTE = '\"';
	private static final char      SPACE = ' ';
	private static final char      COLON = ':';
	
	/**
	 * These are the values of m_iCurrentContextElement and name the part of the message being
	 * parsed; parsing starts in SOAP_ENVELOPE.
	 */
	private static final int       SOAP_ENVELOPE = 0;
	private static final int       SOAP_HEADER = 1;
	private static final int       SOAP_BODY = 2;

	/**
	 * Set by startEntity and used by the next characters call, which resets it to null.
	 */
	private String                            m_currentEntity = null;
	private boolean                           m_bcData = false;
	private boolean                           m_bIncludeEnvelope = false;
	private boolean                           m_bSeparateSoapHeader = false;
	/**
	 * Stays -1 until the Envelope element's namespace maps to a known version.
	 */
	private int                               m_iSoapVersion = -1;
	private int                               m_iCurrentContextElement = SOAP_ENVELOPE;
	private XTSEnvironment                    m_env = null;
	private boolean                           m_bSoapFault = false;
	/**
	 * These count the open elements below Body and below Header; 0 means the parser is at the Body
	 * or Header element itself.
	 */
	private int                               m_iSoapBodyElementDepth = 0;
	private int                               m_iSoapHeaderElementDepth = 0;
	/**
	 * The working map holds prefixes to declare on the next written element and is cleared after
	 * header and body writes. The global map keeps each prefix until endPrefixMapping removes it.
	 */
	private HashMap                           m_workingPrefixNSMap = new HashMap();
	private HashMap                           m_globalScopePrefixNSMap = new HashMap();
	StringBuffer                              m_resultBodyBuf = null;
	StringBuffer                              m_resultHeaderBuf = null;
	/**
	 * The buffer that receives output, or null outside header and body; while it is null, text and
	 * processing instructions are dropped.
	 */
	StringBuffer                              m_currentBuf = null;


	/*
	 * Constructors follow
	 */
	private SOAPSAXContentHandler()
	{
		super();
	}

	public SOAPSAXContentHandler(XTSEnvironment env, boolean includeEnvelope, boolean separateSoapHeader)
	{
		super();
		m_env = env;
		m_bIncludeEnvelope = includeEnvelope;
		m_bSeparateSoapHeader = separateSoapHeader;
	}

	/*
	 * Public methods follow
	 */	
	public Reader processEnvelope(InputStream soapEnvIn) throws XTSInstructionException
	{
		// A new buffer is created on each call, and a Fault replaces it later.
		m_resultBodyBuf = new StringBuffer();

		try
		{
			// The parser is borrowed from a shared pool, and the finally block returns it even
			// when parsing throws.
			AXTSPoolObject parser = XTSSAXParserPool.getInstance().acquire();
			XMLReader xreader = null;
			try
			{
				xreader = ((SAXParser) parser.get()).getXMLReader();
				xreader.setContentHandler(this);
				// The handler is also set as the lexical handler, so startEntity and startCDATA
				// are called.
				xreader.setProperty(LEXICALHANDLER_PROPERTY, this);
				xreader.parse(new InputSource(soapEnvIn));
			}			
			finally
			{
				XTSSAXParserPool.getInstance().put(parser);
			}
		}
		catch(SAXException e)
		{
			// A SAXException raised after a Fault is the handler's own way to halt the parse. The
			// fault markup already buffered is returned, and hasSoapFault reports true.
			if(!m_bSoapFault)
			{
				throw new XTSInstructionException("soap.documentparseerror", e);
			}
			else
			{
				IXTSLogger logger;
				if(XTSTraceLoggerManager.getInstance().isEnabled[2][0] && ((logger=XTSTraceLoggerManager.getInstance().getLogger(2, 0)) != null))
				{
					StringBuffer msg = new StringBuffer();

					msg.append("Soap fault encountered...\n");
					msg.append("  fault: ").append(m_resultBodyBuf.toString()).append("\n");

					logger.log(m_env, 8, msg.toString(), null, null);
				}
			}
		}
		catch(IOException e)
		{
			throw new XTSInstructionException("soap.documentparseerror", e);
		}
		catch(XTSException e)
		{
			throw new XTSInstructionException("soap.documentparseerror", e);
		}

		return new StringReader(m_resultBodyBuf.toString());
	}

	public Reader getSoapHeader()
	{
		// Returns null when no Header element came, or when neither flag asked for the header to
		// be kept.
		if(m_resultHeaderBuf == null) return null;
		else return new StringReader(m_resultHeaderBuf.toString());
	}
	
	public int getSoapVersion()
	{
		return m_iSoapVersion;
	}

	public boolean hasSoapFault()
	{
		return m_bSoapFault;
	}

	/*
	 * Override methods follow
	 */
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		// The prefix goes into both maps, so the next written element declares it and the Body or
		// Fault start can declare it again later.
		m_workingPrefixNSMap.put(prefix, uri);
		m_globalScopePrefixNSMap.put(prefix, uri);
	}

	public void endPrefixMapping(String prefix) throws SAXException
	{
		m_workingPrefixNSMap.remove(prefix);
		m_globalScopePrefixNSMap.remove(prefix);
	}
	
	public void characters(char[] ch, int start, int length)
	{
		if(m_currentBuf == null) 
		{
			m_currentEntity = null;
			return;
		}
		
		// Text inside CDATA is escaped, not kept as a CDATA section.
		if(m_bcData)
		{
			xmlutil.xmlencode(new String(ch, start, length), m_currentBuf);
		}
		else
		{
			// Text that follows startEntity is passed to xmlutil.outEntityReference together with
			// the reference, such as &nbsp;.
			if(m_currentEntity != null)
			{
				m_currentBuf.append(xmlutil.outEntityReference(m_currentEntity, ch, start, length));
			}
			else
			{
				xmlutil.xmlencode(new String(ch, start, length), m_currentBuf);
			}
		}

		// An entity reference applies to one characters call only.
		m_currentEntity = null;
	}
	
	public void ignorableWhitespace(char[] ch, int start, int length)
	{
		if(m_currentBuf == null) return;
		// Whitespace is copied without encoding.
		m_currentBuf.append(ch, start, length);
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{	
		Iterator it = null;
		Map.Entry pair = null;
		m_currentEntity = null;

		switch(m_iCurrentContextElement)
		{
			case SOAP_ENVELOPE: // SOAP Envelope
				// Envelope context accepts only Envelope, Header and Body. Matching uses the local
				// name, so any prefix works.
				if(localName.equals("Header"))
				{
					m_iCurrentContextElement = SOAP_HEADER;
					// The header is buffered when it is to be returned on its own or folded into
					// the envelope output.
					if(m_bSeparateSoapHeader || m_bIncludeEnvelope)
					{
						m_resultHeaderBuf = new StringBuffer();
						m_currentBuf = m_resultHeaderBuf;
						writeElementStart(m_currentBuf, qName, atts, m_workingPrefixNSMap);
					}
					
					return;
				}
				else if(localName.equals("Body"))
				{
					m_iCurrentContextElement = SOAP_BODY;
					m_currentBuf = m_resultBodyBuf;
					if(m_bIncludeEnvelope)
					{
						writeElementStart(m_currentBuf, qName, atts, m_workingPrefixNSMap);
					}
					else
					{
						// With the envelope dropped, prefixes declared on Envelope would be lost.
						// Each prefix still in scope is therefore loaded into the working map and
						// written onto the first body child.
						it = m_globalScopePrefixNSMap.entrySet().iterator();
						while(it.hasNext())
						{
							pair = (Map.Entry) it.next();
							m_workingPrefixNSMap.put((String) pair.getKey(), (String) pair.getValue());
						}
					}

					return;
				}
				else if(localName.equals("Envelope"))
				{
					m_iSoapVersion = soaputil.getSOAPVersion(namespaceURI);
					if(m_iSoapVersion == -1)
					{
						throw new SAXException(MessagesManager.getInstance().getMessage(m_env.getLocale(), "soap.invalidenvelope" ));
					}

					if(m_bIncludeEnvelope)
					{
						m_currentBuf = m_resultBodyBuf;
						writeElementStart(m_currentBuf, qName, atts, m_workingPrefixNSMap);
					}
					
					// NOTE: first element SHOULD be the SOAP envelope.
					return;
				}
				else
				{
					throw new SAXException(MessagesManager.getInstance().getMessage(m_env.getLocale(), "soap.invalidenvelope" ));
				}

			case SOAP_HEADER: // SOAP HEADER
				// The depth lets endElement tell the Header end (depth 0) apart from the end of a
				// child.
				m_iSoapHeaderElementDepth++;
				if(m_bSeparateSoapHeader || m_bIncludeEnvelope)
				{
					writeElementStart(m_currentBuf, qName, atts, m_workingPrefixNSMap);
				}

				// The map is cleared even when nothing is written, so declarations do not carry
				// over to later elements.
				m_workingPrefixNSMap.clear();
				return;

			case SOAP_BODY: // SOAP BODY
				m_iSoapBodyElementDepth++;
				// Only a Fault directly under Body, in the SOAP namespace of the detected version,
				// counts as a fault.
				if(m_iSoapBodyElementDepth == 1 && namespaceURI.equals(soaputil.getSOAPNamespaceURI(m_iSoapVersion)))
				{
					if(localName.equals("Fault"))
					{
						// Body text already written is discarded so the result holds only the
						// fault. Each in-scope prefix is loaded so the Fault element declares it.
						m_resultBodyBuf = new StringBuffer();
						m_currentBuf = m_resultBodyBuf;

						m_workingPrefixNSMap.clear();
						if(!m_globalScopePrefixNSMap.isEmpty())
						{
							it = m_globalScopePrefixNSMap.entrySet().iterator();
							while(it.hasNext())
							{
								pair = (Map.Entry) it.next();
								m_workingPrefixNSMap.put((String) pair.getKey(), (String) pair.getValue());
							}
						}
					}
				}
				
				writeElementStart(m_currentBuf, qName, atts, m_workingPrefixNSMap);
				m_workingPrefixNSMap.clear();

				return;
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		switch(m_iCurrentContextElement)
		{
			case SOAP_ENVELOPE: // SOAP Envelope
				// Only the Envelope end arrives in this context, since Header and Body switch back
				// before their own end events complete.
				if(m_bIncludeEnvelope) writeElementEnd(m_resultBodyBuf, qName);
				return;

			case SOAP_HEADER: // SOAP Header
				if(m_bSeparateSoapHeader || m_bIncludeEnvelope)
				{
					writeElementEnd(m_currentBuf, qName);
				}
				// For a child element the depth here is at least 1, and it is decremented below.
				// Example: in <Header><a/></Header>, depth rises to 1 at a and falls back to 0 at
				// a's end. Header's end then returns the handler to envelope context.
				if(m_iSoapHeaderElementDepth == 0 && localName.equals("Header"))
				{
					m_iCurrentContextElement = SOAP_ENVELOPE;
					m_currentBuf = null;

					if(m_bIncludeEnvelope)
					{
						// With includeEnvelope, the buffered header is appended after the Envelope
						// start tag already in the body buffer.
						m_resultBodyBuf.append(m_resultHeaderBuf.toString());
					}
				}

				m_iSoapHeaderElementDepth--;
				return;

			case SOAP_BODY: // SOAP Body
				switch(m_iSoapBodyElementDepth)
				{
					case 0: // no more body nesting
						if(localName.equals("Body"))
						{
							m_iCurrentContextElement = SOAP_ENVELOPE;
						}
						if(m_bIncludeEnvelope)
						{
							writeElementEnd(m_currentBuf, qName);
						}
						m_currentBuf = null;
						break;

					case 1: // top-level body child, possibly the SOAP fault
						// The Fault end tag is written first so the buffered fault is well formed
						// before the exception halts parsing; processEnvelope catches it.
						if(namespaceURI.equals(soaputil.getSOAPNamespaceURI(m_iSoapVersion)) && localName.equals("Fault"))
						{
							m_bSoapFault = true;
							writeElementEnd(m_currentBuf, qName);
							throw new SAXException(MessagesManager.getInstance().getMessage(m_env.getLocale(), "soap.soapfault" ));
						}
						writeElementEnd(m_currentBuf, qName);
						break;

					default: // deeper descendant of the body
						writeElementEnd(m_currentBuf, qName);
						break;
				}

				m_iSoapBodyElementDepth--;
				return;
		}
	}
	
	public void processingInstruction(String target, String data)
	{
		// Processing instructions outside the header and body are dropped.
		if(m_currentBuf == null) return;
		
		// Rebuilt as <?target data?>; for example, target xml-stylesheet with data type="text/css"
		// gives <?xml-stylesheet type="text/css"?>.
		m_currentBuf.append(PROCESSING_INSTRUCTION_START);
		m_currentBuf.append(target);
		m_currentBuf.append(' ');
		m_currentBuf.append(data);
		m_currentBuf.append(PROCESSING_INSTRUCTION_END);
	}

	/**
	 * Writes the tag name and attributes, then one xmlns attribute per map entry; an empty prefix
	 * gives a default declaration. Example: qName p:a, attribute id=1 and map {p=urn:x} give <p:a
	 * id="1" xmlns:p="urn:x">. The order of the declarations follows HashMap iteration.
	 */
	private static void writeElementStart(StringBuffer buf, String qName, Attributes atts, Map namespaceDecl)
	{		
		buf.append(OPEN_BRACKET_START).append(qName);
		
		//========= Attributes
		int attlen = atts.getLength();
		for(int i=0; i < attlen; i++)
		{
            buf.append(SPACE);
            buf.append(atts.getQName(i));
            buf.append(EQUALS);
            buf.append(QUOTE);
            xmlutil.xmlencode(atts.getValue(i), buf);
            buf.append(QUOTE); // end for this attribute
		}
		
		//========= Namespace Declarations
		if(!namespaceDecl.isEmpty())
		{
			Iterator it = namespaceDecl.entrySet().iterator();
			Map.Entry pair = null;
			String prefix = null;
			while(it.hasNext())
			{
				pair = (Map.Entry) it.next();

				buf.append(SPACE);
				buf.append(XMLNS);
				prefix = (String) pair.getKey();
				if(prefix.length() > 0)
				{
					buf.append(COLON).append((String) pair.getKey());
				}
				buf.append(EQUALS);
				buf.append(QUOTE);
				xmlutil.xmlencode((String) pair.getValue(), buf);
				buf.append(QUOTE);
			}
		}		
		
		//========= all done
		buf.append(OPEN_BRACKET_END);
	}
	
	private static void writeElementEnd(StringBuffer buf, String qName)
	{
		buf.append(CLOSE_BRACKET_START).append(qName).append(CLOSE_BRACKET_END);
	}

	public void startDTD(String name, String publicId, String systemId) throws SAXException {}
	public void endDTD() throws SAXException {}
	
	public void startEntity(String name) throws SAXException
	{		
		// For example, name "nbsp" gives "&nbsp;".
		m_currentEntity = ENTITYREF_START + name + ENTITYREF_END;
	}
	
	public void endEntity(String name) throws SAXException {}
	
	public void startCDATA() throws SAXException
	{
		// characters reads this flag, so text inside CDATA is escaped.
		m_bcData = true;
	}
	
	public void endCDATA() throws SAXException
	{
		m_bcData = false;
	}
	
	/**
	 * Comments are not copied to the output.
	 */
	public void comment(char[] ch, int start, int end) throws SAXException
	{}
}
