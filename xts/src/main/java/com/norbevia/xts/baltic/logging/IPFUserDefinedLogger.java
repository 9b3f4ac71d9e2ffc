/*
 * Turns a user-defined log request, given as a map of parameter names to string arrays, into a
 * typed audit or trace indication and hands it to a logger. `log` checks the indication and level
 * parameters and picks the log type from the indication's name. It then fetches that name's pair
 * of loggers, creating and caching the pair on first use, and stops if the chosen logger is not
 * enabled for the level. Otherwise it fills an indication object from the environment's context
 * IDs and the map and logs it. One shared instance, built when the class loads, holds the logger
 * cache and the build number.
 */
package com.norbevia.xts.baltic.logging;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSVersions;

import java.util.HashMap;
import java.util.Map;

/**
 * Used for logging user defined logs.
 */
public class IPFUserDefinedLogger
{
    /**
     * Keys looked up in paramMap; each value is expected to be a String array, and only its first
     * element is read.
     */
    private static final String PARAM_NAME_INDICATION = "indication";
    private static final String PARAM_NAME_LEVEL = "level";
    private static final String PARAM_NAME_OPERATION = "operation";
    private static final String PARAM_NAME_LOGDATA = "logData";
    private static final String PARAM_NAME_OBJECTTYPE = "objectType";
    private static final String PARAM_NAME_OBJECTPATH = "objectPath";
    private static final String PARAM_NAME_STATUS = "status";
    private static final String PARAM_NAME_ERRORMESSAGE = "errorMessage";
    private static final String PARAM_NAME_MESSAGE = "message";
    private static final String PARAM_NAME_ACTION = "action";
    private static final String PARAM_NAME_OBJECT = "object";
    
    /**
     * Log type derived from the indication name's prefix in getLogType.
     */
    private static final int TYPE_AUDIT = 0;
    private static final int TYPE_TRACE = 1;

    private static final String COMPONENT = "xts";
    
    /**
     * Built eagerly at class load, so the constructor parses the build version once for all
     * callers.
     */
    private static IPFUserDefinedLogger m_instance = new IPFUserDefinedLogger();

    /**
     * Maps an indication name to a two-element logger array, and access is guarded by locking on
     * this map. Slot 0 serves trace and audit levels up to 3, and slot 1 serves audit levels above
     * 3.
     */
    private HashMap m_Loggers = null;
    /**
     * Passed to every indication constructor; stays 0 when the major build version is not an
     * integer.
     */
    private int m_bldNum = 0;
    
    /**
     * Get instance of this class which is a singleton.
     * 
     * @return IPFUserDefinedLogger unique instance of this class 
     */
    public static IPFUserDefinedLogger getInstance()
    {
        return m_instance;
    }

    /**
     * Log with specific level and indication.
     * 
     * @param env current XTS environment
     * @param paramMap parameter map holding the log parameters
     * @exception throws XTSException
     */
    public void log (XTSEnvironment env, Map paramMap) throws XTSException
    {
        // A missing or empty indication or level is rejected with the parameter name and this
        // class's name as message arguments.
        String indication = getParameter(PARAM_NAME_INDICATION, paramMap);
        
        if (indication == null || indication.length() == 0)
        {
            String[] args = {PARAM_NAME_INDICATION, this.getClass().getName()};
            throw new XTSException("function.emptyparameter", args);
        }
           
        String sLevel = getParameter(PARAM_NAME_LEVEL, paramMap);
        if (sLevel == null || sLevel.length() == 0)
        {
            String[] args = {PARAM_NAME_LEVEL, this.getClass().getName()};
            throw new XTSException("function.emptyparameter", args);
        }

        // A non-numeric level falls back to 1, but numbers outside 1-5 are kept. For example, "7"
        // takes the above-3 branch and maps to 10000, while "0" takes the up-to-3 branch and also
        // maps to 10000.
        int level = 1;
        try
        {
            level = Integer.parseInt(sLevel);
        }
        catch (NumberFormatException nfe)
        {
            level = 1;
        }            

        // Unknown names throw here, before getLoggers runs, so no cache entry is ever made for
        // them.
        int logtype = getLogType(indication);    
        LogTypedLogger[] loggers = getLoggers(logtype, indication);  
        // Uses the same split at level 3 as the branches below, so for audit the logger checked is
        // the one that logs.
        if (isEnabled(loggers, level) == false)
        {
            return;
        }
        
        // Audit levels 1-3 produce an access indication carrying object type, path, status and
        // error message. Higher audit levels produce a plain audit indication with only operation
        // and log data. Trace uses slot 0 at any level.
        if (level <= 3)
        {
            if (logtype == TYPE_AUDIT)
            {
                logAuditAccessIndication(env, loggers[0], getIPFLevel(level), paramMap);
            }
            else if (logtype == TYPE_TRACE)
            {
                logTraceIndication(env, loggers[0], getIPFLevel(level), paramMap);
            }
        }
        else
        {
            if (logtype == TYPE_AUDIT)
            {
                logAuditIndication(env, loggers[1], getIPFLevel(level), paramMap);
            }
            else if (logtype == TYPE_TRACE)
            {
                logTraceIndication(env, loggers[0], getIPFLevel(level), paramMap);
            }
        }
    }

    private IPFUserDefinedLogger()
    {
        m_Loggers = new HashMap();
        try
        {
            // Parsed once here; a non-integer version leaves 0 rather than failing construction.
            m_bldNum = Integer.parseInt(XTSVersions.getXTSMajorBldVersion()); 
        }
        catch (NumberFormatException e) 
        {
            m_bldNum = 0;
        }
    } 
    
    private int getLogType (String indication) throws XTSException
    {
        // Matches "Audit" or "Audit.x" but not "AuditX", which falls through to the
        // invalid-indication error; "Trace" is matched the same way.
        if (indication.equals("Audit") || indication.startsWith("Audit."))
        {
            return TYPE_AUDIT;
        }
        else if (indication.equals("Trace") || indication.startsWith("Trace."))
        {
            return TYPE_TRACE;
        }
        else
        {
            String[] args = {indication};
            throw new XTSException ("logger.invalidindication", args);
        }
    }
           
    private LogTypedLogger[] getLoggers (int logtype, String indication)
    {
        // Lookup and insert happen under one lock, so concurrent first calls for the same name
        // create and store only one array.
        synchronized (m_Loggers)
        {
            LogTypedLogger[] loggers = (LogTypedLogger[])m_Loggers.get(indication);
            if (loggers == null)
            {
                loggers = createLoggers(logtype, indication);
                m_Loggers.put(indication, loggers);
            }
            return loggers;
        }
    }
    
    private LogTypedLogger[] createLoggers(int logtype, String indication)
    {
        if (logtype == TYPE_AUDIT)
        {
            // Slot 0 is the access logger and slot 1 the plain audit logger, matching the level
            // split in log and isEnabled.
            LogTypedLogger[] loggers = new LogTypedLogger[2];
            loggers[0] = LogTypedLogger.getInstance(indication, LogAuditAccessIndication.class);
            loggers[1] = LogTypedLogger.getInstance(indication, LogAuditIndication.class);
            return loggers;
        }
        else if (logtype == TYPE_TRACE)
        {
            LogTypedLogger[] loggers = new LogTypedLogger[2];
            loggers[0] = LogTypedLogger.getInstance(indication, LogTraceIndication.class);
            loggers[1] = LogTypedLogger.getInstance(indication, LogTraceIndication.class);
            return loggers;
        }
        else
        {
            // Not reached from log, since getLogType throws for any other type before this is
            // called.
            return null;
        }
    }

    private boolean isEnabled(LogTypedLogger[] loggers, int level)
    {
        // Same threshold as log: levels up to 3 check slot 0, higher levels check slot 1.
        if (level <= 3)
        {
            return loggers[0].isEnabled(getIPFLevel(level));
        }
        else
        {
            return loggers[1].isEnabled(getIPFLevel(level));
        }
    }
        
    /**
     * Maps user levels 1-5 to descending values, so level 1 gives 50000 and level 4 gives 20000.
     * Any other number, including 0 or negatives, gives 10000, the same as level 5.
     */
    private int getIPFLevel (int level)
    {
        switch (level)
        {
            case 1:
                return 50000;
            case 2:
                return 40000;
            case 3:
                return 30000;
            case 4:
                return 20000;
            case 5:
                return 10000;
            default:
                return 10000;
        }
    }

    private void logAuditIndication(XTSEnvironment env, LogTypedLogger logger, int ipflevel, Map paramMap)
    {
        // With a null environment the request, session, step and sub-request IDs are simply not
        // set.
        LogAuditIndication indication = new LogAuditIndication("xts", m_bldNum);
        indication.setLevel(ipflevel);
        if (env != null)
        {
            indication.setRequestID(env.getRequestContext());
            indication.setSessionID(env.getSessionContext());
            indication.setStepID(env.getStepContext());        
            indication.setSubRequestID(env.getSubRequestContext());
        }

        // Absent parameters become empty strings, so the indication's setters never receive null
        // for these fields.
        String operation = getParameter(PARAM_NAME_OPERATION, paramMap);
        if (operation == null)
            operation = "";
        indication.setOperation(operation);

        String logData = getParameter(PARAM_NAME_LOGDATA, paramMap);
        if (logData == null)
            logData = "";
        indication.setLogData(logData);
            
        logger.log(indication);
    }

    private void logAuditAccessIndication(XTSEnvironment env, LogTypedLogger logger, int ipflevel, Map paramMap)
    {
        LogAuditAccessIndication indication = new LogAuditAccessIndication("xts", m_bldNum);
        indication.setLevel(ipflevel);
        if (env != null)
        {
            indication.setRequestID(env.getRequestContext());
            indication.setSessionID(env.getSessionContext());
            indication.setStepID(env.getStepContext());        
            indication.setSubRequestID(env.getSubRequestContext());
        }
        
        // Operation and log data are read as in logAuditIndication; the four object fields after
        // them also default to empty strings.
        String operation = getParameter(PARAM_NAME_OPERATION, paramMap);
        if (operation == null)
            operation = "";
        indication.setOperation(operation);
        
        String logData = getParameter(PARAM_NAME_LOGDATA, paramMap);
        if (logData == null)
            logData = "";
        indication.setLogData(logData);
        
        String objectType = getParameter(PARAM_NAME_OBJECTTYPE, paramMap);
        if (objectType == null)
            objectType = "";
        indication.setObjectType(objectType);

        String objectPath = getParameter(PARAM_NAME_OBJECTPATH, paramMap);
        if (objectPath == null)
            objectPath = "";
        indication.setObjectPath(objectPath);

        String status = getParameter(PARAM_NAME_STATUS, paramMap);
        if (status == null)
            status = "";
        indication.setStatus(status);
        
        String errorMessage = getParameter(PARAM_NAME_ERRORMESSAGE, paramMap);
        if (errorMessage == null)
            errorMessage = "";
        indication.setErrorMessage(errorMessage);
        
        logger.log(indication);
    }

    private void logTraceIndication(XTSEnvironment env, LogTypedLogger logger, int ipflevel, Map paramMap)
    {
        // Fills only the message, object and action fields from the map, plus the context IDs when
        // env is present.
        LogTraceIndication indication = new LogTraceIndication("xts", m_bldNum);
        indication.setLevel(ipflevel);
        if (env != null)
        {
            indication.setRequestID(env.getRequestContext());
            indication.setSessionID(env.getSessionContext());
            indication.setStepID(env.getStepContext());        
            indication.setSubRequestID(env.getSubRequestContext());
        }
        
        String message = getParameter(PARAM_NAME_MESSAGE, paramMap);
        if (message == null)
            message = "";
        indication.setMessage(message);
        
        String object = getParameter(PARAM_NAME_OBJECT, paramMap);
        if (object == null)
            object = "";
        indication.setObject(object);

        // Action stays 0 when absent or empty, and also when not a byte. For example, "200"
        // exceeds 127, so parseByte throws and action becomes 0.
        byte action = 0;
        String sAction = getParameter(PARAM_NAME_ACTION, paramMap);
        if (sAction != null && sAction.length() > 0)
        {
            try
            {
                action = Byte.parseByte(sAction);
            }
            catch (NumberFormatException nfe)
            {
                action = 0;
            }
        }
        indication.setAction(action);
        
        logger.log(indication);        
    }
    
    private String getParameter(String name, Map paramMap)
    {
        // A value that is not a String array fails the cast with ClassCastException, and an empty
        // array fails on index 0. Only a missing key yields null.
        String[] values = (String[])paramMap.get(name);
        if (values == null)
            return null;
        return values[0];
    }
}
