package com.norbevia.xts.interpreter.instructions.nodeop;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.util.SequenceReader;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * This class implements the Append instruction. This is the implementation used by the interpreter.
 * If for some reason, we need to change the implementation, we will just re-flect it here, but
 * everyone referencing it will change automatically.
 * 
 */
public final class XTSAppend extends AXTSInstruction implements IXTSNodeOpInstruction
{
    /** Start Tag for dummy root */
    private static final String DUMMYROOT_ELEMENT_START = "<dummyroot>"; //$NON-NLS-1$
    
    /** End Tag for dummy root */
    private static final String DUMMYROOT_ELEMENT_END   = "</dummyroot>"; //$NON-NLS-1$   
    
    /** Instruction statement */
    private String              m_sIdentifier      = null;

    /**
     * implements method from interface
     * 
     * @return statement identifier for the instruction.
     */
    public String getIdentifier()
    {
        return m_sIdentifier;
    }

    /**
     * implements method from interface
     * 
     * @param env used for the initialization
     * @param identifier XTS statement identifier for this instruction
     * @param instAtts instruction's attributes
     * @param instParams instruction's parameters
     * 
     * @throws XTSInstructionException if the statement is invalid.
     */
    public void initialize(XTSEnvironment env, String identifier, Map instAtts, Map instParams) throws XTSInstructionException
    {
        m_sIdentifier = identifier;
    }

    /**
     * implements method from interface
     * 
     * @throws XTSInstructionException This should never be thrown by this method
     */
    public void terminate() throws XTSInstructionException
    {
    }

    /**
     * implements method from interface
     * 
     * @return initialized state
     */
    public boolean isInitialized()
    {
        return (m_sIdentifier != null);
    }

    /**
     * executes the append operation on an in-memory XML document
     * <p>
     * This routine executes validation on the instruction usage. ie. no select is defined , no body/children, etc.
     * </p>
     * 
     * @param env environment to retrieve parameter values for resolution
     * @param inputDoc the document to operate.
     * @param instAtts the instruction's attributes
     * @param instParams this instruction's parameters
     * @param body this instruction's body data
     * 
     * @exception XTSInstructionException thrown if this statement is not valid
     */
    public void execute(XTSEnvironment env, Document inputDoc, Map instAtts, Map instParams, Reader body) throws XTSInstructionException
    {
        // A null body means there is nothing to append, so the call returns before select or
        // mandatory are looked at, even if select is invalid.
        if (body == null)   /*valid cases for empty body: <append select=".." /> <append select="..">\n</append>*/
        {
            return;
        }
        
        String sSelectValue = (String) instAtts.get(XTSConstants.ATT_NM_SELECT);
        
        Element dummyRootElem; 
        // Wrapping the body in a dummy root lets it hold several top-level nodes or bare text,
        // which a parser would reject as a document. Example: "<a/><b/>" is read as
        // "<dummyroot><a/><b/></dummyroot>".
        Reader readerWithFragmentSupport = new SequenceReader(
                new SequenceReader( new StringReader(DUMMYROOT_ELEMENT_START), body),
                new StringReader(DUMMYROOT_ELEMENT_END));
        
        AXTSPoolObject reader = null;

        try
        {
            // A failed acquire leaves nothing to return to the pool, so it is handled apart from
            // the parse.
            reader = XTSSAXReaderPool.getInstance().acquire();
        }
        catch (XTSException e)
        {
            Object[] args = new Object[] { m_sIdentifier };
            throw new XTSInstructionException("nodeoperation.parsefailed", args, e); //$NON-NLS-1$
        }

        // The body is parsed before the select path is checked, so a malformed body reports
        // parsefailed even when select is invalid or matches nothing.
        try
        {
            dummyRootElem = ((SAXReader) reader.get()).read( new InputSource(readerWithFragmentSupport) ).getRootElement();
        }
        catch (Exception e)
        {
            Object[] args = new Object[] { m_sIdentifier };
            throw new XTSInstructionException("nodeoperation.parsefailed", args, e); //$NON-NLS-1$
        }
        finally
        {
            // The pooled reader goes back in every case, including a parse failure.
            XTSSAXReaderPool.getInstance().put(reader);
        }

        // Without select, the children of the dummy root are added to the document root; the
        // wrapper element itself is not added.
        if (sSelectValue == null)   /*no select path, append to root node*/
        {
            inputDoc.getRootElement().appendContent(dummyRootElem);
        }
        else 
        {
            if (XTSNodeOpHelpers.validateSelectXpath(sSelectValue) == false)
            {
                String[] args = new String[] { sSelectValue, m_sIdentifier };
                throw new XTSInstructionException("nodeoperation.invalidnode", args); //$NON-NLS-1$
            }
            
            List appendlist = inputDoc.selectNodes(sSelectValue);
            
            if (appendlist.size() == 0)  
            {
                String sMandatory = (String) instAtts.get(XTSConstants.ATT_NM_MANDATORY);
                
                // Only the exact value "true" makes an empty match an error; a missing or other
                // value leaves the document unchanged.
                if (sMandatory != null && sMandatory.equals(XTSConstants.ATT_VL_MANDATORY_TRUE) ) //$NON-NLS-1$
                {
                    String[] args = new String[] { sSelectValue, m_sIdentifier };
                    throw new XTSInstructionException("nodeoperation.mandatoryfailed", args); //$NON-NLS-1$                
                }
                /*do nothing when the node is not found, since mandatory=false*/
            }             
            else if (appendlist.size() == 1)   /*single target: move the parsed nodes into it*/
            {
                Object tgtnode;
                Object srcnode = null;

                tgtnode = appendlist.get(0);
                if ( (tgtnode instanceof Element) == false)                
                {
                    String[] args = new String[] { sSelectValue, m_sIdentifier };
                    throw new XTSInstructionException("nodeoperation.nonelementnode", args); //$NON-NLS-1$
                }
                
                // Size is read once because every pass removes the head of the dummy root's
                // content. The parsed nodes are moved, not copied, into the single target in body
                // order.
                int size = dummyRootElem.content().size();
                for(int i = 0;i < size; i++)
                {
                    srcnode = dummyRootElem.content().remove(0);
                    if (srcnode instanceof Node)
                    {
                        ((Node)srcnode).detach();               
                        ((Element)tgtnode).add( (Node) srcnode);                         
                    }
                }
            } 
            else
            {
                Object tgtnode = null;

                // Each target gets the dummy root's children. The element check is per target, so
                // earlier targets already hold the content when a non-element one throws.
                for(int i = 0; i < appendlist.size(); i++)
                {
                    tgtnode = appendlist.get(i);
                    
                    if ( (tgtnode instanceof Element) == false)                
                    {
                        String[] args = new String[] { sSelectValue, m_sIdentifier };
                        throw new XTSInstructionException("nodeoperation.nonelementnode", args); //$NON-NLS-1$
                    }
                    
                    ((Element)tgtnode).appendContent(dummyRootElem);  
                }                
            }        
        }
    }
}
