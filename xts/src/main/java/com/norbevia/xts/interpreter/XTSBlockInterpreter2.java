/*
 * Feeds SAX events from a block document to one XTSSequenceInstruction per sequence element that
 * is not already inside a sequence, and runs that instruction once the sequence's end tag arrives.
 * Events outside a sequence are dropped, except prefix mappings: these are buffered and replayed
 * into the next sequence before its start tag. A depth count from the sequence's start tag decides
 * which end tag closes it, so a nested sequence element is forwarded rather than started anew. The
 * optional timer starts on the first element and gives each sequence a child timer. A fault stored
 * through updateStatus is rethrown by checkStatus.
 */
package com.norbevia.xts.interpreter;

import com.norbevia.xts.XTSBlockOrganizer;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.thread.XTSThread;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.XTSSequenceInstruction;
import com.norbevia.xts.logging.XTSDebugManager;
import com.norbevia.xts.util.StopWatchTimer;
import com.norbevia.xts.util.xmlutil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public final class XTSBlockInterpreter2 extends DefaultHandler implements LexicalHandler
{
    private XTSThread m_currentSequenceThread = null;
    private XTSSequenceInstruction m_currentSequenceInstruction = null;

    private static final String ENCODING = "UTF-8";        				
    private static final String NAMESPACE_FEATURE           = "http://xml.org/sax/features/namespaces";
    private static final String NAMESPACE_PREFIXES_FEATURE  = "http://xml.org/sax/features/namespace-prefixes";
    private static final String LEXICALHANDLER_PROPERTY     = "http://xml.org/sax/properties/lexical-handler";

    private static final char ENTITYREF_START = '&';
    private static final char ENTITYREF_END = ';';

    private XTSEnvironment m_env = null;
    private Document m_document = null;
    private XMLReader m_reader = null;
    /**
     * Prefix-to-URI declarations seen while no sequence is open; they are replayed into a new
     * sequence instruction and then emptied.
     */
    private HashMap m_prefixNSDeclMap = new HashMap();
    /**
     * Set by startEntity so the next characters call is rewritten as the reference, e.g. "&amp;".
     * It is cleared on every element start and after every characters call.
     */
    private String m_currentEntity = null;
    private String m_baseDebugDumpDir = null;

    /**
     * Count of open elements in the current sequence, the sequence itself included; 0 when none is
     * open.
     */
    private int m_currentInstDepth = 0;
    /**
     * Index given to the next sequence, both for its instruction and for its debug directory name;
     * the first sequence gets 0.
     */
    private int m_iSequenceCount = 0;

    private XTSBlockOrganizer m_parentBlkOrg = null;

    private boolean m_bProcessingSequence = false;
    private StopWatchTimer m_timer = null;

    private boolean m_bInterpreterStarted = false;
    
    private String m_blkid = null;
    /**
     * Last fault passed to updateStatus; checkStatus rethrows it.
     */
    private XTSException m_faultException = null;
        
    public XTSBlockInterpreter2(XTSEnvironment env, 
                                XTSBlockOrganizer parentBlkOrg,
                                Document document,
                                String baseDebugDumpDir,
                                StopWatchTimer timer,
                                String blkid)
    {
		m_env = env;
        m_document = document;
        m_parentBlkOrg = parentBlkOrg;
        m_baseDebugDumpDir = baseDebugDumpDir;
        m_timer = timer;
        m_blkid = blkid;
        m_faultException = null;
    }

    /**
     * A later call replaces the stored fault, and passing null clears it.
     */
    public void updateStatus(XTSInstructionException exception) {
    	m_faultException = exception;
    }
    
    /**
     * The stored fault is not cleared here, so every call rethrows it until updateStatus replaces
     * it.
     */
    public void checkStatus() throws XTSException {
    	if(m_faultException != null)
    		throw m_faultException;
    }
    
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
    {
        // Any pending entity reference is dropped, so it cannot rewrite text that comes after this
        // tag.
        m_currentEntity = null;

        // The timer is started once, on the document's first element, whether or not that element
        // is a sequence.
        if (!m_bInterpreterStarted) 
        {
            m_bInterpreterStarted = true;
            if (m_timer != null)
                m_timer.start();            
        }
        
        if (!m_bProcessingSequence) 
        {
            // Outside a sequence, only a sequence element in this namespace opens one; any other
            // element is skipped and is not counted in the depth.
            if (!namespaceURI.equals("http://developer.norbevia.com/schemas/xts/") || !localName.equals(XTSConstants.ELEM_NM_SEQUENCE)) 
                return;

            StopWatchTimer childTimer = null;
            if (m_timer != null)
                childTimer = m_timer.createChild();

            // per-sequence debug dump directory when mode bit 2 is set
            String sequenceBaseDebugDir = null;
            if ((m_env.getMode() & 2) > 0) 
            {
                StringBuffer tmp = new StringBuffer();
                tmp.append(m_baseDebugDumpDir);                 
                tmp.append(File.separatorChar);
                tmp.append(XTSDebugManager.getInstance().generateDirName(m_iSequenceCount, localName, null));                 
                sequenceBaseDebugDir = tmp.toString();
            }
                        
            // The index passed in is the value before the increment, so it matches the debug
            // directory name; for example, the third sequence gets 2 in both.
            m_currentSequenceInstruction = new XTSSequenceInstruction();
            m_currentSequenceInstruction.initialize(m_env, 
                                                    m_parentBlkOrg,
                                                    this, 
                                                    m_document,
                                                    sequenceBaseDebugDir, 
                                                    childTimer,
                                                    m_iSequenceCount++,
                                                    m_blkid);

            // The buffered mappings are replayed before the start tag, so the instruction can
            // resolve prefixes declared on the sequence element or on its ancestors.
            if(!m_prefixNSDeclMap.isEmpty()) 
            {
                Iterator it = m_prefixNSDeclMap.entrySet().iterator();
                Map.Entry pair = null;
                while (it.hasNext()) 
                {
                    pair = (Map.Entry)it.next();
                    m_currentSequenceInstruction.startPrefixMapping((String)pair.getKey(), (String)pair.getValue());
                }
                m_prefixNSDeclMap.clear();
            }
            m_currentSequenceInstruction.startElement(namespaceURI, localName, qName, atts);
            m_bProcessingSequence = true;
        } 
        else
        {            
            m_currentSequenceInstruction.startElement(namespaceURI, localName, qName, atts);
        }
    
        // Counts the sequence start as 1 and each nested element after that.
        m_currentInstDepth++;
    }
    
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
    {
        // End tags outside a sequence are ignored, matching the start tags that were skipped.
        if (!m_bProcessingSequence) 
            return;

        m_currentInstDepth--;
        
        // Depth reaches 0 only at the end tag that matches the sequence start. For example,
        // sequence, step, /step, /sequence gives depths 1, 2, 1, 0.
        if (m_currentInstDepth == 0) 
        {
            m_currentSequenceInstruction.endElement(namespaceURI, localName, qName);
                        
            // The end tag is forwarded first so the instruction has its whole content. run
            // executes inside this SAX callback, so parsing waits until the sequence finishes. The
            // reset that follows lets the next sequence element open a new instruction.
            m_currentSequenceInstruction.run();
            m_currentSequenceInstruction = null;

            m_bProcessingSequence = false;
        } 
        else 
        {
            m_currentSequenceInstruction.endElement(namespaceURI, localName, qName);
        }
    }
    
    public void characters(char[] ch, int start, int length)	throws SAXException 
    {
       // Text outside a sequence is dropped.
       if (m_currentSequenceInstruction != null) 
       {
            if(m_currentEntity != null) 
            {
                // The entity name and the delivered text are handed to xmlutil.outEntityReference,
                // and its returned string is forwarded in place of the raw characters.
                m_currentEntity = xmlutil.outEntityReference(m_currentEntity, ch, start, length);
                m_currentSequenceInstruction.characters(m_currentEntity.toCharArray(),0,m_currentEntity.length());
            } 
            else
            { 
                m_currentSequenceInstruction.characters(ch, start, length);
            }    
        } 
        // Cleared after each call, so only the first chunk of text after startEntity is rewritten.
        m_currentEntity = null;
    }
    
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException 
    {
        if (m_currentSequenceInstruction != null) 
            m_currentSequenceInstruction.ignorableWhitespace(ch, start, length);
    }

    /**
     * SAX reports a mapping before the start tag that declares it, so the mappings of a sequence
     * element arrive while no instruction exists yet and go into the buffer.
     */
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        if (m_currentSequenceInstruction != null) 
            m_currentSequenceInstruction.startPrefixMapping(prefix, uri);
        else        
            m_prefixNSDeclMap.put(prefix,uri);
    }
    
    /**
     * With no sequence open, this removes a buffered declaration once it goes out of scope, so it
     * is not replayed into a later sequence.
     */
    public void endPrefixMapping(String prefix) throws SAXException
    {
        if (m_currentSequenceInstruction != null) 
            m_currentSequenceInstruction.endPrefixMapping(prefix);
        else        
            m_prefixNSDeclMap.remove(prefix);
    }

    /**
     * DTD boundaries, entity ends and comments are accepted and dropped.
     */
    public void startDTD(String name, String publicId, String systemId) throws SAXException 
    {}
    
    public void endDTD() throws SAXException
    {}

    public void startEntity(String name) throws SAXException 
    {
        // Rebuilds the reference as written, e.g. the name "amp" gives "&amp;".
        m_currentEntity = ENTITYREF_START + name + ENTITYREF_END;
    }

    public void endEntity(String name) throws SAXException
    {}

    /**
     * CDATA boundaries are forwarded only while a sequence is open, like text.
     */
    public void startCDATA() throws SAXException
    {
        if (m_currentSequenceInstruction != null)
            m_currentSequenceInstruction.startCDATA();
    }

    public void endCDATA() throws SAXException
    {
        if (m_currentSequenceInstruction != null)
            m_currentSequenceInstruction.endCDATA();
    }

    public void comment(char[] ch, int start, int end) throws SAXException
    {}

}
