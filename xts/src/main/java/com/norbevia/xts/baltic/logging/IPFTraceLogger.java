package com.norbevia.xts.baltic.logging;

import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSVersions;
import com.norbevia.xts.logging.IXTSLogger;

/**
 * XTS Trace Logger which handles logging to the IPF
 */

public class IPFTraceLogger implements IXTSLogger 
{
    private static final String m_component = "xts";

    /**
     * A single indication is reused by every log call. Fields from an earlier call stay until they
     * are overwritten.
     */
    private LogTraceIndication m_indication =  null;
    private LogTypedLogger m_logger = null;

    private static final String m_traceHeader = "<trace>";
    private static final String m_traceFooter = "</trace>";

    /**
     * Constructor.
     *
     *@param logger       IPF Logger
     *@param level        Level of this logger
     */
    public IPFTraceLogger(LogTypedLogger logger, int level) {
        int nBldNum = 0;
        try {
            // Any parse failure falls back to build number 0.
            nBldNum = Integer.parseInt(
                    XTSVersions.getXTSMajorBldVersion());
        } catch (Exception e) {
            nBldNum = 0;
        }

        m_logger = logger;
        m_indication = new LogTraceIndication(m_component, nBldNum);
        m_indication.setLevel(level);
    }

    /**
     * Implementation of starttimer from IXTSLogger.
     */
    public void starttimer(){
    }

    /**
     * Implementation of stoptimer from IXTSLogger.
     */
    public void stoptimer() {
    }

    /**
     * Implementation of log from IXTSLogger.
     *
     *@param env           Environment for log message.
     *@param operation     Type of operation.
     *@param tracemsg      Message to logger.
     *@param extra1        Extra String
     *@param extra2        Extra String
     */
    public void log(XTSEnvironment env, int operation, String tracemsg,
                              String extra1, String extra2) {

        // With a null environment, the context IDs from the previous call are logged again.
        if (env != null) {
            m_indication.setRequestID(env.getRequestContext());
            m_indication.setSessionID(env.getSessionContext());
            m_indication.setStepID(env.getStepContext());
            m_indication.setSubRequestID(env.getSubRequestContext());
        }

        // The traced object is always the component name, whatever the caller passes.
        m_indication.setObject(m_component);
        m_indication.setAction(getIPFOperation(operation));

        // Every message is wrapped; for example, "x" becomes "<trace>x</trace>". The text is not
        // escaped.
        StringBuffer msg = new StringBuffer();
        msg.append(m_traceHeader);
        msg.append(tracemsg);
        msg.append(m_traceFooter);

        m_indication.setMessage(msg.toString());
        m_logger.log(m_indication);
    }

    /**
     * Gets IPF Operation
     *
     *@param operation    Type of operation
     *@return           IPF operation
     */
    private byte getIPFOperation(int operation) {
        // Codes 0 to 7 map to the code plus one, for example 3 to 4. Code 8 and every unknown code
        // map to 11.
        switch (operation) {
            case 0:
                return 1;

            case 1:
                return 2;

            case 2:
                return 3;

            case 3:
                return 4;

            case 4:
                return 5;

            case 5:
                return 6;

            case 6:
                return 7;

            case 7:
                return 8;

            case 8:
                return 11;

            default:
                return 11;
        }
    }
}
