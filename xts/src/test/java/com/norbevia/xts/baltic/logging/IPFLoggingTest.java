/*
 * Routes the java.util.logging loggers Trace.xts, Audit.h13 and Trace.h13 into one shared
 * in-memory list. It then runs the /cm morphlets and filters that list by logger name to see what
 * each one wrote. Levels are switched on through ipf.log.level system properties. The Trace.xts
 * level is set before the processor starts. The two h13 levels are set around a single test and
 * cleared in its finally block, so later tests see them off.
 */
package com.norbevia.xts.baltic.logging;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IPF logging as FactoryDefault registers it (logging.class.trace/.audit/.performance and the log
 * function), written through the java.util.logging loggers of the indications stand-in.
 */
public class IPFLoggingTest
{
    /**
     * Filled by the handlers and cleared by run; every access synchronizes on the list itself,
     * because publish may be called from threads other than the test's.
     */
    private static final List<String> LINES = new ArrayList<String>();
    /**
     * Holds strong references to the configured loggers, because the LogManager keeps loggers only
     * weakly and a collected logger would come back without its handler.
     */
    private static final List<Logger> LOGGERS = new ArrayList<Logger>();

    @BeforeClass
    public static void start() throws Exception
    {
        for (String name : new String[] { "Trace.xts", "Audit.h13", "Trace.h13" })
        {
            Logger logger = Logger.getLogger(name);
            // Keeps the records away from the root logger's console handler, so only this list
            // receives them.
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler()
            {
                public void publish(LogRecord r) { synchronized (LINES) { LINES.add(r.getLoggerName() + ": " + r.getMessage()); } }
                public void flush() {}
                public void close() {}
            });
            LOGGERS.add(logger);
        }
        // The trace logger manager asks isEnabled once, when the processor starts.
        System.setProperty("ipf.log.level.Trace.xts", "10000");
        XTSTestSupport.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        XTSTestSupport.stop();
        System.clearProperty("ipf.log.level.Trace.xts");
    }

    /** Runs the morphlet and returns the lines of the named logger it wrote. */
    private static List<String> run(String morphlet, Document doc, String loggerName) throws Exception
    {
        // Lines from an earlier run are dropped first, so each call returns only what this
        // morphlet wrote.
        synchronized (LINES) { LINES.clear(); }
        XTSTestSupport.run(morphlet, doc);
        List<String> out = new ArrayList<String>();
        synchronized (LINES)
        {
            for (String line : LINES)
                if (line.startsWith(loggerName + ": "))
                    out.add(line);
        }
        return out;
    }

    @Test
    public void logFunctionWritesAuditAndTraceOnlyWhenTheirLevelIsOn() throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        // With no level property set for these loggers, the log function writes nothing and leaves
        // the logged element empty.
        assertEquals(new ArrayList<String>(), run("/cm/log.xts", doc, "Audit.h13"));
        assertEquals(new ArrayList<String>(), run("/cm/log.xts", doc, "Trace.h13"));
        assertEquals("", doc.getRootElement().elementText("logged"));

        // These levels are set after the processor has started, unlike Trace.xts, and the runs
        // below still write, so they take effect per call.
        System.setProperty("ipf.log.level.Audit.h13", "10000");
        System.setProperty("ipf.log.level.Trace.h13", "10000");
        try
        {
            List<String> audit = run("/cm/log.xts", XTSTestSupport.newRoot(), "Audit.h13");
            assertEquals(audit.toString(), 2, audit.size());
            // level 2 goes to the access logger, level 4 to the audit logger
            assertTrue(audit.get(0), audit.get(0).startsWith("Audit.h13: LogAuditAccessIndication ")
                    && audit.get(0).contains("level=\"40000\"") && audit.get(0).contains("operation=\"open\"")
                    && audit.get(0).contains("objectPath=\"/content/a\"") && audit.get(0).contains("status=\"Success\""));
            assertTrue(audit.get(1), audit.get(1).startsWith("Audit.h13: LogAuditIndication ")
                    && audit.get(1).contains("level=\"20000\"") && audit.get(1).contains("logData=\"kept\""));
            List<String> trace = run("/cm/log.xts", XTSTestSupport.newRoot(), "Trace.h13");
            assertEquals(trace.toString(), 1, trace.size());
            assertTrue(trace.get(0), trace.get(0).contains("LogTraceIndication") && trace.get(0).contains("level=\"10000\"")
                    && trace.get(0).contains("message=\"step one\"") && trace.get(0).contains("action=\"3\""));
        }
        finally
        {
            System.clearProperty("ipf.log.level.Audit.h13");
            System.clearProperty("ipf.log.level.Trace.h13");
        }
    }

    @Test
    public void logFunctionRefusesAnUnknownIndication() throws Exception
    {
        String msg = XTSTestSupport.failure("/cm/logbad.xts");
        // The failure message names the indication the morphlet asked for.
        assertTrue(msg, msg.contains("Debug.h13"));
    }

    @Test
    public void morphletRunWritesEngineTraceThroughTheIPFTraceLogger() throws Exception
    {
        List<String> trace = run("/cm/test.xts", XTSTestSupport.newRoot(), "Trace.xts");
        String all = trace.toString();
        assertTrue(all, all.contains("LogTraceIndication") && all.contains("component=\"xts\""));
        assertTrue(all, all.contains("message=\"<trace>append</trace>\""));
        assertTrue(all, all.contains("message=\"<trace>test</trace>\""));
    }
}
