package com.norbevia.xts.capability;

import com.norbevia.xts.XTSException;

import java.io.Reader;
import java.io.StringReader;
import java.util.Locale;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XTSCapabilityBusException wraps a SOAP fault received from the message bus.
 * 
 * 
 */
public class XTSCapabilityBusException extends XTSException {
    /**
     * Either field may be null, and every accessor checks before use.
     */
    private Element       m_soapFault; // the bus SOAP fault the exception contains
    private Element       m_soapEnvelope; // the bus SOAP envelope the exception contains

    public XTSCapabilityBusException( String keyword, Element faultElement, Element envElement )
    {
        super( keyword );
        m_soapFault = faultElement;
        m_soapEnvelope = envElement;
    }
    
    /**
     * Get a copy of the SOAP Envelope Element object associated with the XTS Exception
     * object.
     * 
     * @param locale not used
     * @param soapVer not used
     * 
     * @return The associated SOAP Envelope in Element object format
     */
    public Element getSoapEnvElementCopy(Locale locale, int soapVer)
    {        
        if (m_soapEnvelope != null ) 
        	return m_soapEnvelope.createCopy();
        return null;
    }   
    
    /**
     * Get a StringBuffer of the SOAP Envelope Element object associated with the XTS Exception
     * object.
     * 
     * @return A StringBuffer object
     */
    public StringBuffer getSoapEnvStringBufferCopy() {
    	// Both arguments are ignored by getSoapEnvElementCopy; 11 only fills the parameter.
    	Element envEle = getSoapEnvElementCopy(Locale.getDefault(), 11);
    	if( envEle != null ) {
			return new StringBuffer(envEle.asXML());
    	}
    	return null;
    }
    
    /**
     * Get a copy of the SOAP Header Element object associated with the XTS Exception
     * object.
     * 
     * @return The associated SOAP Header in Element object format
     */
    public Element getSoapHeaderElementCopy()
    {        
        if (m_soapEnvelope == null)
        	return null;
        // Only a direct child named Header is looked up. A missing header gives null.
        Element header = m_soapEnvelope.element("Header");
        
        if (header != null ) 
        	return header.createCopy();
        
        return null;
    }
    
    /**
     * Get the SOAP Header reader object associated with the XTS Exception
     * object.
     * 
     * @return The associated SOAP Header in StringReader object format
     */
    public Reader getSoapHeaderReader() {
    	Reader hdrReader = null;
        if (m_soapEnvelope == null)
        	return null;
        Element header = m_soapEnvelope.element("Header");
        if( header != null ) {
        	try {
				// The reader works on a serialized string, so later reads do not touch the held
				// envelope.
				hdrReader = new StringReader(header.asXML());
			} catch (Exception e) {
				return null;
			}
        }   
        
        return hdrReader;
    }


    /**
     * Returns an XML Element containing the fault information: the exception
     * code, message and details taken from the SOAP fault.
     * 
     * @param locale
     *            not used
     * @param stackdump
     *            not used
     * 
     * @return the XML Element containing the fault information
     */
    public Element getFaultXML(Locale locale, boolean stackdump)
    {
        // With no fault, an empty exception element is returned.
        Element excp = DocumentHelper.createElement( EXCEPTION_QNAME );
        
        if ( m_soapFault == null )
        	return excp;

        // Exception code

        Element excpCodeElement = DocumentHelper
            .createElement( EXCEPTIONCODE_QNAME );
        Element soapFaultCodeEle = m_soapFault.element("faultcode");
        if ( soapFaultCodeEle != null ) {
        	String sFaultCode = soapFaultCodeEle.getText();
        	if ( sFaultCode != null ) {
            	excpCodeElement.addText( sFaultCode );	
        	}
        }   
        // Code, message and detail elements are always added, even when empty, so the output
        // always has the same three children once a fault exists.
        excp.add( excpCodeElement );
        
        // Exception msg

        Element excpMsgElement = DocumentHelper
            .createElement( EXCEPTIONMSG_QNAME );
        
        Element soapFaultStringEle = m_soapFault.element("faultstring");
        if ( soapFaultStringEle != null ) {
        	String sFaultString = soapFaultStringEle.getText();
        	if ( sFaultString != null ) {
            	excpMsgElement.addText( sFaultString );	
        	}
        }
        excp.add( excpMsgElement );

        // Add exception details
        Element excpDetailElement = DocumentHelper
            .createElement( EXCEPTIONDETAIL_QNAME );
        Element faultDetailEle = m_soapFault.element("detail");
        if ( faultDetailEle != null ) {
            // This adds the children of detail, not the detail element itself.
            excpDetailElement.appendContent(faultDetailEle);
        	}    
        excp.add( excpDetailElement );
        
        return excp;
    }

}
