package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.util.soaputil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Locale;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
*
* The class <code>XTSSoapFaultException</code> is handler XTS exception caused
* from a processing a SOAP request.  
*
**/

public class XTSSoapFaultException extends XTSInstructionException
{
	
    /**
     * The copy methods below replace these readers with the ones copyReader returns, so the fault
     * and header content can be read more than once.
     */
    private Reader m_faultReader = null;             // SOAP fault element
    private Reader m_hdrReader = null;               // Optional SOAP Header element
    private boolean m_includeEnvelope = false;        // if true, return enevlope in detail element
    private int m_soapVer;                            // SOAP version of the Fault element 
	
	public int getSoapVersion(){
        return m_soapVer;
    }
	
	public Reader getFaultReader(){
		return m_faultReader;
	}
	
	/**
	 * Returns a copy of the parser fault reader.  Note that
	 * method requires readers to be buffered.
	 *
	 * @return  reader
	 */
	public Reader getFaultReaderCopy(){
        // Buffers the whole fault into a string and returns an independent reader over it. The
        // field is swapped for the reader that copyReader returns, so the next copy reads from
        // that reader and not from the drained original. Returns null when there is no fault
        // reader or the copy fails.
        Reader faultReader = null;
        if (m_faultReader != null)
        {
            StringBuffer buf = new StringBuffer();
            try {
                m_faultReader = UXTSInstructionUtils.copyReader(m_faultReader, buf);
                faultReader = new StringReader(buf.toString());
            } catch (IOException e) {
                return null;
            } 		
        }
        return faultReader;
	}
	
	public Reader getHdrReader(){
		return m_hdrReader;
	}
	
    /**
     * Returns a copy of the parser Header reader.  Note that
     * method requires readers to be buffered.
     *
     * @return  reader
     */
	public Reader getHdrReaderCopy(){
        Reader hdrReader = null;
        if (m_hdrReader != null)
        {
            StringBuffer buf = new StringBuffer();
            try {
                // Same pattern as the fault copy. The field must be swapped, or a second call
                // would find the header reader already consumed.
                m_hdrReader = UXTSInstructionUtils.copyReader(m_hdrReader, buf);
                hdrReader = new StringReader(buf.toString());
            } catch (IOException e) {
                return null;
            }       
        }
        return hdrReader;
	}
	
	public XTSSoapFaultException(String key, Reader faultReader, Reader hdrReader, int soapVer, boolean includeEnvelope){
        super(key);
        m_faultReader = faultReader;
        m_hdrReader = hdrReader;
        m_soapVer = soapVer;
        m_includeEnvelope = includeEnvelope;
	}
	
    /**
     * Return a copy of the SOAP fault wrapped in a SOAP Envelope
     * 
     * @return the SOAP Envelope element, or null if it could not be built
     */
    public Element getSoapEnvElementCopy(Locale locale, int soapVer){
        Element envEle, bodyEle, faultEle, hdrEle;
        AXTSPoolObject reader = null;
        Reader hdrReaderCopy = null;
        
        try 
        {
            // Parsing needs a pooled reader. If none can be acquired, no envelope is built and the
            // caller gets null.
            reader = XTSSAXReaderPool.getInstance().acquire();
        }
        catch (XTSException e)
        {
            return null;
        }
        
        
        try 
        {
            // Create the SOAP Envelope element
            envEle = DocumentHelper.createElement(soaputil.getSOAPEnvelopeQName(soapVer));
            
            // Each copy call buffers the header again. The copy taken here only decides whether a
            // Header element is added; the parse below takes a fresh copy.
            hdrReaderCopy = getHdrReaderCopy();
            if (hdrReaderCopy != null)
            {
                // retrieve the header element
                hdrEle =((SAXReader)reader.get()).read
                    (new InputSource(getHdrReaderCopy())).getRootElement();
                // Detaching separates the parsed root from its temporary document, because dom4j
                // refuses to add a node that still has a parent.
                hdrEle.detach();
                // add the header element to the SOAP Envelope element
                envEle.add(hdrEle);
            }
            
            // Create the SOAP Body element
            bodyEle = DocumentHelper.createElement(soaputil.getSOAPBodyQName(soapVer));
            
            // retrieve the fault element
            faultEle = 
                ((SAXReader)reader.get()).read
                (new InputSource(getFaultReaderCopy())).getRootElement();
            faultEle.detach();
            
            // add the SOAP Body element to the SOAP Envelope element
            envEle.add(bodyEle);
            
            // add the fault element to the SOAP Body element
            bodyEle.add(faultEle);
        }
        catch (DocumentException e) 
        {
            return null;
        }
        finally
        {
            // Runs after success and after a parse failure, so the pooled reader is always
            // returned.
            XTSSAXReaderPool.getInstance().put(reader);
        }
        
        return envEle;
    }
    
    /**
     * Returns the SOAP fault as a StringBuffer
     * 
     * @return StringBuffer 
     */
    public StringBuffer getSoapEnvStringBufferCopy(){
        StringBuffer soapStringbuf = null;
        Element envEle = getSoapEnvElementCopy(Locale.getDefault(), m_soapVer);
        
        if (envEle != null)
        {
            soapStringbuf = new StringBuffer(envEle.asXML());
        }
        
        return soapStringbuf;
    }

    /**
     * Returns the SOAP fault as a Reader
     * 
     * @return Reader
     */
    public Reader getSoapEnvReaderCopy(){
        Reader soapReader = null;
        Element envEle = getSoapEnvElementCopy(Locale.getDefault(), m_soapVer);
        
        if (envEle != null)
        {
            soapReader = new StringReader(envEle.asXML());    
        }
        
        return soapReader;
    }
    
	/*
	 * Generate the XTS exception fault XML from the SOAP fault 
	 * returned from a bi-bus to a XTS exception document.
	 */
	public Element getFaultXML(Locale locale, boolean stackdump){
		
		Element faultEle = null;
		Element excpetionElement = DocumentHelper.createElement(EXCEPTION_QNAME);
		Element excpetionCodeElement = null;
		Element excpetionMsgElement = null;
		Element excpetionDetailElement = null;
		Element soapFaultCodeEle = null;
		Element soapFaultStringEle = null;
		Element faultDetailEle = null;
		AXTSPoolObject reader = null;
		
		try 
		{
		    reader = XTSSAXReaderPool.getInstance().acquire();
		}
		catch (XTSException e)
		{
		    // If no pooled reader is available, the exception element is returned without code,
		    // message or detail children.
		    return excpetionElement;
		}
		
		try 
		{
		    // retrieve the fault element
		    faultEle = 
		        ((SAXReader)reader.get()).read
		        (new InputSource(getFaultReaderCopy())).getRootElement();
		    
		    // Create the fault code element
		    excpetionCodeElement = 
		        DocumentHelper.createElement(EXCEPTIONCODE_QNAME);
		    
		    // Retrieve the fault code element and add its text value to the excpetion code element
		    soapFaultCodeEle = faultEle.element("faultcode");
		    // A missing faultcode or faultstring still leaves an empty code or message element.
		    // After a successful parse, both children are therefore always present.
		    if (soapFaultCodeEle != null){
		        String sFaultCode = soapFaultCodeEle.getText();
		        if (sFaultCode != null){
		            excpetionCodeElement.addText(sFaultCode);
		        }
		    }
		    // add the excpetion code element to the excpetion element
		    excpetionElement.add(excpetionCodeElement);
		    
		    // Create the fault message element
		    excpetionMsgElement = 
		        DocumentHelper.createElement(EXCEPTIONMSG_QNAME);
		    
		    // Retrieve the fault string element and add its text value to the excpetion message element
		    soapFaultStringEle = faultEle.element("faultstring");
		    if (soapFaultStringEle != null){
		        String sFaultString = soapFaultStringEle.getText();
		        if (sFaultString != null){
		            excpetionMsgElement.addText(sFaultString);
		        }
		    }
		    // add the excpetion message element to the excpetion element
		    excpetionElement.add(excpetionMsgElement);
		    
		    // Create the fault detail element
		    excpetionDetailElement = 
		        DocumentHelper.createElement(EXCEPTIONDETAIL_QNAME);
		    
		    // Retrieve the XTSException fault in the resulting fault detail
		    faultDetailEle = faultEle.element("detail");
		    if (faultDetailEle != null){
		        // appendContent copies the children of the fault's detail element into the
		        // exception detail, not the detail element itself.
		        excpetionDetailElement.appendContent(faultDetailEle);
		    }
		    
		    if (m_includeEnvelope)
		    {
		        // getSoapEnvElementCopy acquires a second pooled reader while this method still
		        // holds one, so the pool must be able to hand out two at once.
		        Element envEle = getSoapEnvElementCopy(Locale.getDefault(), m_soapVer);
		        if (envEle != null)
		        {
		            excpetionDetailElement.add(envEle);
		        }
		    }
		    
		    // add the excpetion detail element to the excpetion element
		    excpetionElement.add(excpetionDetailElement);
		}
		catch (DocumentException e) 
		{
		    // A fault that cannot be parsed produces the same empty exception element as a failed
		    // pool acquire.
		    return excpetionElement;
		}
		finally
		{
		    XTSSAXReaderPool.getInstance().put(reader);
		}
		
		return excpetionElement;
	}

}
