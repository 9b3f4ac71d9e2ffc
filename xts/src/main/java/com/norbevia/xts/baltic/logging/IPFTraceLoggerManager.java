/*
 * Hands out trace loggers, all backed by one shared "Trace.xts" typed logger, and maps XTS levels
 * 0 to 4 onto IPF levels 50000 down to 10000.
 */
package com.norbevia.xts.baltic.logging;

import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.IXTSLoggerManager;
import com.norbevia.xts.logging.XTSLoggingException;

/**
 * IPFTraceLoggerManager manages the LogTraceIndication
 */
public class IPFTraceLoggerManager 
                            implements IXTSLoggerManager {

    /**
     * Only area 0 exists, so any other area throws ArrayIndexOutOfBoundsException in isEnabled and
     * getLogger.
     */
    private LogTypedLogger[] m_traceLoggers = null;

    public IPFTraceLoggerManager() {
        m_traceLoggers = new LogTypedLogger[1];

        m_traceLoggers[0] = LogTypedLogger.getInstance("Trace.xts",
                LogTraceIndication.class);
    }

    public boolean isEnabled(int level, int area) throws XTSLoggingException {

        return m_traceLoggers[area].isEnabled(getIPFLevel(level));
    }

    public IXTSLogger getLogger(int level, int area) throws XTSLoggingException {

        return new IPFTraceLogger(m_traceLoggers[area], getIPFLevel(level));
    }

    /** Maps an XTS logging level to the IPF level. */
    private int getIPFLevel(int level) {
        // Lower XTS levels give higher IPF numbers. Level 0 gives 50000, level 3 gives 20000, and
        // any level above 4 or below 0 falls to 10000.
        switch (level) {            

        case 0:
            return 50000;

        case 1:
            return 40000;

        case 2:
            return 30000;

        case 3:
            return 20000;

        case 4:
            return 10000;

        default:
            return 10000;

        }
    }
}
