/*
 * Starts the engine through a CCLConfig over the configuration factory, which a system property
 * points at a properties file under the templates, and adds properties for the template root, the
 * debug directory and one plain value read back later. Tests then run morphlets that use the
 * encoding functions and getConfiguration and read the results from the root document. One test
 * swaps the config manager's configuration for null and restores it in finally. The last test
 * drives the reference counting of AXTSInstruction directly on a second thread.
 */
package com.norbevia.xts.interpreter.instructions;

import static org.junit.Assert.*;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.xts.XTSProcessor;
import com.norbevia.xts.XTSTestSupport;
import com.norbevia.xts.baltic.configuration.CCLConfig;
import com.norbevia.xts.cmdline.XTSCmdLineResourceReader;
import com.norbevia.xts.configuration.IXTSConfiguration;
import com.norbevia.xts.configuration.XTSConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The basic functions, as a morphlet run by the engine uses them. */
public class FunctionTest
{
    /** Started as the dispatcher starts it: with a CCLConfig over the configuration API (its stand-in reads cclcfg.properties). */
    @BeforeClass
    public static void start() throws Exception
    {
        // The system property must be set before CCLConfigurationFactory.getInstance is called
        // below, so that the factory reads this file.
        System.setProperty(CCLConfigurationFactory.FILE_PROPERTY, new File(XTSTestSupport.TEMPLATES, "instr/cclcfg.properties").getPath());
        Properties prop = new Properties();
        prop.setProperty("template.root", XTSTestSupport.TEMPLATES.getPath());
        prop.setProperty("option.debugdir", new File("target/xtsdbg").getAbsolutePath());
        // instr.plain comes back from getConfiguration as the plain property value "plain value".
        prop.setProperty("instr.plain", "plain value");
        XTSProcessor.getInstance(XTSTestSupport.CALLER_ID).initialize(new CCLConfig(CCLConfigurationFactory.getInstance()),
            new XTSCmdLineResourceReader(), null, prop, true);
    }

    @AfterClass
    public static void stop() throws Exception { XTSTestSupport.stop(); }

    /**
     * Collects the text of each node the XPath selects relative to parent, in document order, for
     * comparing as a list string.
     */
    private static List<String> texts(Element parent, String path)
    {
        List<String> texts = new ArrayList<String>();
        for (Object o : parent.selectNodes(path))
            texts.add(((org.dom4j.Node) o).getText());
        return texts;
    }

    @Test
    public void web64AndXmlEncodeAndDecode() throws Exception
    {
        // The accented characters check that non-ASCII text survives both the plain and the
        // compressed round trip; markup holds the characters <, > and & that XML encoding has to
        // escape.
        String text = "h\u00e9llo w\u00f6rld, h\u00e9llo w\u00f6rld, h\u00e9llo w\u00f6rld", markup = "a <b> & c";
        Document doc = QueryAndNodeOpTest.doc("<data/><markup/>");
        doc.getRootElement().element("data").setText(text);
        doc.getRootElement().element("markup").setText(markup);
        XTSTestSupport.run("/instr/functions.xts", doc);
        Element root = doc.getRootElement();
        String plain = root.elementText("w64"), compressed = root.elementText("w64z");
        // The plain encoded form may hold only letters, digits and the characters _ . * -.
        assertTrue(plain, plain.matches("[A-Za-z0-9_.*-]+"));
        assertNotEquals(plain, compressed);
        assertEquals(text, root.elementText("back"));
        assertEquals(text, root.elementText("backz"));
        assertEquals(markup, root.elementText("enc"));
        // dec holds the decoded markup as nodes, so the b tag in the text becomes a real b child
        // element.
        assertNotNull(root.element("dec").element("b"));
    }

    @Test
    public void getConfigurationGivesConfiguredListsAndAPlainProperty() throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        XTSTestSupport.run("/instr/configuration.xts", doc);
        Element cfg = doc.getRootElement().element("configuration");
        // display names in the asked locale, sorted by them: allemand before fran\u00e7ais
        assertEquals("[de, fr]", texts(cfg, "property[@name='contentLocales']/locale/id").toString());
        assertEquals("[allemand, fran\u00e7ais]", texts(cfg, "property[@name='contentLocales']/locale/displayName").toString());
        assertEquals("[en, fr]", texts(cfg, "property[@name='productLocales']/locale/id").toString());
        assertEquals("[Europe/Paris]", texts(cfg, "property[@name='timeZones']/timezone/id").toString());
        assertEquals("[EUR, JPY]", texts(cfg, "property[@name='currencies']/currency/id").toString());
        assertEquals("euro", cfg.valueOf("property[@name='currencies']/currency[id='EUR']/displayName"));
        assertEquals("plain value", cfg.valueOf("property[@name='instr.plain']"));
        // installedComponents is unset outside a dispatcher: nothing, not "null"
        assertEquals("", cfg.getText());
    }

    @Test
    public void getConfigurationUnderTheRunnersConfigurationAddsNothing() throws Exception
    {
        IXTSConfiguration config = XTSConfigManager.getInstance().getConfiguration();
        // reinitialize(null) replaces the manager's configuration for this test only; the finally
        // block puts back the one saved above, so later tests keep it.
        XTSConfigManager.getInstance().reinitialize(null);
        try
        {
            Document doc = XTSTestSupport.newRoot();
            XTSTestSupport.run("/instr/confignull.xts", doc);
            // Under a null configuration the configuration element is still written, but with no
            // children or attributes.
            assertEquals("<configuration/>", doc.getRootElement().element("configuration").asXML());
        }
        finally
        {
            XTSConfigManager.getInstance().reinitialize(config);
        }
    }

    /**
     * Builds a minimal AXTSInstruction with no-op lifecycle methods, so that the reference
     * counting it inherits can be driven directly.
     */
    private static AXTSInstruction instruction()
    {
        return new AXTSInstruction()
        {
            public String getIdentifier() { return "t"; }
            public void initialize(com.norbevia.xts.XTSEnvironment env, String n, java.util.Map a, java.util.Map p) {}
            public void terminate() {}
            public boolean isInitialized() { return true; }
        };
    }

    @Test
    public void terminateEndsWhenTheLastUserReleasesEvenAfterOtherInstructionsAreCreated() throws Exception
    {
        final AXTSInstruction inUse = instruction();
        inUse.addRef();
        // terminateInst blocks while inUse still holds the reference taken above; the exception is
        // ignored because only whether the thread ends is asserted.
        Thread t = new Thread(() -> {
            try { inUse.terminateInst(); } catch (XTSInstructionException e) { }
        });
        // A daemon thread that stays blocked cannot keep the JVM from exiting after the test.
        t.setDaemon(true);
        t.start();
        // Polls until the thread is parked in WAITING, so release below happens only after
        // terminateInst has begun to wait.
        while (t.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        // A new instruction created while the first one waits must not keep the waiter from waking
        // on release.
        instruction();
        inUse.release();
        // The 5 second join keeps a hung terminateInst from hanging the test; isAlive then tells
        // whether it ended.
        t.join(5000);
        assertFalse("terminateInst still waits", t.isAlive());
    }
}
