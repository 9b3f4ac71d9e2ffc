/*
 * Turns a given fault element into a SOAP Fault and keeps it in several forms. The constructor
 * copies the element, wraps it as the detail of a Fault element with a fixed fault code and a
 * localized fault string, and serializes that once into a reader. The copy methods drain a stored
 * reader into a buffer and hand back a fresh StringReader, so the stored text can be read again.
 * The envelope methods wrap a copy of the Fault element in Envelope and Body elements. getFaultXML
 * reparses the fault text with a pooled SAXReader and rebuilds it as an exception element.
 */
package com.norbevia.xts.interpreter.instructions;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.messages.MessagesManager;
import com.norbevia.xts.util.soaputil;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class XTSFaultException extends XTSInstructionException 
{
    /**
     * Readers are single-pass, so the copy methods replace this field with the reader that
     * copyReader returns after draining it.
     */
    private java.io.Reader m_faultReader = null;
    private java.io.Reader m_hdrReader = null;
    private Locale m_locale = null;
    private Element m_xtsFaultEle = null;
    /**
     * Used to pick the SOAP QNames from soaputil; the constructor sets it to 11 again.
     */
    private int m_soapVer = 11;
    private String m_faultCode = null;
    private String m_faultString = null;
    /**
     * Kept so that envelope copies can be built without reparsing the serialized text.
     */
    private Element m_soapFaultEle = null;

    public int getSoapVersion()
    {
        return m_soapVer;
    }

    public java.io.Reader getFaultReader()
    {
        return m_faultReader;
    }

    public java.io.Reader getFaultReaderCopy()
    {
        java.io.Reader faultReader = null;
        if(m_faultReader != null)
        {
            StringBuffer buf = new StringBuffer();
            try 
            {
                // copyReader fills buf and returns the reader to keep; on IOException the field is
                // left unassigned and null is returned.
                m_faultReader = UXTSInstructionUtils.copyReader(m_faultReader, buf);
                faultReader = new java.io.StringReader(buf.toString());
            } catch (IOException e) 
            {
                return null;
            }
        }
        return faultReader;
    }

    public java.io.Reader getHdrReader()
    {
        return m_hdrReader;
    }

    public java.io.Reader getHdrReaderCopy()
    {
        java.io.Reader hdrReader = null;
        if(m_hdrReader != null)
        {
            StringBuffer buf = new StringBuffer();
            try 
            {
                // The constructor sets the header reader to null, in which case this method
                // returns null without copying.
                m_hdrReader = UXTSInstructionUtils.copyReader(m_hdrReader, buf);
                hdrReader = new java.io.StringReader(buf.toString());
            } catch (IOException e) 
            {
                return null;
            }
        }
        return hdrReader;
    }

    public XTSFaultException(Element xtsFaultEle, Locale locale)
    {
        super("interpreter.xtsfault");
        m_locale = locale;
        m_soapVer = 11;
        // dom4j createCopy gives a detached deep copy, so later edits to the caller's element do
        // not change this fault.
        m_xtsFaultEle = xtsFaultEle.createCopy();
        m_faultCode = "interpreter.xtsfault";
        m_faultString = MessagesManager.getInstance().getMessage(locale, "interpreter.xtsfault");
        m_hdrReader = null;
        m_soapFaultEle = DocumentHelper.createElement(soaputil.getSOAPFaultQName(m_soapVer));
        Element faultCodeEle = DocumentHelper.createElement("faultcode"); //$NON-NLS-1$
        faultCodeEle.addText(m_faultCode);
        m_soapFaultEle.add(faultCodeEle);
        Element faultStringEle = DocumentHelper.createElement("faultstring"); //$NON-NLS-1$
        if (m_faultString!=null)
            faultStringEle.addText(m_faultString);
        m_soapFaultEle.add(faultStringEle);
        Element faultDetailEle = DocumentHelper.createElement("detail"); //$NON-NLS-1$
        // A dom4j node can have only one parent, so a second copy is added here to leave
        // m_xtsFaultEle detached.
        faultDetailEle.add(m_xtsFaultEle.createCopy());
        m_soapFaultEle.add(faultDetailEle);
        // Serialized once here; the copy methods then buffer and re-serve this text.
        m_faultReader = new java.io.StringReader(m_soapFaultEle.asXML());
    }

    /**
     * The Fault child keeps the QName chosen at construction, whatever soapVer is passed; only the
     * Envelope and Body follow soapVer.
     */
    public Element getSoapEnvElementCopy(Locale locale, int soapVer)
    {
        Element envEle = DocumentHelper.createElement(soaputil.getSOAPEnvelopeQName(soapVer));
        Element bodyEle = DocumentHelper.createElement(soaputil.getSOAPBodyQName(soapVer));
        envEle.add(bodyEle);
        bodyEle.add(m_soapFaultEle.createCopy());
        return envEle;
    }

    public StringBuffer getSoapEnvStringBufferCopy()
    {
        Element envEle = getSoapEnvElementCopy(m_locale, m_soapVer);
        if(envEle != null)
            return new StringBuffer(envEle.asXML());
        return null;
    }

    public Reader getSoapEnvReaderCopy()
    {
        Element envEle = getSoapEnvElementCopy(m_locale, m_soapVer);
        if(envEle != null)
            return new java.io.StringReader(envEle.asXML());
        return null;
    }


    public Element getFaultXML(Locale locale, boolean stackdump) 
    {
        Element exceptionElement = DocumentHelper.createElement(EXCEPTION_QNAME);
        AXTSPoolObject reader = null;
        try 
        {
            // If no reader can be taken from the pool, the exception element is returned with no
            // children.
            reader = XTSSAXReaderPool.getInstance().acquire();
        } catch (XTSException e) 
        {
            return exceptionElement;
        }
        try
        {
            // Reads from a fresh copy so that m_faultReader stays readable for later callers.
            Element faultEle = ((SAXReader) reader.get()).read(new InputSource(getFaultReaderCopy())).getRootElement();
            Element excpetionCodeElement = DocumentHelper.createElement(EXCEPTIONCODE_QNAME);
            excpetionCodeElement.addText(m_faultCode);
            exceptionElement.add(excpetionCodeElement);
            Element excpetionMsgElement = DocumentHelper.createElement(EXCEPTIONMSG_QNAME);
            if (m_faultString!=null)
                excpetionMsgElement.addText(m_faultString);
            exceptionElement.add(excpetionMsgElement);
            Element excpetionDetailElement = DocumentHelper.createElement(EXCEPTIONDETAIL_QNAME);
            // Copies the children of the reparsed detail element, that is the copy of the original
            // fault element, into the exception detail.
            excpetionDetailElement.appendContent(faultEle.element("detail"));
            exceptionElement.add(excpetionDetailElement);

        } catch (DocumentException e)
        {
            // The parse comes before any child is added, so a parse failure returns an empty
            // exception element.
            return exceptionElement;
        }finally{
            // Returns the SAXReader to the pool on both the success and the failure path.
            XTSSAXReaderPool.getInstance().put(reader);
        }
        return exceptionElement;
    }
}
