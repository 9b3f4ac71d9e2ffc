package com.norbevia.xts.baltic.request;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.request.IXTSRequestInstruction;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSAuditLoggerManager;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.xmlutil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * A request instruction that makes a Content Manager service request.
 */
public final class XTSCMRequest extends AXTSInstruction implements
        IXTSRequestInstruction {

    /**
     * Service name used in error messages.
     */
    private static final String ERR_CM = "Content Manager"; //$NON-NLS-1$

    /**
     * Identifier for this instruction.
     */
    private String m_sIdentifier = null;

    private String m_cmURL = null;

    private static final int ENVELOPE_BUFFER_SIZE = 4096;
    private static final int ENVELOPE_READ_SIZE = 1024;

    /**
     * Href prefix for Content Manager requests.
     */
    public static final String REQUEST_HREF_CM = "cm://"; //$NON-NLS-1$

    /**
     * Connection name used in error messages.
     */
    public static final String CM_CM = "cm"; //$NON-NLS-1$

    public static final String ATT_NM_PREXSLT = "prexslt"; //$NON-NLS-1$

    public static final String ATT_NM_POSTXSLT = "postxslt"; //$NON-NLS-1$

    /**
     * Returns the name that identifies this instruction
     */
    public String getIdentifier() {
        return m_sIdentifier;
    }

    /**
     * Initialize this instruction.
     * 
     * @param env
     *            the XTS environment associated with this instruction
     * @param sIdentifier
     *            the name that identifies this instruction
     * @param instAtts
     *            a map containing the attributes that further qualify this
     *            instruction
     * @param instParams
     *            a map containing the parameters that further qualify this
     *            instruction
     */
    public void initialize(XTSEnvironment env, String sIdentifier, Map instAtts,
            Map instParams) throws XTSInstructionException {
        m_sIdentifier = sIdentifier;
        m_cmURL = PropertiesManager.getInstance().getProperty(
                "cm.url"); //$NON-NLS-1$
    }

    /**
     * Terminate the provider. Nothing to do in this version.
     */
    public void terminate() throws XTSInstructionException {
        // nothing to do
    }

    /**
     * Return boolean indicating whether this provider is initialized
     */
    public boolean isInitialized() {
        return (m_sIdentifier != null);
    }

    /**
     * Execute the instruction.
     * 
     * @return the result of the Content Manager request
     */
    public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts,
            Map instParams, Reader body) throws XTSInstructionException {
        boolean includeEnvelope = false;

        String responseEnvelope = UXTSInstructionUtils.getParameter(
                "responseEnvelope", instParams); //$NON-NLS-1$
        // Only the exact lowercase string "true" turns the envelope on. "TRUE", "yes" or a missing
        // parameter all leave it off.
        if ((responseEnvelope != null)
                && (responseEnvelope.equals("true") == true)) { //$NON-NLS-1$
            includeEnvelope = true;
        }

        return handleCMRequest(env, instAtts, instParams, body, includeEnvelope);
    }

    /**
     * Handles Content Manager requests. The request body is optionally
     * transformed by the prexslt template before it is sent.
     * 
     * @param env
     *            the XTS environment for this request
     * @param instAtts
     *            a map containing the attributes that further qualify this
     *            instruction.
     * @param instParams
     *            a map containing the parameters that further qualify this
     *            instruction.
     * @param body
     *            Either a user specified body or parameter substitution XML
     * @param includeEnvelope
     *            whether the response envelope is included in the result
     * @return the result of executing this instruction
     * 
     */
    private IXTSInstructionResult handleCMRequest(XTSEnvironment env,
            Map instAtts, Map instParams, Reader body, boolean includeEnvelope)
            throws XTSInstructionException {
        MsgBodyGenerator bodyGenerator;

        // get the prexslt attribute
        String prexslt = UXTSInstructionUtils.getParameter(ATT_NM_PREXSLT,
                instParams);
        // An empty prexslt counts as absent, so the body is sent untransformed through
        // ReaderXSLTMsgBodyGenerator.
        if ((prexslt != null) && (prexslt.length() > 0)) {

            // apply the prexslt transform
            ByteArrayIOStream requestBody = 
                new ByteArrayIOStream(ENVELOPE_BUFFER_SIZE);

            IXTSLogger pLogger = null;
            if (XTSPerfLoggerManager.getInstance().isEnabled[1][0])
            {
                pLogger = XTSPerfLoggerManager.getInstance().getLogger(
                        1, 0);
                if (pLogger != null) {
                    pLogger.log(env, 6, getClass().getName(),
                            "handleCMRequest", "sub-timer: start pre-transform");
                    pLogger.starttimer();
                }
            }
            
            CMTemplate cmTemplate;
            try {
                Map atts = new HashMap();
                atts.put("xslt", prexslt); //$NON-NLS-1$
                URIResolver uriResolver = (URIResolver) instParams
                        .get("uriResolver"); //$NON-NLS-1$
                if (uriResolver != null) {
                    atts.put("urlResolver", //$NON-NLS-1$
                            uriResolver);
                }

                CMTemplate temp = null;

                String cache = (String) instAtts
                        .get("cache"); //$NON-NLS-1$
                // Only the value "false" builds a private, uncached template. A missing cache
                // attribute or any other value takes the template from CMTemplateFactory.
                if (cache != null) {
                    if (cache.equals("false")) { //$NON-NLS-1$
                        temp = new CMTemplate();
                        temp.initialize(env, atts);
                    } else {
                        temp = (CMTemplate) CMTemplateFactory.getInstance()
                                .getObject(env, atts);
                    }
                } else {
                    temp = (CMTemplate) CMTemplateFactory.getInstance()
                            .getObject(env, atts);
                }

                cmTemplate = temp;

                // The factory path can yield null. That case is reported with the same message as
                // a cache failure.
                if (cmTemplate == null) {
                    String[] args = { prexslt };
                    throw new XTSInstructionException(
                            "instruction.request.cmtemplatefailed", //$NON-NLS-1$
                            args);
                }

                // set source (body request)
                StreamSource source = new StreamSource(body);
                
                StreamResult result = 
                    new StreamResult(requestBody);
                cmTemplate.execute(env, source, result, 
                        "UTF-8", "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$

                // The transform output is buffered in full. It carries its own XML declaration, so
                // no default XML header is prepended.
                bodyGenerator = new ByteArrayIOStreamXSLTMsgBodyGenerator(
                        requestBody,
                        false);
            } catch (XTSCacheException e) {
                // A cache failure while obtaining the template is reported as a template failure
                // for this prexslt.
                String[] args = { prexslt };
                throw new XTSInstructionException(
                        "instruction.request.cmtemplatefailed", //$NON-NLS-1$
                        args, e);
            }
            if (pLogger != null) {
                pLogger.stoptimer();
                pLogger.log(env, 1, getClass().getName(),
                        "handleCMRequest", "sub-timer: done pre-transform");
            }
            
        } else {
            // Without a transform, the Reader is not read here. It is consumed only when the
            // connection writes the body.
            bodyGenerator = new ReaderXSLTMsgBodyGenerator(body);
        }

        if (XTSAuditLoggerManager.getInstance().isEnabled[3][1]) {
            try {
                IXTSLogger logger = 
                    XTSAuditLoggerManager.getInstance().getLogger(
                        3,
                        1);
                if (logger != null) {
                    // buffer the body so it can be logged and still sent
                    ByteArrayIOStream bio = new ByteArrayIOStream(ENVELOPE_BUFFER_SIZE);
                    // This drains the current generator. For the reader-based generator, the
                    // Reader is exhausted after this call, so the buffered copy must replace it
                    // before sending.
                    bodyGenerator.writeBody(bio);
                    logger.log(env, 2, new String(bio
                            .toByteArray(), "UTF-8"), null, null); //$NON-NLS-1$
                    // The header is already in bio because the first generator wrote it. Passing
                    // false keeps the sent body from carrying the header twice.
                    bodyGenerator = 
                        new ByteArrayIOStreamXSLTMsgBodyGenerator(bio, false);
                }
            }
            catch (IOException e) {
                throw new XTSInstructionException(
                        "instruction.failedtocopyreader", e); //$NON-NLS-1$
            }            
        }
        
        ServerConnection con = 
            sendBusEnvelope(env, bodyGenerator, instAtts, instParams);

        // On success the open connection passes to the result. This method does not release it.
        return new XTSCMResult(env, con, instAtts, instParams, includeEnvelope);
    }

    private IXTSInstructionResult handleCMQueryRequest(XTSEnvironment env,
            Map instAtts, Map instParams, Reader body)
            throws XTSInstructionException {
        throw new UnsupportedOperationException("Coming soon to a theater near you!");
    }

    /**
     * Sends the request body to the Content Manager service over a dispatcher
     * connection.
     * 
     * @param env
     *            the XTS environment for this request
     * @param bodyGenerator
     *            the body of the request to be sent to the CM service
     * @param instAtts
     *            attributes for this instruction
     * @param instParams
     *            parameters for this instruction
     * @return the connection on which the request was sent
     * @throws XTSInstructionException
     *             if no connection is available or the request fails
     */
    private ServerConnection sendBusEnvelope(
            XTSEnvironment env,
            MsgBodyGenerator bodyGenerator,
            Map instAtts,
            Map instParams) throws XTSInstructionException {

        // get a bus protocol connection
        ServerConnection conn = DispatcherConnectionManager
                .getContentManagerConnection();
        // No connection is available, so the error names the "cm" connection and nothing is sent.
        if (conn == null) {
            String[] args = { CM_CM };
            throw new XTSInstructionException(
                    "protocol.nobusconnection", args); //$NON-NLS-1$
        }

        try {
            // add the SOAPAction header
            String soapAction = UXTSInstructionUtils.getParameter(
                    "soapAction", instParams); //$NON-NLS-1$
            // A missing soapAction still sends the SOAPAction header, with an empty value.
            if (soapAction == null) {
                soapAction = ""; //$NON-NLS-1$
            }
            conn.setRequestHeader(
                    "SOAPAction", soapAction); //$NON-NLS-1$
            conn.addRequestHeader(
                    "Content-Type", //$NON-NLS-1$
                    "text/xml; charset=utf-8"); //$NON-NLS-1$
            conn.addRequestHeader("Connection", //$NON-NLS-1$
                    "Keep-Alive"); //$NON-NLS-1$
            // write the envelope
            conn.setRequestBodySource(bodyGenerator);

            IXTSLogger pLogger = null;
            if (XTSPerfLoggerManager.getInstance().isEnabled[1][0])
            {
                pLogger = XTSPerfLoggerManager.getInstance().getLogger(
                        1, 0);
                if (pLogger != null) {
                    pLogger.log(env, 6, getClass()
                            .getName(), "sendBusEnvelope",
                            "sub-timer: start connection-execute");
                    pLogger.starttimer();
                }
            }
            
            // This uses the URL captured once in initialize. Later property changes are not seen
            // until the instruction is initialized again.
            conn.sendRequest(m_cmURL);
            
            if (pLogger != null) {
                pLogger.stoptimer();
                pLogger.log(env, 1, getClass().getName(),
                        "sendBusEnvelope", "sub-timer: done connection-execute");
            }

            return conn;

        } catch (IOException e) {
            // The connection is released only on failure, because on success the caller takes
            // ownership of it.
            conn.release();
            String[] args = { ERR_CM };
            throw new XTSInstructionException(
                    "protocol.bus.requestfailed.prod", args, e); //$NON-NLS-1$
        }
    }

    /**
     * Writes a body that has already been produced into memory. Used both for prexslt output and
     * for the copy made for audit logging.
     */
    private class ByteArrayIOStreamXSLTMsgBodyGenerator implements
            MsgBodyGenerator {

        private ByteArrayIOStream envelope;

        private boolean writeDefaultXMLHeader;
        ByteArrayIOStreamXSLTMsgBodyGenerator(ByteArrayIOStream envelope, 
                boolean writeDefaultXMLHeader) {
            super();
            this.envelope = envelope;
            this.writeDefaultXMLHeader = writeDefaultXMLHeader;
        }

        /**
         * The body cannot be replayed, so the connection can send it once only.
         */
        public boolean rewind() {
            return false;
        }

        public void writeBody(OutputStream outputstream) throws IOException {
            if (writeDefaultXMLHeader)
                outputstream
                    .write(xmlutil.m_defaultXMLHeaderByte);
            // Only the first getBufSize() bytes of the backing array are valid. Bytes beyond that
            // are not part of the body.
            outputstream.write(envelope.getBuf(), 0, envelope.getBufSize());
        }
    }

    /**
     * Streams the caller's Reader as UTF-8 behind the default XML header. It holds no copy of the
     * body.
     */
    private class ReaderXSLTMsgBodyGenerator implements MsgBodyGenerator {

        private Reader envelope;

        ReaderXSLTMsgBodyGenerator(Reader envelope) {
            this.envelope = envelope;
        }

        /**
         * The Reader is consumed by writeBody, so the body cannot be rewound.
         */
        public boolean rewind() {
            return false;
        }

        /**
         * A second call writes only the header, because the Reader is already at end of input.
         */
        public void writeBody(OutputStream outputstream) throws IOException {
            // The header bytes go straight to the stream before the UTF-8 writer is created, so
            // they always precede the encoded body.
            outputstream.write(xmlutil.m_defaultXMLHeaderByte);
            outputstream.flush();
            BufferedWriter bufWriter = new BufferedWriter(
                    new OutputStreamWriter(outputstream, 
                            "UTF-8")); //$NON-NLS-1$
            // ENVELOPE_READ_SIZE is a count of chars, not bytes. Each read fills at most 1024
            // chars.
            char[] buf = new char[ENVELOPE_READ_SIZE];
            int bytesRead;
            for (bytesRead = 
                envelope.read(buf, 0, ENVELOPE_READ_SIZE); 
                bytesRead != -1;
                bytesRead = 
                    envelope.read(buf, 0, ENVELOPE_READ_SIZE)) {
                // bytesRead holds a char count from 0 to 1024, and -1 ends the loop.
                bufWriter.write(buf, 0, bytesRead);
            }
            // The writer is flushed rather than closed. Closing would close the caller's stream,
            // and without the flush the last chars would stay buffered and the body would be cut
            // short.
            bufWriter.flush();
        }
    }

}
