/*
 * Runs morphlets through the engine and then inspects the root document: one whose failing
 * instruction is covered by a fault block, and one run twice, first on an environment set to mode
 * 1 and then through the ordinary helper, comparing what each r element holds.
 */
package com.norbevia.xts.interpreter.instructions;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSProcessor;
import com.norbevia.xts.XTSTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** faultBlock and testBlock on instructions, as a morphlet run by the engine uses them. */
public class FaultAndTestBlockTest
{
    @BeforeClass
    public static void start() throws Exception { XTSTestSupport.start(); }

    @AfterClass
    public static void stop() throws Exception { XTSTestSupport.stop(); }

    @Test
    public void faultBlockOutputStandsInForAFailedInstruction() throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        XTSTestSupport.run("/instr/faultblock.xts", doc);
        // the fault block saw the root copy with the fault XML added last
        assertEquals("fault", doc.valueOf("/root/r/handled/@last"));
    }

    @Test
    public void testBlockReplacesTheInstructionInTestModeOnly() throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        XTSEnvironment env = XTSTestSupport.newEnv("/instr/testblock.xts", Locale.ENGLISH);
        // With mode 1 set on this environment the r elements hold the canned results; the helper
        // run below, without it, gives the real ones.
        env.setMode(1);
        try
        {
            XTSProcessor.getInstance(XTSTestSupport.CALLER_ID).execute("/instr/testblock.xts", doc, env);
        }
        finally
        {
            // cleanup sits in finally so the environment built here is released even when execute
            // throws.
            env.cleanup();
        }
        assertEquals("[canned, canned]", names(doc));
        doc = XTSTestSupport.newRoot();
        XTSTestSupport.run("/instr/testblock.xts", doc);
        assertEquals("[real, real]", names(doc));
    }

    /** What each r holds: its first element's name, or its text. */
    private static String names(Document doc)
    {
        List<String> names = new ArrayList<String>();
        for (Object o : doc.selectNodes("/root/r"))
        {
            Element r = (Element) o;
            // An r with child elements is reported by its first child's name, an r without any by
            // its text, so both forms compare as one list string such as "[canned, canned]".
            names.add(r.elements().isEmpty() ? r.getText() : ((Element) r.elements().get(0)).getName());
        }
        return names.toString();
    }
}
