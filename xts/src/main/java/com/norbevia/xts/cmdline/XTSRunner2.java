/*
 * Reads an XML run specification named on the command line and executes XTS templates it
 * describes, writing each result to a file. run parses the arguments into a table of %name% macros
 * and reads the document. It then initializes the shared XTSProcessor with properties from
 * xts.properties and the xtsParam section, and walks the top-level loop and run elements in
 * document order. A loop binds a comma-separated list of values to a macro and repeats its
 * children once per value, chaining Properties so inner scopes see outer macros. A run has its
 * text macro-expanded and builds one input document per source file, which processFile executes
 * and doOutput streams into the output file; initialization must come before any run and terminate
 * follows the last.
 */
package com.norbevia.xts.cmdline;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSProcessor;
import com.norbevia.xts.application.XTSApplicationManager;
import com.norbevia.xts.output.XTSConstants;
import com.norbevia.xts.output.XTSOutputObject;
import com.norbevia.xts.output.XTSOutputSpecUtils;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.util.LocaleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;

/**
 * Command line util that accepts an XML file that contains various parameters.
 * The parameters are used to execute XTS templates.
 */
public final class XTSRunner2 {
    /**
     * The same id is passed to every XTSProcessor.getInstance call and to each XTSEnvironment, so
     * initialize, execute and terminate all use one key.
     */
    private static final String CALLER_ID = "XTSRunner";
    private String m_input = null;

    /**
     * Macros from -P arguments, stored with their percent signs (for example "%lang%" -> "en");
     * this is the root of the Properties chain that loops extend.
     */
    private Properties m_globalProp = new Properties();
    private Document m_doc = null;

    /**
     * Chunk size in bytes used by doOutput when copying each output part stream into the file.
     */
    private final static int BUFSIZE = 8192;

    // =========================================================================
    private void usage() {
        // Shows the expected XML layout; %name% text in it is replaced with values given by -P
        // arguments or by loop attributes.
        System.out.println("Usage: com.norbevia.xts.cmdline.XTSRunner2");
        System.out.println("");
        System.out.println("Required parameters:");
        System.out.println("");
        System.out.println("   -xml <inputfile>");
        System.out.println("       The xml input file that holds the run specification. ");
        System.out.println("       The xml input file will looks like:");
        System.out.println("           <xtsrunner> ");
        System.out.println("             <xtsParam> ");
        System.out
                        .println("               <param name=\"template.root\">E:/crn/cer2/templates/ps</param> ");
        System.out
                        .println("             </xtsParam> ");
        System.out
                        .println("             <nestedMessage>5</nestedMessage> ");
        System.out.println("             <printStatus>true</printStatus> ");
        System.out.println("             <loop xxx=\"aaa\"> ");
        System.out.println("              <run> ");
        System.out.println("               <source> ");
        System.out.println("                 < file> ");
        System.out.println("                   <in>/x/y/a.xts</in> ");
        System.out.println("                   <out>E:/a/b/crq_%lang%_ie6/c.xts%ext%</out> ");
        System.out.println("                 < /file> ");
        System.out.println("                 ... ");
        System.out.println("               </source> ");
        System.out.println("               <lang>%lang%</lang> ");
        System.out.println("               <envParam> ");
        System.out.println("                 <param name=\"productLocale\">%lang%</param> ");
        System.out.println("               </envParam> ");
        System.out.println("               <httpParam> ");
        System.out.println("                 <param name=\"xyz\">%xxx%</param> ");
        System.out.println("               </httpParam> ");
        System.out.println("               <systemParam> ");
        System.out.println("                 <param name=\"abc\">yyy</param> ");
        System.out.println("               </systemParam> ");
        System.out.println("               <outputProtocolEntityHeader>false</outputProtocolEntityHeader> ");
        System.out.println("              </run> ");
        System.out.println("             </loop> ");
        System.out.println("             <run> ");
        System.out.println("               ... ");
        System.out.println("             </run> ");
        System.out.println("           </xtsrunner> ");
        System.out.println("Optional parameters:");
        System.out.println("");
        System.out.println("   -P<name>=<value>");
        System.out
                        .println("       Name of property that used to substitute %name% macro in the run specification.");
        System.out.println("");
        System.out.println("Example:");
        System.out
                        .println("   XTSRunner2 -xml my.xml -Plang=en -Pext=.htm -Pxxx=yyy");
    }

    // =========================================================================
    private boolean parseArg(String[] args) {
        // Returns false when usage should be shown: no arguments, a missing -xml value, a -P
        // without '=', or an unknown option.
        if (args == null || args.length < 1) {
            return false;
        }

        for (int i = 0; i < args.length; i++) {
            String arg = args[i].trim();
            // Blank arguments are skipped after trimming, so they never count as unknown.
            if (arg.length() == 0) {
                continue;
            }

            if (arg.equals("-xml")) {
                ++i;
                if (i >= args.length) {
                    return false;
                }
                // A repeated -xml replaces the earlier path; the last one wins.
                m_input = args[i].trim();
                if (m_input.length() == 0) {
                    return false;
                }
            } else if (arg.startsWith("-P")) {
                int index = arg.indexOf("=");
                if (index == -1) {
                    return false;
                }
                // Example: "-Plang=en" gives key "%lang%" and value "en"; the value is everything
                // after the first '=', may be empty, and a later -P with the same name overwrites
                // the earlier one.
                String key = "%" + arg.substring(2, index) + "%";
                String value = arg.substring(index + 1, arg.length());
                m_globalProp.setProperty(key, value);
            } else {
                System.out.println("Unknown parameter: " + arg);
                return false;
            }
        }

        // -xml is required; without it usage is shown.
        return m_input != null;
    }

    // =========================================================================
    private String applyMacro(String value, Properties curProp) {
        // Replaces every occurrence of each macro key in curProp with its value; propertyNames
        // includes keys from parent (default) Properties, and getProperty returns the nearest
        // scope's value, so a loop variable shadows an outer one with the same name.
        int idx = -1;
        String key, keyvalue;
        String ret = value;

        Enumeration keylist = curProp.propertyNames();
        while (keylist.hasMoreElements()) {
            key = (String) keylist.nextElement();
            keyvalue = curProp.getProperty(key);

            // Keys are taken in Hashtable order, which is unspecified, so a value that itself
            // contains another key is expanded only if that key happens to come later.
            idx = ret.indexOf(key);
            while (idx != -1) {
                ret = ret.substring(0, idx) + keyvalue +
                        ret.substring(idx + key.length(), ret.length());
                // The search resumes after the inserted value, so a value containing its own key
                // cannot loop forever. Example: "a/%lang%/%lang%" with %lang%=en: first hit at 2,
                // text becomes "a/en/%lang%", search resumes at 4, finds 5, result "a/en/en".
                idx = ret.indexOf(key, idx + keyvalue.length());
            }
        }

        return ret;
    }

    // =========================================================================
    private void resolveMacro(Element ele, Properties curProp) {
        // Expands the element's trimmed text, then swaps it in for all existing text nodes;
        // attributes are left unexpanded, so param name attributes stay literal.
        String newText = applyMacro(ele.getTextTrim(), curProp);

        // Text nodes are gathered first and removed afterwards, because removing them while
        // indexing by nodeCount would shift the positions still to be visited.
        ArrayList rlist = new ArrayList();
        int size = ele.nodeCount();
        for (int i = 0; i < size; ++i) {
            Node node = ele.node(i);
            if (node instanceof Text) {
                rlist.add(node);
            }
        }

        for (int i = 0; i < rlist.size(); ++i) {
            ele.remove((Text) rlist.get(i));
        }

        // The expanded text is re-added as one node after any child elements, so mixed content
        // loses its original interleaving; empty text adds nothing.
        if (newText.length() > 0) {
            ele.addText(newText);
        }

        // Recurses so that nested elements such as source/file/in and envParam/param are expanded
        // with the same macros.
        List list = ele.elements();
        for (int i = 0; i < list.size(); ++i) {
            resolveMacro((Element) list.get(i), curProp);
        }
    }

    // =========================================================================
    private Document readInputFile() {
        // Any parse or I/O failure is reported and turned into null, which run treats as fatal.
        try {
            File file = new File(m_input);
            SAXReader reader = new SAXReader();
            return reader.read(file);
        } catch (Exception e) {
            System.out.println("Exception caught when reading input file: " +
                            e.getMessage());
            return null;
        }
    }

    // =========================================================================
    private Properties createOverrideProperties(Document doc, Properties curProp) {
        // Builds the processor properties in two layers: xts.properties from the classpath as
        // defaults, with xtsParam param values on top overriding them by name.
        Properties xtsProp = new Properties();
        InputStream is = getClass().getClassLoader().getResourceAsStream(
                        "xts.properties");
        if (is != null) {
            try {
                // A failed load is ignored, leaving whatever entries were read so far as defaults.
                xtsProp.load(is);
            } catch (IOException e) {
                // do nothing
            } finally {
                try {
                    is.close();
                } catch (IOException e) { }
            }
        }

        Properties prop = new Properties(xtsProp);

        Element engineParam = doc.getRootElement().element("xtsParam");
        if (engineParam != null) {
            // Params without a name attribute are skipped; values are expanded only with the
            // global -P macros, since loop variables do not exist yet when the processor is
            // initialized.
            List list = engineParam.elements("param");
            for (int i = 0; i < list.size(); ++i) {
                Element param = (Element) list.get(i);
                String name = param.attributeValue("name");
                if (name != null) {
                    String value = param.getTextTrim();
                    if (value != null) {
                        value = applyMacro(value, curProp);
                        prop.setProperty(name, value);
                    }
                }
            }
        }

        return prop;
    }

    // =========================================================================
    private boolean existed(Element e, String name) {
        // Linear scan of direct children for one whose name attribute matches; called once per
        // source param by mergeParamElement.
        List eleList = e.elements();

        for (int i = 0; i < eleList.size(); ++i) {
            String paramName = ((Element) eleList.get(i))
                    .attributeValue("name");
            if (paramName != null && paramName.equals(name)) {
                return true;
            }
        }

        return false;
    }

    // =========================================================================
    private Element mergeParamElement(Element source, Element overrides) {
        // Combines two param lists into an element renamed "system": when one side is absent a
        // copy of the other is returned.
        if (source == null) {
            return overrides.createCopy("system");
        }

        if (overrides == null) {
            return source.createCopy("system");
        }

        // The overrides are copied first, and source params are appended only when their name is
        // not already present. Example: source a=1,b=2 with overrides b=9 gives b=9 then a=1;
        // unnamed source params are dropped.
        Element result = overrides.createCopy("system");
        List eleList = source.elements();
        for (int i = 0; i < eleList.size(); ++i) {
            Element paramElement = (Element) eleList.get(i);
            String paramName = paramElement.attributeValue("name");
            if (paramName != null && !existed(result, paramName)) {
                result.add(paramElement.createCopy());
            }
        }

        return result;
    }

    // =========================================================================
    private Document createInputDoc(Element envParam, Element httpParam,
                    Element systemParam, String file) {
        // Produces a document shaped as root with children output, env, http and system; doOutput
        // later reads the root's output element after the template has executed.
        Element root = DocumentHelper.createElement("root");
        Document doc = DocumentHelper.createDocument(root);
        root.addElement("output");

        if (envParam != null) {
            // createCopy with a name makes a deep copy under the new tag, so the run element's
            // envParam and httpParam are never moved into the new document and can be reused for
            // the next file.
            Element env = envParam.createCopy("env");
            root.add(env);
        }

        if (httpParam != null) {
            Element http = httpParam.createCopy("http");
            root.add(http);
        }

        Element systemElement = null;
        try {
            // Get the system options from the application for this template
            String morphlet = PathUtils.buildPath(file);
            systemElement = XTSApplicationManager.getInstance().searchSystemOptions(morphlet);
        }
        catch (IOException e) {
            systemElement = null;
        }
        // An IOException from the path lookup and a null result both fall back to the
        // application's default system options.
        if (systemElement == null) {
            // if there are not any system options from the application,
            // get the default system options
            systemElement = XTSApplicationManager.getInstance().getDefaultSystemOptions();
        }
        // Params from the run's systemParam take precedence over the application's options with
        // the same name.
        systemElement = mergeParamElement(systemElement, systemParam);
        if (systemElement != null) {
            root.add(systemElement);
        }

        return doc;
    }

    // =========================================================================
    private void processLoop(Element loop, boolean status, Properties curProp)
                    throws XTSException, Exception {
        // Only the first attribute is used; its name becomes the macro (for example xxx ->
        // "%xxx%") and its value is the list to iterate.
        Attribute ctrlVar = loop.attribute(0);
        String name = "%" + ctrlVar.getName() + "%";
        String valuelist = ctrlVar.getValue();
        // The emptiness check is on the raw attribute; a value that becomes empty only after
        // expansion yields no iterations.
        if (valuelist == null || valuelist.length() == 0) {
            throw new Exception("Empty control value encountered.");
        }

        valuelist = applyMacro(ctrlVar.getValue(), curProp);
        // StringTokenizer skips empty tokens and does not trim, so "en,,fr" runs twice and "en,
        // fr" binds " fr" with a leading space.
        StringTokenizer st = new StringTokenizer(valuelist, ",");
        while (st.hasMoreTokens()) {
            String value = st.nextToken();
            // Each value gets its own child scope chained to curProp, so the binding disappears
            // when the iteration ends and outer macros stay visible.
            Properties newProp = new Properties(curProp);
            newProp.setProperty(name, value);

            List elelist = loop.elements();
            for (int i = 0; i < elelist.size(); ++i) {
                Element ele = (Element) elelist.get(i);
                if (ele.getName().equals("loop")) {
                    // Children are deep-copied per iteration because resolveMacro rewrites text in
                    // place; processing the original would leave the first value substituted for
                    // every later iteration.
                    Element loopele = ele.createCopy();
                    processLoop(loopele, status, newProp);
                } else if (ele.getName().equals("run")) {
                    Element runele = ele.createCopy();
                    processRun(runele, status, newProp);
                }
            }
        }
    }

    // =========================================================================
    private void processRun(Element run, boolean status, Properties curProp)
                    throws XTSException, Exception {
        // Expansion happens before any field is read, so lang, the header flag and file paths all
        // reflect the current loop values.
        resolveMacro(run, curProp);

        Element langele = run.element("lang");
        if (langele == null) {
            throw new Exception("Missing lang parameter.");
        }
        String lang = langele.getTextTrim();

        Element headerele = run.element("outputProtocolEntityHeader");
        if (headerele == null) {
            throw new Exception("Missing outputProtocolEntityHeader parameter.");
        }
        // Only the exact text "true" enables headers; any other value, including "TRUE", disables
        // them.
        boolean header = headerele.getTextTrim().equals("true");

        Element sourceele = run.element("source");
        if (sourceele == null) {
            throw new Exception("Missing source parameter.");
        }
        List filelist = sourceele.elements("file");
        // Each file gets its own freshly built input document, so the output read by doOutput
        // belongs to that file only.
        for (int j = 0; j < filelist.size(); ++j) {
            Element envParam = run.element("envParam");
            Element httpParam = run.element("httpParam");
            Element systemParam = run.element("systemParam");
            Element fileElement = (Element) filelist.get(j);
            Element inElement = fileElement.element("in");
            if (inElement == null)
                throw new Exception("Missing parameter - 'in'");
            String file = inElement.getTextTrim();
            Document inputdoc = createInputDoc(envParam, httpParam, systemParam, file);
            processFile(lang, header, inputdoc, (Element) filelist.get(j), status);
        }
    }

    // =========================================================================
    public void run(String[] args) throws Exception {
        // Bad arguments print usage and return normally, so main exits with status 0. An
        // unreadable input file throws, so main exits with status 1.
        if (!parseArg(args)) {
            // Usage returns normally, so main still exits with status 0 on bad arguments.
            usage();
            return;
        }

        Document doc = readInputFile();
        if (doc == null) {
            throw new Exception("Cannot read input file: " + m_input);
        }

        // Message depth passed to getLastLocalizedMsgString when reporting an XTSException; used
        // when nestedMessage is absent.
        int msglevel = 5;
        try {
            Element nestedMessage = doc.getRootElement().element("nestedMessage");
            if (nestedMessage != null) {
                String level = nestedMessage.getTextTrim();
                if (level != null && level.length() > 0) {
                    level = applyMacro(level, m_globalProp);
                }
                // Empty text skips expansion and reaches parseInt, which throws
                // NumberFormatException; that is caught below as a general exception.
                msglevel = Integer.parseInt(level);
            }

            boolean status = false;
            Element printStatus = doc.getRootElement().element("printStatus");
            if (printStatus != null) {
                String sStatus = printStatus.getTextTrim();
                if ((sStatus == null) || (sStatus.length() == 0)) {
                    // An empty printStatus only prints a notice; expansion still runs and status
                    // stays false since "" is not "true".
                    System.out.println("Empty status parameter encountered.");
                }
                sStatus = applyMacro(sStatus, m_globalProp);
                status = sStatus.equals("true");
            }

            Properties prop = createOverrideProperties(doc, m_globalProp);
            // The processor must be initialized before any loop or run, since processFile calls
            // execute on the same instance.
            XTSProcessor.getInstance(CALLER_ID).initialize(null, new XTSCmdLineResourceReader(), null, prop, true);

            // Only loop and run children act here; xtsParam, nestedMessage, printStatus and any
            // other elements are skipped.
            List list = doc.getRootElement().elements();
            for (int i = 0; i < list.size(); ++i) {
                Element ele = (Element) list.get(i);
                if (ele.getName().equals("loop")) {
                    Element loopele = ele.createCopy();
                    processLoop(loopele, status, m_globalProp);
                } else if (ele.getName().equals("run")) {
                    Element runele = ele.createCopy();
                    processRun(runele, status, m_globalProp);
                }
            }

            XTSProcessor.getInstance(CALLER_ID).terminate(true);
        } catch (XTSException e) {
            System.out.println("XTS exception encountered.");
            System.out.println("Root cause: ");
            System.out
                            .println(e.getLastLocalizedMsgString(new Locale("en", ""), msglevel));
            // Both handlers print a summary and rethrow, so main sees the failure and exits with
            // status 1.
            throw e;
        } catch (Exception e) {
            System.out.println("Execution interrupted.");
            System.out.println("Root cause: ");
            System.out.println(e.getMessage());
            throw e;
        }
    }

    // =========================================================================
    private Locale parseLang(String lang) {
        // Converts a tag such as "en-us" into a Locale; null is returned for empty input or an
        // invalid code.
        if (lang == null || lang.length() == 0) {
            return null;
        }

        String language;
        String country;

        // anything after a second '-' is ignored
        int idx = lang.indexOf('-');
        if (idx != -1) {
            language = lang.substring(0, idx);
            int idx2 = lang.indexOf('-', idx + 1);
            if (idx2 != -1) {
                country = lang.substring(idx + 1, idx2);
            } else {
                country = lang.substring(idx + 1);
            }
        } else {
            language = lang;
            country = "";
        }

        // Case is normalized before validation, so "EN-us" is accepted as en_US.
        language = language.toLowerCase();
        country = country.toUpperCase();

        // The language must be exactly two ASCII letters a to z after lowercasing.
        if ((language.length() != 2) || (language.charAt(0) < 'a') ||
                (language.charAt(0) > 'z') || (language.charAt(1) < 'a') ||
                (language.charAt(1) > 'z')) {
            return null;
        }

        // A country is optional, but if present must be exactly two ASCII letters A to Z after
        // uppercasing.
        if (country.length() > 0) {
            if ((country.length() != 2) || (country.charAt(0) < 'A') ||
                    (country.charAt(0) > 'Z') || (country.charAt(1) < 'A') ||
                    (country.charAt(1) > 'Z')) {
                return null;
            }
        }

        return new Locale(language, country);
    }

    // =========================================================================
    private void processFile(String lang, boolean header, Document doc,
                    Element file, boolean status) throws XTSException, Exception {

        // Validates in and out, prepares the output path, runs the template with a per-file
        // environment and writes the result; any missing or empty value throws before output is
        // touched.
        Element inele = file.element("in");
        if (inele == null) {
            throw new Exception("Missing parameter - 'in'");
        }
        String in = inele.getTextTrim();
        if ((in == null) || (in.length() == 0)) {
            throw new Exception("Empty parameter - 'in'");
        }

        Element outele = file.element("out");
        if (outele == null) {
            throw new Exception("Missing parameter - 'out'");
        }
        String out = outele.getTextTrim();
        if ((out == null) || (out.length() == 0)) {
            throw new Exception("Empty parameter - 'out'");
        }

        if (status) {
            // template.root is used only to show the full source path in the status message;
            // execute receives the relative in value.
            File iFile = new File(PropertiesManager.getInstance().getProperty("template.root"), in);
            File oFile = new File(out);
            System.out.println("  " + "Executing template: ");
            System.out.println("    source : " + iFile.getAbsolutePath());
            System.out.println("    target : " + oFile.getAbsolutePath());
        }

        // recreate the output directory
        File outfile = new File(out);
        // A directory target is rejected before the existing file is deleted and before parent
        // directories are created.
        if (outfile.isDirectory()) {
            throw new Exception("Parameter 'out' is a directory");
        }
        if (outfile.exists()) {
            // delete existing file
            outfile.delete();
        }
        File parent = outfile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        // process template
        XTSEnvironment env = new XTSEnvironment(CALLER_ID);
        try {
            // The locale drives both the environment locale and the lookup list built from it; an
            // invalid lang yields a null locale here.
            Locale locale = parseLang(lang);
            env.setLocale(locale);
            ArrayList lookupList = LocaleUtils.createLookupList(locale, false);
            env.setLookupList(lookupList);
            env.setMorphletName(in);

            // execute works on the input document, and doOutput then reads the output element of
            // that same document.
            XTSProcessor.getInstance(CALLER_ID).execute(in, doc, env);

            // do output
            doOutput(env, doc, outfile, status, header);
            if (status) {
                System.out.println("    execute status: success.");
            }
        } finally {
            // cleanup runs on success and on failure so each file's environment is released before
            // the next one is created.
            env.cleanup();
        }
    }

    // ========================================================================
    private void doOutput(XTSEnvironment env, Document doc, File outfile,
                    boolean status, boolean header)
                    throws Exception {
        OutputStream os = null;
        // The file is opened before checking for output, so a missing output element leaves an
        // empty file.
        os = new FileOutputStream(outfile);
        try {

        Element outputElement = doc.getRootElement().element("output");
        if (outputElement == null) {
            if (status) {
                System.out.println("    execute status: no output available.");
            }
            return;
        }
        if (header) {
            // When header is true the entity header params are written as "name: value" lines
            // ending in CRLF, followed by a blank CRLF line, encoded as UTF-8.
            Element protocolHdrEle = outputElement
                            .element(XTSConstants.ELEM_NM_ENTITYHEADER);
            if (protocolHdrEle != null) {
                String paramName = null;
                Element paramElem = null;
                List paramElemList = protocolHdrEle
                                .elements(XTSConstants.ELEM_NM_PARAM);
                StringBuffer hdrs = new StringBuffer();
                for (int i = 0; i < paramElemList.size(); ++i) {
                    paramElem = (Element) paramElemList.get(i);
                    paramName = paramElem.attributeValue("name");
                    // Unnamed params and Content-Length are skipped; the file is not a single
                    // transmitted message, so a length would not match its content.
                    if (paramName == null || paramName.equals("Content-Length")) {
                        continue;
                    }
                    hdrs.append(paramName + ": ");
                    hdrs.append(paramElem.getText());
                    hdrs.append("\r\n");
                }
                hdrs.append("\r\n");
                os.write(hdrs.toString().getBytes("UTF-8"));
            }
        }

        byte buf[] = new byte[BUFSIZE];
        int size = 0;
        // Part elements are written in document order, each streamed fully before the next starts.
        List partElemList = outputElement.elements(XTSConstants.ELEM_NM_PART);
        // now loop through Part elements and generate output.
        for (int i = 0; i < partElemList.size(); ++i) {
            Element partElem = (Element) partElemList.get(i);
            List cleanUpObjList = new ArrayList();
            try {
                InputStream in = XTSOutputSpecUtils.generateInputStream(env, partElem, header,
                                cleanUpObjList, null);
                // Copies the part stream in BUFSIZE chunks; size holds the bytes read by the last
                // call, so only that many are written.
                while ((size = in.read(buf, 0, BUFSIZE)) != -1) {
                    os.write(buf, 0, size);
                }
            } finally {
                // Objects collected in cleanUpObjList for the part are released even if generating
                // or copying its stream fails.
                Iterator it = cleanUpObjList.iterator();
                while (it.hasNext()) {
                    XTSOutputObject outputObj = (XTSOutputObject) it.next();
                    outputObj.release();
                    outputObj = null;
                }
                cleanUpObjList.clear();
            }
        }

        } finally {
            // Flushes and closes the file on every path out of the method, including the early
            // return and exceptions.
            if (outfile != null) {
                os.flush();
                os.close();
            }
        }
    }

    // =========================================================================
    public static void main(String[] args) {
        // Exit status is 0 after a successful run or after usage, and 1 when run throws.
        XTSRunner2 runner = new XTSRunner2();
        try {
            runner.run(args);
            // Garbage collection and finalization are requested before System.exit.
            System.gc();
            System.runFinalization();
            System.exit(0);
        }
        catch (Exception e) {
            System.exit(1);
        }
    }
}
