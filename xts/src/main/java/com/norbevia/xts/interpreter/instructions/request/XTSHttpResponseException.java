package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Exception for http response errors.
 * 
 */
public class XTSHttpResponseException extends XTSInstructionException 
{	
	/**
	 * These response details are held only to build the httpResponse detail in getFaultXML.
	 */
	private int       m_responseCode;
	private String    m_responseMessage;
	private String    m_responseBody;
	private boolean   m_parseResponseBody;
	private Map       m_responseHeaders;
	
	/**
	 * Constructor.
	 * 
	 * @param key the string representing the exception description
	 * @param responseCode the response code
	 * @param responseMessage the response message
	 * @param responseBody the response body
	 * @param parseResponseBody a boolean that determines whether or not the
	 *                   response body is parsed as XML whenever generating the
	 *                   fault
	 * @param responseHeaders a map of the response headers
	 */
	public XTSHttpResponseException(
	    String key, 
	    int responseCode, 
	    String responseMessage, 
	    String responseBody,
	    boolean parseResponseBody,
	    Map responseHeaders) 
	{
		super(key);
		
		m_responseCode       = responseCode;
		m_responseMessage    = responseMessage;
		m_responseBody       = responseBody;
		m_parseResponseBody  = parseResponseBody;
		m_responseHeaders    = responseHeaders;
	}

	/**
	 * @see com.norbevia.xts.XTSException#getFaultXML(java.util.Locale, boolean)
	 */
    public Element getFaultXML(Locale locale, boolean stackdump) {
        // create exception element to hold the full fault document
        Element exceptionElement = DocumentHelper.createElement(EXCEPTION_QNAME);
        
        // copy key into exception code element
        Element exceptionCodeElement = DocumentHelper.createElement(EXCEPTIONCODE_QNAME);
        exceptionCodeElement.setText(super.getKey());
        exceptionElement.add(exceptionCodeElement);
        
        // copy localized message into exception message element
        Element exceptionMsgElement = DocumentHelper.createElement(EXCEPTIONMSG_QNAME);
        exceptionMsgElement.setText(super.getLocalizedMsgString(locale));
        exceptionElement.add(exceptionMsgElement);
        
        // create the detail exception element
        Element exceptionDetailElement = DocumentHelper.createElement(EXCEPTIONDETAIL_QNAME);
        
        // create the xts http response occurrence
        Element httpResponseElem = DocumentHelper.createElement("httpResponse");
        // The detail holds httpResponse, whose children are code, message, header (one param per
        // response header) and body, in that order.
        exceptionDetailElement.add(httpResponseElem);
        
        // create the code occurrence
        Element responseCodeElem = DocumentHelper.createElement("code");
        responseCodeElem.setText(Integer.toString(m_responseCode));
        httpResponseElem.add(responseCodeElem);
        
        // create the message occurrence
        Element responseMsgElem = DocumentHelper.createElement("message");
        responseMsgElem.setText(m_responseMessage);
        httpResponseElem.add(responseMsgElem);
        
        // create the header occurrence
        Element responseHdrsElem = DocumentHelper.createElement("header");
        Element header = null;
        // m_responseHeaders must not be null. It must map String names to String values, or the
        // casts below throw. The param order follows the map's iteration order.
        Iterator it = m_responseHeaders.entrySet().iterator();
        Map.Entry pair = null;
        while ( it.hasNext() ) {
            pair = (Map.Entry)it.next();
            header = DocumentHelper.createElement("param");
            header.addAttribute("name", (String) pair.getKey());
            header.setText((String) pair.getValue());
            responseHdrsElem.add(header);
        }
        httpResponseElem.add(responseHdrsElem);
        
        Element bodyElem = DocumentHelper.createElement("body");
        httpResponseElem.add(bodyElem);        
        
        // With parsing on, a well-formed body is embedded as its root element. If the body fails
        // to parse, or the pool cannot supply a reader, the raw text is used instead.
        if ( m_parseResponseBody ) {
    		AXTSPoolObject reader = null;
    		try {
    			reader = XTSSAXReaderPool.getInstance().acquire();
    			try {
                    Element responseBodyElem = ((SAXReader)reader.get()).read(
                        new InputSource(new StringReader(m_responseBody))).getRootElement();
                    bodyElem.add(responseBodyElem);
                } catch (DocumentException e) {
                    bodyElem.setText(m_responseBody);
                } finally {
    				// The reader goes back to the pool whether or not parsing succeeded.
    				XTSSAXReaderPool.getInstance().put(reader);
    			}
            } catch (XTSException e) {
                bodyElem.setText(m_responseBody);            
            }
        }
        else {
            // With parsing off the body is always text, so a body of <x/> is serialized escaped
            // inside body rather than as a child element.
            bodyElem.setText(m_responseBody);
        }
        exceptionElement.add(exceptionDetailElement);        

        return exceptionElement;
    }
}
