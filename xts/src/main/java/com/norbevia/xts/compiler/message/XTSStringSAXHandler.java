/*
 * Rewrites a SAX event stream as XML text on the Writer of a StreamResult. Elements, attributes,
 * namespace declarations, text, CDATA sections, entity references and processing instructions are
 * copied; comments, ignorable whitespace and skipped entities are dropped. Each string element in
 * the XTS namespace is replaced: its id and encode attributes and the serialized content of its
 * param children are gathered into an XTSString. At its end tag the message maps are searched for
 * that id, and the first match converts it; otherwise the XTSString's own XML form is written. The
 * flags m_inString and m_inParam decide, in every callback, whether output goes to the writer,
 * into the current param buffer, or nowhere.
 */
package com.norbevia.xts.compiler.message;

import com.norbevia.xts.util.xmlutil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.NamespaceSupport;

public class XTSStringSAXHandler extends DefaultHandler implements LexicalHandler
{
	/**
	 * Only a StreamResult is accepted. A SAXResult, a DOMResult or any other Result, null
	 * included, makes construction throw, so after construction m_StreamResult is set and
	 * m_SAXResult stays null. The StreamResult must carry a Writer, because every write fetches it
	 * again through getWriter.
	 */
	public XTSStringSAXHandler(ArrayList msgMaps, Result result)
	{
		super();
		m_msgMaps = msgMaps;
		m_result = result;
		if (result instanceof StreamResult)
		{
			m_StreamResult = (StreamResult)result;
		}
		else if (result instanceof SAXResult)
		{
			throw new UnsupportedOperationException("SAXResult is currently not supported!");
		}
		else
		{
			throw new UnsupportedOperationException("DOMResult is currently not supported!");
		}
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		// A fresh NamespaceSupport and cleared flags for each document let one handler parse
		// several documents in turn.
		m_ns = new NamespaceSupport();
		m_currentEntity = null;
		m_curLevel = 0;
		m_inString = false;
		m_inParam = false;
		m_paramBuf = null;
		m_recordLevel = 0;
		m_curString = null;
		m_curParamName = null;
		
		// This first context receives the prefixes declared before the root element; the root's
		// startElement reads them from here.
		m_ns.pushContext();
	}
	
	@Override
	public void endDocument() throws SAXException
	{
		// Pops the context that the root element's endElement pushed back after closing it.
		m_ns.popContext();
		m_ns = null;
		m_currentEntity = null;
		m_curLevel = 0;
		m_inString = false;
		m_inParam = false;
		m_paramBuf = null;
		m_recordLevel = 0;
		m_curString = null;
		m_curParamName = null;
	}
	
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		// The declaration goes into the context now on top. The next startElement writes it out as
		// an xmlns attribute and only then pushes that element's own context, so endPrefixMapping
		// has nothing left to undo.
		m_ns.declarePrefix(prefix, uri);
	}
	
	@Override
	public void endPrefixMapping(String prefix) throws SAXException
	{
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		// A new element ends any pairing of a pending entity reference with the text that follows
		// it.
		m_currentEntity = null;
		m_curLevel++;
		
		if (!m_inString)
		{
			//not in string
			if (localName.equals(XTS_STRING) && uri.equals(XTS_NS_URI))
			{
				//looks like a string!
				m_inString = true;
				// A missing attribute gives null here, which is passed into the XTSString
				// unchanged.
				String id = atts.getValue(XTS_STRING_ID);
				String encode = atts.getValue(XTS_STRING_ENCODE);
				m_curString = new XTSString(id, encode);
			}
			else
			{
				//some other element
				writeStartElement(qName, atts);
			}
		}
		else if (!m_inParam)
		{
			//in string but not in param
			if (localName.equals(XTS_PARAM) && uri.equals(XTS_NS_URI))
			{
				//looks like a param!
				m_inParam = true;
				// Each param gets its own buffer; its text, nested tags and processing
				// instructions are serialized into it instead of to the writer.
				m_paramBuf = new StringBuffer(PARAM_BUFFER_SIZE);
				// May be null when the param has no name attribute; it is used as the key later in
				// addParam.
				m_curParamName = atts.getValue(XTS_PARAM_NAME);
			}
			else
			{
				//we shouldn't be getting any other elements even if this is wrong because
				//we're just going to ignore it
			}
		}
		else
		{
			//in param
			//just copy the text
			writeStartElement(m_paramBuf, qName, atts);
		}
		
		// The push comes after the tag is written, so prefixes reported for child elements land in
		// a new context and are written on the child's tag, not repeated here.
		m_ns.pushContext();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (m_inString)
		{
			// Only an XTS param end tag ends the param. Any other end tag inside a param is copied
			// into the buffer, so nested markup stays balanced.
			if (m_inParam)
			{
				//inString and inparam
				if (localName.equals(XTS_PARAM) && uri.equals(XTS_NS_URI))
				{
					//end of the param
					m_curString.addParam(m_curParamName, m_paramBuf.toString());
					m_paramBuf = null;
					m_curParamName = null;
					m_inParam = false;
				}
				else
				{
					writeEndElement(m_paramBuf, qName);
				}
			}
			else
			{
				//inString but not inparam
				if (localName.equals(XTS_STRING) && uri.equals(XTS_NS_URI))
				{
					//end of the string
					writeXTSString(m_curString);
					m_curString = null;
					m_inString = false;
				}
				else
				{
					//ignore this garbage
				}
			}
		}
		else
		{
			writeEndElement(qName);
		}

		// The first pop removes this element's own context. The second pop and the push then
		// replace the enclosing level with an empty context, so prefixes declared for this element
		// are not written again on its next sibling, which would read getDeclaredPrefixes from
		// that level.
		m_ns.popContext();
		m_curLevel--;
		m_ns.popContext();
		m_ns.pushContext();
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (m_inString)
		{
			if (m_inParam)
			{
				// Text that directly follows startEntity is the entity's replacement text; it is
				// handed with the remembered reference to xmlutil.outEntityReference, and that
				// result is written instead of the encoded text.
				if (m_currentEntity != null)
				{
					writeText(m_paramBuf, xmlutil.outEntityReference(m_currentEntity, ch, start, length));
				}
				else if (m_inCDATA)
				{
					// Inside CDATA the text is appended unchanged, because the surrounding CDATA
					// markers are already written.
					writeText(m_paramBuf, ch, start, length);
				}
				else
				{
					xmlutil.xmlencode2(new String(ch, start, length), m_paramBuf);
				}
			}
			else
			{
				//drop text that we're not in a param for
			}
		}
		else
		{
			// The same three-way choice as for param text, but the output goes to the writer.
			if (m_currentEntity != null)
			{
				writeText(xmlutil.outEntityReference(m_currentEntity, ch, start, length));
			}
			else if (m_inCDATA)
			{
				writeText(ch, start, length);
			}
			else
			{
				StringBuffer buf = new StringBuffer();
				xmlutil.xmlencode2(new String(ch, start, length), buf);
				writeText(buf.toString());
			}
		}
		
		// Cleared after a single chunk, so only the first characters call after startEntity is
		// treated as the reference.
		m_currentEntity = null;
	}
	
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		//don't need to do anything here
	}
	
	@Override
	public void processingInstruction(String target, String data) throws SAXException
	{
		if (m_inString)
		{
			if (m_inParam)
			{
				// A processing instruction is kept only inside a param or outside any XTS string.
				writePI(m_paramBuf, target, data);
			}
			else
			{
				//drop this garbage
			}
		}
		else
		{
			writePI(target, data);
		}
	}
	
	@Override
	public void skippedEntity(String name) throws SAXException
	{
		//skipped entities are ignored
	}

	@Override
	public void comment(char[] ch, int start, int length) throws SAXException
	{
		//we're going to strip comments from our data
	}
	
	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException
	{
		//don't need to do anything here
	}
	
	@Override
	public void endDTD() throws SAXException
	{
		//don't need to do anything here
	}

	@Override
	public void startCDATA() throws SAXException
	{
		// The flag is set even where the text is dropped, so characters picks the raw path for the
		// whole section.
		m_inCDATA = true;
		if (m_inString)
		{
			if (m_inParam)
			{
				writeText(m_paramBuf, CDATA_START);
			}
			else
			{
				//drop text
			}
		}
		else
		{
			writeText(CDATA_START);
		}
	}

	@Override
	public void endCDATA() throws SAXException
	{
		m_inCDATA = false;
		if (m_inString)
		{
			if (m_inParam)
			{
				writeText(m_paramBuf, CDATA_END);
			}
			else
			{
				//drop text
			}
		}
		else
		{
			writeText(CDATA_END);
		}
	}

	@Override
	public void startEntity(String name) throws SAXException
	{
		//remember the entity reference so the following text is written as that reference
		m_currentEntity = ENTITYREF_START + name + ENTITYREF_END;
	}

	@Override
	public void endEntity(String name) throws SAXException
	{
		m_currentEntity = null;
	}
	
	boolean m_sax = false;
	Result m_result = null;
	SAXResult m_SAXResult = null;
	StreamResult m_StreamResult = null;
	
	private static final String XTS_NS_URI = "http://developer.norbevia.com/schemas/xts/";
	private static final String XTS_STRING = "string";
	private static final String XTS_STRING_ID = "id";
	private static final String XTS_STRING_ENCODE = "encode";
	private static final String XTS_PARAM = "param";
	private static final String XTS_PARAM_NAME = "name";
	private static final String LEXICALHANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";
	
	private static final int BUFFER_SIZE = 4096;
	private static final int PARAM_BUFFER_SIZE = 256;
	private static final char OPEN_BRACKET_START = '<';
	private static final char OPEN_BRACKET_END = '>';
	private static final char[] CLOSE_BRACKET_START = { '<', '/' };
	private static final char CLOSE_BRACKET_END = '>';
	private static final char[] PROCESSING_INSTRUCTION_START = { '<', '?' };
	private static final char[] PROCESSING_INSTRUCTION_END = { '?', '>' };
	private static final char[] XMLNS = { 'x', 'm', 'l', 'n', 's' };
	private static final char EQUALS = '=';
	private static final char QUOTE = '"';
	private static final char SPACE = ' ';
	private static final char COLON = ':';
	private static final char ENTITYREF_START = '&';
	private static final char ENTITYREF_END = ';';
	private static final char[] CDATA_START = { '<', '!', '[', 'C', 'D', 'A', 'T', 'A', '[' };
	private static final char[] CDATA_END = { ']', ']', '>' };
	
	/**
	 * Dispatches on the kind of Result held, like the other single-argument write helpers below.
	 */
	private void writeXTSString(XTSString xtsString) throws SAXException
	{
		if (m_StreamResult != null)
		{
			writeXTSString(m_StreamResult.getWriter(), xtsString);
		}
		else if (m_SAXResult != null)
		{
			throw new UnsupportedOperationException("SAXResult is currently not supported!");
		}
		else
		{
			throw new UnsupportedOperationException("DOMResult is currently not supported!");
		}
	}
	
	private void writeXTSString(Writer writer, XTSString xtsString) throws SAXException
	{
		try
		{
			XTSMessage msg = null;
			// Maps are searched in list order, and the first one that returns a message for the id
			// wins. An empty list always falls back to the XTSString's own XML.
			for (int i=0; i<m_msgMaps.size(); i++)
			{
				msg = ((XTSMessageMap)m_msgMaps.get(i)).getXTSMessage(xtsString.getId());
				if (msg != null)
				{
					break;
				}
			}
			if (msg != null)
			{
				writer.write(msg.convert(xtsString));
			}
			else
			{
				writer.write(xtsString.toXMLString());
			}
		}
		catch (IOException e)
		{
			// Only the message of the IOException is carried into the SAXException.
			throw new SAXException(e.getMessage());
		}
	}
	
	private void writeStartElement(String qName, Attributes atts) throws SAXException
	{
		if (m_StreamResult != null)
		{
			writeStartElement(m_StreamResult.getWriter(), qName, atts);
		}
		else if (m_SAXResult != null)
		{
			throw new UnsupportedOperationException("SAXResult is currently not supported!");
		}
		else
		{
			throw new UnsupportedOperationException("DOMResult is currently not supported!");
		}
	}
	
	private void writeStartElement(Writer writer, String qName, Attributes atts) throws SAXException
	{
		try
		{
			writer.write(OPEN_BRACKET_START);
			writer.write(qName);
			// Only the prefixes declared in the current context are listed, which are the ones
			// reported just before this element.
			Enumeration prefixes = m_ns.getDeclaredPrefixes();
			while (prefixes.hasMoreElements())
			{
				String nsPrefix = (String)prefixes.nextElement();
				String nsUri = m_ns.getURI(nsPrefix);
				
				writer.write(SPACE);
				writer.write(XMLNS);
				// The default namespace has the empty prefix and is written as xmlns="uri"; prefix
				// "a" with uri "u" gives xmlns:a="u".
				if ((nsPrefix != null) && (nsPrefix.length() > 0))
				{
					writer.write(COLON);
					writer.write(nsPrefix);
				}
				writer.write(EQUALS);
				writer.write(QUOTE);
				writer.write(nsUri);
				writer.write(QUOTE);
			}
			int attlen = atts.getLength();
			for (int i=0; i<attlen; i++)
			{
				writer.write(SPACE);
				writer.write(atts.getQName(i));
				writer.write(EQUALS);
				writer.write(QUOTE);
				StringBuffer buf = new StringBuffer();
				// Attribute values pass through xmlutil.xmlencode2; the qualified names and
				// namespace URIs are written as given.
				xmlutil.xmlencode2(atts.getValue(i), buf);
				writer.write(buf.toString());
				writer.write(QUOTE);
			}
			writer.write(OPEN_BRACKET_END);
		}
		catch (IOException e)
		{
			throw new SAXException(e.getMessage());
		}
	}
	
	/**
	 * Same output as the Writer version, but appended to a param buffer, so no IOException can
	 * occur.
	 */
	private void writeStartElement(StringBuffer buffer, String qName, Attributes atts)
	{
		buffer.append(OPEN_BRACKET_START);
		buffer.append(qName);
		Enumeration prefixes = m_ns.getDeclaredPrefixes();
		while (prefixes.hasMoreElements())
		{
			String nsPrefix = (String)prefixes.nextElement();
			String nsUri = m_ns.getURI(nsPrefix);
			
			buffer.append(SPACE);
			buffer.append(XMLNS);
			if ((nsPrefix != null) && (nsPrefix.length() > 0))
			{
				buffer.append(COLON);
				buffer.append(nsPrefix);
			}
			buffer.append(EQUALS);
			buffer.append(QUOTE);
			buffer.append(nsUri);
			buffer.append(QUOTE);
		}
		int attlen = atts.getLength();
		for (int i=0; i<attlen; i++)
		{
			buffer.append(SPACE);
			buffer.append(atts.getQName(i));
			buffer.append(EQUALS);
			buffer.append(QUOTE);
			StringBuffer buf = new StringBuffer();
			xmlutil.xmlencode2(atts.getValue(i), buf);
			buffer.append(buf.toString());
			buffer.append(QUOTE);
		}
		buffer.append(OPEN_BRACKET_END);
	}
	
	private void writeEndElement(String qName) throws SAXException
	{
		if (m_StreamResult != null)
		{
			writeEndElement(m_StreamResult.getWriter(), qName);
		}
		else if (m_SAXResult != null)
		{
			throw new UnsupportedOperationException("SAXResult is currently not supported!");
		}
		else
		{
			throw new UnsupportedOperationException("DOMResult is currently not supported!");
		}
	}
	
	private void writeEndElement(Writer writer, String qName) throws SAXException
	{
		try
		{
			// Every element is closed with a full end tag, even when it had no content.
			writer.write(CLOSE_BRACKET_START);
			writer.write(qName);
			writer.write(CLOSE_BRACKET_END);
		}
		catch (IOException e)
		{
			throw new SAXException(e.getMessage());
		}
	}
	
	private void writeEndElement(StringBuffer buffer, String qName)
	{
		buffer.append(CLOSE_BRACKET_START);
		buffer.append(qName);
		buffer.append(CLOSE_BRACKET_END);
	}
	
	/**
	 * Each writeText overload without a buffer looks up the writer and delegates to the matching
	 * Writer overload.
	 */
	private void writeText(String text) throws SAXException
	{
		if (m_StreamResult != null)
		{
			writeText(m_StreamResult.getWriter(), text);
		}
		else if (m_SAXResult != null)
		{
			throw new UnsupportedOperationException("SAXResult is currently not supported!");
		}
		else
		{
			throw new UnsupportedOperationException("DOMResult is currently not supported!");
		}
	}
	
	private void writeText(char[] text) throws SAXException
	{
		if (m_StreamResult != null)
		{
			writeText(m_StreamResult.getWriter(), text);
		}
		else if (m_SAXResult != null)
		{
			throw new UnsupportedOperationException("SAXResult is currently not supported!");
		}
		else
		{
			throw new UnsupportedOperationException("DOMResult is currently not supported!");
		}
	}
	
	private void writeText(char[] text, int offset, int count) throws SAXException
	{
		if (m_StreamResult != null)
		{
			writeText(m_StreamResult.getWriter(), text, offset, count);
		}
		else if (m_SAXResult != null)
		{
			throw new UnsupportedOperationException("SAXResult is currently not supported!");
		}
		else
		{
			throw new UnsupportedOperationException("DOMResult is currently not supported!");
		}
	}
	
	private void writeText(Writer writer, String text) throws SAXException
	{
		try
		{
			writer.write(text);
		}
		catch (IOException e)
		{
			throw new SAXException(e.getMessage());
		}
	}
	
	private void writeText(Writer writer, char[] text) throws SAXException
	{
		try
		{
			writer.write(text);
		}
		catch (IOException e)
		{
			throw new SAXException(e.getMessage());
		}
	}
	
	private void writeText(Writer writer, char[] text, int offset, int count) throws SAXException
	{
		try
		{
			writer.write(text, offset, count);
		}
		catch (IOException e)
		{
			throw new SAXException(e.getMessage());
		}
	}
	
	/**
	 * The buffer overloads append directly; they are the param-side counterparts of the Writer
	 * overloads.
	 */
	private void writeText(StringBuffer buffer, String text)
	{
		buffer.append(text);
	}
	
	private void writeText(StringBuffer buffer, char[] text)
	{
		buffer.append(text);
	}
	
	private void writeText(StringBuffer buffer, char[] text, int offset, int count)
	{
		buffer.append(text, offset, count);
	}
	
	private void writePI(String target, String data) throws SAXException
	{
		if (m_StreamResult != null)
		{
			writePI(m_StreamResult.getWriter(), target, data);
		}
		else if (m_SAXResult != null)
		{
			throw new UnsupportedOperationException("SAXResult is currently not supported!");
		}
		else
		{
			throw new UnsupportedOperationException("DOMResult is currently not supported!");
		}
	}
	
	private void writePI(Writer writer, String target, String data) throws SAXException
	{
		try
		{
			// Writes <?target data?> with exactly one space between target and data, even when
			// data is empty.
			writer.write(PROCESSING_INSTRUCTION_START);
			writer.write(target);
			writer.write(' ');
			writer.write(data);
			writer.write(PROCESSING_INSTRUCTION_END);
		}
		catch (IOException e)
		{
			throw new SAXException(e.getMessage());
		}
	}
	
	private void writePI(StringBuffer buffer, String target, String data) throws SAXException
	{
		buffer.append(PROCESSING_INSTRUCTION_START);
		buffer.append(target);
		buffer.append(' ');
		buffer.append(data);
		buffer.append(PROCESSING_INSTRUCTION_END);
	}
	
	/**
	 * Holds XTSMessageMap objects, cast on each lookup; the list order sets lookup priority.
	 */
	ArrayList m_msgMaps = null;
	
	private NamespaceSupport m_ns = new NamespaceSupport();
	/**
	 * Holds the "&name;" text from the last startEntity, until characters, startElement or
	 * endEntity clears it.
	 */
	private String m_currentEntity = null;
	private int m_curLevel = 0;
	private boolean m_inString = false;
	private boolean m_inParam = false;
	private boolean m_inCDATA = false;
	/**
	 * Non-null only between the start and end of a param; its contents become that param's value.
	 */
	private StringBuffer m_paramBuf = null;
	private int m_recordLevel = 0;
	/**
	 * The string being collected between an XTS string start tag and its end tag; null outside
	 * one.
	 */
	private XTSString m_curString = null;
	private String m_curParamName = null;
}
