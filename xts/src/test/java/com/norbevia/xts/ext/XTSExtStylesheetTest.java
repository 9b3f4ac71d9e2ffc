/*
 * Runs the xslt.xts morphlet once over a fresh runner root and checks the serialized output for
 * each value its stylesheet computed through the extension calls; start and stop bracket the whole
 * class.
 */
package com.norbevia.xts.ext;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSTestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A morphlet's XSLT block calls XTSExt through Xalan's Java extension namespaces. */
public class XTSExtStylesheetTest
{
    @BeforeClass
    public static void start() throws Exception { XTSTestSupport.start(); }

    @AfterClass
    public static void stop() throws Exception { XTSTestSupport.stop(); }

    @Test
    public void stylesheetCallsXTSExt() throws Exception
    {
        String out = XTSTestSupport.run("/ext/xslt.xts", XTSTestSupport.newRoot());
        assertTrue(out, out.contains("<url>a%20b%26c</url>"));
        assertTrue(out, out.contains("<b64>YSBiJmM=</b64>"));
        assertTrue(out, out.contains("<back>a b&amp;c</back>"));
        assertTrue(out, out.contains("<date>2001-11-23 14:00</date>"));
        assertTrue(out, out.contains("<num>1.234,5</num>"));
        // The GUID is random, so only its shape is matched: uppercase hex in 8-4-4-4-12 groups,
        // with 4 opening the third group and 8, 9, A or B the fourth.
        assertTrue(out, out.matches("(?s).*<guid>[0-9A-F]{8}-[0-9A-F]{4}-4[0-9A-F]{3}-[89AB][0-9A-F]{3}-[0-9A-F]{12}</guid>.*"));
        assertTrue(out, out.contains("<crc>891568578</crc>"));
        assertTrue(out, out.contains("<html>&amp;lt;b&amp;gt;</html>"));
    }
}
