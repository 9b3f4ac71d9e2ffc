/*
 * Maps an XTS logging level and area onto one of four shared typed loggers and onto the IPF level
 * scale. The constructor fills a 2x2 table once. isEnabled asks the chosen logger whether that IPF
 * level is on. getLogger wraps the same logger in a new audit access or audit logger set to that
 * level.
 */
package com.norbevia.xts.baltic.logging;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.IXTSLoggerManager;
import com.norbevia.xts.logging.XTSLoggingException;

/**
 * IPFAuditLoggerManager manages the LogAuditAccess and LogAudit Loggers
 */
public class IPFAuditLoggerManager 
                        implements IXTSLoggerManager {

    /**
     * The row is the area: 0 is the "Audit.xts" channel and 1 is "Audit.Other.xts.request". Column
     * 0 holds the access-indication logger and column 1 the audit-indication logger, so any area
     * other than 0 or 1 throws ArrayIndexOutOfBoundsException.
     */
    private LogTypedLogger[][] m_auditLoggers = null;

    public IPFAuditLoggerManager() {
        m_auditLoggers = new LogTypedLogger[2][2];

        m_auditLoggers[0][0] = LogTypedLogger.getInstance(
                "Audit.xts",
                LogAuditAccessIndication.class);

        m_auditLoggers[0][1] = LogTypedLogger.getInstance(
                "Audit.xts",
                LogAuditIndication.class);

        m_auditLoggers[1][0] = LogTypedLogger.getInstance(
                "Audit.Other.xts.request",
                LogAuditAccessIndication.class);

        m_auditLoggers[1][1] = LogTypedLogger.getInstance(
                "Audit.Other.xts.request",
                LogAuditIndication.class);
    }

    public boolean isEnabled(int level, int area) throws XTSLoggingException {

        // Levels up to 2 use the audit access logger, the rest the audit logger.
        if (level <= 2) {
            return m_auditLoggers[area][0].isEnabled(getIPFLevel(level, area));
        }
        else {
            return m_auditLoggers[area][1].isEnabled(getIPFLevel(level, area));
        }
    }

    /**
     * Example: level 1 in area 1 gives an IPFAuditAccessLogger on m_auditLoggers[1][0] at 40000.
     * Level 3 in area 0 gives an IPFAuditLogger on m_auditLoggers[0][1] at 20000.
     */
    public IXTSLogger getLogger(int level, int area) throws XTSLoggingException {

        if (level <= 2){
            return new IPFAuditAccessLogger(
                    m_auditLoggers[area][0], getIPFLevel(level, area));
        }
        else {
            return new IPFAuditLogger(
                    m_auditLoggers[area][1], getIPFLevel(level, area));
        }
    }

    /** Maps an XTS logging level to the IPF level. */
    private int getIPFLevel(int level, int area) {
        // The area is ignored, and any level above 4 or below 0 falls to 10000. A negative level
        // is still routed to the access column, because it is not above 2.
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
