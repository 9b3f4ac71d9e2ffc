package com.norbevia.xts.interpreter.instructions.request;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSTestSupport;

import org.dom4j.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** protocol="XTS": a morphlet of the same engine, by name or through interface://. */
public class XtsRequestTest
{
    @BeforeClass
    public static void start() throws Exception { XTSTestSupport.start(); }

    @AfterClass
    public static void stop() throws Exception { XTSTestSupport.stop(); }

    @Test
    public void morphletGetsTheBodyAndGivesItsFirstPart() throws Exception
    {
        assertEquals("<reply>hi</reply>", ReqCall.result("<call protocol='XTS' href='/req/xtsop.xts'><body><ask>hi</ask></body></call>"));
    }

    @Test
    public void interfaceTargetRunsTheOperationsMorphlet() throws Exception
    {
        assertEquals("<reply>by interface</reply>",
            ReqCall.result("<call protocol='XTS' href='interface://req/xiface'><body><x:ask xmlns:x='urn:req:xts'>by interface</x:ask></body></call>"));
    }

    @Test
    public void morphletWithoutPartGivesAnEmptyResult() throws Exception
    {
        // A morphlet that produces no part gives an empty result, not a fault.
        assertEquals("", ReqCall.result("<call protocol='XTS' href='/req/nopart.xts'/>"));
    }

    @Test
    public void xmlPartGivesTheFirstPartAsReplyAndTheSecondAsAttachment() throws Exception
    {
        Document doc = ReqCall.run("<call protocol='XTS' href='/req/xtsop.xts' option='xml-part'><body><ask>hi</ask></body></call>");
        assertEquals("hi", doc.valueOf("/root/output/reply"));
        assertEquals("attached text", ReqCall.output);
    }
}
