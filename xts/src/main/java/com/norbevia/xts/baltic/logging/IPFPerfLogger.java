package com.norbevia.xts.baltic.logging;

import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogResourceCounterSet;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSVersions;
import com.norbevia.xts.logging.IXTSLogger;

/**
 * XTS Performance Logger which handles logging to the IPF
 */

public class IPFPerfLogger implements IXTSLogger {
    private static final String m_component = "xts";

    private LogResourceCounterSet m_counter = null;
    private LogPerfIndication m_indication =  null;
    private LogTypedLogger m_logger = null;

    /**
     *
     * Constructor.
     *
     *@param logger       IPF Logger
     *@param level        Level of this logger
     */
    public IPFPerfLogger(LogTypedLogger logger, int level) {
        int nBldNum = 0;
        try {
            // Any parse failure falls back to build number 0.
            nBldNum = Integer.parseInt(
                    XTSVersions.getXTSMajorBldVersion());
        } catch (Exception e) {
            nBldNum = 0;
        }

        m_logger = logger;
        // The counter set is attached to the indication once. starttimer and stoptimer only switch
        // it on and off.
        m_counter = new LogResourceCounterSet("Execution", null);
        // A single indication is reused by every log call. Fields from an earlier call stay until
        // they are overwritten.
        m_indication = new LogPerfIndication(m_component, nBldNum,
                m_counter);
        m_indication.setLevel(level);
    }

    /**
     * Implementation of starttimer from IXTSLogger.
     */
    public void starttimer(){
        m_counter.enableResourceCounter();
    }

    /**
     * Implementation of stoptimer from IXTSLogger.
     */
    public void stoptimer() {
        m_counter.disableResourceCounter();        
    }

    /**
     * Implementation of log from IXTSLogger.
     *
     *@param env           Environment for log message.
     *@param operation     Type of operation.
     *@param classname     Class name
     *@param methodname    Method name
     *@param description   Description of log message.
     */
    public void log(XTSEnvironment env, int operation, String classname,
                                         String methodname, String description) {

        // With a null environment, the context IDs from the previous call are logged again.
        if (env != null) {
            m_indication.setRequestID(env.getRequestContext());
            m_indication.setSessionID(env.getSessionContext());
            m_indication.setStepID(env.getStepContext());
            m_indication.setSubRequestID(env.getSubRequestContext());
        }

        m_indication.setClassId(classname);
        m_indication.setMethodId(methodname);
        m_indication.setLogData(description);

        // The operation name is stored in the status field.
        m_indication.setStatus(getIPFOperation(operation));
        // The timestamp is taken when log is called, in milliseconds since the epoch, not when the
        // timer was started.
        m_indication.setTime(System.currentTimeMillis());

        m_logger.log(m_indication);
    }

    /**
     * Gets IPF Operation
     *
     *@param operation    Type of operation
     *@return           IPF operation
     */
    private String getIPFOperation(int operation) {
        // Codes 0 to 6 have their own names. Code 7 and any unknown code are reported as "LOG".
        switch (operation) {
            case 0:
                return  "START";

            case 1:
                return "FINISH";

            case 2:
                return "ENTER";

            case 3:
                return "EXIT";

            case 4:
                return "CALL";

            case 5:
                return "RETURN";

            case 6:
                return "BEGIN";

            case 7:
            default:
                return "LOG";
        }
    }
}
