package com.norbevia.xts;

import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.messages.MessagesManager;
import com.norbevia.xts.util.soaputil;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class XTSException extends Exception
{
    protected String    m_key = null;       // message key
    protected Object[]  m_args = null;      // message parameters
    protected Throwable m_detail = null;    // containing exception, if any
    
    /**
     * Constructor - takes the s_message key as parameter.
     * 
     * @param key key to get message for getMessage( key ).
     */
    public XTSException( String key )
    {
        super( key );
        m_key = key;
        log();
    }
    
    /**
     * Constructor - takes the s_message key and detail exception as parameters.
     * 
     * @param key key to get message for getMessage( key ).
     * @param exception
     */
    public XTSException( String key, Throwable exception )
    {
        super( key );
        m_key = key;
        m_detail = exception;
        if (!(exception instanceof XTSException))
            log();
    }

    /**
     * Constructor - takes the s_message key and objects for formatting
     * into message the s_message parameters as parameters.
     * 
     * @param key key to get message for getMessage( key ).
     * @param args array of Objects to format into the message.
     */
    public XTSException( String key, Object[] args )
    {
        super( key );
        m_key = key;
        m_args = args;
        log();
    }

    /**
     * Constructor - takes the s_message key, objects for formatting
     * into message's s_message parameters, and detail exception as parameters.
     * 
     * @param key key to get message for getMessage( key ).
     * @param args array of Objects to format into the message.
     * @param exception
     */
    public XTSException( String key, Object[] args, Throwable exception )
    {
        super( key );
        m_key = key;
        m_args = args;
        m_detail = exception;
        if (!(exception instanceof XTSException))
            log();
    }

    /**
     * performs trace logging of exception, if appropriate
     */
    protected void log()
    {
        int level = 0;
        boolean logit = true;

        // don't log FileNotFoundExceptions or exceptions with "reader." keys
        if ((m_detail != null && m_detail instanceof FileNotFoundException) || m_key.startsWith("reader."))
            logit = false; // no log
        if (logit)
        {
	        if (XTSTraceLoggerManager.getInstance().isEnabled[level][0])
	        {
		        StringBuffer msg = new StringBuffer();
                msg.append("Exception encountered...\n");
                msg.append("  Exception Class: ").append(this.getClass().getName()).append("\n");
                msg.append("  Exception Key: ").append(m_key).append("\n");
                if (m_detail != null)
                {
                    msg.append("  Cause: ").append(m_detail.getClass().getName()).append("\n");
                    msg.append("    ").append(m_detail.getMessage()).append("\n");
                    msg.append("  Stack dump (cause): ").append("\n");
                    StringWriter tmp = new StringWriter();
                    m_detail.printStackTrace(new PrintWriter(tmp));
                    msg.append(tmp.toString()).append("\n");
                    Throwable cause = m_detail.getCause();
                    if (cause != null)
                    {
                        StringWriter causeMsg = new StringWriter();
                        cause.printStackTrace(new PrintWriter(causeMsg));
                        msg.append(causeMsg.toString()).append("\n");
                    }
                }
                msg.append("  Stack dump: ").append("\n");
                StringWriter tmp = new StringWriter();
                this.printStackTrace(new PrintWriter(tmp));
                msg.append(tmp.toString()).append("\n");
                
		        IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(level,0);
		        if (logger != null)
		    	   logger.log(null,8,msg.toString(),null,null);
	        }
        }
    }

    /**
     * Returns the message key (to look up message info via MessagesManager)
     * 
     * @return the message key 
     */
    public String getKey()
    {
        return m_key;
    }

    /**
     * Returns the detail exception or null if none.
     * 
     * @return the detail exception 
     */
    public Throwable getDetail()
    {
        return m_detail;
    }
    
    /**
     * Returns the localized exception message. This is the primary message
     * that explains the fault. If there are message parameters they are used
     * to customize the user-friendly message.
     * 
     * @return the localised exception message
     */
    public String getLocalizedMsgString( Locale locale )
    {
        if (m_args == null)
        {
        	return MessagesManager.getInstance().getMessage(locale, m_key);
        }
        else
        {
            return MessagesManager.getInstance().getMessage(locale, m_key, m_args);
        }
    }

    public final static QName EXCEPTION_QNAME = new QName("exception", XTSProcessor.XTS_NAMESPACE);
    public final static QName EXCEPTIONCODE_QNAME = new QName("exceptionCode", XTSProcessor.XTS_NAMESPACE);
    public final static QName EXCEPTIONMSG_QNAME = new QName("exceptionMsg", XTSProcessor.XTS_NAMESPACE);
    public final static QName EXCEPTIONDETAIL_QNAME = new QName("exceptionDetail", XTSProcessor.XTS_NAMESPACE);
    public final static QName EXCEPTIONST_QNAME = new QName("exceptionStackTrace", XTSProcessor.XTS_NAMESPACE);
    
    protected final static int BUFFER_SIZE = 4096;
    
    /**
     * Returns this exception object as an Element containing the exception trace.
     * Result should be added to the SOAP exceptionDetail element.
     * 
     * @param locale for localizing error message
     * @param stackdump true = add the stack trace in an exceptionStackTrace element
     * @return the exception as an element 
     */
    public Element getFaultXML(Locale locale, boolean stackdump)
    {
        Element exceptionElement = DocumentHelper.createElement(EXCEPTION_QNAME);
        
        Element excpetionCodeElement = DocumentHelper.createElement(EXCEPTIONCODE_QNAME);
        excpetionCodeElement.addText(m_key);
        exceptionElement.add(excpetionCodeElement);
        
        Element excpetionMsgElement = DocumentHelper.createElement(EXCEPTIONMSG_QNAME);
        String msg = getLocalizedMsgString(locale);
        if (msg != null)
        	excpetionMsgElement.addText(msg);
        exceptionElement.add(excpetionMsgElement);
        
        if(stackdump)
        {
            Element exceptionSTElement = DocumentHelper.createElement(EXCEPTIONST_QNAME);
            StringWriter sw = new StringWriter(BUFFER_SIZE);
            PrintWriter pw = new PrintWriter(sw);
            this.printStackTrace(pw);
            pw.close();
            exceptionSTElement.addText(sw.toString());
            exceptionElement.add(exceptionSTElement);
        }
        
        return exceptionElement;
    }
    
    /**
     * Returns a localized message from the root cause exception.
     * @param locale for localizing error message
     * @return the root cause exception message
     */
    public String getRootCauseLocalizedMsgString(Locale locale)
    {
        XTSException xtsEx = this;
        Throwable containedException = m_detail;
        while (containedException instanceof XTSException)
        {
            xtsEx = (XTSException) containedException;
            containedException = xtsEx.m_detail;
        }
        return xtsEx.getLocalizedMsgString(locale);
    }
    
    /**
     * Returns the last level messages of the exception chain, one per line,
     * starting from the root exception message and working up.
     * 
     * @param locale the locale
     * @param level the number of messages to return
     * @return the last level messages from the trace
     */
    public String getLastLocalizedMsgString( Locale locale, int level)
    {
        if (level <= 0)
            return "";

        ArrayList msgs = new ArrayList();
        Throwable curEx = this;
        while (curEx != null) 
        {
            if (!(curEx instanceof XTSException))
            {
                msgs.add(curEx.getMessage());
                break;
            }
            msgs.add(((XTSException)curEx).getLocalizedMsgString(locale));
            curEx = ((XTSException)curEx).m_detail;
        }
        int msgssize = msgs.size();
        if (msgssize < level)
            level = msgssize;

        StringBuffer ret = new StringBuffer();
        for (int i = 1; i <= level; i++)
        {
            ret.append((String)msgs.get(msgssize - i));
            ret.append("\n");
        }
        return ret.toString();
    }
    
    /**
     * Returns copy of this exception as an Element containing the exception response.
     * This is suitable for the SOAP body. This contains the whole SOAP structure, 
     * as opposed to the the "thinner" getFaultXML, just for the exceptionDetail.
     * 
     * @param locale for localizing error message
     * @param soapVer SOAP version
     * @return the exception as an element
     */    
    public Element getSoapEnvElementCopy(Locale locale, int soapVer)
    {
        Element faultDetailEle = soaputil.createSOAPFaultDetail(soapVer);
        faultDetailEle.add(getFaultXML(locale, false));
        
        //add the fault XML of each nested exception
        Throwable nestedEx = getDetail();
    	while (nestedEx != null)
    	{
           if (!(nestedEx instanceof XTSException))
           {
        	   faultDetailEle.add(UXTSExceptionUtils.getFaultXMLForThrowable(nestedEx, locale, false));
               nestedEx = null;
               break;
           }
           
           faultDetailEle.add(((XTSException)nestedEx).getFaultXML(locale, false));
           nestedEx = ((XTSException)nestedEx).getDetail();
    	}

        Element faultEle = soaputil.createSOAPFault(soapVer, getKey(), getLocalizedMsgString(locale), faultDetailEle);
        
        Element bodyEle = soaputil.createSOAPBody(soapVer);
        bodyEle.add(faultEle);
        
        return soaputil.createSOAPEnvelope(soapVer, null, bodyEle);
    }
    
}
