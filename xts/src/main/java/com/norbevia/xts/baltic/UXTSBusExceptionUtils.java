package com.norbevia.xts.baltic;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.capability.XTSCapabilityBusException;
import com.norbevia.xts.interpreter.instructions.XTSFaultException;
import com.norbevia.xts.interpreter.instructions.request.XTSBusException;
import com.norbevia.xts.interpreter.instructions.request.XTSSoapFaultException;
import com.norbevia.xts.messages.MessagesManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.soaputil;

import java.util.List;
import java.util.Locale;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * A utility class that helps convert XTS exception into Norbevia BUS exception
 * SOAP response.
 * 
 * 
 */
public final class UXTSBusExceptionUtils {

	private static final int BUFFER_SIZE = 4096;
	// bus namespace for exception message
	private static final Namespace BUS_NAMESPACE = new Namespace("bus",
	    "http://developer.norbevia.com/schemas/bibus/3/");
	private static final QName BUS_EXCEPTION_QNAME = new QName("exception",
	    BUS_NAMESPACE);
	private static final QName BUS_MESSAGE_QNAME = new QName("message",
	    BUS_NAMESPACE);

	private static final String BUS_SERVERITY = "severity";
	private static final String BUS_FATAL = "fatal";
	private static final String BUS_ERROR = "error";
	@SuppressWarnings("unused")
	private static final String BUS_WARNING = "warning";
	@SuppressWarnings("unused")
	private static final String BUS_INFORMATION = "information";
	private static final String BUS_ERRORCODE = "errorCode";
	private static final String BUS_MESSAGESTRING = "messageString";
	private static final String BUS_MESSAGEDETAIL = "messageDetail";

	/**
	 * Converts an XTS exception into a BUS exception SOAP fault response
	 * 
	 * @param e
	 *            The underlying XTS exception
	 * @param soapVersion
	 *            The SOAP version number
	 * @param locale
	 *            The locale for localised messages
	 * @return An SOAP envelope element that contains the converted exception.
	 */
	public static Element convertXTSExceptionToBusFault(XTSException e,
	    int soapVersion, Locale locale) {

		boolean debug = false;
		// Only the exact value "true" turns on the full exception list.
		String sDebugEnable = PropertiesManager.getInstance().getProperty(
		    "option.fullexceptionlist");
		if (sDebugEnable != null && sDebugEnable.equals("true")) {
			debug = true;
		}

		// By default the innermost XTS exception in the detail chain is used. The walk stops at
		// the first detail that is not an XTSException. For example, A -> B -> IOException yields
		// B. In debug mode the outermost exception is used.
		XTSException curEx = e;

		// Unless the full exception list is requested, use the innermost XTS exception
		if (!debug)
			for (Throwable nextEx = e.getDetail(); nextEx != null
			    && nextEx instanceof XTSException; nextEx = ((XTSException) nextEx)
			    .getDetail())
				curEx = (XTSException) nextEx;

		Element soapEnvEle = curEx.getSoapEnvElementCopy(locale,
		    soapVersion);

		// if the exception already carries a bus fault then don't mangle the fault
		if (curEx instanceof XTSBusException) {
			// Faults that are already bus faults are returned unchanged.
			return soapEnvEle;
		} else if (curEx instanceof XTSCapabilityBusException) {
			return soapEnvEle;
		} else if (curEx instanceof XTSSoapFaultException) {
			// The code passed in is written as errorCode here. The XTS-detail path below uses it
			// only when the fault string yields no code.
			return convertSoapDetailToBusDetail(soapEnvEle, locale, soapVersion,
			    "XTS-SF");
		} else if (curEx instanceof XTSFaultException) {
			return convertSoapDetailToBusDetail(soapEnvEle, locale, soapVersion,
			"XTS-UDF");
		}
		return convertXTSDetailToBusDetail(soapEnvEle, locale, soapVersion,
		"XTS-EF");
	}

	/**
	 * Converts an XTS SOAP fault that has a BUS compliant detail
	 * 
	 * @param soapEnvEle
	 *            The contains a SOAP fault as per the SOAP specifications
	 * @param locale
	 *            The XTS message locale for resource string handling
	 * @param soapVer
	 *            The SOAP message version
	 */
	private static Element convertSoapDetailToBusDetail(Element soapEnvEle,
	    Locale locale, int soapVer, String errorCode) {

		// Missing envelope, body or fault are created so a bus exception can always be attached. A
		// missing fault gets the localised "soap.invalidfault" message.
		if (soapEnvEle == null) {
			soapEnvEle = soaputil.createSOAPEnvelope(soapVer, null, null);
		}
		Element soapBodyEle = soapEnvEle.element("Body");
		if (soapBodyEle == null) {
			soapBodyEle = soaputil.createSOAPBody(soapVer);
			soapEnvEle.add(soapBodyEle);
		}

		Element soapFaultEle = soapBodyEle.element("Fault");
		if (soapFaultEle == null) {
			String code = "soap.invalidfault";
			String message = MessagesManager.getInstance().getMessage(locale,
			    code);
			soapFaultEle = soaputil.createSOAPFault(soapVer, code, message, null);
			soapBodyEle.add(soapFaultEle);
		}

		// The old detail is removed before the new one is added, so the fault ends up with a
		// single detail. Its content is kept under messageDetail below.
		Element soapDetailEle = soapFaultEle.element("detail");
		if (soapDetailEle != null) {
			soapDetailEle.detach();
		}

		Element newSoapDetailEle = soaputil.createSOAPFaultDetail(soapVer);
		soapFaultEle.add(newSoapDetailEle);

		Element busExEle = DocumentHelper.createElement(BUS_EXCEPTION_QNAME);
		newSoapDetailEle.add(busExEle);

		// Severity is always "error" in both conversions.
		Element severityEle = DocumentHelper.createElement(BUS_SERVERITY);
		severityEle.addText(BUS_ERROR);
		busExEle.add(severityEle);

		Element errorCodeEle = DocumentHelper.createElement(BUS_ERRORCODE);

		if (errorCode != null)
			errorCodeEle.addText(errorCode);

		busExEle.add(errorCodeEle);

		Element busMsgEle = DocumentHelper.createElement(BUS_MESSAGE_QNAME);
		busExEle.add(busMsgEle);

		Element busMsgStrEle = DocumentHelper.createElement(BUS_MESSAGESTRING);

		Element soapFaultStringEle = soapFaultEle
		    .element("faultstring");
		if (soapFaultStringEle != null) {
			String faultString = soapFaultStringEle.getTextTrim();
			if (faultString != null) {
				busMsgStrEle.addText(faultString);
			}
		}
		busMsgEle.add(busMsgStrEle);

		if (soapDetailEle != null) {
			Element busMsgDetailEle = DocumentHelper.createElement(BUS_MESSAGEDETAIL);
			// The old detail's content becomes the message detail. There is no messageDetail when
			// the fault had no detail.
			busMsgDetailEle.appendContent(soapDetailEle);
			busMsgEle.add(busMsgDetailEle);
		}

		return soapEnvEle;
	}

	/**
	 * Converts an XTS SOAP fault that has a XTS compliant detail. The detail
	 * information is used to create the standard BUS exception
	 * 
	 * @param soapEnvEle
	 *            The contains a SOAP fault as per the SOAP specifications
	 * @param locale
	 *            The XTS message locale for resource string handling
	 * @param soapVer
	 *            The SOAP message version
	 */
	private static Element convertXTSDetailToBusDetail(Element soapEnvEle,
	    Locale locale, int soapVer, String errorCode) {
		Element soapFaultEle = soapEnvEle
			    .element("Body").element("Fault");
		// Unlike the SOAP-detail path, a fault or detail that is missing leaves the envelope
		// unchanged.
		if (soapFaultEle == null) {
			return soapEnvEle;
		}

		Element soapDetailEle = soapFaultEle.element("detail");
		if (soapDetailEle == null) {
			return soapEnvEle;
		}
		soapDetailEle.detach();

		Element newSoapDetailEle = DocumentHelper.createElement("detail");
		soapFaultEle.add(newSoapDetailEle);

		Element busExEle = DocumentHelper.createElement(BUS_EXCEPTION_QNAME);
		newSoapDetailEle.add(busExEle);

		Element severityEle = DocumentHelper.createElement(BUS_SERVERITY);
		severityEle.addText(BUS_ERROR);
		busExEle.add(severityEle);

		Element errorCodeEle = DocumentHelper.createElement(BUS_ERRORCODE);
		String xtsCode = null;
		Element soapFaultStringEle = soapFaultEle
		    .element("faultstring");
		if (soapFaultStringEle != null) {
			// The error code is the first word of the fault string, without its last '-' suffix
			xtsCode = soapFaultStringEle.getTextTrim();
			if (xtsCode != null) {
				int idx = xtsCode.indexOf(' ');
				if (idx != -1) {
					xtsCode = xtsCode.substring(0, idx);
				}
				idx = xtsCode.lastIndexOf('-');
				if (idx != -1) {
					xtsCode = xtsCode.substring(0, idx);
				}
			}
		}
		if (xtsCode != null && xtsCode.length() > 0) {
			errorCodeEle.addText(xtsCode);
		} else if (errorCode != null) {
			errorCodeEle.addText(errorCode);
		}
		busExEle.add(errorCodeEle);

		// One bus message is added per XTS exception in the old detail, in document order. The old
		// detail itself is not kept, so with no XTS exceptions the bus exception has no message.
		List xtsExList = soapDetailEle.elements(XTSException.EXCEPTION_QNAME);
		for (int i = 0; i < xtsExList.size(); i++) {
			Element xtsEx = (Element) xtsExList.get(i);

			Element busMsgEle = DocumentHelper.createElement(BUS_MESSAGE_QNAME);
			busExEle.add(busMsgEle);

			Element busMsgStrEle = DocumentHelper.createElement(BUS_MESSAGESTRING);
			Element xtsExMsg = xtsEx.element(XTSException.EXCEPTIONMSG_QNAME);
			if (xtsExMsg != null) {
				String xtsExMsgStr = xtsExMsg.getText();
				if (xtsExMsgStr != null) {
					busMsgStrEle.addText(xtsExMsgStr);
				}
			}
			busMsgEle.add(busMsgStrEle);
		}

		return soapEnvEle;
	}

}
