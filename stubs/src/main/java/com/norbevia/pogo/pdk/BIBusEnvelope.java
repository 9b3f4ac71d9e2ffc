// Stand-in for outside code (the pogo SOAP engine's handler kit): a SOAP envelope of the
// bus, kept as a dom4j document. Bus header layout:
// Header/biBusHeader/hdrSession/{environmentVars, formFieldVars, cookieVars, setCookieVars}.
package com.norbevia.pogo.pdk;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class BIBusEnvelope {
	public static final String BUS_NAMESPACE_URI = "http://developer.norbevia.com/schemas/bibus/3/";
	private static final Namespace BUS = new Namespace("bus", BUS_NAMESPACE_URI);
	private static final Namespace SOAP_11 = new Namespace("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
	private static final String[] SOAP_URIS = { SOAP_11.getURI(), "http://www.w3.org/2001/09/soap-envelope",
			"http://www.w3.org/2003/05/soap-envelope" };

	private final Document m_doc;

	/** An empty SOAP 1.1 envelope (Body only). */
	public BIBusEnvelope() {
		this(null, null);
	}

	/** An envelope in the Body's namespace holding the header (may be null) and the body. */
	public BIBusEnvelope(Element soapHeader, Element soapBody) {
		if (soapBody == null) {
			soapBody = DocumentHelper.createElement(new QName("Body", SOAP_11));
		}
		Namespace ns = isSoap(soapBody.getNamespaceURI()) ? soapBody.getNamespace() : SOAP_11;
		Element envelope = DocumentHelper.createElement(new QName("Envelope", ns));
		m_doc = DocumentHelper.createDocument(envelope);
		if (soapHeader != null) {
			envelope.add(adopt(soapHeader));
		}
		envelope.add(adopt(soapBody));
	}

	/** Parses a SOAP envelope. */
	public BIBusEnvelope(InputStream in) throws SOAPException {
		try {
			m_doc = new SAXReader().read(in);
		} catch (DocumentException e) {
			throw new SOAPException("Cannot parse the SOAP envelope: " + e.getMessage(), e);
		}
		Element root = m_doc.getRootElement();
		if (!"Envelope".equals(root.getName()) || !isSoap(root.getNamespaceURI())) {
			throw new SOAPException("Not a SOAP envelope: {" + root.getNamespaceURI() + "}" + root.getName());
		}
	}

	public Element getEnvelope() {
		return m_doc.getRootElement();
	}

	/** The SOAP Header, or null. */
	public Element getHeader() {
		Element root = m_doc.getRootElement();
		return root.element(new QName("Header", root.getNamespace()));
	}

	public Document getAsDocument() {
		return m_doc;
	}

	/** hdrSession of the bus header, created (with Header and biBusHeader) if missing. */
	public Element getHdrSession() {
		Element root = m_doc.getRootElement();
		Element header = getHeader();
		if (header == null) {
			header = DocumentHelper.createElement(new QName("Header", root.getNamespace()));
			root.content().add(0, header);
		}
		Element busHeader = header.element("biBusHeader");
		if (busHeader == null) {
			busHeader = header.addElement(new QName("biBusHeader", BUS));
		}
		Element session = busHeader.element("hdrSession");
		if (session == null) {
			session = busHeader.addElement("hdrSession");
		}
		return session;
	}

	/** hdrSession/setCookieVars, or null. */
	public Element getSetCookieVars() {
		return sessionChild("setCookieVars");
	}

	/** hdrSession/formFieldVars; an empty detached element when the envelope has none. */
	public Element getFormFieldVars() {
		Element vars = sessionChild("formFieldVars");
		return vars != null ? vars : DocumentHelper.createElement("formFieldVars");
	}

	private Element sessionChild(String name) {
		Element e = getHeader();
		e = e == null ? null : e.element("biBusHeader");
		e = e == null ? null : e.element("hdrSession");
		return e == null ? null : e.element(name);
	}

	private static Element adopt(Element e) {
		return e.getParent() == null && e.getDocument() == null ? e : e.createCopy();
	}

	private static boolean isSoap(String uri) {
		for (String u : SOAP_URIS) {
			if (u.equals(uri)) {
				return true;
			}
		}
		return false;
	}
}
