/*
 * Builds SOAP envelope, header, body and fault elements with dom4j for the two protocol versions,
 * numbered 11 and 12, and converts between those numbers and namespace URIs. Methods that branch
 * on a version compare it only against 11, so any other value, 12 or the -1 from getSOAPVersion,
 * gets the 1.2 names. Namespaces and qualified names are built once as static constants and shared
 * by the factory and lookup methods. A separate helper reads a passport id from a bus header
 * element.
 */
package com.norbevia.xts.util;

import com.norbevia.xts.XTSException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class soaputil
{
	public static final String NAME_SOAP_ENVELOPE = "Envelope";
	public static final String NAME_SOAP_HEADER = "Header";
	public static final String NAME_SOAP_BODY = "Body";
	public static final String NAME_SOAP_FAULT = "Fault";
	public static final String NAME_SOAP_FAULTCODE = "faultcode";
	public static final String NAME_SOAP_FAULTACTOR = "faultactor";
	public static final String NAME_SOAP_FAULTSTRING = "faultstring";
	public static final String NAME_SOAP_FAULTDETAIL = "detail";

	public static final String NAME_SOAP_NAMESPACE_PREFIX_11 = "SOAP-ENV";
	public static final String NAME_SOAP_NAMESPACE_URI_11 = "http://schemas.xmlsoap.org/soap/envelope/";

	public static final String NAME_SOAP_NAMESPACE_PREFIX_12 = "env";
	public static final String NAME_SOAP_NAMESPACE_URI_12 = "http://www.w3.org/2001/09/soap-envelope";

	public static final String NAME_SOAP_FAULTCODE_CLIENT = "Client";
	public static final String NAME_SOAP_FAULTCODE_SERVER = "Server";

	public static final int SOAP_VERSION_11 = 11;
	public static final int SOAP_VERSION_12 = 12;
	/**
	 * Constructs that need a version without being told one can use this, which resolves to 1.1.
	 */
	public static final int DEFAULT_SOAP_VERSION = SOAP_VERSION_11;

	/**
	 * These constants are created at class load; the QName getters below return these same shared
	 * instances rather than new ones.
	 */
	public static final Namespace SOAP_NAMESPACE_11 = new Namespace(NAME_SOAP_NAMESPACE_PREFIX_11, NAME_SOAP_NAMESPACE_URI_11);

	public static final Namespace SOAP_NAMESPACE_12 = new Namespace(NAME_SOAP_NAMESPACE_PREFIX_12, NAME_SOAP_NAMESPACE_URI_12);

	public static final QName SOAP_ENVELOPE_QNAME_11 = new QName(NAME_SOAP_ENVELOPE, SOAP_NAMESPACE_11);

	public static final QName SOAP_ENVELOPE_QNAME_12 = new QName(NAME_SOAP_ENVELOPE, SOAP_NAMESPACE_12);

	public static final QName SOAP_HEADER_QNAME_11 = new QName(NAME_SOAP_HEADER, SOAP_NAMESPACE_11);
	public static final QName SOAP_HEADER_QNAME_12 = new QName(NAME_SOAP_HEADER, SOAP_NAMESPACE_12);

	public static final QName SOAP_BODY_QNAME_11 = new QName(NAME_SOAP_BODY, SOAP_NAMESPACE_11);
	public static final QName SOAP_BODY_QNAME_12 = new QName(NAME_SOAP_BODY, SOAP_NAMESPACE_12);

	public static final QName SOAP_FAULT_QNAME_11 = new QName(NAME_SOAP_FAULT, SOAP_NAMESPACE_11);
	public static final QName SOAP_FAULT_QNAME_12 = new QName(NAME_SOAP_FAULT, SOAP_NAMESPACE_12);

	/**
	 * The class holds no instance state; every member is static, so an instance adds nothing.
	 */
	public soaputil()
	{	  
	}

	public static Element createSOAPFaultDetail ( int soapVersion )
	{
		// soapVersion is ignored; detail has no namespace for either version, like faultcode and
		// faultstring.
		return DocumentHelper.createElement( NAME_SOAP_FAULTDETAIL );
	}

	/**
	 * Children are added in the order faultcode, faultstring, detail, and a null argument simply
	 * omits that child. For example, createSOAPFault(11, "Client", "bad", null) yields a
	 * SOAP-ENV-qualified Fault holding faultcode "Client" and faultstring "bad", both unqualified,
	 * with no detail.
	 */
	public static Element createSOAPFault ( int soapVersion, String faultCode, String faultString, Element faultDetail )
	{
		Element soapFault = null;

		// Any version other than 11 gives the 1.2 namespace, including -1 from getSOAPVersion.
		if (soapVersion == SOAP_VERSION_11)
			soapFault = DocumentHelper.createElement( SOAP_FAULT_QNAME_11 );
		else
			soapFault = DocumentHelper.createElement( SOAP_FAULT_QNAME_12 );

		if ( faultCode != null )
		{
			Element soapFaultCode = DocumentHelper.createElement( NAME_SOAP_FAULTCODE );
			soapFaultCode.addText( faultCode );
			soapFault.add( soapFaultCode );
		}

		if ( faultString != null )
		{
			Element soapFaultString = DocumentHelper.createElement( NAME_SOAP_FAULTSTRING );
			soapFaultString.addText( faultString );
			soapFault.add( soapFaultString );
		}

		// A copy is added, so the caller's detail element is left where it is and can be reused or
		// already have a parent.
		if ( faultDetail != null )
			soapFault.add( faultDetail.createCopy() );

		return soapFault;
	}

	/**
	 * Unlike the fault detail, header and body are added as given, not copied, so they should be
	 * detached elements such as those from createSOAPHeader and createSOAPBody. Their namespace is
	 * not checked against the envelope's version, and header always precedes body when both are
	 * present.
	 */
	public static Element createSOAPEnvelope ( int soapVersion, Element soapHeader, Element soapBody )
	{
		Element soapEnvelope;
		if (soapVersion == SOAP_VERSION_11)
			soapEnvelope = DocumentHelper.createElement( SOAP_ENVELOPE_QNAME_11 );
		else
			soapEnvelope = DocumentHelper.createElement( SOAP_ENVELOPE_QNAME_12 );

		if ( soapHeader != null )
			soapEnvelope.add( soapHeader );
		if ( soapBody != null )
			soapEnvelope.add( soapBody );
		return soapEnvelope;
	}

	public static Element createSOAPHeader ( int soapVersion )
	{
		Element soapHeader;
		if (soapVersion == SOAP_VERSION_11)
			soapHeader = DocumentHelper.createElement( SOAP_HEADER_QNAME_11 );
		else
			soapHeader = DocumentHelper.createElement( SOAP_HEADER_QNAME_12 );
		return soapHeader;
	}

	public static Element createSOAPBody ( int soapVersion )
	{
		Element soapBody;
		if (soapVersion == SOAP_VERSION_11)
			soapBody = DocumentHelper.createElement( SOAP_BODY_QNAME_11 );
		else
			soapBody = DocumentHelper.createElement( SOAP_BODY_QNAME_12 );
		return soapBody;
	}

	public static QName getSOAPEnvelopeQName ( int soapVersion )
	{
		if (soapVersion == SOAP_VERSION_11)
			return SOAP_ENVELOPE_QNAME_11;
		else
			return SOAP_ENVELOPE_QNAME_12;
	}

	public static QName getSOAPHeaderQName ( int soapVersion )
	{
		if (soapVersion == SOAP_VERSION_11)
			return SOAP_HEADER_QNAME_11;
		else
			return SOAP_HEADER_QNAME_12;
	}

	public static QName getSOAPBodyQName ( int soapVersion )
	{
		if (soapVersion == SOAP_VERSION_11)
			return SOAP_BODY_QNAME_11;
		else
			return SOAP_BODY_QNAME_12;
	}

	public static QName getSOAPFaultQName ( int soapVersion )
	{
		if (soapVersion == SOAP_VERSION_11)
			return SOAP_FAULT_QNAME_11;
		else
			return SOAP_FAULT_QNAME_12;
	}

	public static int getSOAPVersion ( String soapNSURI )
	{
		// A null URI throws here. Only the two exact URIs are recognised, and any other returns
		// -1.
		if (soapNSURI.equals(NAME_SOAP_NAMESPACE_URI_11))
			return SOAP_VERSION_11;
		else if (soapNSURI.equals(NAME_SOAP_NAMESPACE_URI_12))
			return SOAP_VERSION_12;
		else
			return -1;
	}

	/**
	 * Because every non-11 value maps to the 1.2 URI, passing the -1 returned for an unknown URI
	 * gives back the 1.2 URI, not the original one.
	 */
	public static String getSOAPNamespaceURI ( int soapVersion )
	{
		if (soapVersion == SOAP_VERSION_11)
			return NAME_SOAP_NAMESPACE_URI_11;
		else
			return NAME_SOAP_NAMESPACE_URI_12;
	}

	/**
	 * For a header shaped as CAM, then CAMPassport, then id containing "abc", this returns "abc".
	 */
	public static String getPassportIDFromBusHeader( Element busHeader) throws XTSException
	{
		// An empty string, not null, is returned when the header or id is missing.
		String passportID = "";

		if (busHeader != null)
		{
			Element CAMid = null;
			try 
			{
			        // local-name() matches CAM, CAMPassport and id whatever namespace they are in.
			        CAMid = (Element)busHeader.selectSingleNode("./*[local-name()='CAM']/*[local-name()='CAMPassport']/*[local-name()='id']");
			}
			catch ( Exception e) 
			{
				// If the XPath fails, the same path is looked up by element name one step at a
				// time.
				Element eleCAM = busHeader.element("CAM");
				// Each step is null-checked, so a missing CAM or CAMPassport leaves CAMid null and
				// the empty default stands.
				if (eleCAM != null) {
					Element eleCAMPassport = eleCAM.element("CAMPassport");
					if (eleCAMPassport != null) {
						CAMid = eleCAMPassport.element("id");
					}
				}
			}

			// When several id elements match the XPath, selectSingleNode yields the first one in
			// document order.
			if (CAMid != null) 
			{
				// Only the id element's own text is read, not text inside any nested child
				// elements.
				passportID = CAMid.getText();
			}
		}

		return passportID;
	}
}
