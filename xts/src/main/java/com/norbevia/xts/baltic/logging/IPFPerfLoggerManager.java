/*
 * Hands out performance loggers, all backed by one shared "Perf.xts" typed logger, and maps XTS
 * levels 0 to 4 onto IPF levels 50000 down to 10000.
 */
package com.norbevia.xts.baltic.logging;

import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.IXTSLoggerManager;
import com.norbevia.xts.logging.XTSLoggingException;

/**
 * IPFPerfLoggerManager manages the LogPerf Log
 */
public class IPFPerfLoggerManager 
                        implements IXTSLoggerManager {

    /**
     * Only area 0 exists, so any other area makes isEnabled and getLogger throw
     * ArrayIndexOutOfBoundsException.
     */
    private LogTypedLogger[] m_perfLoggers = null;

    public IPFPerfLoggerManager() {
        m_perfLoggers = new LogTypedLogger[1];

        m_perfLoggers[0] = LogTypedLogger.getInstance("Perf.xts",
                LogPerfIndication.class);
    }

    public boolean isEnabled(int level, int area) throws XTSLoggingException {

        return m_perfLoggers[area].isEnabled(getIPFLevel(level));
    }

    /**
     * Each call builds a new IPFPerfLogger with its own execution counter, so timers are not
     * shared between callers. For example, level 2 gives IPF level 30000.
     */
    public IXTSLogger getLogger(int level, int area) throws XTSLoggingException {

        return new IPFPerfLogger(m_perfLoggers[area], getIPFLevel(level));
    }

    /** Maps an XTS logging level to the IPF level. */
    private int getIPFLevel(int level) {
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
