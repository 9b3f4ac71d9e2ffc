package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;
import com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.XTSSource;
import com.norbevia.xts.output.XTSOutputObject;
import com.norbevia.xts.output.XTSOutputSpecUtils;
import com.norbevia.xts.util.ByteArrayIOStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;
import javax.xml.parsers.SAXParser;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Class represents the result for a SOAP request to xts handled internally.
 */
public final class XTSInternalSoapResult implements IXTSOutputableInstructionResult {

	/**
	 * This is the default MIME type for the result. writeCopyTo also encodes the envelope as
	 * UTF-8, matching this charset.
	 */
	private static final String XML_BASE_CONTENT_TYPE = "text/xml; charset=utf-8";

	// soap envelope reader
	private Reader m_soapEnvReader = null;
	// first attachment handle
	private InputStream m_soapAttIn = null;

	// protocol headers
	private InternetHeaders m_protocolHdrs = null;

	// internal source environment
	private XTSEnvironment m_requestEnv = null;

	// list of objects to clean up when finished
	private List m_cleanUpObjList = new ArrayList();
	
	// private contructor for ensuring that no one calls the default constructor
	private XTSInternalSoapResult() {
	}
	
	/**
	 * Constructor of the internal facelet instruction result.
	 * 
	 * @param requestEnv - request environment
	 * @param resultDoc - result document
	 * @param fHasSOAPHdr - flag identifying whether the SOAP header is present
	 * @throws XTSInstructionException - there is a problem with the result
	 */
	public XTSInternalSoapResult(XTSEnvironment requestEnv, Document resultDoc, boolean fHasSOAPHdr) throws XTSInstructionException {
		// Kept for release(), which calls cleanup() on this environment.
		m_requestEnv = requestEnv;
		
		Element outputElement = resultDoc.getRootElement().element("output");
		
		// get the protocol header elements
		List protocolHeaderElemList = outputElement.elements(com.norbevia.xts.output.XTSConstants.ELEM_NM_PROTOCOLHEADER);

		// get the param elements for protocol headers and add to
		// internet headers
		Iterator phIt = protocolHeaderElemList.iterator();
		// If no protocol header element has params, m_protocolHdrs stays null and
		// getProtocolHeaders returns null.
		while (phIt.hasNext()) {

			Element protocolHeaderElem = (Element) phIt.next();
			List paramElemList = protocolHeaderElem.elements(com.norbevia.xts.output.XTSConstants.ELEM_NM_PARAM);

			if (paramElemList.size() > 0) {
				if (m_protocolHdrs == null) {
					m_protocolHdrs = new InternetHeaders();
				}

				Element paramElem = null;
				Iterator it = paramElemList.iterator();
				while (it.hasNext()) {
					paramElem = (Element) it.next();

					// The header name comes from the name attribute, and the value is the element
					// text with surrounding whitespace trimmed.
					m_protocolHdrs.addHeader(paramElem.attributeValue("name"), paramElem.getTextTrim());
				}
			}
		}
		
		// get the source to pass to the internal facelet request - assume first part has that, 
		// if others then they are attachments
		InputStream in = null;

		// Part order carries meaning. The first part is the SOAP envelope and the second is the
		// first attachment. Any further parts are not read here.
		List partElemList = outputElement.elements(com.norbevia.xts.output.XTSConstants.ELEM_NM_PART);
		if (partElemList.size() > 0) {
			Element partElem = (Element) partElemList.get(0);
			try {
                in = XTSOutputSpecUtils.generateInputStream(m_requestEnv, partElem, false, m_cleanUpObjList, null);
            } catch (XTSException e) {
                throw new XTSInstructionException("protocol.xts.parseinternalresultfailed", e);
            }
		}
		

		 // validate envelope header
		SOAPSAXContentHandler soapParser = new SOAPSAXContentHandler(m_requestEnv, fHasSOAPHdr, false);
		// The handler checks the envelope against fHasSOAPHdr and returns the reader that
		// getResult and writeCopyTo later use.
		m_soapEnvReader = soapParser.processEnvelope(in);
		
		// stream the first attachment if present
		if (partElemList.size() > 1) {
			Element partElem = (Element) partElemList.get(1);
			try {
				m_soapAttIn = XTSOutputSpecUtils.generateInputStream(m_requestEnv, partElem, true, m_cleanUpObjList, null);
			} catch (XTSException e) {
				throw new XTSInstructionException("protocol.xts.parseinternalresultfailed", e);
			}
		}

		// check if soap fault occurred and if so throw exception
		if (soapParser.hasSoapFault()) {
			// get the xml read of the fault
			Element faultElement = null;
			
			// On a SOAP fault the envelope reader is consumed to build the fault element, so the
			// constructor must throw rather than leave a result to be read.
			try {
				AXTSPoolObject parser = XTSSAXParserPool.getInstance().acquire();
				try {
					XMLReader reader = ((SAXParser) parser.get()).getXMLReader();
					SAXReader saxreader = new SAXReader(reader);
					Document document = saxreader.read(m_soapEnvReader);
					faultElement = document.getRootElement();
				} catch (DocumentException e) {
					throw new XTSInstructionException("protocol.xts.parseinternalresultfailed", e);
				} finally {
					// The parser is returned to the pool even when reading the fault fails.
					XTSSAXParserPool.getInstance().put(parser);
				}
			} catch (SAXException saxsException) {
				throw new XTSInstructionException("protocol.xts.parseinternalresultfailed", saxsException);
			} catch (XTSException xtsException) {
				throw new XTSInstructionException("protocol.xts.parseinternalresultfailed", xtsException);
			}

			
	        // check for namespaces in the soap fault detail
        	Element detail = faultElement.element("detail");
        	// Namespaces used by the detail children are declared on the fault element, so they
        	// stay declared when the fault is serialized with asXML.
        	if (detail != null) {
        		Element element;
        		for (Iterator i = detail.elementIterator(); i.hasNext(); ) {
        		    element = (Element) i.next();
        		    faultElement.addNamespace(element.getNamespacePrefix(), element.getNamespaceURI());
        		}
        	}
        	
			// The fault is passed as serialized XML, together with the SOAP header and version the
			// handler found in the envelope.
			throw new XTSSoapFaultException("request.soapfault", new StringReader(faultElement.asXML()), soapParser.getSoapHeader(), soapParser
					.getSoapVersion(), fHasSOAPHdr);

		}

	}

	/**
	 * Get the source result for this request
	 * 
	 * @return the source
	 * @throws XTSInstructionException
	 *             if there is a problem
	 */
	public XTSSource getResult() throws XTSInstructionException {
		// return the soap envelope content handler as source
		return new XTSSource(m_soapEnvReader);
	}
	
	/**
	 * This cleans the request environment, releases the attachment output objects, then closes the
	 * envelope reader and the attachment stream. Both fields are nulled, so a repeated call does
	 * not close them again.
	 */
	public void release() throws XTSInstructionException {
		// reset loopback environment protocol data 
		m_requestEnv.cleanup();
		
		// remove all attachments
		if (m_cleanUpObjList != null) {
			Iterator it = m_cleanUpObjList.iterator();
			while (it.hasNext()) {

				XTSOutputObject outputObj = (XTSOutputObject)it.next();
				outputObj.release();
				outputObj = null;
			}

			// clear the list now that all streams are closed
			m_cleanUpObjList.clear();
		}
		
		// close main input stream if needed
		try {
			if (m_soapEnvReader != null) {
				m_soapEnvReader.close();
				m_soapEnvReader = null;
			}
			
			if (m_soapAttIn != null) {
				m_soapAttIn.close();
				m_soapAttIn = null;
			}
		} catch (IOException e) {
			throw new XTSInstructionException("protocol.ioexception", e);
		}
	}

	
	/**
	 * Method writes result to an output stream
	 * 
	 * @param out stream to write to
	 * @throws XTSInstructionException if there is a problem
	 */
	public void writeCopyTo(OutputStream out) throws XTSInstructionException {
		try {
			// The envelope is copied into memory first because reading it drains m_soapEnvReader,
			// which is rebuilt from this copy afterwards.
			ByteArrayIOStream bio = new ByteArrayIOStream();
			Writer writer = new BufferedWriter(new OutputStreamWriter(bio, "UTF-8"));
			
			char[] buf = new char[4096];
			int bytesRead = m_soapEnvReader.read(buf, 0, 4096);
			while (bytesRead != -1) {
				writer.write(buf, 0, bytesRead);
				bytesRead = m_soapEnvReader.read(buf, 0, 4096);
			}
			// The flush is needed before bio.writeTo, otherwise chars still held by the
			// BufferedWriter would be missing from the output.
			writer.flush();

			// write to the output stream
			bio.writeTo(out);

			// convert the result to a stream after it has been used and replace
			// the current reader with the new reader
			m_soapEnvReader = new BufferedReader(new InputStreamReader(bio.convert(), "UTF-8"));

		} catch (IOException e) {
			String[] args = { this.getClass().getName() };
			throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);
		}
	}
	
	/*************************************************************************
	 * interface methods
	 *************************************************************************/

	/**
	 * Determine if attachments are supported
	 * 
	 * @return attachments supported flag
	 */
	public boolean attachmentsSupported() {
		return true;
	}

	/**
	 * Get the bit map with the supported output options
	 * 
	 * @return the options bit map
	 */
	public int getSupportedOptionsBitMap() {
		return 31;
	}

	/**
	 * Determine if status protocol header is supported
	 * 
	 * @return status header supported flag
	 */
	public boolean statusHeaderSupported() {
		return false;
	}

	/**
	 * Determine if protocol headers are supported
	 * 
	 * @return protocol headers supported flag
	 */
	public boolean protocolHeaderSupported() {
		return true;
	}

	/**
	 * Get the attachment input stream
	 * 
	 * @return the first attachment stream
	 */
	public InputStream getAttachmentInputStream() throws XTSInstructionException {
		// This is null when the result document had fewer than two parts.
		return m_soapAttIn;
	}

	/**
	 * Get status headers associated with result - null is returned as they are not supported
	 * 
	 * @return the status headers
	 * @throws XTSInstructionException
	 *             if there is a problem
	 */
	public InternetHeaders getStatusHeaders() throws XTSInstructionException {
		// return null as status headers are not associated
		return null;
	}

	/**
	 * Get protocol headers associated with this result
	 * 
	 * @return the protocol headers
	 * @throws XTSInstructionException
	 *             if there is a problem
	 */
	public InternetHeaders getProtocolHeaders() throws XTSInstructionException {
		// This is null when no protocol header element carried params.
		return m_protocolHdrs;
	}

	/**
	 * Get the default mime type to use
	 * 
	 * @return the mime type
	 */
	public ContentType getDefaultMimeType() throws XTSInstructionException {
		
		try {
			// The constant is parsed on every call, so each caller gets its own ContentType
			// instance.
			return new ContentType(XML_BASE_CONTENT_TYPE);
        } catch (ParseException pe) {
            Object []args = { XML_BASE_CONTENT_TYPE };
            throw new XTSInstructionException("protocol.invalidcontenttype", args, pe);
        }
	}

}
