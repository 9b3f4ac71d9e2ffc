package com.norbevia.xts;

import com.norbevia.xts.cmdline.XTSCmdLineResourceReader;
import com.norbevia.xts.output.XTSOutputObject;
import com.norbevia.xts.output.XTSOutputSpecUtils;
import com.norbevia.xts.util.LocaleUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Starts the engine the way XTSRunner2 does, over the test templates in
 * src/test/resources/templates, and runs morphlets through XTSProcessor.execute.
 * Each test class runs in its own JVM (see the surefire settings), so starting once per class is enough.
 */
public final class XTSTestSupport
{
    public static final String CALLER_ID = "XTSRunner";

    public static final File TEMPLATES = new File("src/test/resources/templates").getAbsoluteFile();

    private XTSTestSupport() {}

    /** Starts the processor with template.root at the test templates, plus the given properties. */
    public static void start(String... keyValues) throws XTSException
    {
        Properties prop = new Properties();
        prop.setProperty("template.root", TEMPLATES.getPath());
        prop.setProperty("option.debugdir", new File("target/xtsdbg").getAbsolutePath());
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            prop.setProperty(keyValues[i], keyValues[i + 1]);
        XTSProcessor.getInstance(CALLER_ID).initialize(null, new XTSCmdLineResourceReader(), null, prop, true);
    }

    public static void stop() throws XTSException
    {
        XTSProcessor.getInstance(CALLER_ID).terminate(true);
    }

    /** A root document as XTSRunner2 builds it: root with an empty output element. */
    public static Document newRoot()
    {
        Element root = DocumentHelper.createElement("root");
        root.addElement("output");
        return DocumentHelper.createDocument(root);
    }

    public static XTSEnvironment newEnv(String morphlet, Locale locale)
    {
        XTSEnvironment env = new XTSEnvironment(CALLER_ID);
        env.setLocale(locale);
        env.setLookupList(LocaleUtils.createLookupList(locale, false));
        env.setMorphletName(morphlet);
        return env;
    }

    /** Runs the morphlet on doc in English and returns the text of its output parts. */
    public static String run(String morphlet, Document doc) throws Exception
    {
        XTSEnvironment env = newEnv(morphlet, Locale.ENGLISH);
        try
        {
            XTSProcessor.getInstance(CALLER_ID).execute(morphlet, doc, env);
            return output(env, doc);
        }
        finally
        {
            env.cleanup();
        }
    }

    /** Runs a morphlet that must fail on doc and returns its message chain in English. */
    public static String failure(String morphlet, Document doc) throws Exception
    {
        try
        {
            run(morphlet, doc);
        }
        catch (XTSException e)
        {
            return e.getLastLocalizedMsgString(Locale.ENGLISH, 10);
        }
        org.junit.Assert.fail(morphlet + " did not fail");
        return null;
    }

    public static String failure(String morphlet) throws Exception
    {
        return failure(morphlet, newRoot());
    }

    /** The parts under root/output, concatenated, as XTSRunner2 writes them without headers. */
    public static String output(XTSEnvironment env, Document doc) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Element output = doc.getRootElement().element("output");
        if (output == null)
            return "";
        for (Iterator it = output.elements(com.norbevia.xts.output.XTSConstants.ELEM_NM_PART).iterator(); it.hasNext();)
        {
            List cleanUp = new ArrayList();
            try
            {
                InputStream in = XTSOutputSpecUtils.generateInputStream(env, (Element) it.next(), false, cleanUp, null);
                in.transferTo(out);
            }
            finally
            {
                for (Object o : cleanUp)
                    ((XTSOutputObject) o).release();
            }
        }
        return out.toString("UTF-8");
    }
}
