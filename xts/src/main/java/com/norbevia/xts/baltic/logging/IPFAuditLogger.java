package com.norbevia.xts.baltic.logging;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSVersions;
import com.norbevia.xts.logging.IXTSLogger;

/**
 * XTS Audit Logger which handles logging to the IPF
 */

public class IPFAuditLogger implements IXTSLogger {
    /**
     * The component name and the parsed build number are fixed when the indication is created.
     */
    private static final String m_component = "xts";

    /**
     * A single indication is reused by every log call on this instance. Values from an earlier
     * call stay until they are overwritten.
     */
    private LogAuditIndication m_indication =  null;
    private LogTypedLogger m_logger = null;

    private static final String m_requestHeader = "<request>";
    private static final String m_requestFooter = "</request>";
    private static final String m_responseHeader = "<response>";
    private static final String m_responseFooter = "</response>";

    /**
     *
     * Constructor.
     *
     *@param logger       IPF Logger
     *@param level        Level of this logger
     */
    public IPFAuditLogger(LogTypedLogger logger, int level) {
        int nBldNum = 0;
        try {
            // Any parse failure, such as a non-numeric or null version, falls back to build number
            // 0.
            nBldNum = Integer.parseInt(
                    XTSVersions.getXTSMajorBldVersion());
        } catch (Exception e) {
            nBldNum = 0;
        }

        m_logger = logger;
        m_indication = new LogAuditIndication(m_component, nBldNum);
        m_indication.setLevel(level);
    }

    /**
     *
     * Implementation of log from IXTSLogger.
     *
     *@param env           Environment for log message.
     *@param operation     Type of operation.
     *@param message       Message to logger.
     *@param extra1        Extra string.
     *@param extra2        Extra string.
     */
    public void log(XTSEnvironment env, int operation, String message,
                              String extra1, String extra2) {

        // With a null environment, the context IDs from the previous call are logged again.
        if (env != null) {
            m_indication.setRequestID(env.getRequestContext());
            m_indication.setSessionID(env.getSessionContext());
            m_indication.setStepID(env.getStepContext());
            m_indication.setSubRequestID(env.getSubRequestContext());
        }

        // Only the operation and the log data describe the entry; this logger has no status,
        // object type or object path.
        m_indication.setOperation(getIPFOperation(operation));

        // Requests and responses are wrapped in their own elements.
        StringBuffer msg = new StringBuffer();
        // Only codes 2 and 3 are wrapped; for example, "abc" with code 3 becomes
        // "<response>abc</response>". Other codes pass the message through unchanged.
        if (operation == 2) {
            msg.append(m_requestHeader);
            msg.append(message);
            msg.append(m_requestFooter);
        }
        else if (operation == 3) {
            msg.append(m_responseHeader);
            msg.append(message);
            msg.append(m_responseFooter);
        }
        else {
            msg.append(message);
        }

        m_indication.setLogData(msg.toString());
        m_logger.log(m_indication);
    }

    /**
     *
     * Implementation of starttimer from IXTSLogger.
     *
     */
    public void starttimer(){}

    /**
     *
     * Implementation of stoptimer from IXTSLogger.
     *
     */
    public void stoptimer() {}

    /**
     *
     * Gets IPF Operation
     *
     *@param operation    Type of operation
     *@return         IPF operation
     */
    private String getIPFOperation(int operation) {
        // Codes 0 to 5 have their own names. Any other code is reported as "Request".
        switch (operation) {
            case 0:
                return "StartService";

            case 1:
                return "StopService";

            case 2:
                return "Request";

            case 3:
                return "Response";

            case 4:
                return "Upgrade";

        case 5:
            return "Info";

        default:
            return "Request";
        }
    }
}
