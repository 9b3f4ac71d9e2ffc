/*
 * Builds and runs a tree of XTS instructions for one sequence. As a SAX and lexical handler it
 * turns each recognized element in the XTS namespace into an XTSInstructionWrapper, and serializes
 * every other element, text and CDATA into the body of the innermost open wrapper. After
 * initialize and the parse, run executes the root wrapper. That wrapper executes its children
 * depth-first, chains their results and its own text into one body Reader, then calls back
 * executeXTSInstruction to dispatch on the instruction name. Queries, node operations, SOAP
 * headers and fault or test blocks read or change the shared input document m_document, and timing
 * goes through the shared m_timer.
 */
package com.norbevia.xts.interpreter.instructions;

import com.norbevia.xts.UXTSExceptionUtils;
import com.norbevia.xts.XTSBlock;
import com.norbevia.xts.XTSBlockOrganizer;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.baltic.request.XTSCMRequest;
import com.norbevia.xts.baltic.request.XTSCMResult;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.common.thread.IXTSRerunnable;
import com.norbevia.xts.interpreter.XTSBlockInterpreter2;
import com.norbevia.xts.interpreter.instructions.function.IXTSFunctionInstruction;
import com.norbevia.xts.interpreter.instructions.function.XTSFunctionFactory;
import com.norbevia.xts.interpreter.instructions.nodeop.IXTSNodeOpInstruction;
import com.norbevia.xts.interpreter.instructions.nodeop.XTSNodeOpFactory;
import com.norbevia.xts.interpreter.instructions.nodeop.XTSNodeOpHelpers;
import com.norbevia.xts.interpreter.instructions.request.IXTSRequestInstruction;
import com.norbevia.xts.interpreter.instructions.request.XTSBusException;
import com.norbevia.xts.interpreter.instructions.request.XTSBusResult;
import com.norbevia.xts.interpreter.instructions.request.XTSRequestFactory;
import com.norbevia.xts.interpreter.instructions.request.XTSSoapFaultException;
import com.norbevia.xts.interpreter.instructions.request.XTSXtsBusResult;
import com.norbevia.xts.interpreter.instructions.transform.IXTSTransformInstruction;
import com.norbevia.xts.interpreter.instructions.transform.IXTSTransformInstruction2;
import com.norbevia.xts.interpreter.instructions.transform.XTSTransformFactory;
import com.norbevia.xts.logging.IXTSDebugLog;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSDebugManager;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.output.XTSOutputContext;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.CharArrayReaderWriter;
import com.norbevia.xts.util.SequenceReader;
import com.norbevia.xts.util.StopWatchTimer;
import com.norbevia.xts.util.XMLInputStreamToReader;
import com.norbevia.xts.util.XTSOutputHeaderUtil;
import com.norbevia.xts.util.xmlutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Receives content events and lexical events (CDATA boundaries, comments, DTD and entity notices)
 * on one object, so CDATA sections are kept in instruction bodies while comments and DTD
 * declarations are dropped.
 */
public final class XTSSequenceInstruction extends DefaultHandler
    implements IXTSRerunnable, LexicalHandler {

  /**
   * Chunk size for draining body Readers, and the starting capacity of the buffers that capture
   * fault and test block output.
   */
  private static final int BUFFER_SIZE = 4096;

  /**
   * Per-instruction attribute that can only switch debugging off. executeXTSInstruction and the
   * request fault path compare it with DEBUG_FALSE, so debug="false" suppresses dumps for that one
   * instruction, while any other value leaves the inherited setting unchanged.
   */
  private static final String DEBUG = "debug";

  private static final String DEBUG_TRUE = "true";
  private static final String DEBUG_FALSE = "false";

  // should always be UTF-8
  private static final String ENCODING = "UTF-8";

  /**
   * Wrapping tags placed around a faultSelect sequence body in appendFaultBlock. With them, a body
   * holding several top-level nodes, or text beside elements, still parses as one document whose
   * root's children are the fragment.
   */
  private static final String DUMMYROOT_ELEMENT_START = "<dummyroot>";
  private static final String DUMMYROOT_ELEMENT_END = "</dummyroot>";

  /**
   * Transform attributes that executeXTSTransform rewrites before the transform factory sees them:
   * processor becomes the name attribute and src becomes the systemId parameter.
   */
  private static final String PROCESSOR = "processor";
  private static final String SRC = "src";

  // punctuation character sequences
  protected static final char OPEN_BRACKET_START = '<';
  /**
   * Characters used to write XML tags by hand in toString and startXMLContent, instead of going
   * through a serializer.
   */
  protected static final char OPEN_BRACKET_END = '>';
  protected static final char[] CLOSE_BRACKET_START = { '<', '/' };

  protected static final char CLOSE_BRACKET_END = '>';
  /**
   * Written before a prefix when namespaces are re-declared on body elements; with an empty prefix
   * it yields a default namespace declaration.
   */
  protected static final char[] XMLNS = { 'x', 'm', 'l', 'n', 's' };
  protected static final char EQUALS = '=';

  protected static final char QUOTE = '\"';

  protected static final char SPACE = ' ';
  protected static final char COLON = ':';

  /**
   * Re-inserted around CDATA content by startCDATA and endCDATA, so CDATA sections reach the
   * serialized instruction body unchanged.
   */
  protected static final char[] CDATA_START = { '<', '!', '[', 'C', 'D', 'A', 'T', 'A', '[' };

  protected static final char[] CDATA_END = { ']', ']', '>' };

  /**
   * Local names treated as instructions when the element is also in the XTS namespace. It is
   * filled once in the static block and afterwards only read, by startElement and endElement.
   */
  private static Set m_xtsInstructionSet;

  /**
   * Maps a base MIME type to the file extension of the debug result dump; a type not listed leaves
   * the dump named just "result".
   */
  private static HashMap m_mimeMediaTypeFileExtensionMap;

  static {
    m_xtsInstructionSet = new HashSet();
    m_xtsInstructionSet.add("sequence");
    m_xtsInstructionSet.add("queryNode");
    m_xtsInstructionSet.add("queryValue");
    m_xtsInstructionSet.add("request");
    m_xtsInstructionSet.add("transform");
    m_xtsInstructionSet.add("function");

    // parameter elements inside xts instructions
    m_xtsInstructionSet.add("param");
    m_xtsInstructionSet.add("output-param");

    // The function and node-op factories add the names they recognize, so an element named after
    // any such function or node operation opens its own instruction wrapper instead of being
    // copied as body XML.
    XTSFunctionFactory.getInstance().getRecognizedInstructions(m_xtsInstructionSet);
    XTSNodeOpFactory.getInstance().getRecognizedInstructions(m_xtsInstructionSet);

    m_mimeMediaTypeFileExtensionMap = new HashMap();
    m_mimeMediaTypeFileExtensionMap.put("application/pdf", ".pdf");
    m_mimeMediaTypeFileExtensionMap.put("text/xml", ".xml");
    m_mimeMediaTypeFileExtensionMap.put("text/html", ".html");
  }

  private XTSEnvironment m_env = null;
  private XTSBlockInterpreter2 m_sourceBlockInterpreter = null;
  /**
   * While parsing, this is the innermost open instruction. endElement never moves above the root,
   * so after the parse it holds the root wrapper that run executes.
   */
  private XTSInstructionWrapper m_currentWrapper = null;
  /**
   * The input document. Queries read it, node operations and fault-select appends change it, and
   * SOAP headers are written into it; fault and test blocks work on copies of its root.
   */
  private Document m_document = null;
  /**
   * All prefix mappings currently in scope, kept in step by startPrefixMapping and
   * endPrefixMapping; written onto the outermost element of each body fragment.
   */
  private HashMap m_currentGlobalScopePrefixNSMap = new HashMap();
  /**
   * Only the mappings announced since the last body element started. startElement clears it after
   * each body element, so nested elements repeat just the declarations made on them.
   */
  private HashMap m_currentInstScopePrefixNSMap = new HashMap();

  private boolean m_bDebugEnabled = false;

  /**
   * Source of the fault, test and exec blocks looked up by id during execution.
   */
  private XTSBlockOrganizer m_parentBlkOrg = null;
  protected String m_baseDebugDumpDir = null;

  /**
   * Timer for this sequence. It is paused around every debug write so logging time stays out of
   * the measured times, and a child timer is created from it for each instruction.
   */
  private StopWatchTimer m_timer = null;

  private String m_id = null;

  /**
   * Block id used in performance log messages, in failure reports from run and as the key for the
   * exec block that resolves transform URIs.
   */
  private String m_blkid = null;

  /**
   * Cleans up data members so the object can be reused. <br>
   * 
   * @return true If data member cleanup successfully.
   **/
  @Override
  public boolean recycle() {
    cleanup();

    return true;
  }

  /**
   * Cleans up data members when the object is discarded. <br>
   **/
  @Override
  public void terminate() {
    cleanup();
  }

  /**
   * Replaces the namespace maps with new instances instead of clearing them, and nulls every
   * reference, so nothing from the previous run is held.
   */
  private void cleanup() {
    m_env = null;
    m_sourceBlockInterpreter = null;
    m_currentWrapper = null;
    m_document = null;
    m_currentGlobalScopePrefixNSMap = new HashMap();
    m_currentInstScopePrefixNSMap = new HashMap();

    m_bDebugEnabled = false;
    m_parentBlkOrg = null;
    m_baseDebugDumpDir = null;
    m_timer = null;
    m_id = null;
    m_blkid = null;
  }

  /**
   * Initializes the internal state of the thread
   * 
   * @param env - XTS Environment
   * @param parent - parent blockorganizer
   * @param impl - the block interpreter being processed
   * @param document - the current document
   * @param baseDebugDumpDir - the base directory in which to place debugging output
   * @param timer - the StopWatchTimer object used for tracking performance within this block
   * @param seqid - the sequence id for this tread
   * @param blkid - the id of the parent block being processed
   **/
  public void initialize(XTSEnvironment env, XTSBlockOrganizer parent, XTSBlockInterpreter2 impl,
      Document document, String baseDebugDumpDir, StopWatchTimer timer, int seqid, String blkid) {
    // Must be called before the handler receives parse events: the wrapper constructor is given
    // m_env and reads m_baseDebugDumpDir. The mode bit with value 2 turns on debug dumps and
    // timing for the whole sequence, and seqid is kept as text for log messages.
    m_env = env;
    m_sourceBlockInterpreter = impl;
    m_document = document;
    m_bDebugEnabled = (m_env.getMode() & 2) > 0;
    m_baseDebugDumpDir = baseDebugDumpDir;
    m_parentBlkOrg = parent;
    m_timer = timer;
    m_id = Integer.toString(seqid);
    m_blkid = blkid;
  }

  /**
   * This method is iniated when the thread is invoked
   **/
  @Override
  public void run() {
    IXTSLogger traceLogger = null;
    // TRACE - method entry
    if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {
      traceLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
      if (traceLogger != null) {
        traceLogger.log(m_env, 4, "XTSSequenceInstruction Thread", null, null);
      }
    }

    if (m_bDebugEnabled)
      m_timer.start();
    // Executing the root wrapper runs the whole instruction tree depth-first; the result it
    // returns is not kept here.
    try {
      IXTSLogger pLogger = null;
      if (XTSPerfLoggerManager.getInstance().isEnabled[3][0]) {
        pLogger = XTSPerfLoggerManager.getInstance().getLogger(3, 0);
        if (pLogger != null) {
          pLogger.log(m_env, 6, getClass().getName(), "run", "Sequence:" + m_id
              + "::" + m_blkid);
          pLogger.starttimer();
        }
      }
      // exuete the block
      m_currentWrapper.execute(this);
      if (pLogger != null) {
        pLogger.stoptimer();
        pLogger.log(m_env, 1, getClass().getName(), "run", "Sequence:" + m_id + "::"
            + m_blkid);
      }
    }
    catch (Throwable t) {
      // Any failure, including runtime errors, is reported to the source block interpreter through
      // updateStatus, tagged with the block id, instead of propagating. run therefore continues to
      // the debug timing and trace exit below.
      String[] args = new String[1];
      args[0] = m_blkid;
      m_sourceBlockInterpreter.updateStatus(new XTSInstructionException(
          "instruction.executefailed", args, t));
    }
    if (m_bDebugEnabled) {
      // store timing information
      m_timer.stop();
      // The parent timer is paused while timing.xml is written, so the write is not counted
      // against the enclosing block.
      m_timer.getParent().pause();
      IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
      if (debuglogger != null) {
        debuglogger.log(m_env, m_baseDebugDumpDir, "timing.xml", m_timer.toXMLString());
      }
      m_timer.getParent().unpause();
    }

    // TRACE - End of Method
    if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]
        && traceLogger != null) {
      traceLogger.log(m_env, 5, "XTSSequenceInstruction Thread", null, null);
    }
  }

  /**
   * @return the Sequence Id for this request
   **/
  public String getSequenceId() {
    return m_id;
  }

  /**
   * Called by a wrapper's execute once its children have run and its body Reader is assembled. It
   * settles the effective debug setting, dumps source and input, dispatches on the local name,
   * dumps the result, lets the result update the input document and wraps outputable results for
   * their output context. An XTSInstructionException from the dispatch or the post-processing goes
   * to the fault block named by the faultBlock attribute, whose result replaces this one. Without
   * that attribute the exception is rethrown.
   */
  protected IXTSInstructionResult executeXTSInstruction(XTSInstructionWrapper instrWrapper)
      throws XTSInstructionException {
    Map instAtts = instrWrapper.getInstAtts();
    Map instParams = instrWrapper.getInstParams();
    String localName = instrWrapper.getLocalName();
    boolean bDebugEnabled;

    // inherit debug mode
    String debugDumpDir = null;
    // Debug starts from the sequence setting; an instruction can only turn it off, never on.
    bDebugEnabled = m_bDebugEnabled;

    if (bDebugEnabled) {
      // get current instruction debug mode & dump dir
      m_timer.pause();
      String sDebugAttribute = (String) instAtts.get(XTSSequenceInstruction.DEBUG);
      if (sDebugAttribute != null) {
        if (sDebugAttribute.equals(DEBUG_FALSE)) {
          bDebugEnabled = false;
        }
      }

      // baseDebugDir was put into the attributes by the wrapper constructor, which nests each
      // child's directory under its parent's.
      debugDumpDir = (String) instAtts.get("baseDebugDir");
      m_timer.unpause();
    }

    // source.xml shows the instruction as serialized by toString, which leaves the body readable
    // afterwards; input.xml shows the document before the instruction runs.
    if (bDebugEnabled) {
      m_timer.pause();
      IXTSDebugLog debuglogger;

      // log XML instruction content as source.xml
      debuglogger = XTSDebugManager.getInstance().getLogger();
      if (debuglogger != null) {
        debuglogger.log(m_env, debugDumpDir, "source.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + instrWrapper.toString());
      }

      if (this.m_document == null) {
        throw new XTSInstructionException("interpreter.nulldocument");
      }

      // log input document
      debuglogger = XTSDebugManager.getInstance().getLogger();
      if (debuglogger != null) {
        debuglogger.log(m_env, debugDumpDir, "input.xml", this.m_document);
      }
      m_timer.unpause();
    }

    // check for trace enabled
    IXTSLogger traceLogger = null;
    if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {
      traceLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
      if (traceLogger != null) {
        traceLogger.log(m_env, 4, localName, null, null);
      }
    }
    // check for Data dump enabled
    IXTSLogger dumpLogger = null;
    // Uses the same logger slot as the trace logger, but writes the full instruction source here
    // and the serialized result later.
    if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {
      dumpLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
      if (dumpLogger != null) {
        dumpLogger.log(m_env, 8, "Source: ", null, null);
        dumpLogger.log(m_env, 8, instrWrapper.toString(), null, null);
      }
    }

    // Dispatch order matters: the explicit names are tested first, then function-factory names,
    // then node-op names, so a name recognized by both factories runs as a function. param,
    // sequence and output-param leave the result null.
    IXTSInstructionResult result = null;
    try {
      StopWatchTimer childTimer = null;

      if (bDebugEnabled) {
        // create instruction timing object
        childTimer = m_timer.createChild();
        childTimer.start();
      }

      // execute the instruction
      if (localName.equals("queryNode")) {
        result = executeXTSQueryNode(localName, instAtts, instParams);
      }
      else if (localName.equals("queryValue")) {
        result = executeXTSQueryValue(localName, instAtts, instParams);
      }
      else if (localName.equals("transform")) {
        result = executeXTSTransform(localName, instAtts, instParams, instrWrapper.getInstBody());
        // For an outputable transform result, the default MIME type becomes the output context's
        // mimeType property. A failure there is rethrown with its root-cause message in the
        // environment's locale.
        if (result instanceof IXTSOutputableInstructionResult) {
          XTSOutputContext outputContext = instrWrapper.getOutputContext();
          if (outputContext != null) {
            try {
              outputContext.setProperty("mimeType",
                  ((IXTSOutputableInstructionResult) result).getDefaultMimeType().toString());
            }
            catch (XTSException xtse) {
              throw new XTSInstructionException(xtse
                  .getRootCauseLocalizedMsgString(m_env.getLocale()));
            }
          }
        }
      }
      else if (localName.equals("request")) {
        result = executeXTSRequest(localName, instAtts, instParams, instrWrapper.getInstBody());
      }
      else if (localName.equals("function")
          || XTSFunctionFactory.getInstance().isXTSFunctionInstruction(localName)) {
        result = executeXTSFunction(localName, instAtts, instParams, instrWrapper.getInstBody());
      }
      else if (XTSNodeOpFactory.getInstance().isXTSNodeOpInstruction(localName)) {
        result = executeXTSNodeOp(localName, instAtts, instParams, instrWrapper.getInstBody());
      }
      else if (localName.equals("param")) {
        // Reads the whole param body into a string and adds it under the name attribute to the
        // enclosing wrapper's parameters. A wrapper executes its children before itself, so the
        // value is in place when the parent instruction runs. For example, a param named systemId
        // inside a transform supplies the systemId the transform reads.
        XTSInstructionWrapper parent = instrWrapper.getParent();
        StringBuffer paramBodyBuf = new StringBuffer();
        Reader paramBodyReader = instrWrapper.getInstBody();
        if (paramBodyReader != null) {
          try {
            char[] buf = new char[BUFFER_SIZE];
            int bytesRead = paramBodyReader.read(buf, 0, BUFFER_SIZE);
            while (bytesRead != -1) {
              paramBodyBuf.append(buf, 0, bytesRead);
              bytesRead = paramBodyReader.read(buf, 0, BUFFER_SIZE);
            }
          }
          catch (IOException ioe) {
            Object[] args = new Object[1];
            args[0] = instrWrapper.getQName();
            throw new XTSInstructionException("instruction.readbodycontentfailed",
                args);
          }
        }
        parent.addParameter((String) instrWrapper.getInstAtts().get(
            "name"), paramBodyBuf.toString());
      }
      else if (localName.equals("sequence")) {
        // A sequence element does nothing by itself here; only with faultSelect is its body
        // appended into the document.
        if (instAtts.get("faultSelect") != null) {
          appendFaultBlock(localName, instAtts, instParams, instrWrapper.getInstBody());
        }
      }
      else if (localName.equals("output-param")) {
        // output-param is still recognized as an instruction, so it fails with its own message
        // instead of being copied as body XML.
        Object[] args = new Object[1];
        args[0] = instrWrapper.getQName();
        throw new XTSInstructionException("instruction.instructionnolongersupported", args);
      }
      // childTimer is non-null exactly when bDebugEnabled is true, because both come from the same
      // flag above.
      if (bDebugEnabled) {
        childTimer.stop();

        m_timer.pause();
        // Only instructions that do real work write timing.xml; param and sequence do not.
        if (localName.equals("queryNode")
            || (localName.equals("queryValue"))
            || (localName.equals("transform"))
            || (localName.equals("request"))
            || (localName.equals("function"))
            || XTSFunctionFactory.getInstance().isXTSFunctionInstruction(localName)
            || XTSNodeOpFactory.getInstance().isXTSNodeOpInstruction(localName)) {

          IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
          if (debuglogger != null) {
            debuglogger.log(m_env, debugDumpDir, "timing.xml", childTimer
                .toXMLString());
          }
        }

        m_timer.unpause();
      }
    }
    catch (XTSInstructionException xiei) {
      // fault block processing
      String faultBlockId = (String) instAtts.get("faultBlock");
      if (faultBlockId == null) {
        throw xiei;
      }
      else {
        result = processFaultBlock(localName, faultBlockId, (String) instAtts
            .get("baseDebugDir"), xiei);
      }
    }

    // A failure while dumping, updating or wrapping the result is also routed to the fault block.
    try {
      // log the out and result
      if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]
          && dumpLogger != null) {
        try {
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          result.writeCopyTo(bout);
          if (dumpLogger != null) {
            dumpLogger.log(m_env, 8, "Result: ", null, null);
            dumpLogger.log(m_env, 8, bout.toString(ENCODING), null, null);
          }
        }
        catch (Exception ex) {
          // We ignore any exceptions from this step.
          // If the logging fails, we don't want the real error to be masked
          // by reporting the log error message.
        }
      }

      // check for Trace enabled
      if (XTSTraceLoggerManager.getInstance().isEnabled[4][0] && traceLogger != null) {
        traceLogger.log(m_env, 5, localName, null, null);
      }

      if (bDebugEnabled) {
        m_timer.pause();
        IXTSDebugLog debuglogger;

        // log result
        if (result != null) {
          // Dump file naming: an outputable result uses "result" plus the extension for its base
          // MIME type. "application/pdf" gives result.pdf and an unlisted type such as "image/png"
          // gives plain result; any other result is named result.xml.
          ByteArrayIOStream bio = new ByteArrayIOStream();
          result.writeCopyTo(bio);
          String fileName = "result";
          if (result != null && (result instanceof IXTSOutputableInstructionResult)) {
            String fileExtension = (String) m_mimeMediaTypeFileExtensionMap
                .get(((IXTSOutputableInstructionResult) result).getDefaultMimeType().getBaseType());
            if (fileExtension != null) {
              fileName = fileName + fileExtension;
            }
          }
          else {
            fileName = "result.xml";
          }

          debuglogger = XTSDebugManager.getInstance().getLogger();
          if (debuglogger != null) {
            debuglogger.log(m_env, debugDumpDir, fileName, bio.toByteArray());
          }
        }

        // log output document
        if (this.m_document == null) {
          //dispose of result
          result.release();
          throw new XTSInstructionException("interpreter.nulldocument");
        }
        debuglogger = XTSDebugManager.getInstance().getLogger();
        if (debuglogger != null) {
          debuglogger.log(m_env, debugDumpDir, "output.xml", this.m_document);
        }
        m_timer.unpause();
      }

      // gives working copy of input doc handler a chance to
      // update input document.
      if (result instanceof IXTSInputDocumentUpdateResult) {
        ((IXTSInputDocumentUpdateResult) result).updateInputDocument(m_document);
      }

      // check if result is IXTSOutputableInstructionResult
      if (result instanceof IXTSOutputableInstructionResult) {
        // Runs after any IXTSInputDocumentUpdateResult has written its changes into the document.
        // With an output context, a filter result is wrapped together with the child results
        // gathered in the wrapper, which execute leaves unreleased for filter results. Any other
        // outputable result is wrapped with only the document and context.
        XTSOutputContext outputContext = instrWrapper.getOutputContext();

        if (outputContext != null) {

          if (result instanceof IXTSFilterInstructionResult) {
            result = new XTSFilterOutputableInstructionResult(m_env, this.m_document,
                (IXTSOutputableInstructionResult) result, outputContext, instrWrapper.getQName(),
                instrWrapper.getChildInstResultList());
          }
          else {
            result = new XTSOutputableInstructionResult(m_env, this.m_document,
                (IXTSOutputableInstructionResult) result, outputContext, instrWrapper.getQName());
          }
        }
      }
    }
    catch (XTSInstructionException xiei) {
      // fault block processing
      String faultBlockId = (String) instAtts.get("faultBlock");
      if (faultBlockId == null) {
        throw xiei;
      }
      else {
        result = processFaultBlock(localName, faultBlockId, (String) instAtts
            .get("baseDebugDir"), xiei);
      }
    }

    return result;
  }

  /**
   * Evaluates the select XPath against the input document and returns its string value. A missing
   * select attribute, a null document or an XPath that fails validateSelectXpath throws before the
   * document is read.
   */
  private IXTSInstructionResult executeXTSQueryValue(String localName, Map instAtts, Map instParams)
      throws XTSInstructionException {
    IXTSInstructionResult result = null;

    String sAttValue = (String) instAtts.get("select");
    if (sAttValue != null) {
      IXTSLogger pLogger = null;
      if (XTSPerfLoggerManager.getInstance().isEnabled[4][0]) {
        pLogger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
        if (pLogger != null) {
          pLogger.log(m_env, 6, getClass().getName(), "executeXTSQueryValue",
              "queryValue: " + sAttValue + ", " + "sequence: " + m_id + ", " + "block: " + m_blkid);
          pLogger.starttimer();
        }
      }
      // get the node value
      String nodeValue = null;

      if (this.m_document == null) {
        throw new XTSInstructionException("interpreter.nulldocument");
      }

      if (!XTSNodeOpHelpers.validateSelectXpath(sAttValue)) {
        String[] args = new String[2];
        args[0] = sAttValue;
        args[1] = localName;
        throw new XTSInstructionException("nodeoperation.invalidnode", args);
      }

      // valueOf yields the XPath string value, such as the text of the first matching node, or an
      // empty string when nothing matches.
      nodeValue = this.m_document.valueOf(sAttValue);
      result = new XTSQueryValueResult(nodeValue);
      if (pLogger != null) {
        pLogger.stoptimer();
        pLogger.log(m_env, 1, getClass().getName(), "executeXTSQueryValue",
            "queryValue: " + sAttValue + ", " + "sequence: " + m_id + ", " + "block: " + m_blkid);
      }
    }
    else {
      String[] args = new String[1];
      args[0] = localName;
      throw new XTSInstructionException("interpreter.missingselectattribute", args);
    }

    return result;
  }

  /**
   * Same checks as queryValue, but returns the list of nodes matched by the select XPath, which
   * may be empty.
   */
  private IXTSInstructionResult executeXTSQueryNode(String localName, Map instAtts, Map instParams)
      throws XTSInstructionException {
    IXTSInstructionResult result = null;

    String sAttValue = (String) instAtts.get("select");
    if (sAttValue != null) {
      IXTSLogger pLogger = null;
      if (XTSPerfLoggerManager.getInstance().isEnabled[4][0]) {
        pLogger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
        if (pLogger != null) {
          pLogger.log(m_env, 6, getClass().getName(), "executeXTSQueryNode",
              "queryNode: " + sAttValue + ", " + "sequence: " + m_id + ", " + "block: " + m_blkid);
          pLogger.starttimer();
        }
      }
      // get the node list
      List nodeList = null;

      if (this.m_document == null) {
        throw new XTSInstructionException("interpreter.nulldocument");
      }

      if (!XTSNodeOpHelpers.validateSelectXpath(sAttValue)) {
        String[] args = new String[2];
        args[0] = sAttValue;
        args[1] = localName;
        throw new XTSInstructionException("nodeoperation.invalidnode", args);
      }

      nodeList = this.m_document.selectNodes(sAttValue);
      result = new XTSQueryNodeResult(nodeList);
      if (pLogger != null) {
        pLogger.stoptimer();
        pLogger.log(m_env, 1, getClass().getName(), "executeXTSQueryNode",
            "queryNode: " + sAttValue + ", " + "sequence: " + m_id + ", " + "block: " + m_blkid);
      }
    }
    else {
      String[] args = new String[1];
      args[0] = localName;
      throw new XTSInstructionException("interpreter.missingselectattribute", args);
    }

    return result;
  }

  /**
   * Normalizes the transform's attributes into the names and parameters the transform factory
   * expects, then runs the transform, or the test block when test mode is on. The wrapper's own
   * attribute and parameter maps are changed in place.
   */
  private IXTSInstructionResult executeXTSTransform(String localName, Map instAtts,
      Map instParams, Reader body) throws XTSInstructionException {

    IXTSLogger pLogger = null;
    String sNodeList = null;
    if (XTSPerfLoggerManager.getInstance().isEnabled[4][0]) {
      pLogger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
      if (pLogger != null) {
        sNodeList = (String) instAtts.get("nodelist");
        if (sNodeList != null) {
          pLogger.log(m_env, 6, getClass().getName(), "executeXTSTransform",
              "sequence: " + m_id + ", " + "block: " + m_blkid + ", nodelist: " + sNodeList);
        }
        else {
          pLogger.log(m_env, 6, getClass().getName(), "executeXTSTransform",
              "sequence: " + m_id + ", " + "block: " + m_blkid);
        }
        pLogger.starttimer();
      }
    }

    // a processor attribute becomes the transform name.
    String processor = (String) instAtts.get(PROCESSOR);
    if (processor != null) {
      instAtts.remove(PROCESSOR);
      instAtts.put("name", processor);
    }

    // a src attribute becomes the systemId parameter.
    String src = (String) instAtts.get(SRC);
    if (src != null) {
      instAtts.remove(SRC);

      // src replaces any systemId parameter given by a param child, since put overwrites the whole
      // value array.
      String[] values = { src };
      instParams.put("systemId", values);
    }

    // get the mimeType attribute.
    String mimeType = (String) instAtts.get("mimeType");
    if (mimeType != null) {
      instAtts.remove("mimeType");

      // The mimeType attribute is split with ContentType: "text/html; charset=ISO-8859-1" gives
      // mediaType ["text/html"] and encoding ["ISO-8859-1"]. Without a charset no encoding
      // parameter is set, and a value that does not parse fails the instruction.
      try {
        ContentType contentType = new ContentType(mimeType);
        String[] mediaType = { contentType.getBaseType() };
        instParams.put("mediaType", mediaType);
        String encoding = contentType.getParameter("charset");
        if (encoding != null) {
          String[] values = { encoding };
          instParams.put("encoding", values);
        }
      }
      catch (ParseException e) {
        Object[] args = new Object[2];
        args[0] = instAtts.get("name");
        args[1] = mimeType;
        throw new XTSInstructionException(
            "instruction.transform.invalidcontenttype", args, e);
      }
    }

    IXTSInstructionResult result = null;

    // systemId may come from the src attribute above or from a param child.
    String systemIdParam = UXTSInstructionUtils.getParameter("systemId",
        instParams);

    /*
     * if the transform instruction has a non-empty "systemId" parameter, remove any DOCTYPE from the
     * prolog of the instruction body.
     */
    if (!("".equals(systemIdParam)) && (null != systemIdParam)) {
      try {
        body = xmlutil.removeDOCTYPEInProlog(body);
      }
      catch (Throwable d) {
        throw new XTSInstructionException("protocol.ioexception", d);
      }
    }

    // The mode bit with value 1, together with a testBlock attribute, replaces the real transform
    // with that test block's output. The same switch appears in function and request.
    if (((m_env.getMode() & 1) > 0)
        && (instAtts.get("testBlock") != null)) {
      result = processTestBlock(localName, (String) instAtts.get("testBlock"),
          (String) instAtts.get("baseDebugDir"));
    }
    else {

      // The parent organizer's exec block for this block id is passed as the uriResolver
      // parameter.
      instParams.put("uriResolver", m_parentBlkOrg.getExecblock(m_blkid));

      XTSTransformFactory transformFactory = XTSTransformFactory.getInstance();
      IXTSTransformInstruction transformInst = (IXTSTransformInstruction) transformFactory
          .getInstruction(m_env, instAtts, instParams);
      // Transforms that implement the second interface also receive the input document.
      if (transformInst instanceof IXTSTransformInstruction2) {
        // Transform instruction has access to input document's root node
        result = ((IXTSTransformInstruction2) transformInst).execute(m_env, m_document, instAtts,
            instParams, body);
      }
      else {
        result = transformInst.execute(m_env, instAtts, instParams, body);
      }
    }

    if (pLogger != null) {
      pLogger.stoptimer();
      if (sNodeList != null) {
        pLogger.log(m_env, 1, getClass().getName(), "executeXTSTransform",
            "sequence: " + m_id + ", " + "block: " + m_blkid + ", nodelist: " + sNodeList);
      }
      else {
        pLogger.log(m_env, 1, getClass().getName(), "executeXTSTransform",
            "sequence: " + m_id + ", " + "block: " + m_blkid);
      }
    }

    return result;
  }

  private IXTSInstructionResult executeXTSFunction(String localName, Map instAtts, Map instParams,
      Reader body) throws XTSInstructionException {
    // When the element is itself a function name, such as <xts:foo/>, that name overwrites any
    // name attribute, so the factory looks up foo.
    if (!localName.equals("function")) {
      instAtts.put("name", localName);
    }
    String sFcnName = (String) instAtts.get("name");
    IXTSLogger pLogger = null;
    if (XTSPerfLoggerManager.getInstance().isEnabled[4][0]) {
      pLogger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
      if (pLogger != null) {
        pLogger.log(m_env, 6, getClass().getName(), "executeXTSFunction",
            "Name: " + sFcnName + ", " + "sequence: " + m_id + ", " + "block: " + m_blkid);
        pLogger.starttimer();
      }
    }
    IXTSInstructionResult result = null;

    if (((m_env.getMode() & 1) > 0)
        && (instAtts.get("testBlock") != null)) {
      result = processTestBlock(localName, (String) instAtts.get("testBlock"),
          (String) instAtts.get("baseDebugDir"));
    }
    else {
      XTSFunctionFactory functionFactory = XTSFunctionFactory.getInstance();
      IXTSFunctionInstruction functionInst = (IXTSFunctionInstruction) functionFactory
          .getInstruction(m_env, instAtts, instParams);

      result = functionInst.execute(m_env, instAtts, instParams);
    }
    if (pLogger != null) {
      pLogger.stoptimer();
      pLogger.log(m_env, 1, getClass().getName(), "executeXTSFunction", "Name: "
          + sFcnName + ", " + "sequence: " + m_id + ", " + "block: " + m_blkid);
    }

    return result;
  }

  /**
   * Parses SOAP header XML from the reader with a pooled SAXReader and returns the reader to the
   * pool in a finally block, even when parsing fails. The root element then goes to
   * XTSOutputHeaderUtil to be set on the input document. A null reader does nothing.
   */
  private void setSoapHeader(Reader soapHdrReader, IXTSRequestInstruction requestInst)
      throws XTSInstructionException {
    if (soapHdrReader != null) {
      AXTSPoolObject reader = null;
      Element soapHdrElem = null;
      try {
        reader = XTSSAXReaderPool.getInstance().acquire();
      }
      catch (XTSException e) {
        Object[] args = new Object[1];
        args[0] = ((AXTSInstruction) requestInst).getIdentifier();
        throw new XTSInstructionException("interpreter.parsesoapheaderfailed", args, e);
      }

      try {
        soapHdrElem = ((SAXReader) reader.get()).read(new InputSource(soapHdrReader))
            .getRootElement();
      }
      catch (Exception e) {
        Object[] args = new Object[1];
        args[0] = ((AXTSInstruction) requestInst).getIdentifier();
        throw new XTSInstructionException("interpreter.parsesoapheaderfailed", args, e);
      }
      finally {
        XTSSAXReaderPool.getInstance().put(reader);
      }

      // Detaches the parsed root from its temporary document before it is handed on.
      soapHdrElem.detach();
      XTSOutputHeaderUtil.setSoapHeader(soapHdrElem, this.m_document);
    }
  }

  /**
   * Maps request attributes onto the names the factory expects: protocol becomes name and href
   * becomes target, while responseEnvelope, outputHeader and soapAction move into single-value
   * parameters. SOAP headers from bus or CM results are then copied into the input document, and
   * SOAP faults are dumped in debug mode before being rethrown.
   */
  private IXTSInstructionResult executeXTSRequest(String localName, Map instAtts, Map instParams,
      Reader body) throws XTSInstructionException {
    IXTSLogger pLogger = null;
    if (XTSPerfLoggerManager.getInstance().isEnabled[1][0]) {
      pLogger = XTSPerfLoggerManager.getInstance().getLogger(1, 0);
      if (pLogger != null) {
        pLogger.log(m_env, 6, getClass().getName(), "executeXTSRequest",
            "sequence: " + m_id + ", " + "block: " + m_blkid);
        pLogger.starttimer();
      }
    }

    // a protocol attribute becomes the request name.
    String protocol = (String) instAtts.get("protocol");

    if (protocol != null) {
      instAtts.remove("protocol");
      instAtts.put("name", protocol);
    }

    String href = (String) instAtts.get("href");

    if (href != null) {
      instAtts.remove("href");
      instAtts.put("target", href);
    }

    String responseEnvelope = (String) instAtts.get("responseEnvelope");

    if (responseEnvelope != null) {
      instAtts.remove("responseEnvelope");
      String[] values = { responseEnvelope };
      instParams.put("responseEnvelope", values);
    }

    String outputHeader = (String) instAtts.get("outputHeader");

    if (outputHeader != null) {
      instAtts.remove("outputHeader");
      String[] values = { outputHeader };
      instParams.put("outputHeader", values);
    }
    else {
      // Without the attribute, outputHeader can still come from a param child, so either form
      // enables header copying.
      outputHeader = UXTSInstructionUtils.getParameter("outputHeader", instParams);
    }

    String soapAction = (String) instAtts.get("soapAction");
    if (soapAction != null) {
      instAtts.remove("soapAction");
      String[] values = { soapAction };
      instParams.put("soapAction", values);
    }

    IXTSInstructionResult result = null;

    if (((m_env.getMode() & 1) > 0)
        && (instAtts.get("testBlock") != null)) {
      result = processTestBlock(localName, (String) instAtts.get("testBlock"),
          (String) instAtts.get("baseDebugDir"));
    }
    else {
      XTSRequestFactory requestFactory = XTSRequestFactory.getInstance();
      IXTSRequestInstruction requestInst = (IXTSRequestInstruction) requestFactory.getInstruction(
          m_env, instAtts, instParams);

      // Like a transform, the CM request's prexslt and postxslt resolve through this exec block.
      if (requestInst instanceof XTSCMRequest) {
        instParams.put("uriResolver", m_parentBlkOrg.getExecblock(m_blkid));
      }

      try {
        // execute the request instruction
        result = requestInst.execute(m_env, instAtts, instParams, body);

        // Bus results copy their SOAP header only when outputHeader is exactly "true". A CM result
        // always offers its header, which setSoapHeader skips when it is null.
        if (((result instanceof XTSBusResult) || (result instanceof XTSXtsBusResult))
            && (outputHeader != null) && outputHeader.equals("true")) {
          // get the soap header from the result, and add to the pipeline
          Reader soapHdrReader = null;

          if (result instanceof XTSBusResult) {
            soapHdrReader = ((XTSBusResult) result).getSOAPHeader();
          }
          else {
            soapHdrReader = ((XTSXtsBusResult) result).getSOAPHeader();
          }
          setSoapHeader(soapHdrReader, requestInst);
        }
        else if (result instanceof XTSCMResult) {
          Reader soapHdrReader = ((XTSCMResult) result).getSOAPHeader();
          setSoapHeader(soapHdrReader, requestInst);
        }
      }
      catch (XTSSoapFaultException e) {
        // On a bus fault with outputHeader "true", a copy of the fault's header reader is still
        // merged into the document before the fault propagates.
        if (e instanceof XTSBusException) {
          if (outputHeader != null && outputHeader.equals("true")) {

            // get the soap header from the exception, and add to the pipeline
            Reader hdrReader = e.getHdrReaderCopy();
            if (hdrReader != null) {
              setSoapHeader(hdrReader, requestInst);
            }
          }
        }

        // Recomputes the per-instruction debug setting. fault.xml is written only when debug is
        // on, the instruction has not disabled it and a baseDebugDir is present; an absent
        // envelope is logged as empty text.
        boolean bDebugEnabled = m_bDebugEnabled;

        if (bDebugEnabled) {
          String sDebugAttribute = (String) instAtts.get(XTSSequenceInstruction.DEBUG);
          if (sDebugAttribute != null) {
            if (sDebugAttribute.equals(DEBUG_FALSE)) {
              bDebugEnabled = false;
            }
          }
          if (bDebugEnabled) {
            String debugDumpDir = (String) instAtts.get("baseDebugDir");

            // store soap envelope in debug directory
            if (debugDumpDir != null) {
              ByteArrayIOStream bio = new ByteArrayIOStream();
              try {
                bio.write(xmlutil.m_defaultXMLHeaderByte);
              }
              catch (IOException ioe) {
                ioe.printStackTrace(System.err);
              }

              StringBuffer envBuffer = e.getSoapEnvStringBufferCopy();
              IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
              if (debuglogger != null) {
                debuglogger.log(m_env, debugDumpDir, "fault.xml",
                    (envBuffer == null) ? "" : envBuffer.toString());
              }
            }
          }
        }

        // Rethrown unchanged, so the caller's fault-block handling sees the original fault.
        throw e;
      }
    }

    if (pLogger != null) {
      pLogger.stoptimer();
      pLogger.log(m_env, 1, getClass().getName(), "executeXTSRequest", "sequence: "
          + m_id + ", " + "block: " + m_blkid);
    }
    return result;
  }

  /**
   * Runs a node operation directly on the input document; the element's local name becomes the
   * name attribute that selects the operation.
   */
  private IXTSInstructionResult executeXTSNodeOp(String localName, Map instAtts, Map instParams,
      Reader body) throws XTSInstructionException {
    IXTSLogger pLogger = null;
    if (XTSPerfLoggerManager.getInstance().isEnabled[4][0]) {
      pLogger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
      if (pLogger != null) {
        pLogger.log(m_env, 6, getClass().getName(), "executeXTSNodeOp",
            "sequence: " + m_id + ", " + "block: " + m_blkid);
        pLogger.starttimer();
      }
    }
    instAtts.put("name", localName);

    XTSNodeOpFactory nodeOpFactory = XTSNodeOpFactory.getInstance();
    IXTSNodeOpInstruction nodeOpInst = (IXTSNodeOpInstruction) nodeOpFactory.getInstruction(m_env,
        instAtts, instParams);

    if (this.m_document == null) {
      throw new XTSInstructionException("interpreter.nulldocument");
    }
    else {
      nodeOpInst.execute(m_env, this.m_document, instAtts, instParams, body);
    }

    if (pLogger != null) {
      pLogger.stoptimer();
      pLogger.log(m_env, 1, getClass().getName(), "executeNodeOp", "nodeop: "
          + localName + ", " + "sequence: " + m_id + ", " + "block: " + m_blkid);
    }
    // Node operations return no result, so they add nothing to the parent's body and are never
    // wrapped for output.
    return null;
  }

  /**
   * Turns the exception into fault XML, including stack traces only when the property
   * option.debugenable is "true", and hands it to the fault-block loop.
   */
  protected IXTSInstructionResult processFaultBlock(String localName, String faultBlockId,
      String baseDebugDirectory, XTSInstructionException xiei) throws XTSInstructionException {
    boolean stackdump = false;
    // option to add stack dump to fault messages
    String sDebugEnable = PropertiesManager.getInstance().getProperty("option.debugenable");
    if (sDebugEnable != null) {
      if (sDebugEnable.equals("true")) {
        stackdump = true;
      }
    }
    Element XTSFaultElem = UXTSExceptionUtils.generateFaultXML(
        xiei, 
        m_env.getLocale(),
        stackdump);
    return processFaultBlock(localName, faultBlockId, baseDebugDirectory, XTSFaultElem);
  }

  /**
   * Runs a chain of fault blocks. Each pass gives a block a copy of the document root with the
   * fault element appended as its last child, then captures and parses the block's output. Output
   * rooted in an element named fault means that block itself failed, so its own fault block
   * handles the new fault next. For example, block A outputs <fault> and A's fault block B outputs
   * <ok/>, so <ok/> is returned. Had B output <fault> with no further block, an XTSFaultException
   * would be thrown.
   */
  private IXTSInstructionResult processFaultBlock(String localName, String faultBlockId,
      String baseDebugDirectory, Element XTSFaultElem) throws XTSInstructionException {
    while (faultBlockId != null) {
      XTSBlock faultBlk = m_parentBlkOrg.getFaultBlock(faultBlockId);

      // An unknown id stops the chain with an error instead of skipping to another block.
      if (faultBlk == null) {
        String[] args = new String[1];
        args[0] = faultBlockId;
        throw new XTSInstructionException("interpreter.unexistedfaultid", args);
      }

      Element cloneroot = null;
      {
        // Copying keeps the live document and the current fault element unchanged by the fault
        // block.
        cloneroot = this.m_document.getRootElement().createCopy();
        cloneroot.add(XTSFaultElem.createCopy());
      }

      Document faultdoc = DocumentHelper.createDocument(cloneroot);
      StopWatchTimer childTimer = null;

      if ((m_env.getMode() & 2) > 0) {
        childTimer = m_timer.createChild();
        // The suffix is added on every pass, so chained fault blocks dump into nested directories
        // such as base/fault/fault.
        baseDebugDirectory = baseDebugDirectory + "/fault";
        m_timer.pause();

        IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
        if (debuglogger != null) {
          debuglogger.log(m_env, baseDebugDirectory, "input.xml", faultdoc);
          debuglogger.log(m_env, baseDebugDirectory, "source.xml", faultBlk.toString());
        }

        m_timer.unpause();
      }

      CharArrayReaderWriter rw = null;
      try {
        rw = new CharArrayReaderWriter(BUFFER_SIZE);
        faultBlk.process(m_env, new DocumentSource(faultdoc), new StreamResult(rw),
            baseDebugDirectory, childTimer);
      }
      catch (XTSException xtse) {
        Object[] args = new Object[2];
        args[0] = localName;
        args[1] = faultBlockId;
        throw new XTSInstructionException("instruction.processfaultblockfailed", args,
            xtse);
      }

      if ((m_env.getMode() & 2) > 0) {
        m_timer.pause();

        IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
        if (debuglogger != null) {
          debuglogger.log(m_env, baseDebugDirectory, "result.xml", rw.toString());
        }

        m_timer.unpause();
      }

      AXTSPoolObject reader = null;
      try {
        reader = XTSSAXReaderPool.getInstance().acquire();
      }
      catch (XTSException e) {
        Object[] args = new Object[1];
        args[0] = localName;
        throw new XTSInstructionException("instruction.parsefaultfailed", args, e);
      }

      try {
        XTSFaultElem = ((SAXReader) reader.get()).read(new InputSource(rw.convert()))
            .getRootElement();
      }
      catch (Exception e) {
        Object[] args = new Object[1];
        args[0] = localName;
        throw new XTSInstructionException("instruction.parsefaultfailed", args, e);
      }
      finally {
        // The reader goes back to the pool whether parsing succeeded or not.
        XTSSAXReaderPool.getInstance().put(reader);
      }

      // if the new fault bock also throws fault, try to find another fault
      // block to process the new fault.
      if (!XTSFaultElem.getName().equals("fault")) {
        break;
      }

      faultBlockId = faultBlk.getFaultBlock();
    }

    // A fault element remains here only when the chain ran out of fault blocks.
    if (XTSFaultElem.getName().equals("fault")) {
      throw new XTSFaultException(XTSFaultElem, m_env.getLocale());
    }

    // Output that is not a fault becomes the instruction's result, as serialized XML.
    return new XTSFaultBlockResult(XTSFaultElem.asXML());
  }

  /**
   * Parses a sequence body as a fragment and appends it to every element that faultSelect selects
   * in the input document. A null body or a missing faultSelect returns without change, and a
   * selection with no nodes appends nothing and raises no error. A selected node that is not an
   * element fails the instruction.
   */
  private void appendFaultBlock(String localName, Map instAtts, Map instParams, Reader body)
      throws XTSInstructionException {
    if (body == null)
      return;

    String sSelectValue = (String) instAtts.get("faultSelect");
    if (sSelectValue == null) {
      return;
    }
    if (this.m_document == null) {
      throw new XTSInstructionException("interpreter.nulldocument");
    }

    Reader readerWithFragmentSupport = null;
    {
      Reader firstDummyRoot = new StringReader(DUMMYROOT_ELEMENT_START);
      Reader lastDummyRoot = new StringReader(DUMMYROOT_ELEMENT_END);

      // The readers are chained as dummyroot start, body, dummyroot end, so "<a/><b/>" parses as
      // <dummyroot><a/><b/></dummyroot>.
      readerWithFragmentSupport = new SequenceReader(new SequenceReader(firstDummyRoot, body),
          lastDummyRoot);
    }

    AXTSPoolObject reader = null;
    Element dummyRootElem = null;
    try {
      reader = XTSSAXReaderPool.getInstance().acquire();
    }
    catch (XTSException e) {
      Object[] args = new Object[1];
      args[0] = localName;
      throw new XTSInstructionException("instruction.parsefaultfailed", args, e);
    }

    try {
      dummyRootElem = ((SAXReader) reader.get()).read(new InputSource(readerWithFragmentSupport))
          .getRootElement();
    }
    catch (Exception e) {
      Object[] args = new Object[1];
      args[0] = localName;
      throw new XTSInstructionException("instruction.parsefaultfailed", args, e);
    }
    finally {
      XTSSAXReaderPool.getInstance().put(reader);
    }

    List appendlist = this.m_document.selectNodes(sSelectValue);
    // With one target, the parsed nodes are moved into it one at a time.
    if (appendlist.size() == 1) {
      // append using detach each node
      Object tgtnode = appendlist.get(0);

      if (!(tgtnode instanceof Element)) {
        String[] args = new String[2];
        args[0] = sSelectValue;
        args[1] = localName;
        throw new XTSInstructionException("nodeoperation.nonelementnode", args);
      }

      Object srcnode = null;
      // The count is taken first because each pass removes index 0 and shrinks the list. With
      // content [a, text, b], three removals move a, the text and b, in that order.
      int size = dummyRootElem.content().size();

      for (int i = 0; i < size; i++) {
        srcnode = dummyRootElem.content().remove(0);

        if (srcnode instanceof Node) {
          ((Node) srcnode).detach();

          ((Element) tgtnode).add((Node) srcnode);
        }
      }
    }
    else if (appendlist.size() > 1) {
      // append using appendContent for each node after validation.
      Object tgtnode = null;
      // Each of several targets receives the dummy root's content through appendContent. Every
      // target is checked just before its own append, so a non-element found later fails after
      // earlier targets have already been changed.
      for (int i = 0; i < appendlist.size(); i++) {
        tgtnode = appendlist.get(i);

        if (!(tgtnode instanceof Element)) {
          String[] args = new String[2];
          args[0] = sSelectValue;
          args[1] = localName;
          throw new XTSInstructionException("nodeoperation.nonelementnode", args);
        }
        ((Element) tgtnode).appendContent(dummyRootElem);
      }
    }
    return;
  }

  /**
   * Runs the named test block over a copy of the input document root and returns its captured
   * output as the instruction's result, so the real transform, function or request does not run.
   * In debug mode, dumps go to a test subdirectory.
   */
  private IXTSInstructionResult processTestBlock(String localName, String testBlockId,
      String baseDebugDirectory) throws XTSInstructionException {
    XTSBlock testBlk = m_parentBlkOrg.getTestBlock(testBlockId);

    if (testBlk == null) {
      String[] args = new String[1];
      args[0] = testBlockId;
      throw new XTSInstructionException("interpreter.unexistedtestid", args);
    }

    Element cloneroot = null;
    {
      cloneroot = this.m_document.getRootElement().createCopy();
    }

    Document testdoc = DocumentHelper.createDocument(cloneroot);
    CharArrayReaderWriter rw = null;

    try {
      StopWatchTimer childTimer = null;

      if ((m_env.getMode() & 2) > 0) {
        childTimer = m_timer.createChild();
        baseDebugDirectory = baseDebugDirectory + "/test";
        m_timer.pause();

        IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
        if (debuglogger != null) {
          debuglogger.log(m_env, baseDebugDirectory, "input.xml", testdoc);
          debuglogger.log(m_env, baseDebugDirectory, "source.xml", testBlk.toString());
        }

        m_timer.unpause();
      }

      rw = new CharArrayReaderWriter(BUFFER_SIZE);
      testBlk.process(m_env, new DocumentSource(testdoc), new StreamResult(rw),
          baseDebugDirectory, childTimer);
    }
    catch (XTSException xtse) {
      Object[] args = new Object[2];
      args[0] = localName;
      args[1] = testBlockId;
      throw new XTSInstructionException("instruction.processfaultblockfailed", args,
          xtse);
    }

    if ((m_env.getMode() & 2) > 0) {
      m_timer.pause();

      IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
      if (debuglogger != null) {
        debuglogger.log(m_env, baseDebugDirectory, "result.xml", rw.toString());
      }

      m_timer.unpause();
    }

    return new XTSTestBlockResult(rw.convert());
  }

  // SAX ContentHandler methods

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
      throws SAXException {
    // Only elements in the XTS namespace with a recognized local name open a wrapper. Any other
    // element, including an unrecognized element in the XTS namespace, is written into the current
    // wrapper's body text.
    if ((namespaceURI.equals("http://developer.norbevia.com/schemas/xts/"))
        && (m_xtsInstructionSet.contains(localName))) {
      // start of a xts instruction

      XTSInstructionWrapper newInstruction = null;
      try {
        // m_env is the current xts environment
        // m_currentWrapper is the parent instruction wrapper of this new
        // instruction wrapper
        // localName is the local name of this instruction element
        // atts are the attributes/parameters of this instruction element
        newInstruction = new XTSInstructionWrapper(m_env, m_currentWrapper, localName, qName, atts);
      }
      catch (XTSException e) {
        throw new SAXException(e.getMessage());
      }

      // The new wrapper joins its parent's content in document order before becoming current, so
      // the events that follow go to it.
      if (m_currentWrapper != null) {
        m_currentWrapper.addInstruction(newInstruction);
      }

      m_currentWrapper = newInstruction;
    }
    else {
      // case: start of xml body
      m_currentWrapper.startXMLContent(qName, atts, m_currentGlobalScopePrefixNSMap,
          m_currentInstScopePrefixNSMap);
      // Cleared after each body element, so only declarations made on the next element reach it.
      m_currentInstScopePrefixNSMap.clear();
    }
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // The root wrapper has no parent, so it stays current after its end tag and run can execute
    // it.
    if ((namespaceURI.equals("http://developer.norbevia.com/schemas/xts/"))
        && (m_xtsInstructionSet.contains(localName))) {
      // end of a xts instruction

      if (m_currentWrapper.getParent() != null) {
        m_currentWrapper = m_currentWrapper.getParent();
      }
    }
    else {
      // case: end of xml body
      m_currentWrapper.endXMLContent(qName);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text goes to the current wrapper, and addContent drops whitespace-only chunks while its
    // buffer is empty; ignorable whitespace is handled the same way below.
    m_currentWrapper.addContent(ch, start, length);
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    m_currentWrapper.addContent(ch, start, length);

  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // SAX reports a mapping before the start of the element that declares it, so both maps hold
    // the mapping when that element starts; the global map keeps it until endPrefixMapping.
    m_currentGlobalScopePrefixNSMap.put(prefix, uri);
    m_currentInstScopePrefixNSMap.put(prefix, uri);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    m_currentGlobalScopePrefixNSMap.remove(prefix);
    m_currentInstScopePrefixNSMap.remove(prefix);

  }

  /**
   * Comments are dropped, so they never reach instruction bodies.
   */
  @Override
  public void comment(char[] ch, int start, int length) {
    // ignore all XML comments appearing in XTS Configuration
  }

  @Override
  public void endCDATA() {
    m_currentWrapper.addContent(CDATA_END, 0, CDATA_END.length);
  }

  @Override
  public void endDTD() {
    // ignore all of the the DTD Declaration
  }

  @Override
  public void endEntity(String name) {
    // ignore all of the entity references
  }

  @Override
  public void startCDATA() {
    // The marker goes into the working buffer ahead of the CDATA text, so the body keeps the
    // section verbatim.
    m_currentWrapper.addContent(CDATA_START, 0, CDATA_START.length);
  }

  @Override
  public void startDTD(String name, String publicId, String systemId) {
    // ignore all of the the DTD Declarations
  }

  @Override
  public void startEntity(String name) {
    // ignore all of the entity references
  }

  /**
   * Inner objects
   */
  private final class XTSInstructionWrapper {
    /**
     * Initial capacity of the working buffer, which is replaced by a fresh one each time a child
     * instruction flushes it.
     */
    private static final int WORKING_BUFFER_SIZE = 1024;

    /**
     * Built from the element's raw attributes; executeXTSInstruction uses it to wrap outputable
     * results and to record a transform's MIME type.
     */
    private XTSOutputContext m_instOutputContext;

    /**
     * Serialized body XML and text gathered since the last child instruction. It becomes a
     * StringReader in m_instContent when a child arrives or when execute starts.
     */
    private StringBuffer m_workingBuf;
    private HashMap m_instAtts; // HashMap Key -> attribute name, Value ->
    // attribute data
    private HashMap m_instParams; // HashMap Key -> parameter name, Value ->
    // parameter data
    private ArrayList m_instContent; // ArrayList of XTSInstructionWrapper
    // or Reader
    private String m_localName;
    private String m_qName;
    private XTSInstructionWrapper m_parent;
    /**
     * 1 for the outermost body element of a fragment, which receives all in-scope namespace
     * declarations.
     */
    private int m_xmlContentDepth; // nested level of xmlcontent
    /**
     * Children added so far; the constructor of the next child uses it to name that child's debug
     * directory.
     */
    private int m_iChildInstrCount;
    /**
     * Null until execute chains the body; toString swaps it for an equivalent StringReader after
     * reading it.
     */
    private Reader m_instBodyReader;
    private XTSEnvironment m_env;
    /**
     * Results of this wrapper's children and their descendants. They are kept until this
     * instruction finishes, or handed on to a filter wrapper that still needs them.
     */
    private ArrayList m_childInstResultList;

    /**
     * In debug mode a child's baseDebugDir is the parent's directory plus a name generated from
     * the parent's current child count, which addInstruction raises only after construction. A
     * transform that is its parent's third child is therefore named from count 2. The top-level
     * wrapper uses the sequence's base dump directory. Source attributes are decoded and copied
     * afterwards, so an attribute literally named baseDebugDir replaces the computed one.
     */
    public XTSInstructionWrapper(XTSEnvironment env, XTSInstructionWrapper parent,
        String localName, String qName, Attributes atts) throws XTSInstructionException {
      m_instOutputContext = null;
      m_workingBuf = new StringBuffer(WORKING_BUFFER_SIZE);
      m_instAtts = new HashMap();
      m_instParams = new HashMap();
      m_instContent = new ArrayList();
      m_localName = null;
      m_qName = null;
      m_parent = null;
      m_xmlContentDepth = 0;
      m_iChildInstrCount = 0;
      m_instBodyReader = null;
      m_env = null;
      m_childInstResultList = new ArrayList();

      m_env = env;
      m_parent = parent;
      m_localName = localName;
      m_qName = qName;

      if (parent != null) {
        // set base debugg dir for current instruction
        if ((m_env.getMode() & 2) > 0) {
          StringBuffer baseDebugDirBuf = new StringBuffer();
          baseDebugDirBuf.append((String) m_parent.getInstAtts().get(
              "baseDebugDir"));
          baseDebugDirBuf.append(File.separatorChar);
          baseDebugDirBuf.append(XTSDebugManager.getInstance().generateDirName(
              m_parent.getChildInstrCount(), localName, null));

          m_instAtts.put("baseDebugDir", baseDebugDirBuf.toString());
        }
      }
      else {
        // top-level instruction that needs the base debug directory
        if ((m_env.getMode() & 2) > 0) {
          m_instAtts.put("baseDebugDir", m_baseDebugDumpDir);
        }
      }

      int attlen = atts.getLength();

      for (int i = 0; i < attlen; i++) {
        m_instAtts.put(atts.getQName(i), xmlutil.xmldecode(atts.getValue(i)));
      }

      try {
        // The output context is built from the undecoded SAX attributes. If it cannot be built,
        // the instruction fails, and startElement turns that into a SAXException.
        m_instOutputContext = new XTSOutputContext(atts);
      }
      catch (XTSException xtse) {
        String[] args = new String[1];
        args[0] = m_localName;
        throw new XTSInstructionException("instruction.createoutputcontextfailed",
            args, xtse);
      }
    }

    public XTSOutputContext getOutputContext() {
      return m_instOutputContext;
    }

    public int getChildInstrCount() {
      return m_iChildInstrCount;
    }

    public XTSInstructionWrapper getParent() {
      return m_parent;
    }

    public String getLocalName() {
      return m_localName;
    }

    public String getQName() {
      return m_qName;
    }

    public Map getInstAtts() {
      return m_instAtts;
    }

    public Map getInstParams() {
      return m_instParams;
    }

    public Reader getInstBody() {
      return m_instBodyReader;
    }

    public List getChildInstResultList() {
      return m_childInstResultList;
    }

    /**
     * Rebuilds the instruction as XML for debug dumps: a start tag with an xts namespace
     * declaration and encoded attributes, then each parameter value as its own xts:param element,
     * then the body. Attribute and parameter order follows HashMap iteration, not the source.
     */
    @Override
    public String toString() {
      StringBuffer strBuf = new StringBuffer();

      strBuf.append(OPEN_BRACKET_START);
      strBuf.append(m_qName);

      strBuf.append(SPACE);
      strBuf.append(XMLNS);
      strBuf.append(COLON);
      strBuf.append("xts");
      strBuf.append(EQUALS);
      strBuf.append(QUOTE);
      strBuf.append("http://developer.norbevia.com/schemas/xts/");
      strBuf.append(QUOTE);

      if (!m_instAtts.isEmpty()) {
        Iterator it = m_instAtts.entrySet().iterator();
        Map.Entry pair = null;
        while (it.hasNext()) {
          pair = (Map.Entry) it.next();
          strBuf.append(SPACE);
          strBuf.append((String) pair.getKey());
          strBuf.append(EQUALS);
          strBuf.append(QUOTE);
          xmlutil.xmlencode((String) pair.getValue(), strBuf);
          strBuf.append(QUOTE);
        }
      }

      strBuf.append(OPEN_BRACKET_END);

      // append all the parameters
      if (!m_instParams.isEmpty()) {
        Iterator it = m_instParams.entrySet().iterator();
        Map.Entry pair = null;
        while (it.hasNext()) {
          pair = (Map.Entry) it.next();
          String[] values = (String[]) pair.getValue();
          for (int i = 0; i < values.length; i++) {
            strBuf.append(OPEN_BRACKET_START);
            strBuf.append("xts");
            strBuf.append(COLON);
            strBuf.append("param");
            strBuf.append(SPACE);

            strBuf.append("name");
            strBuf.append(EQUALS);
            strBuf.append(QUOTE);

            xmlutil.xmlencode((String) pair.getKey(), strBuf);

            strBuf.append(QUOTE);
            strBuf.append(OPEN_BRACKET_END);

            xmlutil.xmlencode(values[i], strBuf);

            strBuf.append(CLOSE_BRACKET_START);
            strBuf.append("xts");
            strBuf.append(COLON);
            strBuf.append("param");
            strBuf.append(OPEN_BRACKET_END);
          }
        }
      }
      // append xml body content from Reader Object if not null
      if (m_instBodyReader != null) {
        StringBuffer resultBuf = new StringBuffer(BUFFER_SIZE);
        char[] buf = new char[BUFFER_SIZE];

        try {
          int bytesRead = m_instBodyReader.read(buf, 0, BUFFER_SIZE);
          while (bytesRead != -1) {
            resultBuf.append(buf, 0, bytesRead);
            bytesRead = m_instBodyReader.read(buf, 0, BUFFER_SIZE);
          }
          strBuf.append(resultBuf.toString());
        }
        catch (IOException ioe) {
          ioe.printStackTrace(System.err);
          throw new RuntimeException(ioe);
        }

        // Reading drained the body, so an equal StringReader is put back; without it the
        // instruction would run with an empty body after a debug dump.
        m_instBodyReader = new StringReader(resultBuf.toString());
      }
      else {
        // use the content list
        int contentSize = m_instContent.size();
        Object contentObj = null;

        for (int i = 0; i < contentSize; i++) {
          contentObj = m_instContent.get(i);

          if (contentObj instanceof XTSInstructionWrapper) {
            // child instruction wrapper
            strBuf.append(((XTSInstructionWrapper) contentObj).toString());
          }
          else {
            // xml body from Reader
            Reader reader = (Reader) contentObj;
            StringBuffer resultBuf = new StringBuffer(BUFFER_SIZE);
            char[] buf = new char[BUFFER_SIZE];
            try {
              int bytesRead = reader.read(buf, 0, BUFFER_SIZE);
              while (bytesRead != -1) {
                resultBuf.append(buf, 0, bytesRead);
                bytesRead = reader.read(buf, 0, BUFFER_SIZE);
              }
              strBuf.append(resultBuf.toString());
            }
            catch (IOException ioe) {
              ioe.printStackTrace(System.err);
              throw new RuntimeException(ioe);
            }

            // Literal text pieces are likewise swapped for fresh readers, so execute can still
            // read them.
            m_instContent.set(i, new StringReader(resultBuf.toString()));
          }
        }
      }

      strBuf.append(CLOSE_BRACKET_START);
      strBuf.append(m_qName);
      strBuf.append(OPEN_BRACKET_END);

      return strBuf.toString();
    }

    /**
     * Executes the content in order, then this instruction. Child wrappers run recursively, and
     * each child result is read as text with its XML prolog removed. These texts and the literal
     * text pieces are chained into m_instBodyReader before executeXTSInstruction runs this
     * wrapper. Afterwards child results are released unless the result is a filter result; on
     * failure they are released in any case.
     */
    public IXTSInstructionResult execute(XTSSequenceInstruction parentInst)
        throws XTSInstructionException {
      // Trailing text after the last child is flushed so it becomes the final body piece.
      if (m_workingBuf.length() > 0) {
        m_instContent.add(new StringReader(m_workingBuf.toString()));
      }

      IXTSInstructionResult result = null;

      try {
        int contentSize = m_instContent.size();

        for (int i = 0; i < contentSize; i++) {
          Object contentObj = m_instContent.get(i);
          Reader childResultReader = null;

          if (contentObj instanceof XTSInstructionWrapper) {
            IXTSInstructionResult childResult = ((XTSInstructionWrapper) contentObj)
                .execute(parentInst);
            List grandChildResultList = ((XTSInstructionWrapper) contentObj)
                .getChildInstResultList();
            // Descendant results are hoisted into this wrapper's list, so they are released, or
            // passed to a filter, along with the direct children's results.
            if (grandChildResultList != null && grandChildResultList.size() > 0) {
              m_childInstResultList.addAll(grandChildResultList);
            }

            if (childResult != null) {
              m_childInstResultList.add(childResult);
              try {
                // A result's text is taken as a Reader if it offers one. Otherwise its stream is
                // decoded with its declared charset, or with UTF-8; an unsupported charset falls
                // through to UTF-8.
                XTSSource instrResultSource = childResult.getResult();
                try {
                  // for different consumer of result,
                  // must assign it to the appropriate method
                  // in the XTSSource interface;
                  childResultReader = instrResultSource.getReader();
                  if (null == childResultReader) {
                    String charset = instrResultSource.getEncoding();
                    if (null != charset) {
                      try {
                        childResultReader = new InputStreamReader(instrResultSource
                            .getInputStream(), charset);
                      }
                      catch (UnsupportedEncodingException uee) {
                      } // ignore, we'll try next or default
                    }
                    try {
                      if (null == childResultReader) {
                        // fall back to UTF-8
                        childResultReader = new InputStreamReader(instrResultSource
                            .getInputStream(), ENCODING);
                      }
                    }
                    catch (Exception e) {
                      String[] args = new String[1];
                      args[0] = ((XTSInstructionWrapper) contentObj).getQName();
                      throw new XTSInstructionException(
                          "instruction.convertinputstreamtoreaderfailed", args, e);
                    }
                  }
                }
                catch (XTSInstructionException xiei) {
                  // fault block processing
                  String faultBlockId = (String) m_instAtts.get("faultBlock");
                  if (faultBlockId == null) {
                    throw xiei;
                  }
                  else {
                    XTSSource faultResultSource = parentInst.processFaultBlock(m_localName,
                        faultBlockId, (String) m_instAtts.get("baseDebugDir"),
                        xiei).getResult();

                    childResultReader = faultResultSource.getReader();
                    if (childResultReader == null) {
                      try {
                        childResultReader = XMLInputStreamToReader.convert(faultResultSource
                            .getInputStream());
                      }
                      catch (Exception e) {
                        String[] args = new String[1];
                        args[0] = ((XTSInstructionWrapper) contentObj).getQName();
                        throw new XTSInstructionException(
                            "instruction.convertxmlinputstreamtoreaderfailed", args, e);
                      }
                    }
                  }
                }
                // Stripping the prolog lets several results and text pieces join into one body
                // without repeated XML declarations.
                childResultReader = xmlutil.removeXMLProlog(childResultReader);
              }
              catch (IOException ioe) {
                Object[] args = new Object[1];
                args[0] = ((XTSInstructionWrapper) contentObj).getQName();
                throw new XTSInstructionException("instruction.readbodycontentfailed", args, ioe);
              }

              // don't release here, after all the child result is used.
            }
          }
          else {
            // xml body from Reader
            childResultReader = (Reader) contentObj;
          }

          // For literal "<a>", a child result "<b/>" and literal "</a>", the body becomes
          // SequenceReader(SequenceReader("<a>", "<b/>"), "</a>"), which reads as "<a><b/></a>". A
          // null reader, as from a param or a node op, adds nothing.
          if (m_instBodyReader == null) {
            m_instBodyReader = childResultReader;
          }
          else if (childResultReader != null) {
            m_instBodyReader = new SequenceReader(m_instBodyReader, childResultReader);
          }
        }
        // The content list is consumed; the body now lives only in m_instBodyReader.
        m_instContent.clear();

        // start embedded instruction execution for this Wrapper
        // release all childResult which is not used during the initial
        // step of processing of this Wrapper, in the case of 
        // an unfiltered instruction.  If its filtered, release
        // statement returns with no action on the child list.
        result = parentInst.executeXTSInstruction(this);
        // A filter result still needs the child results for XTSFilterOutputableInstructionResult,
        // so they are released only for other results.
        if (!(result instanceof IXTSFilterInstructionResult)) {
          //at this point in the processing the child results
          //aren't referenced anymore so they should be released.
          int size = m_childInstResultList.size();
          for (int j = 0; j < size; j++) {
            IXTSInstructionResult instResult = (IXTSInstructionResult) m_childInstResultList.get(j);
            instResult.release();
          }
          m_childInstResultList.clear();
        }

      }
      catch (XTSInstructionException xiei) {
        //release all the instruction results in error cases.
        int size = m_childInstResultList.size();
        for (int j = 0; j < size; j++) {
          IXTSInstructionResult instResult = (IXTSInstructionResult) m_childInstResultList.get(j);
          instResult.release();
        }
        m_childInstResultList.clear();
        throw xiei;
      }
      catch (Throwable t) {
        //release all the instruction results in error cases.
        int size = m_childInstResultList.size();
        for (int j = 0; j < size; j++) {
          IXTSInstructionResult instResult = (IXTSInstructionResult) m_childInstResultList.get(j);
          instResult.release();
        }
        m_childInstResultList.clear();
        String[] args = new String[1];
        args[0] = m_localName;
        throw new XTSInstructionException("instruction.executefailed", args, t);
      }

      return result;
    }

    /**
     * Decodes both parts and appends the value, so a repeated name accumulates: two params named a
     * with values x and y give ["x", "y"].
     */
    public void addParameter(String name, String value) {
      name = xmlutil.xmldecode(name);
      value = xmlutil.xmldecode(value);
      String[] values = (String[]) m_instParams.get(name);

      if (values == null) {
        values = new String[1];
        values[0] = value;
      }
      else {
        String[] newValues = new String[values.length + 1];

        System.arraycopy(values, 0, newValues, 0, values.length);
        newValues[values.length] = value;
        values = newValues;
      }

      m_instParams.put(name, values);
    }

    /**
     * Whitespace-only chunks are dropped while the buffer is empty, which trims whitespace before
     * the first real content of each piece. Once anything is buffered, all text is kept. For
     * example, "\n  " on its own is skipped, but after "<a>" it is kept.
     */
    public void addContent(char[] ch, int start, int length) {
      if (m_workingBuf.length() > 0) {
        m_workingBuf.append(ch, start, length);
      }
      else {
        if (new String(ch, start, length).trim().length() > 0) {
          m_workingBuf.append(ch, start, length);
        }
      }
    }

    /**
     * Writes a start tag for a body element. xmlns attributes from the source are skipped, and
     * declarations come from the maps instead. The outermost body element gets every in-scope
     * mapping, so a fragment cut out of the configuration still declares its namespaces, while
     * nested elements get only their own; an empty prefix becomes a default namespace declaration.
     */
    public void startXMLContent(String qName, Attributes atts, Map globalNamespaceDecl,
        Map localNamespaceDecl) {
      Map namespaceDecl = null;
      m_xmlContentDepth++;

      if (m_xmlContentDepth == 1) {
        namespaceDecl = globalNamespaceDecl;
      }
      else {
        namespaceDecl = localNamespaceDecl;
      }

      // exercise namespace declarations here if needed
      m_workingBuf.append(OPEN_BRACKET_START);
      m_workingBuf.append(qName);

      int attlen = atts.getLength();
      for (int i = 0; i < attlen; i++) {
        if (!atts.getQName(i).startsWith("xmlns")) {
          m_workingBuf.append(SPACE);
          m_workingBuf.append(atts.getQName(i));
          m_workingBuf.append(EQUALS);
          m_workingBuf.append(QUOTE);
          // Attribute values are re-encoded with xmlencode2 because SAX delivers them with
          // entities already resolved.
          xmlutil.xmlencode2(atts.getValue(i), m_workingBuf);
          m_workingBuf.append(QUOTE);
        }
      }

      if (!namespaceDecl.isEmpty()) {
        Iterator it = namespaceDecl.entrySet().iterator();
        Map.Entry pair = null;
        String prefix = null;

        while (it.hasNext()) {
          pair = (Map.Entry) it.next();

          m_workingBuf.append(SPACE);
          m_workingBuf.append(XMLNS);

          prefix = (String) pair.getKey();

          if (prefix.length() > 0) {
            m_workingBuf.append(COLON);
            m_workingBuf.append((String) pair.getKey());
          }
          m_workingBuf.append(EQUALS);
          m_workingBuf.append(QUOTE);
          m_workingBuf.append((String) pair.getValue());
          m_workingBuf.append(QUOTE);
        }
      }
      m_workingBuf.append(OPEN_BRACKET_END);
    }

    public void endXMLContent(String qName) {
      // The depth falls back, so the next outermost element again receives the full set of
      // declarations.
      m_xmlContentDepth--;

      m_workingBuf.append(CLOSE_BRACKET_START);
      m_workingBuf.append(qName);
      m_workingBuf.append(OPEN_BRACKET_END);
    }

    /**
     * Flushes pending text first, so text before the child stays ahead of it, then counts the
     * child for debug directory naming.
     */
    public void addInstruction(XTSInstructionWrapper inst) {
      if (m_workingBuf.length() > 0) {
        m_instContent.add(new StringReader(m_workingBuf.toString()));

        m_workingBuf = new StringBuffer(WORKING_BUFFER_SIZE);
      }

      m_instContent.add(inst);
      m_iChildInstrCount++;
    }
  }
}
