/*
 * Reads an XML run specification named by -xml and drives the XTS engine to compile templates and
 * package them into jar files; each -P name=value argument becomes a %name% macro. run parses the
 * arguments, loads the document, reads the top-level settings with macros applied, builds engine
 * properties from xts.properties plus xtsParam overrides, and initializes the XTSProcessor. It
 * then walks the root's children in document order and hands loop, compile and jar elements to
 * their handlers. Loops bind a control variable for each comma-separated value in a child
 * Properties layered over the caller's, and they work on element copies so that each pass
 * substitutes into fresh text. Compilation flows from processCompile through processDirectory or
 * processFile to doOutput and strip, which write one XML file per template under the working
 * directory.
 */
package com.norbevia.xts.cmdline;

import com.norbevia.xts.XTSBlock;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSObject;
import com.norbevia.xts.XTSProcessor;
import com.norbevia.xts.logging.IXTSDebugLog;
import com.norbevia.xts.logging.XTSDebugManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.util.StopWatchTimer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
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
 * Command line compiler for XTS templates, driven by an XML run specification
 * that describes which templates to compile and which jar files to build.
 */
public final class XTSCompiler2 {
    /**
     * Passed both to XTSProcessor.getInstance, for initialize and terminate, and to every
     * XTSEnvironment that processFile creates.
     */
    private static final String CALLER_ID = "XTSCompiler"; //$NON-NLS-1$

    /**
     * Path of the run specification, set by parseArg from -xml. If it stays null, parseArg fails
     * and usage is shown.
     */
    private String m_input = null;

    /**
     * Macro table for the whole run. Keys are stored wrapped in percent signs, so -Plang=en,fr
     * gives the key "%lang%" with the value "en,fr". Loops layer child Properties on top of it
     * rather than changing it.
     */
    private Properties m_globalProp = new Properties();

    private Document m_doc = null;
    
    private static final int BUFSIZE = 8192; 

    /**
     * Displays usage message
     */
    private void usage() {
        System.out.println("Usage: com.norbevia.xts.cmdline.XTSCompiler2"); //$NON-NLS-1$
        System.out.println(""); //$NON-NLS-1$
        System.out.println("Required parameters:"); //$NON-NLS-1$
        System.out.println(""); //$NON-NLS-1$
        System.out.println("   -xml <inputfile>");  //$NON-NLS-1$
        System.out.println("       The xml input file that holds the compile specification. ");  //$NON-NLS-1$
        System.out.println("       The xml input file will looks like:"); //$NON-NLS-1$
        System.out.println("       <xtscompiler>"); //$NON-NLS-1$
        System.out.println("         <xtsParam>");  //$NON-NLS-1$
        System.out.println("           <param name=\"template.root\">../templates/ps</param>"); //$NON-NLS-1$
        System.out.println("         </xtsParam>"); //$NON-NLS-1$
        System.out.println("         <workingDirectory>%workdir%</workingDirectory>"); //$NON-NLS-1$
        System.out.println("         <includeTestBlock>false</includeTestBlock>"); //$NON-NLS-1$
        System.out.println("         <debugMode>false</debugMode>"); //$NON-NLS-1$
        System.out.println("         <printStatus>true</printStatus>"); //$NON-NLS-1$        
        System.out.println("         <loop clang=\"%lang%\">"); //$NON-NLS-1$
        System.out.println("           <compile>"); //$NON-NLS-1$
        System.out.println("             <source>"); //$NON-NLS-1$
        System.out.println("               < file>portal.xts< /file>"); //$NON-NLS-1$
        System.out.println("               <directory>portal</directory>"); //$NON-NLS-1$
        System.out.println("             </source>"); //$NON-NLS-1$
        System.out.println("             <lang>%clang%</lang>"); //$NON-NLS-1$
        System.out.println("           </compile>"); //$NON-NLS-1$
        System.out.println("           <jar dest=\"%outdir%/portal_%clang%.jar\""); //$NON-NLS-1$
        System.out.println("                base=\"%workdir%\""); //$NON-NLS-1$
        System.out.println("                lang=\"%clang%\""); //$NON-NLS-1$
        System.out.println("                includes=\"portal\""); //$NON-NLS-1$
        System.out.println("                manifest=\"%manifestdir%/portaljar-manifest\"/>"); //$NON-NLS-1$
        System.out.println("         </loop>"); //$NON-NLS-1$
        System.out.println("       </xtscompiler>"); //$NON-NLS-1$
        System.out.println(""); //$NON-NLS-1$

        System.out.println("   where: "); //$NON-NLS-1$
        System.out.println(""); //$NON-NLS-1$
        System.out.println("     xtsParam             - properties that overrides xts engine default properties. "); //$NON-NLS-1$
        System.out.println("     nestedMessage        - number of levels of message to returned. "); //$NON-NLS-1$
        System.out.println("     workingDirectory     - directory to store the compiled object. ");  //$NON-NLS-1$
        System.out.println("     includeTestBlock     - indicated whether test block should be included in the ");  //$NON-NLS-1$
        System.out.println("                            compiled result. "); //$NON-NLS-1$
        System.out.println("     debugMode            - indicated whether the compile process should be run in "); //$NON-NLS-1$
        System.out.println("                            debug mode, and hence generate debug information in the "); //$NON-NLS-1$
        System.out.println("                            \"option.debugdir\" directory specified in the xts.properties. "); //$NON-NLS-1$
        System.out.println("     printStatus          - indicated whether status should be printed for each compilation. "); //$NON-NLS-1$
        System.out.println("     loop                 - a list comma-separated list of values to be assigned to ");  //$NON-NLS-1$
        System.out.println("                            the loop-control-variables (which is the clang in this example). "); //$NON-NLS-1$
        System.out.println("     file/directory       - indicated the compile source. ");  //$NON-NLS-1$
        System.out.println("                            = exclude option is only used with directory, which is a "); //$NON-NLS-1$                
        System.out.println("                              comma separate list of directory/file names to be excluded. "); //$NON-NLS-1$                
        System.out.println("     lang                 - indicated which language should be used for compilation. ");  //$NON-NLS-1$
        System.out.println("     compile              - compile the specified objects. "); //$NON-NLS-1$
        System.out.println("     jar                  - create a jar file based on the specified parameters. ");  //$NON-NLS-1$
        System.out.println("              dest        - target jar file name and path. ");  //$NON-NLS-1$
        System.out.println("              base        - base directory of the created jar file. "); //$NON-NLS-1$
        System.out.println("              lang        - language used to create the jar file. ");  //$NON-NLS-1$
        System.out.println("              includes    - comma separated list of directory. ");  //$NON-NLS-1$
        System.out.println("              mainfest    - Optional, user defined manifest file. ");  //$NON-NLS-1$
        System.out.println(""); //$NON-NLS-1$

        System.out.println("Optional parameters:"); //$NON-NLS-1$
        System.out.println(""); //$NON-NLS-1$
        System.out.println("   -P<name>=<value>"); //$NON-NLS-1$
        System.out.println("       Name of property that used to substitute %name% macro in the run specification."); //$NON-NLS-1$
        System.out.println(""); //$NON-NLS-1$

        System.out.println("Example:"); //$NON-NLS-1$
        System.out.println("   XTSCompiler2 -xml my.xml -Plang=en,fr,de,ja -Pxxx=yyy"); //$NON-NLS-1$
    }

    /**
     * Command line parameters parser for required and optional arguments.
     * @return true if argument parses successfully
     */
    private boolean parseArg(String[] args) {
        // With no arguments at all, parsing fails and run prints usage instead of compiling.
        if (args == null || args.length < 1) {
            return false;
        }

        for (int i = 0; i < args.length; ++i) {
            // Arguments are trimmed first, and blank ones are skipped rather than rejected.
            String arg = args[i].trim();
            if (arg.length() == 0) {
                continue;
            }

            if (arg.equals("-xml")) { //$NON-NLS-1$
                // -xml takes the next argument as its value. A missing or blank value fails, and a
                // later -xml replaces an earlier one.
                ++i;
                if (i >= args.length) {
                    return false;
                }
                m_input = args[i].trim();
                if (m_input.length() == 0) {
                    return false;
                }
            } else if (arg.startsWith("-P")) { //$NON-NLS-1$
                // The split is at the first '=', so the value may itself hold '='. For example,
                // -Pa=b=c stores key "%a%" with value "b=c".
                int index = arg.indexOf("="); //$NON-NLS-1$
                if (index == -1) {
                    return false;
                }
                String key = "%" + arg.substring(2, index) + "%"; //$NON-NLS-1$ //$NON-NLS-2$
                String value = arg.substring(index + 1, arg.length());
                // If the same name is given twice, the last value wins, because setProperty
                // overwrites.
                m_globalProp.setProperty(key, value);
            } else {
                System.out.println("Unknown parameter: " + arg); //$NON-NLS-1$
                return false;
            }
        }

        // -xml is required; without it usage is shown.
        return m_input != null;
    }

    /**
     * Replaces every occurrence of each key in curProp with that key's value, taking the keys in
     * propertyNames order. A later key can therefore expand text that an earlier substitution
     * inserted. Text holding no known key is returned unchanged.
     */
    private String applyMacro(String value, Properties curProp) {
        int idx = -1;
        String ret = value;

        // propertyNames also lists keys inherited from default Properties, so loop variables and
        // the global -P macros are both expanded.
        Enumeration keylist = curProp.propertyNames();
        while (keylist.hasMoreElements()) {
            String key = (String)keylist.nextElement();
            String keyvalue = curProp.getProperty(key);
            idx = ret.indexOf(key);
            while (idx != -1) {
                // The search goes on after the substituted text, so a value that holds its own key
                // is not expanded again. For example, "%outdir%/portal_%clang%.jar" with
                // %outdir%=out and %clang%=fr becomes "out/portal_fr.jar".
                ret = ret.substring(0, idx) + keyvalue + ret.substring(idx+key.length(), ret.length());
                idx = ret.indexOf(key, idx + keyvalue.length());
            }
        }

        return ret;
    }
    
    /**
     * Rewrites the text of an element and all of its descendant elements in place, using macros;
     * attributes are left untouched. Because it mutates the tree, callers pass it a createCopy, so
     * the specification keeps %clang% for the next loop pass.
     */
    private void resolveMacro(Element ele, Properties curProp) {
        // The trimmed text is expanded once. Below, every direct Text node is replaced with a
        // single node holding the result, so interleaved text ends up after any child elements.
        String newText = applyMacro(ele.getTextTrim(), curProp);
        
        // Text nodes are collected first and removed afterwards, so removal does not shift the
        // indexes that node(i) is scanning.
        ArrayList rlist = new ArrayList();
        int size = ele.nodeCount();
        for (int i=0; i<size; i++) {
            Node nd = ele.node(i);
            if (nd instanceof Text) {
                rlist.add(nd);
            }
        }
        for (int i=0; i<rlist.size(); i++) {
            ele.remove((Text)rlist.get(i));
        }
        // If the expanded text is empty, no text node is added, and the element is left with no
        // text.
        if (newText.length() > 0) ele.addText(newText);
        
        // The recursion reaches nested elements such as source/file and source/directory, so their
        // text is expanded as well.
        List list = ele.elements();
        for (int i=0; i<list.size(); i++) {
            resolveMacro((Element)list.get(i), curProp);
        }
    }

    private Document readInputFile() {
        SAXReader reader = null;

        try {
            File file = new File(m_input);
            reader = new SAXReader();
            // Both external entity features are turned off, so the parser does not expand external
            // general or parameter entities declared in the specification.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            return reader.read(file);
        } catch (Exception e) { 
            System.out.println("Exception caught when reading input file: " + e.getMessage()); //$NON-NLS-1$
            // Any read or parse failure is reported and yields null. run then throws and the
            // process exits with 1.
            return null;
        }
    }

    /**
     * Builds the engine configuration. The classpath resource xts.properties supplies the
     * defaults, and each named xtsParam/param overrides one entry. Param values are expanded with
     * curProp only, which run passes as the global -P table, so loop variables are never visible
     * here. If the resource is missing or fails to load, the defaults are simply empty.
     */
    private Properties createOverrideProperties(Document doc, Properties curProp) {
        Properties xtsProp = new Properties();
        InputStream is = getClass().getClassLoader().getResourceAsStream("xts.properties"); //$NON-NLS-1$
        if (is != null) {
            try { 
                xtsProp.load(is);
            } catch (IOException e) { 
            } finally {
                try {
                    is.close();
                } catch (IOException e) { }
            }
        }
        // Using xtsProp as the defaults means getProperty falls back to it for any name that
        // xtsParam did not set, while setProperty changes only this layer.
        Properties prop = new Properties(xtsProp);
        Element engineParam = doc.getRootElement().element("xtsParam"); //$NON-NLS-1$
        if (engineParam != null) {
            List list = engineParam.elements("param"); //$NON-NLS-1$
            for (int i=0; i<list.size(); i++) {
                Element param = (Element)list.get(i);
                String name = param.attributeValue("name"); //$NON-NLS-1$
                // A param without a name attribute is skipped without a message.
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

    /**
     * The run element is not read. Each call yields a new document holding root with an empty
     * output child, and compile passes one such document to each file or directory entry.
     */
    private Document createInputDoc(Element run) {
        Element root = DocumentHelper.createElement("root"); //$NON-NLS-1$
        Document doc = DocumentHelper.createDocument(root);
        root.addElement("output"); //$NON-NLS-1$

        return doc;
    } 

    /**
     * The loop's first attribute is the control variable. For <loop clang="%lang%"> with
     * -Plang=en,fr, the value list expands to "en,fr", and the children run twice: once with
     * %clang%=en and once with %clang%=fr. Emptiness is checked before expansion, so a macro that
     * expands to nothing passes the check and produces no iterations.
     */
    private void processLoop(Element loop, Properties curProp, String workingDir, boolean includeTestBlk, boolean debugMode, boolean printStatus) 
        throws XTSException, Exception {
        Attribute ctrlVar = loop.attribute(0);
        String name = "%" + ctrlVar.getName() + "%"; //$NON-NLS-1$ //$NON-NLS-2$
        String valuelist = ctrlVar.getValue();
        if (valuelist == null || valuelist.length() == 0) {
            throw new Exception("Empty control value encountered.");
        }
        valuelist = applyMacro(ctrlVar.getValue(), curProp);

        // StringTokenizer drops empty tokens, so "en,,fr" gives two passes. Tokens are not
        // trimmed, so "en, fr" binds " fr" with its leading space.
        StringTokenizer st = new StringTokenizer(valuelist, ","); //$NON-NLS-1$
        while (st.hasMoreTokens()) {
            String value = st.nextToken();
            // A fresh child Properties is made for each value, so the binding does not leak to the
            // caller. A nested loop sees this variable through the chain of defaults.
            Properties newProp = new Properties(curProp);
            newProp.setProperty(name, value);
            List elelist = loop.elements();
            // Children are handled in document order. Any element other than loop, compile or jar
            // is ignored.
            for (int i=0; i<elelist.size(); i++) {
                Element ele = (Element)elelist.get(i);
                if (ele.getName().equals("loop")) { //$NON-NLS-1$
                    // Each pass works on a copy because processCompile rewrites text in place.
                    // Without the copy, the first value would be substituted permanently and later
                    // values would have no %clang% left to replace.
                    Element loopele = ele.createCopy();
                    processLoop(loopele, newProp, workingDir, includeTestBlk, debugMode, printStatus);
                } else if (ele.getName().equals("compile")) { //$NON-NLS-1$
                    Element compileele = ele.createCopy();
                    processCompile(compileele, newProp, workingDir, includeTestBlk, debugMode, printStatus);
                } else if (ele.getName().equals("jar")) { //$NON-NLS-1$
                    Element jarele = ele.createCopy();
                    processJar(jarele, newProp, workingDir, printStatus);
                }
            }
        }
    }

    private void processCompile(Element compile, Properties curProp, String workingDir, boolean includeTestBlk, boolean debugMode, boolean printStatus) 
        throws XTSException, Exception {
        // All text in the compile subtree is expanded before source is read, so file and directory
        // names may use loop variables.
        resolveMacro(compile, curProp);	

        Element sourceele = compile.element("source"); //$NON-NLS-1$
        if (sourceele == null) {
            throw new Exception("Missing source parameter.");
        }
        // All file entries are compiled before any directory entry, and each entry gets its own
        // input document from createInputDoc.
        List filelist = sourceele.elements("file"); //$NON-NLS-1$
        for (int j=0; j<filelist.size(); j++) {
            Document inputdoc = createInputDoc(compile);
            processFile(inputdoc, ((Element)filelist.get(j)).getTextTrim(), workingDir, includeTestBlk, debugMode, printStatus);
        }

        List dirlist = sourceele.elements("directory");
        for (int k=0; k<dirlist.size(); k++) {
            Document inputdoc = createInputDoc(compile);
            String dirname = ((Element)dirlist.get(k)).getTextTrim();
            // The exclude attribute is used as written: resolveMacro changed only text, so any
            // %name% inside it stays literal.
            HashSet excludeSet = createExcludeSet(((Element)dirlist.get(k)).attributeValue("exclude"));
            processDirectory(inputdoc, dirname, excludeSet, workingDir, includeTestBlk, debugMode, printStatus);
        }
    }
    
    /**
     * Splits a comma-separated list into trimmed names; null or empty input gives an empty set.
     * processDirectory matches these against bare file and directory names at every depth, not
     * against paths.
     */
    private HashSet createExcludeSet(String list) {
        HashSet ret = new HashSet();
        if (list != null && list.length() > 0) {
            StringTokenizer st = new StringTokenizer(list, ","); //$NON-NLS-1$
            while (st.hasMoreTokens()) {
                String value = st.nextToken().trim();
                ret.add(value);
            }
        }
        return ret;
    }

    /**
     * dest, base and includes are required and must be non-empty before expansion, otherwise an
     * exception is thrown. manifest is optional and is passed on as null when it is absent or
     * empty. Unlike compile elements, the jar attributes are expanded here with applyMacro, since
     * resolveMacro never touches attributes.
     */
    private void processJar(Element jar, Properties curProp, String workingDir, boolean printStatus) 
        throws XTSException, Exception {
        String dest = jar.attributeValue("dest"); //$NON-NLS-1$
        if (dest == null || dest.length() == 0) {
            throw new Exception("Empty dest value encountered.");
        }
        dest = applyMacro(dest, curProp);
        String base = jar.attributeValue("base"); //$NON-NLS-1$
        if (base == null || base.length() == 0) {
            throw new Exception("Empty base value encountered.");
        }
        base = applyMacro(base, curProp);
        String includes = jar.attributeValue("includes"); //$NON-NLS-1$
        if (includes == null || includes.length() == 0) {
            throw new Exception("Empty includes value encountered.");
        }
        includes = applyMacro(includes, curProp);
        String manifest = jar.attributeValue("manifest"); //$NON-NLS-1$
        if (manifest == null || manifest.length() == 0) {
            manifest = null;
        } else {
            manifest = applyMacro(manifest, curProp);
        }

        StringBuilder filelistBuilder = new StringBuilder(""); //$NON-NLS-1$
        // Each includes entry is joined under com/norbevia/xts, and the entries are rejoined with
        // commas. "portal,common" therefore yields two prefixed entries.
        StringTokenizer st = new StringTokenizer(includes, ","); //$NON-NLS-1$
        while (st.hasMoreTokens()) {
            filelistBuilder.append(PathUtils.buildPath("com/norbevia/xts", st.nextToken())); //$NON-NLS-1$
            if (st.hasMoreTokens()) {
            	filelistBuilder.append(","); //$NON-NLS-1$
            }
        }
        // A fixed index directory and list file under com/norbevia/xts are handed to
        // JarUtils.execute together with the expanded jar parameters.
        String idxDir = "com/norbevia/xts"; //$NON-NLS-1$
        String idxFile = "com/norbevia/xts/xts.lst"; //$NON-NLS-1$
        String filelist = filelistBuilder.toString();
        
        if (printStatus) {
            System.out.println("Creating JAR files: " + dest); //$NON-NLS-1$
            System.out.println("    base directory: " + base); //$NON-NLS-1$
            System.out.println("    includes files: " + filelist); //$NON-NLS-1$
        }
        JarUtils.execute(dest, base, filelist, manifest, idxDir, idxFile);
        if (printStatus) {
            System.out.println("Creating JAR files: Done"); //$NON-NLS-1$
        }
    }

    /**
     * A failed argument parse prints usage and returns normally, so main still exits with 0.
     * Errors that occur after the document is read are printed and rethrown.
     */
    public void run(String[] args) throws Exception {
        if (!parseArg(args)) {
            usage();
            return;
        }

        Document doc = readInputFile();
        if (doc == null) {
            throw new Exception("Cannot read input file: " + m_input); //$NON-NLS-1$
        }

        // The default depth of nested messages is used in the XTSException report when
        // nestedMessage is absent.
        int msglevel = 5;
        try {
            /* to find out the number of levels of nested message to be returned */
            Element nestedMessage = doc.getRootElement().element("nestedMessage");
            if (nestedMessage != null) {
                String level = nestedMessage.getTextTrim();
                if (level != null && level.length() > 0) level = applyMacro(level, m_globalProp);
                // Text that is empty or not numeric makes parseInt throw. The generic catch below
                // reports this as "Execution interrupted".
                msglevel = Integer.parseInt(level);
            }

            /* to find out the working directory */
            String workingDirectory = null;
            Element workdir = doc.getRootElement().element("workingDirectory");
            // Without a workingDirectory element the value stays null. doOutput's new File(null,
            // child) then resolves output paths against the current directory.
            if (workdir != null) {
                workingDirectory = workdir.getTextTrim();
                // Empty text is only warned about, and processing continues with the empty value.
                if (workingDirectory == null || workingDirectory.length() == 0) {
                    System.out.println("Empty workingDirectory parameter encountered."); //$NON-NLS-1$
                }
                workingDirectory = applyMacro(workingDirectory, m_globalProp);
            }

            /* to find out whether we should include test block or not */
            boolean includeTestBlock = false;
            Element testBlk = doc.getRootElement().element("includeTestBlock");
            if (testBlk != null) {
                String sTestBlk = testBlk.getTextTrim();
                if (sTestBlk == null || sTestBlk.length() == 0) {
                    System.out.println("Empty includeTestBlock parameter encountered."); //$NON-NLS-1$
                }
                sTestBlk = applyMacro(sTestBlk, m_globalProp);
                // Only the exact text "true" turns the flag on; "TRUE" or "yes" leave it false.
                // The same rule holds for debugMode and printStatus below.
                includeTestBlock = sTestBlk.equals("true"); //$NON-NLS-1$
            }

            /* to find out whether we should run in debug mode or not */
            boolean debugMode = false;
            Element debug = doc.getRootElement().element("debugMode");
            if (debug != null) {
                String sDebug = debug.getTextTrim();
                if (sDebug == null || sDebug.length() == 0) {
                    System.out.println("Empty debugMode parameter encountered."); //$NON-NLS-1$
                }
                sDebug = applyMacro(sDebug, m_globalProp);
                debugMode = sDebug.equals("true"); //$NON-NLS-1$
            }

            /* to find out whether status should be printed or not */
            boolean printStatus = false;
            Element status = doc.getRootElement().element("printStatus");
            if (status != null) {
                String sStatus = status.getTextTrim();
                if (sStatus == null || sStatus.length() == 0) {
                    System.out.println("Empty status parameter encountered."); //$NON-NLS-1$
                }
                sStatus = applyMacro(sStatus, m_globalProp);
                printStatus = sStatus.equals("true"); //$NON-NLS-1$
            }

            /* to get override XTS Engine properties */
            Properties prop = createOverrideProperties(doc, m_globalProp);        
            /* initialize XTS Engine */
            XTSProcessor.getInstance(CALLER_ID).initialize(null, new XTSCmdLineResourceReader(), null, prop, true);
            /* to process the input doc */
            List list = doc.getRootElement().elements();
            // Settings elements such as workingDirectory are skipped here by name; only loop,
            // compile and jar cause work.
            for (int i=0; i<list.size(); i++) {
                Element ele = (Element)list.get(i);
                if (ele.getName().equals("loop")) { //$NON-NLS-1$
                    // Top-level elements are copied as well, so that resolveMacro's in-place edits
                    // never reach the parsed specification.
                    Element loopele = ele.createCopy();
                    processLoop(loopele, m_globalProp, workingDirectory, includeTestBlock, debugMode, printStatus);
                } else if (ele.getName().equals("compile")) { //$NON-NLS-1$
                    Element compileele = ele.createCopy();
                    processCompile(compileele, m_globalProp, workingDirectory, includeTestBlock, debugMode, printStatus);
                } else if (ele.getName().equals("jar")) { //$NON-NLS-1$
                    Element jarele = ele.createCopy();
                    processJar(jarele, m_globalProp, workingDirectory, printStatus);
                }
            }
            /* terminate XTS Engine */
            XTSProcessor.getInstance(CALLER_ID).terminate(true);
        } catch (XTSException e) {
            // This catch must stay above the generic one. It prints the localized message chain in
            // English, up to msglevel levels, then rethrows so that main exits with 1.
            System.out.println("XTS exception encountered.");
            System.out.println("Root cause: ");
            System.out.println(e.getLastLocalizedMsgString(new Locale("en", ""), msglevel));
            throw e;
        } catch (Exception e) {
            System.out.println("Execution interrupted.");
            System.out.println("Root cause: ");
            System.out.println(e.getMessage());
            throw e;
        }
    }

    /**
     * Compiles every .xts template found below the given directory, recursing into
     * subdirectories and skipping names listed in the exclude set.
     * @param dir directory relative to the template root.
     * @param excludeSet directory and file names to be skipped.
     * @param workingDir to store the compiled object.
     * @param includeTestBlk indicator for whether test block should be compiled
     * @throws Exception
     */
    private void processDirectory(Document doc, String dir, HashSet excludeSet, String workingDir, boolean includeTestBlk, boolean debugMode, boolean printStatus) 
        throws XTSException, Exception {
    	
    	// The canonical root path is what the relative path of each entry is cut against. For a
    	// root of /t, the file /t/portal/a.xts gives "/portal/a.xts", with its leading separator
    	// kept.
    	File rootFile = new File(PropertiesManager.getInstance().getProperty("template.root")); //$NON-NLS-1$
    	String rootPath = rootFile.getCanonicalPath();
    	
        File indir = new File(rootFile, dir);
        
        // A missing directory or a plain file stops the whole run with an exception, rather than
        // being skipped.
        if (!indir.exists()){
            throw new Exception("Directory (" + indir.getCanonicalPath() + ") doesn't existed."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (!indir.isDirectory()){
            throw new Exception("Directory (" + indir.getCanonicalPath() + ") isn't a directory."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (printStatus) System.out.println("Compiling directory: " + indir.getCanonicalPath());

        // Every entry is processed. Subdirectories recurse with the same document and the same
        // exclude set, so an excluded name is skipped at any depth.
        File[] list= indir.listFiles();
        for (int i = 0; i < list.length; i++ ) {
        	String rpath = list[i].getCanonicalPath().substring(rootPath.length());
            if ( list[i].isDirectory() ) {
                if (!excludeSet.contains(list[i].getName())) {
                    processDirectory(doc, rpath, excludeSet, workingDir, includeTestBlk, debugMode, printStatus);
                } else {
                    System.out.println("  Ignore directory: " + list[i].getName());
                }
            } else {
                // Only names ending in .xts are compiled; other files are passed over silently.
                // Exclusion notices are printed even when printStatus is false.
                if ( list[i].getName().endsWith(".xts") ) {
                    if (!excludeSet.contains(list[i].getName())) {
                        processFile(doc, rpath, workingDir, includeTestBlk, debugMode, printStatus);
                    } else {
                        System.out.println("  Ignore file: " + list[i].getName());
                    }
                }
            }
        }
        
        // Try to collect garbage
        System.gc();
    }

    /**
     * Creates an XTSEnvironment and compiles a single template with it, then writes the result.
     * @param file template path relative to the template root.
     * @param workingDir to store the compiled object.
     * @param includeTestBlk indicator for whether test block should be compiled
     * @throws Exception
     */
    private void processFile(Document doc, String file, String workingDir, boolean includeTestBlk, boolean debugMode, boolean printStatus) 
        throws XTSException, Exception {
        // file is a path relative to template.root. A null or empty path fails before any engine
        // objects are created.
        if (file == null || file.length() == 0){
            throw new Exception("Empty parameter - 'file'"); //$NON-NLS-1$
        }

        // Here the template root is used only to print the absolute source path in the status
        // output.
        final String sTemplateRoot = PropertiesManager.getInstance().getProperty("template.root"); //$NON-NLS-1$

        if (printStatus) {
            File iFile = new File(sTemplateRoot, file);
            System.out.println("  Compiling template: ");
            System.out.println("    source : " + iFile.getAbsolutePath());
        }
        
        /* a new xts environment is created for every template being compiled */
        XTSEnvironment env = new XTSEnvironment(CALLER_ID);
        
        // The finally block cleans up the environment whether the compile succeeds or throws.
        try {	
        	env.setLocale(Locale.getDefault());
        	env.setLookupList(null);
        	// The relative template path serves as the environment's name. The same path is used
        	// again for XTSObject and for the output location.
        	env.setMorphletName(file);

        	String debugRequestPath = null;
        	if (debugMode) {
        		// debug mode
        		env.setMode(2);
        		String debugBasedir = null;
        		IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
        		if (debuglogger != null) debugBasedir = debuglogger.getBaseDirPath();
        		if (debugBasedir != null) {
        			StringBuffer debugRequestPathBuf = new StringBuffer(debugBasedir);
        			debugRequestPathBuf.append(File.separatorChar).append(file);
        			debugRequestPathBuf.append(File.separatorChar).append("compilation-"); //$NON-NLS-1$
        			debugRequestPathBuf.append(System.currentTimeMillis());
        			debugRequestPath = debugRequestPathBuf.toString();
        			env.setDebugRequestPath(new File(debugRequestPath).getCanonicalPath());
        		}
        	}
        	
            // The timer covers object creation and compilation, but not doOutput. compile gets a
            // child timer, so its own timings nest under this one.
            StopWatchTimer timer = new StopWatchTimer();
            timer.start();
        		
        	XTSObject oObj = new XTSObject(env, file, true);
        	if (oObj == null) throw new Exception("Object doesn't exist");
            StopWatchTimer childtimer = timer.createChild();
        	oObj.compile(env, debugRequestPath, childtimer);

            timer.stop();
                
        	// Output is written only after compile returns normally; a compile exception skips the
        	// write and reaches the finally block.
        	doOutput(oObj, file, workingDir, includeTestBlk, printStatus);
                
            if (printStatus) {
            	System.out.println("    execute status: success.");
                System.out.println("    compile time: " + Long.toString(timer.getElapseTime()) + "ms.");
            }
        } finally {
        	env.cleanup();
        }
    }

    /** 
     * Writes the compiled template below the working directory.
     */
    private void doOutput(XTSObject oObj, String file, String workingDir, boolean includeTestBlk, boolean printStatus) 
        throws Exception {
        // The output path is the working directory, then com/norbevia/xts, then the template's
        // relative path. A file named portal.xts therefore lands in a com/norbevia/xts/portal.xts
        // path under the working directory.
        String sFile = PathUtils.buildPath("com/norbevia/xts", file);
                          
        File outfile = new File( workingDir, sFile );
        if (outfile.isDirectory()) {
            throw new Exception("Parameter 'out' is a directory");
        }
        // An old output file is deleted first, and missing parent directories are created, so the
        // stream below can open the target.
        if (outfile.exists()) {
            outfile.delete();
        }
        File parent = outfile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
            
        /* strip test block if necessary, also strip path attribute */
        Document doc = DocumentHelper.parseText(oObj.toString());
        strip(doc, includeTestBlk);

        FileOutputStream fos = new FileOutputStream(outfile);
        if (fos == null) throw new Exception("Cannot create target file: " + outfile.getCanonicalPath());
        try {
            fos.write(doc.asXML().getBytes("UTF-8")); //$NON-NLS-1$
            fos.flush();
        } finally {
            fos.close();
        }

        if (printStatus) {
            System.out.println("    output : " + outfile.getAbsolutePath());
        }
    }

    /**
     * Only blocks that are direct children of the root element are examined. When includeTestBlk
     * is false, blocks whose type is "test" are removed whole. Every block that is kept, test
     * blocks included when includeTestBlk is true, loses its path attribute.
     */
    private void strip(Document doc, boolean includeTestBlk) throws Exception {
        Element morphletElem = doc.getRootElement();
        List blockList = morphletElem.elements(XTSBlock.XTS_BLOCK_QNAME);
        Element blkElem = null;
        String blkType = null;
        Attribute pathAtt = null;
        for (int i = 0; i < blockList.size(); i++) {
            blkElem = (Element)blockList.get(i);
            blkType = blkElem.attributeValue("type"); //$NON-NLS-1$
            
            if (!includeTestBlk && blkType.equals("test")) { //$NON-NLS-1$
                blkElem.detach();
            } else {
        		pathAtt = blkElem.attribute("path"); //$NON-NLS-1$
                if (pathAtt != null) pathAtt.detach();
            }
        }
    }

    /**
     * run prints its own error reports, so main only maps the outcome to an exit code: 0 after a
     * normal return, including the usage path, and 1 after any exception.
     */
    public static void main(String[] args) {
        XTSCompiler2 runner = new XTSCompiler2();
    	try {
            runner.run(args);

            System.gc();
            System.runFinalization();
        	System.exit(0);
        } catch (Exception e) {
        	System.exit(1);
        }
    }

}
