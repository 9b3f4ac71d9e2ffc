package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSProcessor;
import com.norbevia.xts.application.XTSApplicationManager;
import com.norbevia.xts.baltic.UXTSBusExceptionUtils;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSAuditLoggerManager;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.request.XTSBusHelper;
import com.norbevia.xts.request.XTSBusRequestUtil;
import com.norbevia.xts.util.SequenceReader;
import com.norbevia.xts.util.soaputil;
import com.norbevia.xts.util.xmlutil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * <code>
 * <p>
 * The bus request instruction, <a name="request">  &lt;request&gt; <p>
 * The target is taken from the instruction attributes and must start with bus://. Requests to bus://xts are run
 * as local morphlets, requests to bus://xts2/ are run as local morphlets from a body fragment, and all other
 * targets (cm, dispatcher) are sent as SOAP envelopes over a bus connection.
 * The parameter 'responseEnvelope' tells this instruction whether the SOAP envelope should be added
 * to the reply.
 *
 *      <dt>target</dt>
 *      <dd>The target URL<br>
 *          <b>attribute</b> : tp<br>
 *          <b>default value</b> : none<br>
 *      </dd>
 *      <dt>responseEnvelope</dt>
 *      <dd>BUS:// response should be enveloped<br>
 *          <b>attribute</b> : hidden - internal use only<br>
 *          <b>default value</b> : false<br>
 *          <b>allowed values</b> : true | false<br>
 *      </dd>
 *      <dt>soapAction</dt>
 *      <dd>SOAP action<br>
 *          <b>attribute</b> : hidden - internal use only<br>
 *      </dd>
 *      <dt>outputHeader</dt>
 *      <dd>Whether the SOAP header should be output<br>
 *          <b>default value</b> : false<br>
 *          <b>allowed values</b> : true | false<br>
 *      </dd>
 * </code>
 */

public final class XTSBusRequest extends AXTSInstruction implements IXTSRequestInstruction {

    /* buffer size used when copying the soap envelope to the connection */
    private static final int ENVELOPE_READ_SIZE = 1024;

    private static final String DUMMYROOT_ELEMENT_START = "<dummyroot>";
    private static final String DUMMYROOT_ELEMENT_END = "</dummyroot>";

    private static final String REQUEST_HREF_BIBUS = "bus://";

    private static final String BIBUS_CM = "cm";
    private static final String BIBUS_XTS = "xts";
    private static final String BIBUS_XTS2 = "xts2";
    private static final String BIBUS_DISPATCHER = "dispatcher";

    private static final String ERR_CM = "Content Manager";
    private static final String ERR_DISPATCHER = "Dispatcher";

    private String m_sIdentifier = null;
    private String m_cmURL = null;
    private String m_dispatcherURL = null;

    public String getIdentifier() {
        return m_sIdentifier;
    }

    /**
     * The bus URLs are read once here and reused for every execute call on this instance.
     */
    public void initialize(XTSEnvironment env, String identifier, Map instAtts, Map instParams)
        throws XTSInstructionException {
        m_sIdentifier = identifier;
        m_cmURL = PropertiesManager.getInstance().getProperty("cm.url");
        m_dispatcherURL = PropertiesManager.getInstance().getProperty("dispatcher.url");
    }

    public void terminate() throws XTSInstructionException {
    }

    public boolean isInitialized() {
        // The instruction counts as initialized once initialize has set a non-null identifier.
        return (m_sIdentifier != null);
    }

    public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts, Map instParams, Reader body)
        throws XTSInstructionException {

        // get target protocol and target
        String target = (String) instAtts.get("target");
        // A null or empty target is rejected before the prefix is stripped.
        if (target == null || target.length() == 0) {
            throw new XTSInstructionException("protocol.missingtarget");
        }

        boolean includeEnvelope = false;
        String responseEnvelope = UXTSInstructionUtils.getParameter("responseEnvelope", instParams);
        // Only the exact string "true" enables the envelope. "TRUE", "yes" or a missing parameter
        // leave it off.
        if (responseEnvelope != null && responseEnvelope.equals("true")) {
            includeEnvelope = true;
        }

        //Targets are dispatched as follows:
        // bus://xts and bus://xts/... -> handleXtsRequest()
        // bus://xts2/...              -> handleXTS2Request()
        // anything else (bus://cm, bus://dispatcher) -> handleBusRequest()

        target = target.substring(REQUEST_HREF_BIBUS.length());
        if (target.equals(BIBUS_XTS) || target.startsWith(BIBUS_XTS + "/")) {
            //it is  bus.request to xts morphlet
            return handleXtsRequest(env, target, instAtts, instParams, body, includeEnvelope);

        } else if (target.startsWith(BIBUS_XTS2 + "/")) {
            return handleXTS2Request(env, target, instAtts, instParams, body, includeEnvelope);

        }

        // Every other target ends up here, including unknown ones. sendBusEnvelope only opens a
        // connection for "cm" and "dispatcher" and throws protocol.nobusconnection for anything
        // else.
        return handleBusRequest(env, target, instAtts, instParams, body, includeEnvelope);
    }

    public IXTSInstructionResult handleXTS2Request(XTSEnvironment env, String target, Map instAtts, Map instParams,
        Reader body, boolean includeEnvelope) throws XTSInstructionException {

        Document inputDoc = null;
        Element dummyRootElem = null;
        boolean outputHeader = false;

        //remove xts2 from target path
        target = target.substring(BIBUS_XTS2.length());

        //Create the skeleton of the input document
        Element root = DocumentHelper.createElement("root");

        Element outputElement = DocumentHelper.createElement("output");
        Element protocolHeaderElement = DocumentHelper
            .createElement(com.norbevia.xts.output.XTSConstants.ELEM_NM_PROTOCOLHEADER);
        outputElement.add(protocolHeaderElement);
        root.add(outputElement);

        inputDoc = DocumentHelper.createDocument(root);
        //create input document by embedding body into it
        if (body != null) {
            // wrap the body in a dummy root element so that XML fragments can be parsed
            Reader readerWithFragmentSupport = new SequenceReader(new StringReader(DUMMYROOT_ELEMENT_START), body);
            // The body is wrapped in <dummyroot>...</dummyroot> so that a fragment with several
            // top-level elements, or none, still parses as one document.
            readerWithFragmentSupport = new SequenceReader(readerWithFragmentSupport, new StringReader(
                DUMMYROOT_ELEMENT_END));

            AXTSPoolObject reader = null;

            // acquire a pooled parser
            try {
                reader = XTSSAXReaderPool.getInstance().acquire();
            } catch (XTSException e) {
                Object[] args = {m_sIdentifier};
                throw new XTSInstructionException("protocol.xts.parsefailed", args, e);
            }

            try {
                dummyRootElem = ((SAXReader) reader.get()).read(new InputSource(readerWithFragmentSupport))
                    .getRootElement();
            } catch (Exception e) {
                Object[] args = {m_sIdentifier};
                throw new XTSInstructionException("protocol.xts.parsefailed", args, e);
            } finally {
                // The pooled reader is returned on both success and parse failure. It cannot be
                // null here because a failed acquire has already thrown.
                XTSSAXReaderPool.getInstance().put(reader);
            }
            // Only the content of the dummy root is appended under root, not the dummy element
            // itself.
            root.appendContent(dummyRootElem);
        }

        // add the system and processing options for the morphlet
        // from XTSApplicationManager

        Element systemElement = XTSApplicationManager.getInstance().searchSystemOptions(target);
        if (null != systemElement) {
            root.add(systemElement);
        }
        Element processingElement = XTSApplicationManager.getInstance().searchProcessingOptions(target);
        if (null != processingElement) {
            root.add(processingElement);
        }

        //build a new environment for the request
        XTSEnvironment requestEnv = new XTSEnvironment(env.getCallerID());
        requestEnv.setUserCapabilities(env.getUserCapabilities());

        // set the specified locale
        String lang = XTSBusRequestUtil.getRequestLang(inputDoc);
        Locale locale = XTSBusRequestUtil.getRequestLocale(inputDoc, lang, env.getLocale());
        requestEnv.setLocale(locale);
        requestEnv.setLookupList(XTSBusRequestUtil.getRequestLocaleLookupList(locale, lang != null && lang.length() > 0));

        // set the specified morphlet
        requestEnv.setMorphletName(target);

        // keep every mode flag of the caller except flag 4
        requestEnv.setMode(env.getMode() & ~4);

        String outputHeaderStr = UXTSInstructionUtils.getParameter("outputHeader", instParams);
        if (outputHeaderStr != null && outputHeaderStr.equals("true")) {
            outputHeader = true;
        }

        /* execute request */
        try {
            // The target still carries its leading slash, e.g. "xts2/app/m" gives "/app/m". The
            // same string was used above as the key for the system and processing option lookup.
            XTSProcessor.getInstance(env.getCallerID()).execute(target, inputDoc, requestEnv, true);
        } catch (XTSException e) {
            // The fault and the normal result both use the soapVer value 11, so the enveloping is
            // consistent on both paths.
            try {
                throw createBusException(e, requestEnv, 11, inputDoc, outputHeader, includeEnvelope);
            } finally {
                requestEnv.cleanup();
            }
        }

        return new XTSXtsBusResult(requestEnv, inputDoc, 11, includeEnvelope, outputHeader);
    }

    private IXTSInstructionResult handleBusRequest(XTSEnvironment env, String target, Map instAtts, Map instParams,
        Reader body, boolean includeEnvelope) throws XTSInstructionException {

        // copy out the request to a log
        if (XTSAuditLoggerManager.getInstance().isEnabled[3][1]) {
            StringBuffer buf = new StringBuffer();
            try {
                // Copying consumes the original reader, so body is replaced with the reader
                // returned by copyReader. The envelope sent below is that copy.
                body = UXTSInstructionUtils.copyReader(body, buf);
                IXTSLogger logger = XTSAuditLoggerManager.getInstance().getLogger(3, 1);
                if (logger != null) {
                    logger.log(env, 2, buf.toString(), null, null);
                }
            } catch (IOException e) {
                throw new XTSInstructionException("instruction.failedtocopyreader", e);
            }
        }

        // get the SOAPAction
        String soapAction = UXTSInstructionUtils.getParameter("soapAction", instParams);
        if (soapAction == null) {
            // When no soapAction parameter is given, an empty SOAPAction header is sent rather
            // than none.
            soapAction = "";
        }

        boolean outputHeader = false;
        String outputHeaderStr = UXTSInstructionUtils.getParameter("outputHeader", instParams);
        if (outputHeaderStr != null && outputHeaderStr.equals("true")) {
            outputHeader = true;
        }

        ServerConnection con = sendBusEnvelope(env, body, target, soapAction);
        return new XTSBusResult(env, con, target, includeEnvelope, outputHeader);
    }

    private ServerConnection sendBusEnvelope(XTSEnvironment env, final Reader envelope, String target, String soapAction)
        throws XTSInstructionException {

        ServerConnection conn = null;
        String url = null;

        if (BIBUS_CM.equals(target)) {
            conn = DispatcherConnectionManager.getContentManagerConnection();
            // The URLs come from the cm.url and dispatcher.url properties read in initialize. If
            // either property is missing, the matching target fails with protocol.nobusconnection.
            url = m_cmURL;

        } else if (BIBUS_DISPATCHER.equals(target)) {
            conn = DispatcherConnectionManager.getLocalDispatcherConnection();
            url = m_dispatcherURL;
        }

        if (conn != null && url != null) {

            try {
                conn.setRequestHeader("SOAPAction", soapAction);
                conn.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
                conn.addRequestHeader("Connection", "Keep-Alive");

                // write the body
                conn.setRequestBodySource(new MsgBodyGenerator() {
                    // The envelope Reader can be read only once, so the body cannot be regenerated
                    // for a resend.
                    public boolean rewind() {
                        return false;
                    }

                    public void writeBody(OutputStream os) throws IOException {
                        // output the xml header
                        os.write(xmlutil.m_defaultXMLHeaderByte);
                        // The XML header is written as raw bytes and flushed before the stream is
                        // wrapped in a UTF-8 writer, so it always comes before the envelope.
                        os.flush();

                        // output the soap envelope
                        BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        char buf[] = new char[ENVELOPE_READ_SIZE];

                        int bytesRead = envelope.read(buf, 0, ENVELOPE_READ_SIZE);
                        while (bytesRead != -1) {
                            bufWriter.write(buf, 0, bytesRead);
                            bytesRead = envelope.read(buf, 0, ENVELOPE_READ_SIZE);
                        }
                        // The writer is flushed but not closed, so the connection's stream is left
                        // open for the connection to manage.
                        bufWriter.flush();
                    }
                });

                IXTSLogger pLogger = null;
                if (XTSPerfLoggerManager.getInstance().isEnabled[1][0]) {
                    pLogger = XTSPerfLoggerManager.getInstance().getLogger(1, 0);
                    if (pLogger != null) {
                        pLogger.log(env, 6, this.getClass().getName(), "sendBusEnvelope",
                            "sub-timer: start connection-execute");
                        pLogger.starttimer();
                    }
                }

                conn.sendRequest(url);

                if (pLogger != null) {
                    pLogger.stoptimer();
                    pLogger.log(env, 1, this.getClass().getName(), "sendBusEnvelope",
                        "sub-timer: done connection-execute");
                }

                // On success the connection is handed to XTSBusResult, which then owns it. It is
                // released here only on failure.
                return conn;

            } catch (IOException e) {
                conn.release();
                String[] argsCM = {ERR_CM};
                String[] argsDISP = {ERR_DISPATCHER};
                // Only "cm" or "dispatcher" can reach this point, so any target other than cm is
                // reported as Dispatcher.
                String[] args = (target.equals(BIBUS_CM)) ? argsCM : argsDISP;
                throw new XTSInstructionException("protocol.bus.requestfailed.prod", args, e);
            }

        } else {
            String[] args = {target};
            throw new XTSInstructionException("protocol.nobusconnection", args);
        }
    }

    /*
     * Wrap the SOAP fault built from an XTSException in an XTSBusException. If outputHeader is set, the header is
     * taken from the output protocolHeader paramSet SOAP header when present; otherwise the bus fault's own SOAP
     * header is used if it has one.
     */
    private XTSBusException createBusException(XTSException e, XTSEnvironment env, int soapVer, Document doc,
        boolean outputHeader, boolean includeEnvelope) {

        StringReader faultReader = null;
        StringReader hdrReader = null;

        if (outputHeader) {

            // extract the protocol header if there is any
            // must look through the output protocolHeader/paramSet to find the SOAP header
            //
            Element outputEl = doc.getRootElement().element("output");
            if (outputEl != null) {
                List setSoapHdrList = com.norbevia.xts.output.XTSConstants.getProtocolHeaderParamSetSoapHeaderList(outputEl);
                // Only the first protocolHeader paramSet SOAP header is used. Any others are
                // ignored.
                if (setSoapHdrList.size() > 0) { // use the first one
                    Element setSoapHdrEl = (Element) setSoapHdrList.get(0);
                    Element soapHdr = setSoapHdrEl.element("Header");
                    if (soapHdr != null) {
                        hdrReader = new StringReader(soapHdr.asXML());
                    }
                }
            }
        }

        Element busFaultEnv = UXTSBusExceptionUtils.convertXTSExceptionToBusFault(e, soapVer, env.getLocale());

        // otherwise use the bus fault's SOAP header if it has one
        if (hdrReader == null) {
            // A header taken from the output protocolHeader takes precedence, so the fault's own
            // header is used only when none was found there.
            Element busFaultHdr = busFaultEnv.element(soaputil.getSOAPHeaderQName(soapVer));
            if (busFaultHdr != null) {
                hdrReader = new StringReader(busFaultHdr.asXML());
            }
        }
        // The fault envelope must contain a SOAP Body. A missing Fault only leaves faultReader
        // null.
        Element busSoapFault = busFaultEnv.element(soaputil.getSOAPBodyQName(soapVer)).element(
            soaputil.getSOAPFaultQName(soapVer));
        if (busSoapFault != null) {
            faultReader = new StringReader(busSoapFault.asXML());
        }

        return new XTSBusException("request.soapfault", faultReader, hdrReader, soapVer, includeEnvelope);
    }

    private IXTSInstructionResult handleXtsRequest(XTSEnvironment env, String target, Map instAtts, Map instParams,
        Reader body, boolean includeEnvelope) throws XTSInstructionException {

        // For the target "xts" this is "", and for "xts/a/b" it is "/a/b".
        String pathInfo = target.substring(BIBUS_XTS.length());

        XTSBusHelper busHelper = null;
        XTSEnvironment requestEnv = null;
        Document inputDoc = null;

        AXTSPoolObject reader = null;
        try {
            reader = XTSSAXReaderPool.getInstance().acquire();
        } catch (XTSException e) {
            throw new XTSInstructionException("protocol.xtsrequestfailed", e);
        }
        // get the BusHelper
        try {
            Element envelopeElem = ((SAXReader) reader.get()).read(new InputSource(body)).getRootElement();
            // The root element is detached from its parsed document before the reader goes back to
            // the pool, so XTSBusHelper holds a parentless element.
            envelopeElem.detach();
            busHelper = new XTSBusHelper(envelopeElem, pathInfo);
        } catch (DocumentException e) {
            throw new XTSInstructionException("protocol.xtsrequestfailed", e);
        } catch (XTSException e) {
            throw new XTSInstructionException("protocol.xtsrequestfailed", e);
        } finally {
            XTSSAXReaderPool.getInstance().put(reader);
        }

        boolean outputHeader = false;
        String outputHeaderStr = UXTSInstructionUtils.getParameter("outputHeader", instParams);
        if (outputHeaderStr != null && outputHeaderStr.equals("true")) {
            outputHeader = true;
        }

        // get the request environment from the bus helper
        requestEnv = busHelper.generateEnv(env.getCallerID());

        // keep every mode flag except flag 4
        requestEnv.setMode(requestEnv.getMode() & ~4);

        try {
            inputDoc = busHelper.getInputDoc();
            XTSProcessor.getInstance(env.getCallerID()).execute(requestEnv.getMorphletName(), inputDoc, requestEnv);
        } catch (XTSException e) {
            try {
                throw createBusException(e, requestEnv, busHelper.getSoapVersion(), inputDoc, outputHeader,
                    includeEnvelope);
            } finally {
                requestEnv.cleanup();
            }
        }
        // The result reads the output objects, and its release() cleans the environment up.
        return new XTSXtsBusResult(requestEnv, inputDoc, busHelper.getSoapVersion(), includeEnvelope, outputHeader);

    }

}
