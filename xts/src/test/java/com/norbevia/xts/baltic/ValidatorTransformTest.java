/*
 * Drives the Validator transform through the verify and prepare morphlets under /valid and checks
 * the params elements those morphlets write back into the root. The xml helper strips the xts
 * namespace declaration so the written params compare as plain strings.
 */
package com.norbevia.xts.baltic;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSTestSupport;

import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** <xts:transform name="Validator"> through NorbeviaValidator with the rules in /valid/rules.xml. */
public class ValidatorTransformTest
{
    @BeforeClass
    public static void start() throws Exception { XTSTestSupport.start(); }

    @AfterClass
    public static void stop() throws Exception { XTSTestSupport.stop(); }

    /** Runs /valid/verify.xts with the id value and enabled setting; returns the params it wrote. */
    private static Element verify(String id, String enabled) throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        doc.getRootElement().addElement("id").setText(id);
        doc.getRootElement().addElement("enabled").setText(enabled);
        XTSTestSupport.run("/valid/verify.xts", doc);
        // The morphlet writes the checked parameters under checked/params; a run the validator
        // refuses throws before this line.
        return doc.getRootElement().element("checked").element("params");
    }

    /** The element as XML without the xts namespace declaration it keeps from the morphlet. */
    private static String xml(Element e)
    {
        return e.asXML().replace(" xmlns:xts=\"http://developer.norbevia.com/schemas/xts/\"", "");
    }

    /**
     * The id value goes into %s; the second parameter carries an escaped angle-bracket value whose
     * escaping must come through unchanged.
     */
    private static final String PARAMS = "<params><p name=\"id\">%s</p><p name=\"other\">any &lt;thing&gt;</p></params>";

    @Test
    public void verifyPassesMatchingValuesUnchangedAndRefusesOthersWithTheValidatorsMessage() throws Exception
    {
        assertEquals(String.format(PARAMS, "42"), xml(verify("42", "")));
        try
        {
            verify("4x2", "");
            fail();
        }
        catch (XTSException e)
        {
            String msg = e.getLastLocalizedMsgString(Locale.ENGLISH, 10);
            assertTrue(msg, msg.contains("The request was rejected by the security validator."));
        }
    }

    @Test
    public void preparedValuesPassVerify() throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        XTSTestSupport.run("/valid/prepare.xts", doc);
        String prepared = xml(doc.getRootElement().element("prepared").element("params"));
        // A prepared target is a run of letters, digits, dashes and underscores, a bar, then the
        // target itself; the id value 42 comes out without such a prefix.
        assertTrue(prepared, prepared.matches(".*<value>[-_A-Za-z0-9]+\\|/reports/sales</value>.*<value>42</value>.*"));
        // verify takes the signature off again
        assertEquals("<params><p><name>target</name><value>/reports/sales</value></p><p><name>id</name><value>42</value></p></params>",
                xml(doc.getRootElement().element("verified").element("params")));
    }

    @Test
    public void disabledPassesEverythingThrough() throws Exception
    {
        // With enabled set to false, the id 4x2 that verify refuses in the test above is written
        // back unchanged.
        assertEquals(String.format(PARAMS, "4x2"), xml(verify("4x2", "false")));
    }
}
