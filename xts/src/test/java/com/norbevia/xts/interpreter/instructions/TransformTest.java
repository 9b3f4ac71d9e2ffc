/*
 * Runs morphlets that use the registered transforms over root documents built by
 * QueryAndNodeOpTest.doc, and checks the elements they write. Some tests expect a failure instead,
 * read either from XTSTestSupport.failure or from a caught XTSException. The long-run substitution
 * test drives StringSubstitutionReader directly, with no morphlet.
 */
package com.norbevia.xts.interpreter.instructions;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSTestSupport;

import java.util.Locale;
import java.util.zip.CRC32;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The registered transforms, as a morphlet run by the engine uses them. */
public class TransformTest
{
    @BeforeClass
    public static void start() throws Exception { XTSTestSupport.start(); }

    @AfterClass
    public static void stop() throws Exception { XTSTestSupport.stop(); }

    /**
     * Returns the document so that each test can read what the morphlet wrote into it.
     */
    private static Document run(String morphlet, String children) throws Exception
    {
        Document doc = QueryAndNodeOpTest.doc(children);
        XTSTestSupport.run(morphlet, doc);
        return doc;
    }

    @Test
    public void xsltBySrcWithParameterOverTheBodyAndOverANodelist() throws Exception
    {
        Element root = run("/instr/xslt.xts", "<body/><nodes/><data><d>1</d></data>").getRootElement();
        Element out = root.element("body").element("out");
        assertEquals("hello", out.attributeValue("p"));
        assertEquals("in", out.attributeValue("root"));
        assertEquals("1", out.elementText("x"));
        // nodelist: the in-memory document with only the listed children of the root
        out = root.element("nodes").element("out");
        // p is none here rather than hello, so the parameter given to the call over the body does
        // not carry over to the call over the nodelist.
        assertEquals("none", out.attributeValue("p"));
        assertEquals("root", out.attributeValue("root"));
        assertEquals("[data]", QueryAndNodeOpTest.names(out));
    }

    @Test
    public void xmlEncodeDecodeNullAndStringSubstitution() throws Exception
    {
        Element root = run("/instr/transforms.xts", "<data>cat</data>").getRootElement();
        assertEquals("1", root.element("xml").element("fromfile").elementText("n"));
        assertNull(root.element("xml").element("ignored"));
        String enc = root.elementText("enc");
        // Only the prefix and the suffix are fixed, which leaves the attributes of the encoded a
        // tag unchecked; the & in its body must be escaped exactly once.
        assertTrue(enc, enc.startsWith("<a ") && enc.endsWith(">&amp;</a>"));
        assertNotNull(root.element("dec").element("b"));
        // elementText reads only dec's own text and skips the decoded b child, so "&&lt;" is the
        // text around that child.
        assertEquals("&&lt;", root.elementText("dec"));
        assertEquals("cat", root.element("null").elementText("n"));
        assertEquals("dog and dog", root.element("sub").elementText("s"));
        // an empty search passes the body on, child results included
        assertEquals("cat and cat cat cat", root.element("nosearch").elementText("s"));
    }

    @Test
    public void messageBaseKeepsCharacterReferencesInTheStylesheetAndInParamsEscaped() throws Exception
    {
        Element out = run("/instr/xsltmsg.xts", "<body/>").getRootElement().element("body").element("out");
        assertNotNull(out);
        assertEquals("1 < 2 five 3 & 4", out.getText());
    }

    @Test
    public void stringSubstitutionDeletesALongRunOfMatchesAndThenEnds() throws Exception
    {
        // A run of a million matches with an empty replacement checks that the reader deletes all
        // of them in one pass and still reaches the end.
        char[] xs = new char[1000000];
        java.util.Arrays.fill(xs, 'x');
        java.io.Reader r = new com.norbevia.xts.interpreter.instructions.transform.StringSubstitutionReader(
            new java.io.StringReader("a" + new String(xs) + "b"), "x", "");
        char[] buf = new char[8];
        // A read of 2 characters returns exactly a and b, skipping all the x characters between
        // them, and the next read gives -1 at the end of input.
        assertEquals(2, r.read(buf, 0, 2));
        assertEquals("ab", new String(buf, 0, 2));
        assertEquals(-1, r.read(buf));
    }

    @Test
    public void validateAgainstASchemaImportingTheXmlNamespace() throws Exception
    {
        Element doc = run("/instr/validate.xts", "<data>5</data>").getRootElement().element("doc");
        assertEquals("5", doc.elementText("n"));
        assertEquals("en", doc.attributeValue("lang"));
        try
        {
            run("/instr/validate.xts", "<data>five</data>");
            fail();
        }
        catch (XTSException e)
        {
            String msg = e.getLastLocalizedMsgString(Locale.ENGLISH, 10);
            assertTrue(msg, msg.contains("found that the content is not valid against the schema"));
        }
    }

    @Test
    public void checksumAddsTheCrc32AtAppendTo() throws Exception
    {
        Element root = run("/instr/checksum.xts", "<data>cat</data><sums/>").getRootElement();
        assertEquals("h\u00e9llo cat", root.elementText("summed"));
        CRC32 crc = new CRC32();
        // The expected value is a CRC32 over the UTF-8 bytes of the summed text, so é counts as
        // two bytes, and the checksum transform must use UTF-8 to match.
        crc.update("h\u00e9llo cat".getBytes("UTF-8"));
        Element sum = root.element("sums").element("checksum");
        assertEquals("c1", sum.attributeValue("id"));
        assertEquals(Long.toString(crc.getValue()), sum.getText());
    }

    @Test
    public void twoInlineStylesheetsEachGiveTheirOwnResult() throws Exception
    {
        Element root = run("/instr/inlinexslt.xts", "").getRootElement();
        assertNotNull(root.element("first").element("one"));
        assertNotNull(root.element("second").element("two"));
    }

    @Test
    public void xsltRuntimeErrorFailsTheBlock() throws Exception
    {
        String msg = XTSTestSupport.failure("/instr/xslterror.xts");
        // The message must hold both the block's own "failed to process" prefix and the XSLT
        // processor's error text.
        assertTrue(msg, msg.contains("failed to process: ") && msg.contains("Illegal hex characters"));
    }
}
