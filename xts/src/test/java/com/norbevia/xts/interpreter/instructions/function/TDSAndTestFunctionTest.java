package com.norbevia.xts.interpreter.instructions.function;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSTestSupport;


import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tdsRequest and test functions, as registered in FactoryDefault, run in morphlets. */
public class TDSAndTestFunctionTest
{
    @BeforeClass
    public static void start() throws Exception { XTSTestSupport.start(); }

    @AfterClass
    public static void stop() throws Exception { XTSTestSupport.stop(); }

    @Test
    public void tdsSetGetDeleteWithAndWithoutMap() throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        XTSTestSupport.run("/cm/tds.xts", doc);
        Element got = doc.getRootElement().element("got"), after = doc.getRootElement().element("after");
        assertEquals("blue", got.elementText("v"));
        assertEquals("2", got.elementText("m"));
        assertEquals("", got.elementText("other"));   // another session does not see it
        assertEquals("", got.elementText("unknown")); // get of an unknown name gives empty text
        assertEquals("", after.elementText("v"));     // delete removed it
        assertEquals("", after.elementText("x"));     // starts-with delete of "a." took a.x
        assertEquals("3", after.elementText("b"));    // and left b
    }

    @Test
    public void tdsUnknownActionIsRefused() throws Exception
    {
        String msg = XTSTestSupport.failure("/cm/tdsbad.xts");
        assertTrue(msg, msg.contains("parameter action of function"));
    }

    @Test
    public void testFunctionReturnsItsText() throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        XTSTestSupport.run("/cm/test.xts", doc);
        assertEquals("Hello world!", doc.getRootElement().elementText("said"));
    }
}
