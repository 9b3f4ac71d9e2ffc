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
 * This class implements the Insert instruction. This is the implementation used by the interpreter.
 * If for some reason, we need to change the implementation, we will just re-flect it here, but
 * everyone referencing it will change automatically.
 * 
 */
public final class XTSInsert extends AXTSInstruction implements IXTSNodeOpInstruction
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
     * executes the insert operation on an in-memory XML document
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
        // A null body returns at once, so select is neither required nor validated in that case.
        if (body == null)   /*valid case for empty body: <insert select="..."> </insert>*/
            return;
        
        String sSelectValue = (String) instAtts.get(XTSConstants.ATT_NM_SELECT);

        // Unlike append, insert has no default target: a missing select is an error.
        if (sSelectValue == null)
        {
            String[] args = new String[] { m_sIdentifier };
            throw new XTSInstructionException("nodeoperation.missingselection", args); //$NON-NLS-1$
        }
        
        if (XTSNodeOpHelpers.validateSelectXpath(sSelectValue) == false)
        {
            String[] args = new String[] { sSelectValue, m_sIdentifier };
            throw new XTSInstructionException("nodeoperation.invalidnode", args); //$NON-NLS-1$
        }

        List tgtlist = inputDoc.selectNodes(sSelectValue);
        
        // Targets are found before the body is parsed, so with no match a malformed body is never
        // read.
        if (tgtlist.size() == 0)  
        {
            String sMandatory = (String) instAtts.get(XTSConstants.ATT_NM_MANDATORY);
            
            // Only the exact value "true" turns an empty match into an error.
            if (sMandatory != null && sMandatory.equals(XTSConstants.ATT_VL_MANDATORY_TRUE) ) //$NON-NLS-1$
            {
                String[] args = new String[] { sSelectValue, m_sIdentifier };
                throw new XTSInstructionException("nodeoperation.mandatoryfailed", args); //$NON-NLS-1$                
            }
            /*do nothing when the node is not found, since mandatory=false*/
        } 
        else
        {
            Element dummyRootElem;
            // The dummy root lets the body carry several top-level nodes or bare text. Example:
            // "<a/>text" is parsed as "<dummyroot><a/>text</dummyroot>".
            Reader readerWithFragmentSupport = new SequenceReader(
                    new SequenceReader(new StringReader(DUMMYROOT_ELEMENT_START), body),
                    new StringReader(DUMMYROOT_ELEMENT_END));            
            
            AXTSPoolObject reader = null;
    
            try
            {
                reader = XTSSAXReaderPool.getInstance().acquire();
            }
            catch (XTSException e)
            {
                Object[] args = new Object[] { m_sIdentifier };
                throw new XTSInstructionException("nodeoperation.parsefailed", args, e); //$NON-NLS-1$
            }
    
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
                // The pooled reader is returned whether or not the parse succeeds.
                XTSSAXReaderPool.getInstance().put(reader);
            }
            
            if (tgtlist.size() == 1)    /*single target: move the parsed nodes in front of it*/
            {
                Object tgtnode = tgtlist.get(0);
                
                if ((tgtnode instanceof Node) == false)
                {
                    String[] args = new String[] { sSelectValue, m_sIdentifier };
                    throw new XTSInstructionException("nodeoperation.invalidnode", args); //$NON-NLS-1$
                }
                
                Element tgtparent = ((Node)tgtnode).getParent();
                
                // The root element has no parent element; inserting before it would give the
                // document a second root.
                if (tgtparent == null)  /*attempting to add into root*/
                {
                    String[] args = new String[] { sSelectValue, m_sIdentifier };
                    throw new XTSInstructionException("nodeoperation.multiplerootcreation", args); //$NON-NLS-1$
                }
        
                int index = tgtparent.indexOf((Node)tgtnode);
        
                Object srcnode = null;
                // Size is read once because each pass removes the head of the dummy root.
                // Incrementing index keeps body order ahead of the target: parent [x, t, y] with
                // body "<a/><b/>" becomes [x, a, b, t, y].
                int size = dummyRootElem.content().size();
                for(int i = 0;i < size; i++)
                {
                    srcnode = dummyRootElem.content().remove(0);
                    if (srcnode instanceof Node)
                    {
                        ((Node)srcnode).detach();
                        tgtparent.content().add(index++, (Node) srcnode);
                    }
                }        
            } 
            else        /*more than 1 target input, populate them*/
            {
                // The parsed nodes stay in the dummy root and are cloned for each target, so every
                // target gets its own copy.
                List srclist = dummyRootElem.content();
        
                Node srcnode = null;
                Object tgtnode = null;
                Element tgtparent = null;
                int index = 0;
                for(int i = 0; i < tgtlist.size(); i++)
                {
                    tgtnode = tgtlist.get(i);
                    // A non-node or root target throws, but targets earlier in the list have
                    // already received their copies.
                    if (tgtnode instanceof Node)
                    {
                        tgtparent = ((Node)tgtnode).getParent();
        
                        if (tgtparent == null)  /*attempting to add into root*/
                        {
                            String[] args = new String[] { sSelectValue, m_sIdentifier };
                            throw new XTSInstructionException("nodeoperation.multiplerootcreation", args); //$NON-NLS-1$
                        }
                    }
                    else
                    {
                        String[] args = new String[] { sSelectValue, m_sIdentifier };
                        throw new XTSInstructionException("nodeoperation.invalidnode", args); //$NON-NLS-1$
                    }
        
                    // The index is looked up per target because earlier insertions shift positions
                    // when targets share a parent.
                    index = tgtparent.indexOf((Node)tgtnode);
        
                    for (int j = 0; j < srclist.size(); j++, index++)
                    {
                        srcnode = (Node) ((Node) srclist.get(j)).clone();
                        srcnode.detach();
                        tgtparent.content().add(index, srcnode);
                    }
                }
            }
        }
    }
}
