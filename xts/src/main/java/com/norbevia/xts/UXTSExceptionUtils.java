package com.norbevia.xts;

import com.norbevia.xts.interpreter.instructions.XTSFaultException;
import com.norbevia.xts.interpreter.instructions.request.XTSBusException;
import com.norbevia.xts.interpreter.instructions.request.XTSSoapFaultException;
import com.norbevia.xts.properties.PropertiesManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * 
 * This class isolates methods for manipulating <code>Exceptions</code>.
 * 
 * @see Exception
 * 
 */
public final class UXTSExceptionUtils
{
    /**
     * Initial capacity of the StringWriter that receives a stack trace; longer traces still fit
     * because the writer grows as needed.
     */
    private final static int BUFFER_SIZE = 4096;
    private final static String XTS_ERROR = "error";
    private final static String XTS_FAULTCODE = "faultcode";
    private final static String XTS_FAULTSTRING = "faultstring";
    private final static String XTS_DETAIL = "detail";
    
    /**
     * 
     * Method to retreive <code>XTSException xml structure for any kind of <code>Throwable</code>-based
     * <code>Exception that occurred in <code>XTS</code> during execution.
     * 
     * @param e
     *            Exception to process
     * @param locale
     *            locale for showing message
     * @param stackdump
     *            stack dump
     * 
     * @return xml structure containing error information
     * 
     * @see Exception
     * 
     */
    public static Element getFaultXMLForThrowable(Throwable e, Locale locale,
            boolean stackdump)
    {
        Element exceptionElement = DocumentHelper
                .createElement(XTSException.EXCEPTION_QNAME);

        
        // exception code is the Exception class name 
        
        Element excpetionCodeElement = DocumentHelper
                .createElement(XTSException.EXCEPTIONCODE_QNAME);
        // The exception code is the fully qualified class name of the throwable, never its
        // message.
        excpetionCodeElement.addText(e.getClass().getName());
        exceptionElement.add(excpetionCodeElement);
        
        // message is the concatenation of the exception name and its message

        Element excpetionMsgElement = DocumentHelper
                .createElement(XTSException.EXCEPTIONMSG_QNAME);

        // With a message this gives "java.io.IOException : disk full"; with a null message only
        // "java.io.IOException" and no separator.
        StringBuffer msg = new StringBuffer();
        msg.append(e.getClass().getName());
        if (e.getMessage() != null)
        {
            msg.append(" : ");
            msg.append(e.getMessage());
        }

        excpetionMsgElement.addText(msg.toString());
        exceptionElement.add(excpetionMsgElement);

        // stack trace is not printed until needed

        if (stackdump)
        {
            Element exceptionSTElement = DocumentHelper
                    .createElement(XTSException.EXCEPTIONST_QNAME);

            // printStackTrace also writes any cause chain, so this text can be much longer than
            // the throwable's own frames.
            StringWriter sw = new StringWriter(BUFFER_SIZE);
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // Closing flushes the PrintWriter, so the full trace is in the StringWriter before it
            // is read.
            pw.close();

            exceptionSTElement.addText(sw.toString());
            exceptionElement.add(exceptionSTElement);
        }

        return exceptionElement;
    }

    /**
     * 
     * Method to generate the complete <code>fault</code> element of a fault
     * structure from a <code>XTSException</code> structure.
     * 
     * @param e
     *            exception to process
     * @param locale
     *            locale
     * @param stackdump
     *            stack dump
     * 
     * @return xml structure containing error information
     * 
     * @see XTSException
     * 
     */
    public static Element generateFaultXML(XTSException e, Locale locale,
            boolean stackdump)
    {
        // Children are added outermost first: each XTSException level adds its own fault XML, and
        // the first non-XTSException detail ends the chain.
        Element fault = DocumentHelper.createElement("fault");
        // Walks the chained detail list to generate one level of fault
        for (Throwable curEx = e; curEx != null; curEx = ((XTSException) curEx)
                .getDetail())
        {
            // Check if this level of detail is also XTSException
            if (!(curEx instanceof XTSException))
            {
                // gets the fault xml and add it to fault structure
                fault.add(getFaultXMLForThrowable(curEx, locale, stackdump));
                // The break is required because the loop update casts curEx to XTSException;
                // without it a plain Throwable detail would cause a ClassCastException.
                break;
            }
            else
            // if appended detail chain level is also XTSException
            {
                // generates fault xml and add it to fault
                fault.add(((XTSException) curEx).getFaultXML(locale, stackdump));
            }
        }// end Walks the chained detail list to generate one level of fault
        return fault;
    }

    /**
     * 
     * Method to generate an <code>error</code> element for a
     * <code>XTSException</code> structure. If exception contains chained
     * exceptions (nested detail), it reads only the last chained XTSException,
     * unless fullexceptionlist debug info is set to true. The generated
     * element contains<br>
     * <code>&lt;faultcode&gt;</code><br>
     * <code>&lt;faultstring&gt;</code><br>
     * <code>&lt;detail&gt;</code>
     * 
     * @param e
     *            Exception to generate
     * @param locale
     *            locale for showing message
     * 
     * @return xml structure containing error information
     * 
     * @see XTSException
     * 
     */
    public static Element generateErrorXML(XTSException e, Locale locale)
    {
        boolean debug = false;
        Element errorElement, faultstringElement;
        Element faultcodeElement, detailElement;

        // Only the exact string "true" enables the full list; any other value, including "TRUE",
        // or a missing property leaves debug off.
        String sDebugEnable = PropertiesManager.getInstance().getProperty(
                "option.fullexceptionlist");
        if (sDebugEnable != null && sDebugEnable.equals("true"))
        {
            debug = true;
        }
        // picks the last XTSException from the detail chain
        XTSException curEx = e;
        // Without debug, curEx advances to the deepest XTSException in the unbroken run of
        // XTSException details. With debug it stays at the outermost exception, so every level
        // appears under detail.
        if (!debug)
        {
            Throwable nextEx = e.getDetail();
            while (nextEx != null && nextEx instanceof XTSException)
            {
                curEx = (XTSException) nextEx;
                nextEx = ((XTSException) nextEx).getDetail();
            }
        }

        errorElement = DocumentHelper.createElement("error");

        faultcodeElement = DocumentHelper.createElement("faultcode");
        // A null key or message still leaves an empty element, so the error element always has
        // faultcode, faultstring and detail.
        String key = curEx.getKey();
        if (key != null)
            faultcodeElement.addText(key);
        errorElement.add(faultcodeElement);

        faultstringElement = DocumentHelper.createElement("faultstring");
        String msg = curEx.getLocalizedMsgString(locale);
        if (msg != null)
            faultstringElement.addText(msg);
        errorElement.add(faultstringElement);

        detailElement = DocumentHelper.createElement("detail");
        errorElement.add(detailElement);
        // Stack traces are never included here, whatever the debug setting.
        detailElement.add(curEx.getFaultXML(locale, false));

        // Walks the remaining chain below curEx; a non-XTSException detail is added in generic
        // form and ends the walk.
        Throwable detailEx = curEx.getDetail();
        if (detailEx != null)
        {
            // Walk the chained detail list till the end
            while (detailEx != null)
            {
                // Is the detail exception an XTSException also
                if (!(detailEx instanceof XTSException))
                {
                    // gets the fault xml and add it to fault structure
                    detailElement.add(getFaultXMLForThrowable(detailEx, locale,
                            false));
                    // set detail to null, since there is no detail for
                    // exception
                    detailEx = null;
                    break;
                }
                else
                // if appended detail chain level is also XTSException
                {
                    // generates fault xml and add it to fault
                    detailElement.add(((XTSException) detailEx).getFaultXML(
                            locale, false));
                    // move to the next detail level
                    detailEx = ((XTSException) detailEx).getDetail();
                }
            }
        }
        return errorElement;
    }

    /**
     * Converts an XTSException to an XML Soap Body structure representation.
     * 
     * @param e
     *            Exception to generate
     * @param soapVersion
     *            SOAP version of the envelope
     * @param locale
     *            locale for showing message
     * 
     * @return xml structure containing error information
     * 
     * @see XTSException
     * 
     */
    public static Element convertXTSExceptionToSoapEnvelope(XTSException e,
            int soapVersion, Locale locale)
    {
        boolean debug = false;
        Element soapenvelope;

        String sDebugEnable = PropertiesManager.getInstance().getProperty(
                "option.fullexceptionlist");
        if (sDebugEnable != null && sDebugEnable.equals("true"))
        {
            debug = true;
        }
        // picks the last XTSException from the detail chain
        XTSException curEx = e;
        // Same selection rule as in generateErrorXML. The envelope then comes from the selected
        // exception, with a dispatch on its concrete type, and soapVersion and locale are passed
        // through unchanged.
        if (!debug)
        {
            Throwable nextEx = e.getDetail();
            while (nextEx != null && nextEx instanceof XTSException)
            {
                curEx = (XTSException) nextEx;
                nextEx = ((XTSException) nextEx).getDetail();
            }
        }

        // copies the envelope through the concrete exception type

        if (curEx instanceof XTSBusException)
            soapenvelope = ((XTSBusException) curEx).getSoapEnvElementCopy(locale, soapVersion);
        else if (curEx instanceof XTSSoapFaultException)
            soapenvelope = ((XTSSoapFaultException) curEx).getSoapEnvElementCopy(locale, soapVersion);
        else if (curEx instanceof XTSFaultException)
            soapenvelope = ((XTSFaultException) curEx).getSoapEnvElementCopy(locale, soapVersion);
        else
            soapenvelope = curEx.getSoapEnvElementCopy(locale,soapVersion);

        return soapenvelope;

    }
}
