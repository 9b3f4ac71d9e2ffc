package com.norbevia.xts.baltic.logging;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSVersions;
import com.norbevia.xts.logging.IXTSLogger;

/**
 * XTS Audit Access Logger which handles logging to the IPF
 */

public class IPFAuditAccessLogger implements IXTSLogger {
    /**
     * The component name and the parsed build number are fixed when the indication is created.
     */
    private static final String m_component = "xts";

    /**
     * A single indication is reused by every log call on this instance. Fields set in one call
     * stay in place until a later call overwrites them.
     */
    private LogAuditAccessIndication m_indication =  null;
    private LogTypedLogger m_logger = null;

    private static final String m_requestHeader = "<request>";
    private static final String m_requestFooter = "</request>";
    private static final String m_responseHeader = "<response>";
    private static final String m_responseFooter = "</response>";

    /**
     * Constructor.
     *
     *@param logger       IPF Logger
     *@param level        Level of this logger
     */
    public IPFAuditAccessLogger(LogTypedLogger logger, int level) {
        int nBldNum = 0;
        try {
            // Any parse failure, such as a non-numeric or null version, falls back to build number
            // 0, so the constructor never fails here.
            nBldNum = Integer.parseInt(
                    XTSVersions.getXTSMajorBldVersion());
        } catch (Exception e) {
            nBldNum = 0;
        }

        m_logger = logger;
        m_indication = new LogAuditAccessIndication(m_component, nBldNum);
        m_indication.setLevel(level);
    }

    /**
     * Implementation of log from IXTSLogger.
     *
     *@param env           Environment for log message.
     *@param operation     Type of operation.
     *@param status        Status of the log.
     *@param message       Message to logger.
     *@param extra         Extra string.
     */
    public void log(XTSEnvironment env, int operation, String status,
                              String message, String extra) {

        // With a null environment, the context IDs from the previous call on this instance are
        // logged again.
        if (env != null) {
            m_indication.setRequestID(env.getRequestContext());
            m_indication.setSessionID(env.getSessionContext());
            m_indication.setStepID(env.getStepContext());
            m_indication.setSubRequestID(env.getSubRequestContext());
        }

        // Codes 0 to 5 have their own names. Any other code is reported as "Request".
        m_indication.setOperation(getIPFOperation(operation));

        m_indication.setObjectType("PresentationService");
        // Object type and path are the same on every entry; the path is always empty.
        m_indication.setObjectPath("");

        m_indication.setStatus(getIPFStatus(status));

        // Requests and responses are wrapped in their own elements.
        StringBuffer msg = new StringBuffer();
        // Only codes 2 and 3 are wrapped; for example, "abc" with code 2 becomes
        // "<request>abc</request>". An unknown code is reported as "Request" but is not wrapped,
        // and the message text is not escaped.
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

        // The built text is stored as the error message whatever the status is.
        m_indication.setErrorMessage(msg.toString());

        m_logger.log(m_indication);
    }

    /**
     * Implementation of starttimer from IXTSLogger.
     */
    public void starttimer(){}

    /**
     * Implementation of stoptimer from IXTSLogger.
     */
    public void stoptimer() {}

    /**
     * Gets IPF Operation
     *
     *@param operation    Type of operation
     *@return         IPF operation
     */
    private String getIPFOperation(int operation) {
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

    /**
     * Gets IPF Status
     *
     *@param status       String type of status
     *@return         IPF status, <code>Success</code>, <code>Failure</code>
     *                or the given status.
     */
    private String getIPFStatus(String status) {
        // Comparison ignores case, so "SUCCESS" becomes "Success". Any other status is passed
        // through with its original casing.
        String xtsStatus = status.toLowerCase();

        if (xtsStatus.compareTo("success") == 0) {
            return "Success";
        }
        else if (xtsStatus.compareTo("failure") == 0) {
            return "Failure";
        }

        return status;
    }
}
