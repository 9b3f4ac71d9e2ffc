package com.norbevia.xts;

import com.norbevia.xts.blockprocessor.IXTSBlockProcessor;
import com.norbevia.xts.blockprocessor.XTSBlockProcessorException;
import com.norbevia.xts.blockprocessor.XTSBlockProcessorGenerator;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.compiler.logicsheet.XTSLogicsheetTransfomer;
import com.norbevia.xts.compiler.message.XTSMessageTransformer;
import com.norbevia.xts.logging.IXTSDebugLog;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSDebugManager;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.output.XTSOutputContext;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.resource.XTSResourceManager;
import com.norbevia.xts.util.StopWatchTimer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/*********************************************************************
 * This represents a single compiled block.
 * It is formed after the parsing of the whole config file and the sub node corresponding to the
 * specific morphlet is avaliable. This class holds a class which represents the processor for the
 * specific morphlet. The processor knows how to process the data in a even more compiled form and 
 * could be a DOM processor or XALAN processor.
 *
 **********************************************************************/
public class XTSBlock implements URIResolver {

    // Some static compile-time strings which are reusable
    public static final String BLOCK = "block";

    /**
     * The QName for the block
     */
    public static final QName XTS_BLOCK_QNAME = new QName(BLOCK, XTSProcessor.XTS_NAMESPACE);

    /**
     * The QName for a logicsheet.
     */
    public static final QName XTS_BLOCK_LOGICSHEET = new QName("logicsheet", XTSProcessor.XTS_NAMESPACE);
    
    /**
     * The "path" attribute of a logicsheet element.
     */
    public static final String BLOCK_LOGICSHEET_PATH = "path";

    /**
     * The XML attribute name for the id of a block in the config file
     */
    public static final String BLOCK_ID = "id";

    /**
     * The XML attribute name for the type of a block in the config file
     */
    public static final String BLOCK_TYPE = "type";

    /**
     * The XML attribute name for the mode of a block in the config file
     */
    public static final String BLOCK_MODE = "mode";

    /**
     * The XML attribute name for the condition of a block in the coifg file
     */
    public static final String BLOCK_CONDITION = "condition";

    /**
     * The XML attribute name for the mandatory setting of a block in the config file.
     */
    public static final String BLOCK_MANDATORY = "mandatory";

    /**
     * The XML attribute name for the dependency of a block upon another block result.
     */
    public static final String BLOCK_DEPENDENCY = "dependency";

    /**
     * The XML attribute name for the faultBlock setting next block to jump to IF this config had a fault.
     */
    public static final String BLOCK_FAULTBLOCK = "faultBlock";

    /**
     * The XML attribute name for the processor type of the block (e.g. XML).
     */
    public static final String BLOCK_PROCESSOR = "processor";

    /**
     * The XML attribute name for the debug output produced during block execution.
     */
    public static final String BLOCK_DEBUG = "debug";

    /**
     * The XML attribute name for the 'path' to a file resource.
     */
    public static final String BLOCK_PATH = "path";

    /**
     * The XML attribute name for the 'resolverBase' overriding how URIResolver works.
     */
    public static final String BLOCK_RESOLVERBASE = "resolverBase";

    /**
     * The XML attribute name for the 'nodelist' specifying what new nodelists should be
     * created.
     */
    public static final String BLOCK_NODELIST = "nodelist";

    /**
     * The integer to specify Execute type of a block
     */
    public static final int TYPE_EXEC = 0;

    /**
     * The integer to specify Test type of a block
     */
    public static final int TYPE_TEST = 1;

    /**
     * The integer to specify Fault type of a block
     */
    public static final int TYPE_FAULT = 2;

    /**
     * Integer value for Input mode of a block
     */
    public static final int MODE_INPUT = 0;

    /**
     * Integer value for Output mode of a block
     */
    public static final int MODE_OUTPUT = 1;

    /**
     * Integer value for Interpret mode of a block
     */
    public static final int MODE_INTERPRET = 2;
    
    /**
     * Value for block debug mode: enabled
     */
    public static final int BLOCK_DEBUG_ENABLED = 1;

    /**
     * Value for block debug mode: disabled
     */
    public static final int BLOCK_DEBUG_DISABLED = 2;

    /**
     * The processor identifier string to designate a DOM processor
     */
    public static final String BLOCK_PROCESSOR_VALUE_XML = "XML";

    /**
     * String value for EXEC type of a block
     */
    public static final String BLOCK_TYPE_VALUE_EXEC = "exec";

    /**
     * String Value for Test type of a block
     */
    public static final String BLOCK_TYPE_VALUE_TEST = "test";

    /**
     * String Value for Fault type of a block
     */
    public static final String BLOCK_TYPE_VALUE_FAULT = "fault";

    /**
     * String value for Input mode of a block
     */
    public static final String BLOCK_MODE_VALUE_INPUT = "input";

    /**
     * String Value for Output mode of a block
     */
    public static final String BLOCK_MODE_VALUE_OUTPUT = "output";

    /**
     * String Value for interpret mode of a block
     */
    public static final String BLOCK_MODE_VALUE_INTERPRET = "interpret";
    
    /**
     * String value for debug mode: true
     */
    public static final String BLOCK_DEBUG_TRUE = "true";
    
    /**
     * String value for debug mode: false
     */
    public static final String BLOCK_DEBUG_FALSE = "false";

    /**
     * This is the size of each read chunk and the initial buffer capacity used when copying
     * transform output.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
    * URI identifier for the file scheme
    */
    public static final String FILE_SCHEME_URI_IDENTIFIER = "file:/";

    private static final String VERIFY_PROPERTY = "xpath.verify";
    private static final String VERIFY_FORMAT_PROPERTY = "xpath.verifyformat";

    // The id of the Block
    private String m_sId = null;
    // The type(execute, test, fault)
    private int m_nType = TYPE_EXEC;
    // The mode of block(input, output, interpret)
    private int m_nMode = MODE_INTERPRET;
    // The xpath condition when it holds true, the block will be executed.
    private XPath m_oCondition = null;
    // Whether the failure of the block is mandatory or not?
    private boolean m_bMandatory = true;
    // The block which should be processed before this could be tested for executing!
    private String m_sDependency = null;
    // The next block to jump to if this block had a fault.
    private String m_sFaultBlock = null;
    // The morphlet specific processor.
    private IXTSBlockProcessor m_oProcessor = null;
    // The debug flag of the block
    private int m_iDebugEnabled = BLOCK_DEBUG_DISABLED;
    // The node-list which the processor expects to be available
    private HashMap m_nodelist = null;
    // The resolver base, used during the resolve stage of xslt
    private String m_sResolverBase = null;
    // the parent object which holds the block
    private XTSObject m_oParentObj = null;
    // the output context information(for putting stuff in output)
    private XTSOutputContext m_oOutputContextObj = null;
    // locale used to create this block
    private Locale m_creationLocale = null;

    // whether the block has been compiled or not?
    private volatile boolean m_bCompiled = false;
    // whether the block has been preprocessed or not?
    private volatile boolean m_bPreProcessed = false;
    // the block element
    private Element m_oBlkEle = null;
    // the message list
    private String[] m_sMsgFileList = null;

    // the processor identifier
    private String m_sProcessorIdentifier = null;

    /**
     * This is evaluated relative to the block element. Because of ".//", it matches descendants
     * only, never the element itself.
     */
    private static final String XTS_STRING_EXISTANCE_CHECK = ".//*[local-name()='string' and namespace-uri()='http://developer.norbevia.com/schemas/xts/'][1]";

    public String getId() {
        return m_sId;
    }

    public int getType() {
        return m_nType;
    }

    public int getMode() {
        return m_nMode;
    }

    public boolean isMandatory() {
        return m_bMandatory;
    }

    public String getDependency() {
        return m_sDependency;
    }

    public String getFaultBlock() {
        return m_sFaultBlock;
    }

    public String getProcessorIdentifier() {
        return m_sProcessorIdentifier;
    }

    public IXTSBlockProcessor getProcessor() {
        return m_oProcessor;
    }

    public HashMap getNodeList() {
        return m_nodelist;
    }

    /**
    * class constructor
    * @param env The environment for the process
    * @param parent The object which holds the block
    * @param block The block Element object 
    * @param msgFileList The message files applied during preprocessing
    * @exception XTSException
    */
    public XTSBlock(XTSEnvironment env, XTSObject parent, Element block, String[] msgFileList) throws XTSException {
        // The locale captured here is used for messages built later in resolve. The block element
        // is kept and changed in place (content from path is appended), not copied.
        m_creationLocale = env.getLocale();
        m_oParentObj = parent;
        m_oBlkEle = block;
        m_sMsgFileList = msgFileList;

        // Parse the important attributes of the block.
        m_sId = block.attributeValue(BLOCK_ID);
        // The id is checked before any other attribute, so every later error can name the block.
        if( m_sId == null || m_sId.length() == 0 ) {
            throw new XTSException("block.emptyid");
        }
        m_nType = TYPE_EXEC;
        String sType = block.attributeValue(BLOCK_TYPE);
        // type must be present and non-empty. Every other attribute is parsed only inside this
        // branch, and the else throws block.emptytype. Values are exact, case-sensitive matches.
        if( sType != null && sType.length() != 0 ) {
            if( sType.equals(BLOCK_TYPE_VALUE_EXEC) ) {
                m_nType = TYPE_EXEC;
            } 
            else if( sType.equals(BLOCK_TYPE_VALUE_TEST) ) {
                m_nType = TYPE_TEST;
            } 
            else if( sType.equals(BLOCK_TYPE_VALUE_FAULT) ) {
                m_nType = TYPE_FAULT;
            } 
            else {
                String[] args={sType, m_sId};
                throw new XTSException("block.invalidtype", args);
            }
            
            // This records that the attribute is present, not its value, so the final check can
            // reject any explicit mode on test and fault blocks.
            boolean modeSet = false;
            m_nMode = MODE_INTERPRET;
            String sMode = block.attributeValue(BLOCK_MODE);
            // An empty mode string matches none of the values and throws block.invalidmode, unlike
            // an empty condition, which is ignored.
            if( sMode != null ) {
                modeSet = true;
                if( sMode.equals(BLOCK_MODE_VALUE_INPUT) ) {
                  m_nMode = MODE_INPUT;
                } 
                else if( sMode.equals(BLOCK_MODE_VALUE_OUTPUT) ) {
                  m_nMode = MODE_OUTPUT;
                } 
                else if( sMode.equals(BLOCK_MODE_VALUE_INTERPRET) ) {
                  m_nMode = MODE_INTERPRET;
                } 
                else {
                  String[] args={sMode, m_sId};
                  throw new XTSException("block.invalidmode", args);
                }
            }
            
            String condition = block.attributeValue(BLOCK_CONDITION);
            // An empty condition is the same as none. An invalid XPath fails construction rather
            // than failing later in checkCondition.
            if( condition != null && condition.length() > 0 ) {
                try {
                    m_oCondition = DocumentHelper.createXPath(condition);
                }
                catch( InvalidXPathException e ) {
                    String[] args={condition, m_sId};
                    throw new XTSException("block.invalidcondition", args, e);
                }
            }
            
            String sMandatory = block.attributeValue(BLOCK_MANDATORY);
            if( sMandatory != null ) {
                // The comparison is case-sensitive, so "TRUE" throws block.invalidmandatory. A
                // missing attribute means mandatory.
                if( sMandatory.equals(Boolean.TRUE.toString()) ) {
                  m_bMandatory = true;
                } 
                else if( sMandatory.equals(Boolean.FALSE.toString()) ) {
                  m_bMandatory = false;
                } 
                else {
                  String[] args={sMandatory, m_sId};
                  throw new XTSException("block.invalidmandatory", args);
                }
            }
            else {
                m_bMandatory = true;
            }
            
            m_sResolverBase = block.attributeValue(BLOCK_RESOLVERBASE);
            // Only one leading slash is removed, so "/xsl/common" becomes "xsl/common" and "//x"
            // becomes "/x". A base inherited from the parent is used as is. "." is used only when
            // neither gives a value; an empty attribute stays empty.
            if( m_sResolverBase != null && m_sResolverBase.startsWith("/") ) {
                m_sResolverBase = m_sResolverBase.substring("/".length());
            }
            if( m_sResolverBase == null ) {
                m_sResolverBase = parent.getResolverBase();
            }
            if( m_sResolverBase == null ) {
                m_sResolverBase = ".";
            }

            m_sProcessorIdentifier = block.attributeValue(BLOCK_PROCESSOR);
            // Only a missing attribute defaults to "XML"; an empty value is handed to the
            // processor generator as is.
            if( m_sProcessorIdentifier == null ) {
                m_sProcessorIdentifier = BLOCK_PROCESSOR_VALUE_XML;
            }
            
            // Both are stored as given and are not checked against other block ids here.
            m_sDependency = block.attributeValue(BLOCK_DEPENDENCY);
            m_sFaultBlock = block.attributeValue(BLOCK_FAULTBLOCK);
            
            String source = block.attributeValue(BLOCK_PATH);
            if( source != null && source.length() > 0 ) {
                try {
                    InputStream is = XTSResourceManager.getInstance().getResource(source);
                    // A null stream from the resource manager leaves the block unchanged, without
                    // error.
                    if( is != null ) {
                        AXTSPoolObject reader = null;
                        try {
                            reader = XTSSAXReaderPool.getInstance().acquire();
                            Document doc = ((SAXReader) reader.get()).read(new InputSource(is));
                            // The loaded root is copied and appended after the block's existing
                            // children, so later stages transform it along with the rest. Since it
                            // becomes a direct child, it is taken as a logicsheet only if it is
                            // itself a logicsheet element; logicsheets nested inside it are not
                            // collected.
                            m_oBlkEle.add(doc.getRootElement().createCopy());
                        } 
                        finally {
                           // The reader goes back to the pool whether or not the parse succeeded.
                           if( reader != null ) {
                               XTSSAXReaderPool.getInstance().put(reader);
                           }
                           try {
                               is.close();
                           }
                           catch( IOException e ) {
                               // nothing more can be done with a stream that fails to close
                           }
                        }
                    }
                } 
                catch( XTSException e ) {
                    // Resource and parse failures share one message key, with the path and block
                    // id as arguments.
                    String[] args={source, m_sId};
                    throw new XTSException("block.sourceeleexception", args, e);
                } 
                catch( DocumentException e ) {
                    String[] args={source, m_sId};
                    throw new XTSException("block.sourceeleexception", args, e);
                }
            }

            if( m_nMode == MODE_OUTPUT ) {
                // Only output-mode blocks get an output context; for all others getOutputContext
                // returns null.
                m_oOutputContextObj = new XTSOutputContext(m_oBlkEle, 2);
            }
            
            String sDebugAttribute = m_oBlkEle.attributeValue(BLOCK_DEBUG);
            if (sDebugAttribute != null) {
                // The value must be exactly "true" or "false"; any other value, including "TRUE"
                // or "", throws. The error arguments are attribute name, value and element name.
                if (sDebugAttribute.equals(BLOCK_DEBUG_TRUE)) {
                    m_iDebugEnabled = BLOCK_DEBUG_ENABLED;
                } else if (sDebugAttribute.equals(BLOCK_DEBUG_FALSE)) {
                    m_iDebugEnabled = BLOCK_DEBUG_DISABLED;
                } else {
                    String[] args = {BLOCK_DEBUG,sDebugAttribute,m_oBlkEle.getQualifiedName()};
                    throw new XTSException("block.invalidinstructionattributevalue", args);
                }
            }
            
            String list = block.attributeValue(BLOCK_NODELIST);
            if( list != null && list.length() > 0 ) {
                m_nodelist = new HashMap();
                // StringTokenizer skips empty fields, so "a,,b" gives "a" and "b". A blank field,
                // as in "a, ,b", still yields an empty key after trim. Duplicates collapse into
                // one key, and every value starts as null. Without the attribute the map stays
                // null, not empty.
                StringTokenizer st = new StringTokenizer(list, ",");
                while( st.hasMoreTokens() ) {
                    m_nodelist.put(st.nextToken().trim(), null);
                }
            }
            // This runs after every other attribute has been parsed. Test and fault blocks may not
            // carry a mode attribute at all, not even "interpret". A faultBlock target is allowed
            // only on a fault block. Because of the else-if, a block that breaks both rules
            // reports only the mode error.
            if( (m_nType == TYPE_TEST || m_nType == TYPE_FAULT) && modeSet ) {
                String[] args={m_sId};
                throw new XTSException("block.testfaultmodespecified", args); 
            } 
            else if( m_sFaultBlock != null && m_nType != TYPE_FAULT ) {
                String[] args={m_sId};
                throw new XTSException("block.invalidfaultBlockspecified", args); 
            }
        } 
        else {
            String[] args={m_sId};
            throw new XTSException("block.emptytype", args); 
        }
    }

    /**
     * This leaves every field at its declared default; nothing is parsed or validated.
     */
    protected XTSBlock() {}

    /**
    * The compile stage of the block, It applies the logicsheets on the 'block'.
    *
    * @param env The environment for the process
    * @param baseDebugDumpDir The directory at which debug information will be stored
    * @param timer The StopWatchTimer to use to generate perf timing information
    * @exception XTSException
    **/
    public synchronized void compile(XTSEnvironment env, String baseDebugDumpDir, StopWatchTimer timer) throws XTSException {
        // This is idempotent under the lock; a second call returns without touching the element.
        if( m_bCompiled ) {
            // already compiled
            return;
        }

        IXTSLogger perfLogger = null;
        // The perf timer is stopped and logged only on the success path below.
        if (XTSPerfLoggerManager.getInstance().isEnabled[4][0] == true) {
            // Print to the logger
            perfLogger = XTSPerfLoggerManager.getInstance().getLogger(4,0);
            if (perfLogger != null) {
                perfLogger.log(env,6,this.getClass().getName(),"compile","Start applying logicsheets for : " + env.getMorphletName() + "(" + m_sId + ")");
                perfLogger.starttimer();
            }
        }

        try {
            // First apply the logicsheets
            if( (env.getMode() & 2) > 0 ) {
              timer.start();
            }
            StopWatchTimer childTimer = null;
            if( (env.getMode() & 2) > 0 ) {
              childTimer = timer.createChild();
            }
            // The transformed element replaces the stored one; if there are no logicsheets, the
            // same element comes back.
            m_oBlkEle = applyLogicSheets(env, m_oBlkEle, baseDebugDumpDir, childTimer);
            if( (env.getMode() & 2) > 0 ) {
              timer.stop();
              // The parent timer is paused while the timing dump is written, so the write is not
              // charged to the parent's time.
              timer.getParent().pause();
              IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
              if (debuglogger != null) {
                  debuglogger.log(env, baseDebugDumpDir, "timing.xml", timer.toXMLString());
              }
              timer.getParent().unpause();
            }
            // This is set only after the logicsheets apply without error. On failure the flag
            // stays false and m_oBlkEle keeps its old element, with its logicsheets already
            // detached if the failure came after that step.
            m_bCompiled = true;
            
        } 
        catch( XTSException e ) {
            String[] args={m_sId};
            throw new XTSException("block.compilefailed", args, e);
        }

        if( perfLogger != null ) { 
            perfLogger.stoptimer(); 
            perfLogger.log(env,1,this.getClass().getName(),"compile","Start applying logicsheets for : " + env.getMorphletName() + "(" + m_sId + ")"); 
        }
    }

    /**
    * The pre-process stage of the block, If required applies the message transform and then
    * compiles the block-specific processor.
    *
    * @param env The environment for the process
    * @param baseDebugDumpDir The directory at which debug information will be stored
    * @param timer The StopWatchTimer to use to generate perf timing information
    * @exception XTSException
    **/
    public synchronized void preprocess(XTSEnvironment env, String baseDebugDumpDir, StopWatchTimer timer) throws XTSException {
       // This is idempotent under the lock. It does not check m_bCompiled, so callers must compile
       // first, as process does.
       if( m_bPreProcessed) {
           // already preprocessed
           return;
       }

       try {
         // First apply the message transform (if necessary)
         if( (env.getMode() & 2) > 0 ) {
           timer.start();
         }
         StopWatchTimer childTimer = null;

         if( (env.getMode() & 2) > 0 ) {
           childTimer = timer.createChild();
         }

         IXTSLogger messageLogger = null;
         if (XTSPerfLoggerManager.getInstance().isEnabled[4][0] == true) {
             // Print to the logger
             messageLogger = XTSPerfLoggerManager.getInstance().getLogger(4,0);
             if (messageLogger != null) {
                 messageLogger.log(env,6,this.getClass().getName(),"compile","Start applying message transform for : " + env.getMorphletName() + "(" + m_sId + ")");
                 messageLogger.starttimer();
             }
         }

         // The message transform result replaces the block element before the processor is
         // compiled, so the processor compiles the transformed element.
         m_oBlkEle = applyMessageTransform(env, m_oBlkEle, m_sMsgFileList, baseDebugDumpDir, childTimer);
         
         if( messageLogger != null ) { 
             messageLogger.stoptimer(); 
             messageLogger.log(env,1,this.getClass().getName(),"compile","Start applying message transform for : " + env.getMorphletName() + "(" + m_sId + ")"); 
         }

         if( (env.getMode() & 2) > 0 ) {
              // A second child timer is created so the processor compile is timed separately from
              // the message transform.
              childTimer = timer.createChild();
         }

         IXTSLogger compileLogger = null;
         if (XTSPerfLoggerManager.getInstance().isEnabled[4][0] == true) {
             // Print to the logger
             compileLogger = XTSPerfLoggerManager.getInstance().getLogger(4,0);
             if (compileLogger != null) {
                 compileLogger.log(env,6,this.getClass().getName(),"compile","Start compiling block source for : " + env.getMorphletName() + "(" + m_sId + ")");
                 compileLogger.starttimer();
             }
         }

         compileBlockProcessor(env, m_oBlkEle, baseDebugDumpDir, childTimer);

         if( compileLogger != null ) { 
             compileLogger.stoptimer(); 
             compileLogger.log(env,1,this.getClass().getName(),"compile","Start compiling block source for : " + env.getMorphletName() + "(" + m_sId + ")"); 
         }

         if( (env.getMode() & 2) > 0 ) {
              timer.stop();
              timer.getParent().pause();
              IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
              if (debuglogger != null) {
                  debuglogger.log(env, baseDebugDumpDir, "timing.xml", timer.toXMLString());
              }
              timer.getParent().unpause();
         }

         // Once preprocessing succeeds, the block element and message list are dropped. compile
         // must therefore have run before this; a later compile would hand a null element to
         // applyLogicSheets. toString returns an empty string from here on.
         m_oBlkEle = null;
         m_sMsgFileList = null;
         // This is set only on success; a failure leaves m_oBlkEle and m_sMsgFileList in place for
         // another attempt.
         m_bPreProcessed = true;
       }
       catch( XTSException e ) {
          String[] args={m_sId};
          throw new XTSException("block.compilefailed", args, e);
       }
    }

    /**
    * This method applies the logicsheet transform(if any) to the block to get a more structured
    * form of the input parsed socument.
    * @param blk The incoming Element for the 'block'
    * @return The new Element for the block
    * @exception XTSException
    */
    private Element applyLogicSheets(XTSEnvironment env, Element blk, String baseDebugDumpDir, StopWatchTimer timer) throws XTSException {
        // get the list of logicsheets, if none are found(no logicsheets) just return.
        List lsElemList = blk.elements(XTS_BLOCK_LOGICSHEET);
        // Only direct children of the block are collected. With none, the element is returned
        // untouched and no debug dump or trace is written.
        if( lsElemList.isEmpty() ) {
            return blk;
        }


        IXTSLogger entryLogger = null;
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true) {
            // Log the block as entering
            entryLogger = XTSTraceLoggerManager.getInstance().getLogger(4,0);
            if(entryLogger != null) {
                entryLogger.log(env,4, "applyLogicSheets " + m_sId, null, null);
            }
        }

        IXTSLogger ioLogger = null;
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true) {
            // Log the io
            ioLogger = XTSTraceLoggerManager.getInstance().getLogger(4,0);
            if(ioLogger != null) {
                ioLogger.log(env,8, "Input:", null, null);
                ioLogger.log(env,8, blk.asXML(), null, null);
            }
        }
        
        // with debug on dump the input to the compile stage
        if( (env.getMode() & 2) > 0 ) {
            timer.start();
        }
        String logicsheetBaseDebugDumpDir = null;
        if( (env.getMode() & 2) > 0 ) {
            StringBuffer tmp = new StringBuffer();
            tmp.append(baseDebugDumpDir);
            tmp.append(File.separatorChar);
            tmp.append(XTSDebugManager.getInstance().generateDirName(0, "logicsheets", null));
            logicsheetBaseDebugDumpDir = tmp.toString();                    
        }
        if( (env.getMode() & 2) > 0 ) {
            timer.pause();
            IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
            if (debuglogger != null) {
                debuglogger.log(env, logicsheetBaseDebugDumpDir, "input.xml", blk.asXML());
            }
            timer.unpause();
        }

        // initialize the logicsheet list
        List lsList = new ArrayList();

        // pull the path out of each logicsheet, and detach each logicsheet from the block
        Element lsElem = null;
        String lsPath = null;
        for( int k=0; k<lsElemList.size(); ++k ) {
            lsElem = (Element) lsElemList.get(k);
            // Each logicsheet element is detached before the block is wrapped in a document, so
            // the transform does not see the logicsheet declarations. A logicsheet without a path
            // attribute is dropped silently, but it is still detached.
            lsElem.detach();
            lsPath = lsElem.attributeValue(BLOCK_LOGICSHEET_PATH);
            if( lsPath != null ) {
                lsList.add(lsPath);
            }
        }

        // setup the transform/process to call
        Source result = null;
        // blk becomes the root of a new document here, with its logicsheet children already
        // removed.
        DocumentSource docsrc = new DocumentSource(DocumentHelper.createDocument(blk));
        result = XTSLogicsheetTransfomer.applyLogicsheets(env, docsrc, lsList, this);

        // get a reader object to read back the stuff in the result
        Reader resultReader = null;
        // Only a StreamSource that carries a Reader is accepted. A StreamSource built on an
        // InputStream or system id, or any other Source type, fails with
        // block.failedtoparselsresult.
        if( result instanceof StreamSource ) {
            resultReader = ((StreamSource)result).getReader();
        }
        else {
           Object[] args={m_sId};
           throw new XTSException("block.failedtoparselsresult", args);
        }
        if( resultReader == null ) {
           Object[] args={m_sId};
           throw new XTSException("block.failedtoparselsresult", args);
        }

        // debug on: dump the output of the compiled stage
        if( (env.getMode() & 2) > 0 ) {
            timer.pause();
            StringBuffer buffer = new StringBuffer(BUFFER_SIZE);
            try {
                char[] cbuf = new char[BUFFER_SIZE];
                // The output is read in 4096-char chunks until read returns -1. For example, 10000
                // chars arrive as 4096 + 4096 + 1808.
                int bytesRead = resultReader.read(cbuf, 0, BUFFER_SIZE);
                while( bytesRead != -1 ) {
                    buffer.append(cbuf, 0, bytesRead);
                    bytesRead = resultReader.read(cbuf, 0, BUFFER_SIZE);
                }
                // The result reader can be read only once. After it is copied into the debug dump,
                // it is replaced by a StringReader over the same text; without this, the parse
                // below would see an empty stream.
                resultReader = new StringReader(buffer.toString());
                IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
                if (debuglogger != null) {
                    debuglogger.log(env, logicsheetBaseDebugDumpDir, "output.xml", buffer.toString());
                }
            }
            catch( IOException e ) {
               Object[] args={m_sId};
               throw new XTSException("block.failedtoparselsresult", args);
            }
            timer.unpause();
        }
        
        // Dump the buffer to the logger
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true && ioLogger != null) {
            try {
                StringBuffer buffer = new StringBuffer(BUFFER_SIZE);
                char[] cbuf = new char[BUFFER_SIZE];
                int bytesRead = resultReader.read(cbuf, 0, BUFFER_SIZE);
                while( bytesRead != -1 ) {
                    buffer.append(cbuf, 0, bytesRead);
                    bytesRead = resultReader.read(cbuf, 0, BUFFER_SIZE);
                }
                // This follows the same one-shot rule as the debug dump: the reader is replaced so
                // the parse below still gets the whole output. With both debug and trace on, this
                // step reads the StringReader left by the debug dump.
                resultReader = new StringReader(buffer.toString());
                ioLogger.log(env,8, "Output:", null, null);
                ioLogger.log(env,8, buffer.toString(), null, null);
            }
            catch( Exception e ) {
               Object[] args={m_sId};
               throw new XTSException("block.failedtoparselsresult", args);
            }
        }

        // The reader is acquired outside the parse try, so the put in finally never receives null;
        // a failure to acquire is wrapped with the block id.
        AXTSPoolObject domReader = null;
        Element ret = null;
        try {
            domReader = XTSSAXReaderPool.getInstance().acquire();
        }
        catch( XTSException e ) {
            Object[] args={m_sId};
            throw new XTSException("block.failedtoparselsresult", args, e);
        }
        try {
            Document doc = ((SAXReader) domReader.get()).read(new InputSource(resultReader));
            ret = doc.getRootElement();
            // The root is detached from its parsed document so it has no parent and can be wrapped
            // by DocumentHelper.createDocument in the next stage.
            ret.detach();
        }
        catch( Exception e ) {
            Object[] args={m_sId};
            throw new XTSException("block.failedtoparselsresult", args, e);
        }
        finally {
            // The reader returns to the pool even when parsing fails.
            XTSSAXReaderPool.getInstance().put(domReader);
        }

        if( (env.getMode() & 2) > 0 ) {
            timer.stop();
            timer.getParent().pause();
            IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
            if (debuglogger != null) {
                debuglogger.log(env, logicsheetBaseDebugDumpDir, "timing.xml", timer.toXMLString());
            }
            timer.getParent().unpause();
        }
        
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true && entryLogger != null) {
            entryLogger.log(env,5, "applyLogicSheets " + m_sId, null, null);
        }
        
        return ret;
    }

    /**
    * This method applies the message transform(if any) to the block to get a more structured
    * form of the input parsed socument.
    * @param blk The incoming Element for the 'block'
    * @return The new Element for the block
    * @exception XTSException
    */
    private Element applyMessageTransform(XTSEnvironment env, Element blk, String[] msgFileList, String baseDebugDumpDir, StopWatchTimer timer) throws XTSException {
        // get the list of messages, if none are found(no messages) just return.
        if( msgFileList == null ) {
            // A null list means no message transform. An empty array is not null, so it proceeds
            // to the transform with an empty list whenever a string element exists.
            return blk;
        }

        // Additional checks to avoid extra work if no strings are being used in this XML
        Node stringNode = blk.selectSingleNode(XTS_STRING_EXISTANCE_CHECK);
        // The transform is skipped when no descendant of blk is a "string" element in that
        // namespace. Matching uses local-name and namespace-uri, so the prefix does not matter.
        // Only existence counts, and [1] stops at the first hit.
        if( stringNode == null ) {
            return blk;
        }

        IXTSLogger entryLogger = null;
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true) {
            // Log the block as entering
            entryLogger = XTSTraceLoggerManager.getInstance().getLogger(4,0);
            if(entryLogger != null) {
                entryLogger.log(env,4, "applyMessageTransform " + m_sId, null, null);
            }
        }


        IXTSLogger ioLogger = null;
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true) {
            // Log the io
            ioLogger = XTSTraceLoggerManager.getInstance().getLogger(4,0);
            if(ioLogger != null) {
                ioLogger.log(env,8, "Input:", null, null);
                ioLogger.log(env,8, blk.asXML(), null, null);
            }
        }

        // with debug on dump the input to the compildd stage
        String messageBaseDebugDumpDir = null;
        if( (env.getMode() & 2) > 0 ) {
            timer.start();
            StringBuffer tmp = new StringBuffer();
            tmp.append(baseDebugDumpDir);
            tmp.append(File.separatorChar);
            tmp.append(XTSDebugManager.getInstance().generateDirName(1, "messages", null));
            messageBaseDebugDumpDir = tmp.toString();                    
        }
        if( (env.getMode() & 2) > 0 ) {
            timer.pause();
            IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
            if (debuglogger != null) {
                debuglogger.log(env, messageBaseDebugDumpDir, "input.xml", blk.asXML());
            }
            timer.unpause();
        }

        ArrayList tmplist = new ArrayList();
        for( int i=0; i<msgFileList.length; ++i ) {
            tmplist.add(msgFileList[i]);
        }

        Source result = null;
        DocumentSource docsrc = new DocumentSource(DocumentHelper.createDocument(blk));
        result = XTSMessageTransformer.applyMessage(env, docsrc, tmplist);

        Reader resultReader = null;
        // As with logicsheets, only a StreamSource holding a Reader can be parsed back; anything
        // else fails with block.failedtoparsemsgresult.
        if( result instanceof StreamSource ) {
            resultReader = ((StreamSource)result).getReader();
        }
        else {
           Object[] args={m_sId};
           throw new XTSException("block.failedtoparsemsgresult", args);
        }
        if( resultReader == null ) {
           Object[] args={m_sId};
           throw new XTSException("block.failedtoparsemsgresult", args);
        }

        // debug on: dump the output of the compiled stage
        if( (env.getMode() & 2) > 0 ) {
            timer.pause();
            StringBuffer buffer = new StringBuffer(BUFFER_SIZE);
            try {
                char[] cbuf = new char[BUFFER_SIZE];
                int bytesRead = resultReader.read(cbuf, 0, BUFFER_SIZE);
                while( bytesRead != -1 ) {
                    buffer.append(cbuf, 0, bytesRead);
                    bytesRead = resultReader.read(cbuf, 0, BUFFER_SIZE);
                }
                // The reader can be read only once, so it is replaced by a StringReader over the
                // copied text; otherwise the parse below would read nothing.
                resultReader = new StringReader(buffer.toString());

                IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
                if (debuglogger != null) {
                    debuglogger.log(env, messageBaseDebugDumpDir, "output.xml", buffer.toString());
                }
            }
            catch( IOException e ) {
               Object[] args={m_sId};
               throw new XTSException("block.failedtoparsemsgresult", args);
            }
            timer.unpause();

        }

        // Dump the buffer to the logger
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true && ioLogger != null) {
            try {
                StringBuffer buffer = new StringBuffer(BUFFER_SIZE);
                char[] cbuf = new char[BUFFER_SIZE];
                int bytesRead = resultReader.read(cbuf, 0, BUFFER_SIZE);
                while( bytesRead != -1 ) {
                    buffer.append(cbuf, 0, bytesRead);
                    bytesRead = resultReader.read(cbuf, 0, BUFFER_SIZE);
                }
                // The reader is replaced again so the parse below gets the full output. If the
                // debug dump ran first, this reads its StringReader.
                resultReader = new StringReader(buffer.toString());
                ioLogger.log(env,8, "Output:", null, null);
                ioLogger.log(env,8, buffer.toString(), null, null);
            }
            catch( Exception e ) {
               Object[] args={m_sId};
               throw new XTSException("block.failedtoparsemsgresult", args);
            }
        }

        AXTSPoolObject domReader = null;
        Element ret = null;
        try {
            domReader = XTSSAXReaderPool.getInstance().acquire();
        }
        catch( XTSException e ) {
            Object[] args={m_sId};
            throw new XTSException("block.failedtoparsemsgresult", args, e);
        }
        try {
            Document doc = ((SAXReader) domReader.get()).read(new InputSource(resultReader));
            ret = doc.getRootElement();
            // The root is detached so the returned element has no parent and can become the root
            // of another document later.
            ret.detach();
        }
        catch( Exception e ) {
            Object[] args={m_sId};
            throw new XTSException("block.failedtoparsemsgresult", args, e);
        }
        finally {
            XTSSAXReaderPool.getInstance().put(domReader);
        }

        if( (env.getMode() & 2) > 0 ) {
            timer.stop();
            timer.getParent().pause();
            IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
            if (debuglogger != null) {
                debuglogger.log(env, messageBaseDebugDumpDir, "timing.xml", timer.toXMLString());
            }
            timer.getParent().unpause();
        }
        
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true && entryLogger != null) {
            entryLogger.log(env,5, "applyMessageTransform " + m_sId, null, null);
        }
        
        return ret;
    }

    /**
    * This method does the compilation with a block-specific processor
    * @param blk The incoming Element for the 'block'
    * @exception XTSException
    */
    private void compileBlockProcessor(XTSEnvironment env, Element blk, String baseDebugDumpDir, StopWatchTimer timer) throws XTSException {
        IXTSLogger entryLogger = null;
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true) {
            // Log the block as entering
            entryLogger = XTSTraceLoggerManager.getInstance().getLogger(4,0);
            if(entryLogger != null) {
                entryLogger.log(env,4, "compileBlockProcessor " + m_sId, null, null);
            }
        }
        
        IXTSLogger ioLogger = null;
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true) {
            // Log the io
            ioLogger = XTSTraceLoggerManager.getInstance().getLogger(4,0);
            if(ioLogger != null) {
                ioLogger.log(env,8, "Input:", null, null);
                ioLogger.log(env,8, blk.asXML(), null, null);
            }
        }

        try {
            // The processor is created before the debug timer starts, so creation is not timed. An
            // unknown identifier is reported as block.processorinstantiationerror.
            m_oProcessor = XTSBlockProcessorGenerator.createProcessor(m_sProcessorIdentifier);
        }
        catch( XTSBlockProcessorException e ) {
            String[] args={m_sId};
            throw new XTSException("block.processorinstantiationerror", args, e);
        }

        // with debug on dump the input to the compile stage
        String compileProcessBaseDebugDumpDir = null;
        if( (env.getMode() & 2) > 0 ) {
            timer.start();
            StringBuffer tmp = new StringBuffer();
            tmp.append(baseDebugDumpDir);
            tmp.append(File.separatorChar);
            tmp.append(XTSDebugManager.getInstance().generateDirName(2, "processor", m_sProcessorIdentifier));
            compileProcessBaseDebugDumpDir = tmp.toString();           
        }
        if( (env.getMode() & 2) > 0 ) {
            timer.pause();
            IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
            if (debuglogger != null) {
                debuglogger.log(env, compileProcessBaseDebugDumpDir, "input.xml", blk.asXML());
            }
            timer.unpause();
        }

        // This block is passed to the processor; it implements URIResolver through resolve below.
        m_oProcessor.compile(env, blk, this, m_sId);

        if( (env.getMode() & 2) > 0 ) {
            timer.stop();
            timer.getParent().pause();
            IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
            if (debuglogger != null) {
                debuglogger.log(env, compileProcessBaseDebugDumpDir, "timing.xml", timer.toXMLString());
            }
            timer.getParent().unpause();
        }
        
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true && ioLogger != null) {
            ioLogger.log(env,8, "Output:", null, null);
            ioLogger.log(env,8, blk.asXML(), null, null);
        }

        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true && entryLogger != null) {
            entryLogger.log(env,5, "compileBlockProcessor " + m_sId, null, null);
        }
    }

    @Override
    public String toString() {
        // This returns an empty string once preprocessing has dropped the element.
        if (m_oBlkEle != null) {
            return m_oBlkEle.asXML();
        } else {
            return "";
        }
    }

    /**
    * This is the process stage of the block which should run very fast.
    * @param env The environment for the process
    * @param source The Source input XML/dom4j document to parse
    * @param result The result object to put the parse results
    * @exception XTSException
    */
    public void process(XTSEnvironment env, Source source, Result result, String baseDebugDumpDir, StopWatchTimer timer) throws XTSException {
        // These flag checks only avoid entering the synchronized methods; compile and preprocess
        // recheck under the lock, so concurrent callers compile once. The order matters: compile
        // first, then preprocess, because preprocess drops the block element.
        if( !m_bCompiled ) {
            StopWatchTimer childTimer = null;
            if( (env.getMode() & 2) > 0 ) {
                childTimer = timer.createChild();
            }
            StringBuffer tmp = new StringBuffer();
            tmp.append(baseDebugDumpDir).append(File.separatorChar).append("00-compile");
            // childTimer is null when debug timing is off; compile touches the timer only when the
            // mode bit is set.
            compile(env, tmp.toString(), childTimer);
        }
        if( !m_bPreProcessed ) {
            StopWatchTimer childTimer = null;
            if( (env.getMode() & 2) > 0 ) {
                childTimer = timer.createChild();
            }
            StringBuffer tmp = new StringBuffer();
            tmp.append(baseDebugDumpDir).append(File.separatorChar).append("00-preprocess");
            preprocess(env, tmp.toString(), childTimer);
        }
        
        // with debug on dump the input to the compiled stage
        if( (env.getMode() & 2) > 0 ) {
            timer.start();
        }
        String processorBaseDebugDumpDir = null;
        if( (env.getMode() & 2) > 0 ) {
            // The timer is paused right after it starts, so writing the processor source dump is
            // not counted in the process time.
            timer.pause();
            StringBuffer tmp = new StringBuffer();
            tmp.append(baseDebugDumpDir);
            tmp.append(File.separatorChar);
            tmp.append(XTSDebugManager.getInstance().generateDirName(1, "processor", m_sProcessorIdentifier));
            processorBaseDebugDumpDir = tmp.toString();           
            String processorSrc = m_oProcessor.getSource();
            if (processorSrc != null) { 
                // Identifiers beginning with "XSLT" are dumped as source.xslt and all others as
                // source.xml; an XML declaration is prepended either way.
                if (m_sProcessorIdentifier.startsWith("XSLT")) {
                    IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
                    if (debuglogger != null) {
                        debuglogger.log(env, processorBaseDebugDumpDir, "source.xslt", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +  processorSrc);
                    }
                }
                else {
                    IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
                    if (debuglogger != null) {
                        debuglogger.log(env, processorBaseDebugDumpDir, "source.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +  processorSrc);
                    }                    
                }
            }
            timer.unpause();
        }

        try {
            // The boolean tells the processor whether this block is in output mode.
            m_oProcessor.process(env, source, result, (m_nMode == MODE_OUTPUT), m_sId);
        }
        catch( XTSException e ) {
            String[] args={m_sId};
            throw new XTSException("block.processfailed", args, e);
        }   

        if( (env.getMode() & 2) > 0 ) {
           timer.stop();
           timer.getParent().pause();
           IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
           if (debuglogger != null) {
               debuglogger.log(env, processorBaseDebugDumpDir, "timing.xml", timer.toXMLString());
           }
           timer.getParent().unpause();
        }
    }

    /**
    * This checks whether the condition matches or not (if any has been declared)
    * @param doc The dom4j document
    * @return true if the condition matched otherwise false.
    */
    public boolean checkCondition(Document doc) {
        // With no condition the block always runs. Otherwise it runs only when the condition is
        // true in doc as an XPath boolean (a node path: when it selects at least one node).
        if( m_oCondition != null ) {
            if( !m_oCondition.booleanValueOf(doc) ) {
                return false;
            }
        }
        return true;
    }

    /**
    * returns the xpath query based output context for this block
    *
    * @return null if no output-context was specified (does not mean this block can not create output content), otherwise the XTSOutputContext instance reference to the output context
    */ 
    public XTSOutputContext getOutputContext() {
        return m_oOutputContextObj;
    }

    /**
     * This resolves the 'href' against the resolver base through the resource manager.
     * @param href input filename
     * @return the StreamSource for the resolved resource
     * @exception TransformerException
     */
    @Override
    public Source resolve(String href, String base) throws TransformerException {
        try {
            // An href with no colon is treated as a relative path. If it starts with
            // "$CONFIG_ROOT$" it is passed through unchanged; otherwise it is joined to
            // m_sResolverBase. An href containing a colon, such as "file:/a.xsl", goes straight to
            // StreamSource as a system id. The base argument is never used, and href must not be
            // null.
            if( href.indexOf(':') == -1 ) {
                String name = null;
                if( href.startsWith("$CONFIG_ROOT$") )
                    name = href;
                else
                    name = PathUtils.buildPath(m_sResolverBase, href);

                InputStream is = null;

                // try to get the resource
                try {
                    is = XTSResourceManager.getInstance().getResource(name);
                }
                catch( XTSException e ) {
                    String[] args = {m_sId, href};
                    // A resource-manager failure and a missing resource produce the same message
                    // key. The text is localized with the locale captured at construction, not the
                    // current environment's, and only the message string reaches the
                    // TransformerException.
                    throw new TransformerException(new XTSException("reader.nonexistantfile", args).getRootCauseLocalizedMsgString(m_creationLocale));
                }
                if( is == null ) {
                    String[] args = {m_sId, href};
                    throw new TransformerException(new XTSException("reader.nonexistantfile", args).getRootCauseLocalizedMsgString(m_creationLocale));
                }
                // The resolved name becomes the system id of the source, so relative references
                // inside the loaded resource resolve against it.
                return new StreamSource(is, name);
            }
            else {
                return new StreamSource(href);
            }
        }
        catch( IOException e ) {
            // Any IOException raised in this method is reported as block.resolverfailed.
            String[] args = {m_sId, href};
            throw new TransformerException(new XTSException("block.resolverfailed", args).getRootCauseLocalizedMsgString(m_creationLocale));
        }
    }
}
