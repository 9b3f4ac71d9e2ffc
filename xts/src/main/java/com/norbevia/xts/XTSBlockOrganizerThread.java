/*
 * Runs one block of a processing job on a pooled worker thread against a shared dom4j document.
 * initialize supplies the environment, block, organizer, parent object, document and stopwatch,
 * and run then executes the block; any XTSException is recorded on the organizer under the block
 * id instead of propagating. executeBlock streams the document through the block's processor and
 * handles the result by block mode: mode 0 parses text output back under the root, mode 1 stores
 * bytes as an environment content stream linked from the output element, and mode 2 feeds SAX
 * events to an interpreter.
 */
package com.norbevia.xts;

import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.common.thread.IXTSRerunnable;
import com.norbevia.xts.interpreter.XTSBlockInterpreter2;
import com.norbevia.xts.logging.IXTSDebugLog;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSDebugManager;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.output.XTSOutputContext;
import com.norbevia.xts.output.XTSOutputObject;
import com.norbevia.xts.output.XTSOutputSpecUtils;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.CharArrayReaderWriter;
import com.norbevia.xts.util.StopWatchTimer;

import java.io.File;

import javax.mail.internet.InternetHeaders;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Instances are reused. initialize fills the job fields before each run, and recycle or terminate
 * clears them. cleanup also clears the debug directory, so setBaseDebugDir has to be called again
 * for each job that should dump files.
 */
public class XTSBlockOrganizerThread implements IXTSRerunnable
{
    /**
     * Size handed to the CharArrayReaderWriter (mode 0) and ByteArrayIOStream (mode 1) that
     * collect processor output in memory: 65536 chars or bytes.
     */
    private final static int BIG_BUFFER_SIZE = 65536;

    private XTSBlock m_block;
    private XTSBlockOrganizer m_organizer;
    private XTSObject m_parent;
    private String m_baseDebugDumpDir;
    /**
     * Shared with the organizer. The block reads it as input, modes 0 and 1 add elements to it in
     * place, and mode 2 hands it to the interpreter.
     */
    private Document m_document;
    private XTSEnvironment m_env;
    /**
     * Used only when environment mode bit 2 is set. While its timing XML is written, its parent is
     * paused so the dump is not counted.
     */
    private StopWatchTimer m_timer;
    
    /**
     * Every field starts null. run dereferences m_env, m_parent, m_block and m_organizer without
     * checks, so initialize must come first.
     */
    public XTSBlockOrganizerThread()
    {
        m_env = null;
        m_block = null;
        m_organizer = null;
        m_parent = null;
        m_baseDebugDumpDir = null;
        m_document = null;
        m_timer = null;
    }
     
	/**
	 * Always returns true after dropping every reference, so the pooled instance keeps nothing
	 * from the previous job.
	 */
	public boolean recycle()
	{
        cleanup();
        return true;
	}
	
    public void terminate()
    {
        cleanup();
    }

    private void cleanup()
    {
        m_env = null;
        m_block = null;
        m_organizer = null;
        m_parent = null;
        m_document = null;
        m_timer = null;
        m_baseDebugDumpDir = null;        
    }
    
    /**
     * Does not touch the debug directory. The timer may be null when environment mode bit 2 is
     * clear, because it is only dereferenced under that bit.
     */
    public void initialize(XTSEnvironment env, XTSBlock block, XTSBlockOrganizer organizer, XTSObject parent, Document document,
            StopWatchTimer timer)
    {
        m_env = env;
        m_block = block;
        m_organizer = organizer;
        m_parent = parent;
        m_document = document;
        m_timer = timer;
    }

    public void setBaseDebugDir(String baseDebugDumpDir)
    {
        m_baseDebugDumpDir = baseDebugDumpDir;
    }

    /**
     * executeBlock wraps every Throwable into an XTSException. The catch below turns that into
     * setFault keyed by block id, so the thread ends normally even when the block fails.
     */
    public void run()
    {
        IXTSLogger traceLogger = null;
        // The start and end trace lines share the traceLogger fetched here. If the flag is off
        // now, no end line is written either.
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
        {
            traceLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
            if(traceLogger != null)
            {
                traceLogger.log(m_env, 4, "XTSBlockOrganizerThread " + m_parent.getName(), null, null);
            }
        }

        // Bit value 2 of the environment mode switches on timing and debug dumps. For example,
        // mode 3 gives 3 & 2 = 2 and is enabled, while mode 1 gives 0 and is disabled.
        if((m_env.getMode() & 2) > 0)
            m_timer.start();

        try
        {
            IXTSLogger perfLogger = null;
            if(XTSPerfLoggerManager.getInstance().isEnabled[1][0])
            {
                perfLogger = XTSPerfLoggerManager.getInstance().getLogger(1, 0);
                if(perfLogger != null)
                {
                    perfLogger.log(m_env, 6, getClass().getName(), "run", 
                        "Block::" + m_block.getId());
                    perfLogger.starttimer();
                }
            }

            // The returned status is ignored; executeBlock only ever returns true.
            executeBlock();

            if(perfLogger != null)
            {
                perfLogger.stoptimer();
                perfLogger.log(m_env, 1, getClass().getName(), "run", 
                    "Block::" + m_block.getId());
            }
        }
        catch(XTSException e)
        {
            // On a fault the perf timer is not stopped or logged, but the timing stop and
            // timing.xml dump below still run.
            m_organizer.setFault(m_block.getId(), e);
        }

        if((m_env.getMode() & 2) > 0)
        {
            m_timer.stop();
            // m_timer must have a parent here. Pausing it keeps the time spent writing timing.xml
            // out of the enclosing measurement.
            m_timer.getParent().pause();
            // dump timing document to disk
            IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
            if(debuglogger != null)
            {
                debuglogger.log(m_env, m_baseDebugDumpDir, "timing.xml", m_timer.toXMLString());
            }
            m_timer.getParent().unpause();
        }
        
        if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
        {
            if(traceLogger != null)
            {
                traceLogger.log(m_env, 5, "XTSBlockOrganizerThread " + m_parent.getName(), null, null);
            }
        }
    }

    /**
     * status is never changed, so the result is true or an exception. Every Throwable from the
     * body, including the XTSExceptions thrown inside it, is rethrown as
     * "block.executionexception" with the block id and the original as cause.
     */
    private boolean executeBlock() throws XTSException
    {
        boolean status = true;

        XTSBlock blk = m_block;

        // Read once and reused for the dump sections. The later sections that build timers and
        // directories test the same mask again.
        boolean bBlockDebugEnabled = ((m_env.getMode() & 2) > 0);

        try
        {
            IXTSLogger traceLogger = null;
            if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
            {
                traceLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
                if(traceLogger != null)
                {
                    traceLogger.log(m_env, 4, "XTSBlockOrganizerThread - executeBlock: " + blk.getId(), null, null);
                }
            }

            // Three dumps follow, each with the timer paused so disk writes are not timed:
            // input.xml and source.xml in the base directory, then input.xml again in the
            // processor's own subdirectory.
            if(bBlockDebugEnabled)
            {
                m_timer.pause();
                // dump current document object to disk
                IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
                if(debuglogger != null)
                {
                    debuglogger.log(m_env, m_baseDebugDumpDir, "input.xml", m_document);
                }
                m_timer.unpause();
            }

            if(bBlockDebugEnabled)
            {
                m_timer.pause();
                // dump the block source
                IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
                if(debuglogger != null)
                {
                    debuglogger.log(m_env, m_baseDebugDumpDir, "source.xml", blk.toString());
                }
                m_timer.unpause();
            }

            if(bBlockDebugEnabled)
            {
                m_timer.pause();
                String processorBaseDebugDumpDir = null;
                if((m_env.getMode() & 2) > 0)
                {
                    StringBuffer tmp = new StringBuffer();
                    tmp.append(m_baseDebugDumpDir);
                    tmp.append(File.separatorChar);
                    // The subdirectory name comes from XTSDebugManager using 1, "processor" and
                    // the block's processor identifier. It is joined to the base directory with
                    // the platform separator.
                    tmp.append(XTSDebugManager.getInstance().generateDirName(1, "processor",
                            blk.getProcessorIdentifier()));
                    processorBaseDebugDumpDir = tmp.toString();
                }
                // dump the input documentobject (to process) to disk
                IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
                if(debuglogger != null)
                {
                    debuglogger.log(m_env, processorBaseDebugDumpDir, "input.xml", m_document);
                }
                m_timer.unpause();
            }

            IXTSLogger blockTraceLogger = null;
            if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
            {
                blockTraceLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
                if(blockTraceLogger != null)
                {
                    blockTraceLogger.log(m_env, 8, blk.getId() + " mode: " + m_block.getMode(),
                    null, null);
                }
            }
            
            // This child timer is passed to block.process for every mode. Mode 2 creates a second
            // child for the interpreter itself.
            StopWatchTimer childTimer = null;
            if((m_env.getMode() & 2) > 0)
            {
                childTimer = m_timer.createChild();
            }

            // Modes other than 0, 1 and 2 match no case. Nothing is processed, but the output.xml
            // dump and end trace below still run.
            switch(m_block.getMode())
            {
            case 0 :
                {
                    IXTSLogger perfLogger = null;
                    if(XTSPerfLoggerManager.getInstance().isEnabled[4][0])
                    {
                        perfLogger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
                        if(perfLogger != null)
                        {
                            perfLogger.log(m_env, 6, this.getClass().getName(), "executeBlock",
                                    "Start parsing input block : " + m_env.getMorphletName() + "(" + blk.getId() + ")");
                            perfLogger.starttimer();
                        }
                    }

                    // The opening <content> tag is written before processing and the closing one
                    // after, so output with several top-level nodes still parses as one document.
                    // For example, "<a/><b/>" becomes "<content><a/><b/></content>", whose root is
                    // content.
                    CharArrayReaderWriter rw = new CharArrayReaderWriter(BIG_BUFFER_SIZE);
                    rw.write("<content>");

                    DocumentSource docsrc = new DocumentSource(m_document);
                    // The DocumentSource uses an XTSSAXWriter built from the block's node list as
                    // its XMLReader, so the processor receives the events that writer produces
                    // from m_document.
                    XTSSAXWriter writer = new XTSSAXWriter(m_block.getNodeList());
                    docsrc.setXMLReader(writer);

                    // The processor writes into rw between the two wrapper tags. It has to finish
                    // before "</content>" is appended and the buffer is parsed.
                    m_block.process(m_env, docsrc, new StreamResult(rw), m_baseDebugDumpDir, childTimer);

                    rw.write("</content>");

                    Element miiElem = null;
                    AXTSPoolObject reader = null;
                    try
                    {
                    	// A failure to obtain a pooled reader is reported with the same
                    	// "parseresultfailed" key and the processor identifier as a parse failure.
                    	reader = XTSSAXReaderPool.getInstance().acquire();
                    }
                    catch(XTSException e)
                    {
                        Object args[] = {m_block.getProcessorIdentifier()};
                        throw new XTSException("blkprocessor.parseresultfailed", args, e);
                    }
                    try
                    {
	                    miiElem = ((SAXReader) reader.get()).read(new InputSource(rw.convert())).getRootElement();
	                    // Detaching removes the parsed root from its temporary document. dom4j
	                    // will not add a node that still has a parent to another branch.
	                    miiElem.detach();
                    }
                    catch(Exception e)
                    {
                        Object args[] = {m_block.getProcessorIdentifier()};
                        throw new XTSException("blkprocessor.parseresultfailed", args, e);
                    }
                    finally
                    {
                        // The reader goes back to the pool even when parsing fails. If acquire
                        // threw, this block is never entered, so no null reader is returned.
                        XTSSAXReaderPool.getInstance().put(reader);
                    }

                    // The document is checked only here, after the processor has already streamed
                    // from it.
                    if(m_document == null)
                    {
                        throw new XTSException("interpreter.nulldocument");
                    }
                    // The parsed content element becomes the last child of the root, so each mode
                    // 0 block adds one more content element.
                    m_document.getRootElement().appendContent(miiElem);

                    if(perfLogger != null)
                    {
                        perfLogger.stoptimer();
                        perfLogger.log(m_env, 1, this.getClass().getName(), "executeBlock",
                                "Completed parsing input block : " + m_env.getMorphletName() + "(" + blk.getId() + ")");
                    }
                }
                break;

            case 1 :
                {
                    IXTSLogger perfLogger = null;
                    if(XTSPerfLoggerManager.getInstance().isEnabled[4][0])
                    {
                        perfLogger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
                        if(perfLogger != null)
                        {
                            perfLogger.log(m_env, 6, this.getClass().getName(), "executeBlock",
                                    "Start parsing output block : " + m_env.getMorphletName() + "(" + blk.getId() + ")");
                            perfLogger.starttimer();
                        }
                    }

                    ByteArrayIOStream bio = new ByteArrayIOStream(BIG_BUFFER_SIZE);

                    DocumentSource docsrc = new DocumentSource(m_document);
                    XTSSAXWriter writer = new XTSSAXWriter(m_block.getNodeList());
                    docsrc.setXMLReader(writer);

                    m_block.process(m_env, docsrc, new StreamResult(bio), m_baseDebugDumpDir, childTimer);

                    // The byte count is taken from the stream before it is converted into the
                    // output object.
                    int size = bio.size();
                    XTSOutputObject obj = new XTSOutputObject(bio.convert());
                    obj.setInMemory(true);
                    obj.setStreamSize(size);
                    // The environment keeps the output object and returns a reference id. The
                    // output spec entries created below point to the stream through that id.
                    String refId = m_env.setContentStream(obj);

                    // retrieve content reference from context and fill in the correct location in
                    // the package definition
                    XTSOutputContext outputContext = m_block.getOutputContext();
                    // Option 2 merges a content element into the root's output element via
                    // updateOutputSpec. Option 4 appends a MIME part element directly. Any other
                    // option throws, but by then the stream is already registered in the
                    // environment.
                    switch(outputContext.getOption())
                    {
                    case 2 :
                        {
                            // Create content element.
                            Element contentElem = XTSOutputSpecUtils.createContentElement(outputContext, refId);
                            // add to output block element
                            if(m_document == null)
                            {
                                throw new XTSException("interpreter.nulldocument");
                            }
                            Element rootElem = m_document.getRootElement();
                            if(rootElem == null)
                            {
                                throw new XTSException("interpreter.missingrootelement");
                            }
                            // dom4j returns the first child named "output", or null when there is
                            // none, which is reported as a missing output element.
                            Element outputElem = rootElem.element("output");
                            if(outputElem == null)
                            {
                                throw new XTSException("interpreter.missingoutputelement");
                            }
                            XTSOutputSpecUtils.updateOutputSpec(outputContext, outputElem, contentElem);
                        }
                        break;
                    case 4 :
                        {
                            // Create header and part elements.
                            InternetHeaders hdrs = new InternetHeaders();
                            // The part gets exactly one header, Content-Type, taken from the
                            // output context's MIME type.
                            hdrs.addHeader("Content-Type", outputContext.getMimeType());
                            Element partElem = XTSOutputSpecUtils.createPartElement(outputContext, hdrs, refId);
                            // add to output block element
                            if(m_document == null)
                            {
                                throw new XTSException("interpreter.nulldocument");
                            }
                            Element rootElem = m_document.getRootElement();
                            if(rootElem == null)
                            {
                                throw new XTSException("interpreter.missingrootelement");                            }
                            Element outputElem = rootElem.element("output");
                            if(outputElem == null)
                            {
                                throw new XTSException("interpreter.missingoutputelement");
                            }
                            outputElem.add(partElem);
                        }
                        break;
                    default : {
                            Object args[] = {outputContext.getOptionString()};
                            throw new XTSException("blkprocessor.outputoptionnotsupported", args);
                    	}
                    }

                    if(perfLogger != null)
                    {
                        perfLogger.stoptimer();
                        perfLogger.log(m_env, 1, this.getClass().getName(), "executeBlock",
                                "Completed parsing output block : " + m_env.getMorphletName() + "(" + blk.getId() + ")");
                    }
                }
                break;

            case 2 :
                { 
                    // The interpreter gets its own child timer, separate from the childTimer that
                    // times block.process.
                    StopWatchTimer intChildTimer = null;
                    if((m_env.getMode() & 2) > 0)
                    {
                        intChildTimer = m_timer.createChild();
                    }

                    String debugdir = null;
                    if((m_env.getMode() & 2) > 0)
                    {
                        StringBuffer tmp = new StringBuffer();
                        tmp.append(m_baseDebugDumpDir);
                        tmp.append(File.separatorChar);
                        // The interpreter dump directory uses 2 and "interpreter" with no
                        // identifier, joined to the base directory.
                        tmp.append(XTSDebugManager.getInstance().generateDirName(2, "interpreter", null));
                        debugdir = tmp.toString();
                    }

                    IXTSLogger perfLogger = null;
                    if(XTSPerfLoggerManager.getInstance().isEnabled[4][0])
                    {
                        perfLogger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
                        if(perfLogger != null)
                        {
                            perfLogger.log(m_env, 6, this.getClass().getName(), "executeBlock",
                                    "Start parsing interpret block : " + m_env.getMorphletName() + "(" + blk.getId() + ")");
                            perfLogger.starttimer();
                        }
                    }

                    XTSBlockInterpreter2 interpreter2 = new XTSBlockInterpreter2(m_env, m_organizer, m_document, debugdir,
                            intChildTimer, m_block.getId());

                    DocumentSource docsrc = new DocumentSource(m_document);
                    XTSSAXWriter writer = new XTSSAXWriter(m_block.getNodeList());
                    // The interpreter is both content and lexical handler, so comments and CDATA
                    // boundaries reach it along with elements.
                    SAXResult result = new SAXResult(interpreter2);
                    result.setLexicalHandler(interpreter2);
                    docsrc.setXMLReader(writer);

                    m_block.process(m_env, docsrc, result, m_baseDebugDumpDir, childTimer);

                    if(perfLogger != null)
                    {
                        perfLogger.stoptimer();
                        perfLogger.log(m_env, 1, this.getClass().getName(), "executeBlock",
                                "Completed parsing interpret block : " + m_env.getMorphletName() + "(" + blk.getId() + ")");
                    }

                    // Interpretation errors collected during process surface only here, after the
                    // perf timing has already been logged as completed.
                    interpreter2.checkStatus(); // check status of interpretation and throw exception
                                                // in case not ok.
                }
                break;
            }

            if(bBlockDebugEnabled)
            {
                m_timer.pause();
                // A null document is thrown inside the try, so it reaches the caller wrapped as a
                // block execution exception.
                if(m_document == null)
                {
                    throw new XTSException("interpreter.nulldocument");
                }
                // dump the (modified) document object to disk
                IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
                if(debuglogger != null)
                {
                    debuglogger.log(m_env, m_baseDebugDumpDir, "output.xml", m_document);
                }
                m_timer.unpause();
            }

            if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
            {
                // Uses the logger fetched at the start. If tracing was switched on partway
                // through, traceLogger is still null and nothing is logged.
                if(traceLogger != null)
                {
                    traceLogger.log(m_env, 5, "XTSBlockOrganizerThread - executeBlock: " + blk.getId(), null, null);
                }
            }

        }
        catch (Throwable e) // catch everything
		{
            // Every failure, such as an "interpreter.nulldocument" thrown above, reaches the
            // caller as the cause of "block.executionexception" carrying this block id.
            String args[] = {blk.getId()};
            throw new XTSException("block.executionexception",args,e); 
        }
        return status;
    }
}
