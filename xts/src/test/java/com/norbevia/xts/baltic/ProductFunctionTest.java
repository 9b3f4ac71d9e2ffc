/*
 * Tests the product functions against a processor initialized with a CCLConfig read from a
 * temporary properties file. start writes component version 11.1.7, the content locales and the
 * product locales. It points the configuration factory's file property at that file and
 * initializes the processor before any test; stop terminates it. Each test adds input elements to
 * a fresh root, runs a morphlet from the sec templates and reads the elements the morphlet adds
 * under root, or the English message chain when a function fails.
 */
package com.norbevia.xts.baltic;

import static org.junit.Assert.*;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSProcessor;
import com.norbevia.xts.XTSTestSupport;
import com.norbevia.xts.baltic.configuration.CCLConfig;
import com.norbevia.xts.cmdline.XTSCmdLineResourceReader;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** getComponentVersion, mapContentLocale, mapProductLocale and getLocalizedName answer from CCLConfig over the stand-in configuration. */
public class ProductFunctionTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        File settings = File.createTempFile("cclcfg", ".properties");
        // The settings file is removed when the JVM exits.
        settings.deleteOnExit();
        Files.writeString(settings.toPath(), "component.xts.version=11.1.7\n"
                + "contentLocales=en,en-us,fr,fr-ca,de\nproductLocales=en,fr\n");
        // Set before CCLConfigurationFactory.getInstance is called below so the factory can find
        // this file.
        System.setProperty(CCLConfigurationFactory.FILE_PROPERTY, settings.getPath());
        Properties prop = new Properties();
        prop.setProperty("template.root", XTSTestSupport.TEMPLATES.getPath());
        // Unlike XTSTestSupport.start, this passes a CCLConfig as the first argument and sets no
        // debug directory.
        XTSProcessor.getInstance(XTSTestSupport.CALLER_ID).initialize(new CCLConfig(CCLConfigurationFactory.getInstance()),
                new XTSCmdLineResourceReader(), null, prop, true);
    }

    @AfterClass
    public static void stop() throws Exception { XTSTestSupport.stop(); }

    /**
     * Adds one element with the given text under a fresh root, runs the morphlet and returns the
     * root to read results from.
     */
    private static Element run(String morphlet, String name, String text) throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        doc.getRootElement().addElement(name).setText(text);
        XTSTestSupport.run(morphlet, doc);
        return doc.getRootElement();
    }

    @Test
    public void componentVersionAndLocaleMappingsComeFromTheConfiguration() throws Exception
    {
        // fr-BE is not in the content locale list, yet both mappings give fr, and the version
        // comes from component.xts.version.
        Element root = run("/sec/product.xts", "locale", "fr-BE");
        assertEquals("11.1.7", root.elementText("version"));
        assertEquals("fr", root.elementText("content"));
        assertEquals("fr", root.elementText("product"));
        try
        {
            // xx has no match in either locale list, so mapContentLocale fails.
            run("/sec/product.xts", "locale", "xx");
            fail();
        }
        catch (XTSException e)
        {
            String msg = e.getLastLocalizedMsgString(Locale.ENGLISH, 10);
            assertTrue(msg, msg.contains("Function mapContentLocale failed."));
        }
    }

    /**
     * The names markup goes in as plain text, and the morphlet's chosen name is read back from the
     * picked element.
     */
    private static Element name(String accept, String names) throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        doc.getRootElement().addElement("accept").setText(accept);
        doc.getRootElement().addElement("names").setText(names);
        XTSTestSupport.run("/sec/name.xts", doc);
        return doc.getRootElement().element("picked");
    }

    @Test
    public void localizedNameIsTheBestMatchForTheAcceptLanguageListElseTheDefault() throws Exception
    {
        String names = "<name locale=\"en\">Hello</name><name locale=\"fr-fr\">Bonjour <b>ami</b></name>";
        // de-ch is no content locale; fr has no name of its own but maps like the fr-fr name; en-gb is no content locale
        Element picked = name("de-ch, fr;q=0.8, en-gb;q=0.5", names);
        // The direct text "Bonjour " plus the text of the b child gives "Bonjour ami", showing
        // that the child markup was kept.
        assertEquals("Bonjour ami", picked.getText() + picked.elementText("b"));
        // fr-ca is itself a content locale and is not matched to the fr-fr name, so the next
        // entry, en, wins.
        assertEquals("Hello", name("fr-ca, en", names).getText());
        // Neither es nor it has a name, so the result is the default, Hi.
        assertEquals("Hi", name("es, it", names).getText());
        try
        {
            // The name element is never closed, so the markup cannot be parsed and
            // getLocalizedName fails.
            name("en", "<name locale=\"en\">Hello");
            fail();
        }
        catch (XTSException e)
        {
            String msg = e.getLastLocalizedMsgString(Locale.ENGLISH, 10);
            assertTrue(msg, msg.contains("Function getLocalizedName failed."));
        }
    }

    @Test
    public void everyChildOfTheChosenNameKeepsTheOuterPrefixes() throws Exception
    {
        Element picked = name("en", "<name locale=\"en\" xmlns:p=\"urn:p\"><p:a>x</p:a><p:b>y</p:b></name>");
        // The p prefix is declared only on the outer name element, so the second child still
        // resolving to urn:p shows that every child keeps it.
        assertEquals("urn:p", picked.element("b").getNamespaceURI());
        assertEquals("xy", picked.elementText("a") + picked.elementText("b"));
    }

    @Test
    public void componentWithNoVersionFailsTheFunction() throws Exception
    {
        // A morphlet asking for a component with no configured version makes getComponentVersion
        // fail.
        String msg = XTSTestSupport.failure("/sec/noversion.xts");
        assertTrue(msg, msg.contains("Function getComponentVersion failed."));
    }
}
