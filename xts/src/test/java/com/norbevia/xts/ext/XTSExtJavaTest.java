/*
 * Calls XTSExt, XTSDuration and their helpers directly from Java and compares exact results,
 * mostly alongside an input the function refuses or rewrites. The configuration turns on session
 * cookie protection and is installed once before the tests and terminated after them. The checksum
 * test calls one function from four threads at once.
 */
package com.norbevia.xts.ext;

import static org.junit.Assert.*;

import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.configuration.XTSDefaultConfiguration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** XTSExt's functions as the engine's Java code calls them, each with one bad input. */
public class XTSExtJavaTest
{
    /**
     * Unicode bidirectional controls: left-to-right and right-to-left embedding, pop directional
     * formatting, and the left-to-right mark.
     */
    private static final char LRE = '\u202A', RLE = '\u202B', PDF = '\u202C', LRM = '\u200E';

    /** The configuration with cc_session protection on (portal.protectSessionCookies). */
    @BeforeClass
    public static void start() throws Exception
    {
        XTSConfigManager.getInstance().initialize(new XTSDefaultConfiguration()
        {
            // Answers true only for portal.protectSessionCookies and null for every other key.
            public String getProperty(String key)
            {
                return "portal.protectSessionCookies".equals(key) ? "true" : null;
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception { XTSConfigManager.getInstance().terminate(); }

    @Test
    public void ccSessionIsEncodedDecodedProtectedAndChecked() throws Exception
    {
        String value = XTSExt.encodeCCSessionValue("a b*/");
        assertFalse(value, value.contains("%"));
        // The empty segment between the two semicolons is skipped, and y, having no equals sign,
        // becomes an empty param, as the expected XML shows.
        String cookie = "x=1;;e_n=" + value + ";pp=abc;y";
        assertEquals("<param name=\"x\">1</param><param name=\"e_n\">a b*/</param><param name=\"pp\">abc</param><param name=\"y\"/>",
            XTSExt.decodeCCSession(cookie, ";", "="));

        String signed = XTSExt.protectCCSessionCookie(cookie, "ns:abc", ";", "=", null);
        // The signed cookie is a signature prefix, a bar and the unchanged cookie; it is checked
        // against the same passport and separators.
        assertTrue(signed, signed.startsWith("ssshsh=") && signed.endsWith("|" + cookie));
        assertTrue(XTSExt.isCCSessionValid(signed, "ns:abc", ";", "="));
        // a changed cookie, an unsigned one and another passport are refused
        assertFalse(XTSExt.isCCSessionValid(signed.replace("x=1", "x=2"), "ns:abc", ";", "="));
        assertFalse(XTSExt.isCCSessionValid(cookie, "ns:abc", ";", "="));
        assertFalse(XTSExt.isCCSessionValid(signed, "ns:abd", ";", "="));
    }

    @Test
    public void validatorPreparesAndVerifiesAValue()
    {
        String prepared = XTSExt.validator("prepare", "cpstarget", "http://h/p?a=1");
        // prepare appends a bar and the original value; verify gives the value back, and any
        // change after preparing makes verify return an empty string.
        assertTrue(prepared, prepared.endsWith("|http://h/p?a=1"));
        assertEquals("http://h/p?a=1", XTSExt.validator("verify", "cpstarget", prepared));
        assertEquals("", XTSExt.validator("verify", "cpstarget", prepared.replace("a=1", "a=2")));
    }

    @Test
    public void camCookieActionReadsThePassport() throws Exception
    {
        // The quotes are removed and %3A is decoded, so the passport ID comes back as ns:abc.
        assertEquals("ns:abc", XTSExt.camcookie_action("getPassportID", "\"ns%3Aabc\""));
        try
        {
            XTSExt.camcookie_action("getNothing", "ns:abc");
            fail();
        }
        catch (NoSuchMethodException e)
        {
        }
    }

    @Test
    public void ppFilterBecomesParameterValues()
    {
        // Repeated a values share one item; x%26y is decoded to x&y and escaped again as x&amp;y;
        // b with no value becomes NULL_b and the empty c becomes NB_c, each with a true flag.
        String xml = XTSExt.convertPPFilter("a=1&a=x%26y&b&c=&d=%zz");
        assertTrue(xml, xml.startsWith("<parameterValues ") && xml.endsWith("</parameterValues>"));
        String items = xml.substring(xml.indexOf('>') + 1);
        String simple = "<item xsi:type=\"bus:simpleParmValueItem\"><use xsi:type=\"xsd:string\">%s</use><display xsi:type=\"xsd:string\">%s</display></item>";
        String flag = "<item xsi:type=\"bus:simpleParmValueItem\"><use xsi:type=\"xsd:string\">true</use></item>";
        String arr = "<bus:value SOAP-ENC:arrayType=\"bus:parmValueItem[]\" xsi:type=\"SOAP-ENC:Array\">";
        String name = "<item><bus:name xsi:type=\"xsd:string\">%s</bus:name>" + arr;
        assertEquals(String.format(name, "a") + String.format(simple, "1", "1") + String.format(simple, "x&amp;y", "x&amp;y") + "</bus:value></item>"
            + String.format(name, "NULL_b") + flag + "</bus:value></item>"
            + String.format(name, "NB_c") + flag + "</bus:value></item>"
            // a malformed escape is kept as it is
            + String.format(name, "d") + String.format(simple, "%zz", "%zz") + "</bus:value></item></parameterValues>", items);
    }

    @Test
    public void protectEscapesForTypeAndContext()
    {
        // Under url, the space becomes %20 and the angle brackets %3C and %3E; with the html
        // context the equals sign and apostrophe are encoded too; the sql type gives back an empty
        // string.
        assertEquals("a%20%3Cb%3E", XTSExt.protect("a <b>", "UTF-8", "url", null));
        assertEquals("&lt;a href=&quot;x&quot;&gt;", XTSExt.protect("<a href=\"x\">", null, "html", "html"));
        assertEquals("x%3D%27%3C%3E", XTSExt.protect("x='<>", "UTF-8", "url", "html"));
        assertEquals("", XTSExt.protect("x", "UTF-8", "sql", null));
        // cafaction applies the listed actions in order: url encoding first, then javascript
        // encoding of that result.
        assertEquals(XTSExt.javascriptencode("a%20b%27"), XTSExt.cafaction("url, javascript", "a b'"));
    }

    @Test
    public void formatDurationWritesDaysInTheLocale() throws Exception
    {
        // 1234 days print with the locale's grouping, 1,234 in en-us and 1.234 in de-de, then
        // hh:mm:ss. 7384 is 2 h 3 min 4 s (7200 + 180 + 4). The true flag reads the long as
        // seconds and false as milliseconds, so 7384000 prints with no day part.
        assertTrue(XTSExt.formatDuration("P1234DT2H3M4S", "en-us", 2).startsWith("1,234 02:03:04"));
        assertTrue(XTSExt.formatDuration((1234L * 86400 + 7384), true, "de-de", 2).startsWith("1.234 02:03:04"));
        assertTrue(XTSExt.formatDuration(7384000L, false, "de-de", 2).startsWith("02:03:04"));
        try
        {
            XTSExt.formatDuration("PT1S", "en-us", 1);
            fail();
        }
        catch (RuntimeException e)
        {
        }
    }

    @Test
    public void durationMonthsCountFromTheGivenStart() throws Exception
    {
        java.util.Calendar feb2024 = new java.util.GregorianCalendar(2024, java.util.Calendar.FEBRUARY, 1);
        // 2024 is a leap year, so one month from 1 February is 29 days, 29 × 86 400 000 ms.
        assertEquals(29L * 86400000L, XTSDuration.getMilliseconds("P1M", feb2024));
    }

    @Test
    public void checksumFromManyThreadsIsEachInputsOwn() throws Exception
    {
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(4);
        java.util.List<java.util.concurrent.Future<String>> bad = new java.util.ArrayList<>();
        for (int t = 0; t < 4; t++)
        {
            final String s = "input " + t;
            // Each task knows the decimal CRC32 of its own input, so a result computed for another
            // thread's input shows up as a mismatch.
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(s.getBytes("UTF-8"));
            final String want = Long.toString(crc.getValue());
            bad.add(pool.submit(() -> {
                for (int i = 0; i < 200000; i++)
                    if (!want.equals(XTSExt.checksum(s)))
                        return "mixed checksum for " + s;
                return "";
            }));
        }
        // get rethrows anything a task threw; otherwise it returns the mismatch text, which must
        // be empty.
        for (java.util.concurrent.Future<String> f : bad)
            assertEquals("", f.get());
        pool.shutdown();
    }

    @Test
    public void bidiFollowsLocaleAndText()
    {
        assertTrue(XTSExt.isRTLLocale("ar-eg"));
        assertFalse(XTSExt.isRTLLocale("en-us"));
        assertTrue(XTSExt.isRTLText("\u05E9\u05DC\u05D5\u05DD abc", "en"));
        assertEquals("rtl", XTSExt.getBTD("abc", "rtl", "en"));
        // With auto the text decides, so Latin text is ltr even in a Hebrew locale.
        assertEquals("ltr", XTSExt.getBTD("abc", "auto", "he"));
        // an unknown direction takes the locale's
        assertEquals("rtl", XTSExt.getBTD("abc", "sideways", "he"));
        assertEquals(RLE + "abc" + PDF, XTSExt.enforceBTD("abc", "rtl", "en"));
        assertEquals("abc", XTSExt.enforceBTD("abc", "rtl", "en", false));
        String path = "\u05D0/\u05D1.txt";
        // A left-to-right mark follows each Hebrew segment before the slash and the dot, so the
        // path keeps its left-to-right order.
        assertEquals("\u05D0" + LRM + "/\u05D1" + LRM + ".txt", XTSExt.sttInjectUCCIntoStr(path, "path"));
        assertEquals(LRE + XTSExt.sttInjectUCCIntoStr(path, "path") + PDF, XTSExt.enforceSTT(path, "path"));
        assertEquals("a/b.txt", XTSExt.enforceSegmentSTT("a/b.txt", null, "he"));
        // In a Hebrew locale the left-to-right embedding is framed by right-to-left marks (U+200F)
        // on both sides.
        assertEquals("\u200F" + LRE + "abc" + PDF + "\u200F", XTSExt.enforceSegmentBTD("abc", "ltr", "he"));
    }
}
