package com.norbevia.xts.request;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPException;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSAuditLoggerManager;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.output.XTSConstants;
import com.norbevia.xts.output.XTSOutputSpecUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Handles a bus request received from the dispatcher. The request is
 * converted to the xts format, processed by a morphlet, and the resulting
 * output spec is turned back into a bus response.
 */

public class XTSNonBusDispatcherRequestHandler extends AXTSDispatcherHandler {

    /**
     * <br>
     * This method is called to signal a request to be suspended. This does
     * nothing right now.
     * 
     * @param now
     *            Boolean flag to indicate when execution is to be suspended.
     */
    public void suspend(boolean now) {

    }

    /**
     * <br>
     * This method is called to signal a request to be resumed. This does
     * nothing right now.
     */
    public void resume() {

    }

    /**
     * <br>
     * This method handles a bus request. The bus request is converted to an
     * xts request, executed by a morphlet, and the result is sent back as a
     * bus response.
     */
    protected void handleRequest(MessageContext mc) throws PogoException {
        IXTSLogger tmp_audit_logger = null;
        // The raw envelope is read and turned into XML only when this audit flag is on.
        if (XTSAuditLoggerManager.getInstance().isEnabled[4][1]) {
            // get the original soap envelop from message context
            BIBusEnvelope soapEnv = (BIBusEnvelope) mc.getProperty(
                    m_request_root_name + ".envelope");
            tmp_audit_logger = XTSAuditLoggerManager.getInstance().getLogger(4, 1);
            if (tmp_audit_logger != null) {
                tmp_audit_logger.log(null, 2, "Raw Request From Dispatcher: "
                        + soapEnv.getEnvelope().asXML(),
                                                                             null, null);
            }

        }
        // build bus request
        IXTSLogger tmp_perf_logger = null;
        // This timer covers the conversion from the SOAP envelope up to generating the
        // environment. It is stopped once the environment exists.
        if (XTSPerfLoggerManager.getInstance().isEnabled[4][0]) {
            tmp_perf_logger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
            if (tmp_perf_logger != null) {
                tmp_perf_logger.log(null, 6,
                        getClass().getName(),
                                        "handleRequest", "Start convert bus request to xts format");
                tmp_perf_logger.starttimer();
            }

        }

        // get the original soap envelop from message context
        BIBusEnvelope soapEnv = (BIBusEnvelope) mc.getProperty(m_request_root_name + ".envelope");

        // The bus helper is built from the envelope and the "path_info" property.
        XTSBusHelper busHelper = null;
        try {
            // create new bus helper to handle the request
            String paramString = (String) mc.getProperty("path_info");
            busHelper = new XTSBusHelper(
                soapEnv, paramString);
        } catch (XTSException e) {
            // copy the original soap header
            Element originalSoapHdr = soapEnv.getHeader();
            if (originalSoapHdr != null) {
                originalSoapHdr = originalSoapHdr.createCopy();
                originalSoapHdr.detach();
            }
            // There is no environment yet, so the default locale is used and 11 fills the SOAP
            // version slot that busHelper would supply. The return skips env.cleanup because env
            // was never created.
            setErrorResponse(mc, e, 11,
                    Locale.getDefault(),
                             originalSoapHdr);
            return;
        }

        // generate xts environment
        XTSEnvironment env = busHelper.generateEnv("CRN");

        // audit bus request
        IXTSLogger logger = null;
        // logger is reused for the response audit further down. If it stays null here, the
        // response is not audited.
        if (XTSAuditLoggerManager.getInstance().isEnabled[3][1]) {

            logger = XTSAuditLoggerManager.getInstance().getLogger(3, 1);
            if (logger != null) {
                logger.log(env, 2, soapEnv.getEnvelope().asXML(),
                           null, null);
            }
        }

        if (tmp_perf_logger != null) {
            tmp_perf_logger.stoptimer();
            tmp_perf_logger.log(env, 1,
                    getClass().getName(),
                                "handleRequest", "Completed convert bus request to xts format");
        }

        // The trace messages written here and after setOutputResponse bracket the whole
        // processing. Both use this one logger.
        IXTSLogger tmp_trace_logger = null;
        if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {
            tmp_trace_logger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
            if (tmp_trace_logger != null) {
                tmp_trace_logger.log(env, 4, "XTSDispatcherRequestHandler",
                               null, null);
            }
        }

        // log the dispatcher request
        IXTSLogger tmp_logger = null;
        if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {
            tmp_logger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
            if (tmp_logger != null) {
                tmp_logger.log(env, 8, "dispatcher request: "
                        + soapEnv.getEnvelope().asXML(),
                                                                                null, null);
            }
        }

        // The finally block runs env.cleanup on every exit after this point, including the early
        // return on a morphlet failure.
        try {

            // call morphlet to process the request
            Document dispatcherRequest = busHelper.getInputDoc();

            DispatcherOutput dOutput = null;
            try {
                dOutput = executeMorphlet(env, dispatcherRequest);

            } catch (XTSException e) {
                // clean-up and report the exception
                Element setSoapHeaderParam = removeSetSoapHeaderFromOutputSpec(dispatcherRequest);
                Element soapHeader = null;
                if (setSoapHeaderParam != null) {
                    soapHeader = setSoapHeaderParam.element("Header");
                    if (soapHeader != null) {
                        soapHeader.detach();
                    }
                }
                setErrorResponse(mc, e, busHelper.getSoapVersion(),
                        env.getLocale(), soapHeader);
                return;
            }
            // populate output response
            tmp_perf_logger = null;
            if (XTSPerfLoggerManager.getInstance().isEnabled[4][0]) {
                tmp_perf_logger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
                if (tmp_perf_logger != null) {
                    tmp_perf_logger.log(env, 6,
                            getClass().getName(),
                                        "handleRequest", "Start send output to dispatcher");
                    tmp_perf_logger.starttimer();
                }
            }

            // log the bus response appended with mime attachments
            if (XTSAuditLoggerManager.getInstance().isEnabled[3][1]) {
                // The envelope is null when the output spec has no output element, no parts, or an
                // empty first part.
                if (dOutput.m_oBIBusEnveope != null) {
                    if (logger != null) {
                        logger.log(env, 3,
                                dOutput.m_oBIBusEnveope.getAsDocument().asXML(),
                                        null, null);
                    }
                }
            }

            if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {
                if (dOutput.m_oBIBusEnveope != null) {
                    if (tmp_logger != null) {
                        tmp_logger.log(env, 8,
                                "dispatcher response: "
                                        + dOutput.m_oBIBusEnveope.getAsDocument().asXML(),
                                                                          null, null);
                    }
                }
            }

            setOutputResponse(env, mc, dOutput);

            if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {
                if (tmp_trace_logger != null) {
                    tmp_trace_logger.log(env, 5, "XTSDispatcherRequestHandler", null, null);
                }
            }
            if (tmp_perf_logger != null) {
                tmp_perf_logger.stoptimer();
                tmp_perf_logger.log(env, 1,
                        getClass().getName(),
                                    "handleRequest", "Completed send output to dispatcher");
            }
        } finally {
            //clean up intermediate documents generated from morphlets
            env.cleanup();
        }
    }

    /**
     * <br>
     * This method is to generate <code>DispatcherOutput</code> from
     * the output spec of the processed request.
     */
    protected DispatcherOutput generateDispatcherOutput(XTSEnvironment env,
        Document inputdoc) throws XTSException {
        // If there is no output element, this object is returned with its headers, lists and
        // envelope all null. The caller must tolerate that.
        DispatcherOutput dOutput = new DispatcherOutput();
        try {
            Element outputElement = inputdoc.getRootElement().element(
                    "output");
            if (outputElement == null) {
                // no output element, nothing to send back
                return dOutput;
            }
            // get status code
            dOutput.m_sStatusCode = getStatusCodeFromOutputSpec(outputElement);
            // Headers are collected from every ProtocolHeader in document order. Repeated names
            // are appended, not replaced.
            dOutput.m_oHeaders = new InternetHeaders();

            // there can be multiple ProtocolHeader elements in OutputSpec
            List protocolHeaderList = outputElement.elements(XTSConstants.ELEM_NM_PROTOCOLHEADER);
            for (Iterator phIt = protocolHeaderList.iterator(); phIt.hasNext();) {
                Element protocolHeader = (Element) phIt.next();
                if (protocolHeader != null) {
                    // get the param elements in ProtocolHeader element.
                    List paramList = protocolHeader.elements(
                            XTSConstants.ELEM_NM_PARAM);
                    for (Iterator it = paramList.iterator(); it.hasNext();) {
                        Element paramElement = (Element) it.next();
                        if (paramElement != null) {
                            String paramName = paramElement.attributeValue("name");
                            String paramValue = paramElement.getText();
                            if (paramName != null && paramValue != null) {
                                if (!paramName.equals("setSoapHeader")) {
                                    dOutput.m_oHeaders.addHeader(paramName, paramValue);
                                }
                            }
                        }
                    }
                }
            }
            // remove the setSoapHeader parameter from bus response
            removeSetSoapHeaderFromOutputSpec(outputElement);

            // initialize cleanup list and attachment list to avoid null
            // exceptions at the time of clean up
            dOutput.m_oCleanupList = new ArrayList();
            // Both lists are created before any part is handled, because generateInputStream adds
            // to the cleanup list.
            dOutput.m_oAttactments = new ArrayList();

            // fixed MIME boundary string
            dOutput.m_sBoundaryString = "---=_MIME_BOUNDARY_Q739K9UU82UDLK73";
            dOutput.m_sStartParameter = null;

            // get all part elements
            List partElemList = outputElement.elements(XTSConstants.ELEM_NM_PART);
            int partCount = partElemList.size();
            // The first part becomes the bus envelope. Parts 2..n become attachment streams, in
            // document order.
            if (partCount > 0) {
                // extract first part as bi bus envelope
                handleFirstPart(
                        env, (Element) partElemList.get(0), dOutput);

                // add extra attachment streams
                for (int i = 1; i < partCount; i++) {
                    dOutput.m_oAttactments.add(
                        XTSOutputSpecUtils.generateInputStream(
                                 env, (Element) partElemList.get(i), true,
                                 dOutput.m_oCleanupList, null));
                }
            }
            // Generate set-cookie element
            String setCookies = dOutput.m_oHeaders.getHeader("Set-Cookie",
                                                                ",");
            // getHeader joins all Set-Cookie values with ","; it returns null when there are none.
            if (setCookies != null) {
                Element setCookieVars = XTSBusRequestUtil.createBusSetCookieElement(setCookies);

                // now if there were any SetCookies already in the envelope,
                // stick in the all our cookies as well
                if (setCookieVars != null) {
                    // New cookies are merged into an existing set-cookie element, or added under
                    // the session header when there is none.
                    if (dOutput.m_oBIBusEnveope == null) {
                        dOutput.m_oBIBusEnveope = new BIBusEnvelope();
                    }
                    Element origSetCookieVar = dOutput.m_oBIBusEnveope.getSetCookieVars();
                    if (null == origSetCookieVar) {
                        dOutput.m_oBIBusEnveope.getHdrSession().add(setCookieVars);
                    } else {
                        origSetCookieVar.appendContent(setCookieVars);
                    }
                }
            }
        } catch (XTSException e) {
            // Both failure types are reported under the same key, with the original exception kept
            // as the cause.
            throw new XTSException("request.outputfailed", e);
        } catch (SOAPException e) {
            throw new XTSException("request.outputfailed", e);
        }
        return dOutput;
    }

    private void handleFirstPart(
        XTSEnvironment env, Element partElem, DispatcherOutput dOutput)
        throws XTSException, SOAPException {

        // Check for entity header.
        Element entityHeaderElem = partElem.element(
                XTSConstants.ELEM_NM_ENTITYHEADER);
        // The entity header is optional; without it, only the body is taken from the first part.
        if (entityHeaderElem != null) {
            // Get param elements in entity header
            List paramElemList = entityHeaderElem.elements(
                    XTSConstants.ELEM_NM_PARAM);
            for (int i = 0; i < paramElemList.size(); i++) {
                Element paramElem = (Element) paramElemList.get(i);
                if (paramElem != null) {
                    String paramName = paramElem.attributeValue("name");
                    String paramValue = paramElem.getText();
                    if (paramName != null && paramValue != null) {
                        // Content-Length is not passed on as a header
                        if (!paramName.equals("Content-Length"))
                        {
                            dOutput.m_oHeaders.addHeader(paramName, paramValue);
                        }

                    }
                }
            }
        }

        // Create bi bus envelope from input stream.
        InputStream body = XTSOutputSpecUtils.generateInputStream(
                env, partElem, false, dOutput.m_oCleanupList,
                null);
        // When there is no body stream, m_oBIBusEnveope stays null.
        if (body != null)
            dOutput.m_oBIBusEnveope = new BIBusEnvelope(
                    body);

    }
}
