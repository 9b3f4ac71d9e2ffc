/*
 * Runs end-to-end tests against one processor that start brings up once before the tests and stop
 * terminates after them, all under the caller id XTSTestSupport.CALLER_ID. Most tests run a
 * morphlet from the test templates through XTSTestSupport.run or failure. They then check the
 * changed root document, the concatenated output parts, or the English message chain of the
 * failure. The remaining tests call XMLInputStreamToReader, RequiredCapabilities, the two Java
 * block classes and BasicTransformer directly. Two nested block classes supply a block whose class
 * initialisation throws and one that sleeps before emitting an append instruction.
 */
package com.norbevia.xts;

import static org.junit.Assert.*;

import com.norbevia.xts.blockprocessor.AXTSJavaBlock;
import com.norbevia.xts.capability.RequiredCapabilities;
import com.norbevia.xts.util.XMLInputStreamToReader;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dom4j.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine starts as XTSRunner2 starts it, runs a morphlet, and shows errors from the message table. */
public class EngineStartTest
{
    /**
     * Runs once before any test, so every test shares the same initialized processor instance.
     */
    @BeforeClass
    public static void start() throws Exception { XTSTestSupport.start(); }

    @AfterClass
    public static void stop() throws Exception { XTSTestSupport.stop(); }

    @Test
    public void runsAMorphletAndChangesTheDocument() throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        // run changes doc in place and returns only the text of the output parts under
        // root/output.
        String out = XTSTestSupport.run("/core/hello.xts", doc);
        // The input block's entity comes through XMLInputStreamToReader and xmlutil.outEntityReference.
        assertEquals("hello <world>", doc.getRootElement().element("greeting").getText());
        // The output is passed as the assertion message so a failure shows what was actually
        // produced.
        assertTrue(out, out.contains("<html>Hello</html>"));
    }

    @Test
    public void missingMorphletGivesTheSentenceFromTheMessageTable() throws Exception
    {
        String msg = XTSTestSupport.failure("/core/nosuch.xts");
        // A bare message key made only of lowercase letters and dots, such as a.b, would match, so
        // this proves the key was replaced by a sentence from the message table.
        assertFalse(msg, msg.matches("[a-z.]+"));
        assertTrue(msg, msg.contains("nosuch.xts"));
    }

    @Test
    public void instructionExceptionReachesTheCallerWithItsKey() throws Exception
    {
        // failure returns up to the last 10 localized messages of the chain, and the path given to
        // the failing instruction must survive into one of them.
        String all = XTSTestSupport.failure("/core/nodeop.xts");
        assertTrue(all, all.contains("/root/nothing"));
    }

    @Test
    public void entityReferencesAreKeptWhenAStreamIsReserialized() throws Exception
    {
        // The escaped text must come out escaped again rather than as x < y & z, which would no
        // longer be well-formed.
        Reader r = XMLInputStreamToReader.convert(new ByteArrayInputStream("<a t=\"1\">x &lt; y &amp; z</a>".getBytes("UTF-8")));
        StringWriter w = new StringWriter();
        r.transferTo(w);
        assertTrue(w.toString(), w.toString().contains("x &lt; y &amp; z"));
    }

    @Test
    public void characterReferencesStayEscapedWhenAStreamIsReserialized() throws Exception
    {
        // Character references are written back as the named entities &lt; and &amp;, so the
        // expected string is the same as in the previous test.
        Reader r = XMLInputStreamToReader.convert(new ByteArrayInputStream("<a>x &#60; y &#38; z</a>".getBytes("UTF-8")));
        StringWriter w = new StringWriter();
        r.transferTo(w);
        assertTrue(w.toString(), w.toString().contains("x &lt; y &amp; z"));
    }

    @Test
    public void capabilityExpressionGivesItsEnumValues()
    {
        // Both enumValue names appear in document order, joined by a comma; " b " is trimmed and
        // still listed although it sits under not.
        assertEquals("a,b", RequiredCapabilities.parseRequiredCapabilities(
            "<and><enumValue>a</enumValue><not><enumValue> b </enumValue></not></and>"));
    }

    @Test
    public void capabilityListWithABlankEntryNeedsEachListedCapability()
    {
        java.util.HashSet<String> caps = new java.util.HashSet<String>(java.util.Arrays.asList("a", "b"));
        // The blank entry between the commas adds no requirement, so a set holding a and b
        // satisfies it.
        assertTrue(new RequiredCapabilities(null, "a, ,b", true).hasCapabilities(caps));
        // However the entry "c a" is split, it names c, which the set lacks, so the check fails.
        assertFalse(new RequiredCapabilities(null, "c a,b", true).hasCapabilities(caps));
    }

    @Test
    public void messagesStayWholeUnderConcurrentFailingRuns() throws Exception
    {
        // The message from a single run is the reference; each of the 400 runs on 32 threads must
        // return exactly the same string.
        final String expected = XTSTestSupport.failure("/core/nodeop.xts");
        // Synchronized because worker threads add to it concurrently.
        final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
        ExecutorService pool = Executors.newFixedThreadPool(32);
        List<Future<?>> runs = new ArrayList<Future<?>>();
        for (int i = 0; i < 400; i++)
            runs.add(pool.submit(new Callable<Object>()
            {
                public Object call() throws Exception
                {
                    String msg = XTSTestSupport.failure("/core/nodeop.xts");
                    if (!msg.equals(expected))
                        wrong.add(msg);
                    return null;
                }
            }));
        // get waits for each run and rethrows any exception from it as an ExecutionException, so
        // every run has finished before the count is checked.
        for (Future<?> run : runs)
            run.get();
        pool.shutdown();
        assertEquals(wrong.toString(), 0, wrong.size());
    }

    @Test
    public void blocksThatOnlyDependOnEachOtherAreReportedAsACycle() throws Exception
    {
        String msg = XTSTestSupport.failure("/core/cycle.xts");
        assertTrue(msg, msg.contains("depend on each other in a cycle"));
    }

    @Test
    public void javaBlocksParseASaxSourceThatHasNoReader() throws Exception
    {
        final StringBuilder seen = new StringBuilder();
        org.xml.sax.helpers.DefaultHandler h = new org.xml.sax.helpers.DefaultHandler()
        {
            public void startElement(String u, String l, String q, org.xml.sax.Attributes a) { seen.append(q); }
        };
        // Each source carries only an InputSource with a character stream and no XMLReader, so the
        // block has to supply its own parser.
        new AXTSJavaBlock().execute(new javax.xml.transform.sax.SAXSource(new org.xml.sax.InputSource(new java.io.StringReader("<a/>"))),
            new javax.xml.transform.sax.SAXResult(h));
        new com.norbevia.xts.blockprocessor.AXTSNonCacheableJavaBlock().execute(new javax.xml.transform.sax.SAXSource(
            new org.xml.sax.InputSource(new java.io.StringReader("<b/>"))), new javax.xml.transform.sax.SAXResult(h));
        // firing is off by default, so nothing reaches the handler; the point is that parsing succeeds
        assertEquals("", seen.toString());
    }

    /** A JAVA block class whose static initialiser fails. */
    public static class BrokenBlock extends AXTSJavaBlock
    {
        /**
         * parseInt throws NumberFormatException during class initialisation, so the first use of
         * the class raises ExceptionInInitializerError.
         */
        static final int N = Integer.parseInt("broken");
    }

    @Test
    public void errorsInTheCauseChainAndNonSaxResultsKeepTheirWords() throws Exception
    {
        // ExceptionInInitializerError in the chain
        String msg = XTSTestSupport.failure("/core/javainit.xts");
        // The initialiser error deep in the cause chain must still produce its sentence, and the
        // output and input cases must produce the SAX-result sentence.
        assertTrue(msg, msg.contains("Block init failed to execute."));
        msg = XTSTestSupport.failure("/core/javaoutput.xts");
        assertTrue(msg, msg.contains("Only a SAX result is supported by this block."));
        msg = XTSTestSupport.failure("/core/javainput.xts");
        assertTrue(msg, msg.contains("Only a SAX result is supported by this block."));
    }

    /** A non-cacheable JAVA block that waits, then has the interpreter append its element to /root. */
    public static class SlowBlock extends com.norbevia.xts.blockprocessor.AXTSNonCacheableJavaBlock
    {
        /**
         * Markup placed inside the xts:append element, so it becomes the content appended to
         * /root.
         */
        private final String m_sAppend;

        /**
         * The default appends a single slow element, which the concurrency test counts.
         */
        public SlowBlock() { this("<slow/>"); }

        public SlowBlock(String append) { m_sAppend = append; }

        public void execute(javax.xml.transform.Source source, javax.xml.transform.Result result)
            throws com.norbevia.xts.blockprocessor.XTSBlockProcessorException
        {
            try
            {
                // The 300 ms pause makes two concurrent requests overlap inside the block.
                Thread.sleep(300);
                javax.xml.parsers.SAXParserFactory f = javax.xml.parsers.SAXParserFactory.newInstance();
                // Namespace awareness is needed so the xts prefix resolves to the namespace the
                // interpreter recognises.
                f.setNamespaceAware(true);
                org.xml.sax.XMLReader r = f.newSAXParser().getXMLReader();
                // The cast requires a SAXResult; any other result throws ClassCastException, which
                // the catch below wraps.
                r.setContentHandler(((javax.xml.transform.sax.SAXResult) result).getHandler());
                r.parse(new org.xml.sax.InputSource(new java.io.StringReader("<xts:sequence xmlns:xts='http://developer.norbevia.com/schemas/xts/'>"
                    + "<xts:append select='/root'>" + m_sAppend + "</xts:append></xts:sequence>")));
            }
            catch (Exception e)
            {
                // Every failure, including an interrupted sleep, is reported under the key
                // blkprocessor.executefailed with the original exception as cause.
                throw new com.norbevia.xts.blockprocessor.XTSBlockProcessorException("blkprocessor.executefailed", e);
            }
        }
    }

    @Test
    public void javaBlockGivenAsSourceIsCompiledAndRuns() throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        XTSTestSupport.run("/core/javasource.xts", doc);
        // Exactly one compiled element means the block built from source ran once on this
        // document.
        assertEquals(1, doc.getRootElement().elements("compiled").size());
    }

    @Test
    public void nonCacheableJavaBlockRunsForTwoRequestsAtOnce() throws Exception
    {
        // Two threads let both requests enter the slow block at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<Document>> runs = new ArrayList<Future<Document>>();
        for (int i = 0; i < 2; i++)
            runs.add(pool.submit(new Callable<Document>()
            {
                public Document call() throws Exception
                {
                    Document doc = XTSTestSupport.newRoot();
                    XTSTestSupport.run("/core/javaslow.xts", doc);
                    return doc;
                }
            }));
        for (Future<Document> run : runs)
            assertEquals(1, run.get().getRootElement().elements("slow").size());
        pool.shutdown();
    }

    @Test
    public void upgradeStylesheetReadsItsRelativeInclude() throws Exception
    {
        // as ApplicationUtils.upgradeSystem builds it for system_upgrade.xslt
        StringWriter w = new StringWriter();
        // The stylesheet read from a string has no templates of its own, so <upgraded/> in the
        // output can only come from the relatively named include.
        new com.norbevia.xts.util.BasicTransformer(new javax.xml.transform.stream.StreamSource(new java.io.StringReader(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:include href='core/upgradeinc.xsl'/></xsl:stylesheet>")))
            .transform(new javax.xml.transform.stream.StreamSource(new java.io.StringReader("<system version='1'/>")),
                new javax.xml.transform.stream.StreamResult(w));
        assertTrue(w.toString(), w.toString().contains("<upgraded/>"));
    }
}
