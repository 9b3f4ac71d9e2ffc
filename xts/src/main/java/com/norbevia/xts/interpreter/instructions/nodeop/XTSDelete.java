package com.norbevia.xts.interpreter.instructions.nodeop;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * This class implements the Delete instruction. This is the implementation used by the interpreter.
 * If for some reason, we need to change the implementation, we will just re-flect it here, but
 * everyone referencing it will change automatically.
 * 
 */
public final class XTSDelete extends AXTSInstruction implements IXTSNodeOpInstruction
{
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
        // Only the identifier is kept; attributes and parameters are read again on every execute.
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
        // True once a non-null identifier was given; terminate leaves it set, so this stays true
        // afterwards.
        return (m_sIdentifier != null);
    }

    /**
     * executes the delete operation on an in-memory XML document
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
        // Select is required here, unlike append; the body is never read.
        String sSelectValue = (String) instAtts.get(XTSConstants.ATT_NM_SELECT);

        if (sSelectValue == null)
        {
            String[] args = new String[] { m_sIdentifier };
            throw new XTSInstructionException("nodeoperation.missingselection", args); //$NON-NLS-1$
        }
        
        // Paths calling document( or evaluate( are rejected before any node is selected, so the
        // document is untouched.
        if (XTSNodeOpHelpers.validateSelectXpath(sSelectValue) == false)
        {
            String[] args = new String[] { sSelectValue, m_sIdentifier };
            throw new XTSInstructionException("nodeoperation.invalidnode", args); //$NON-NLS-1$
        }

        List deletelist = inputDoc.selectNodes(sSelectValue);        
        if (deletelist.size() == 0)  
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
            Object obj = null;
            // Matches are detached in list order. Any result that is not a Node throws
            // invalidnode, but matches before it have already been removed.
            for(int i = 0; i < deletelist.size(); i++)
            {
                obj = deletelist.get(i);
                if (obj instanceof Node)
                {
                    ((Node)obj).detach();
                }
                else
                {
                    String[] args = new String[] { sSelectValue, m_sIdentifier };
                    throw new XTSInstructionException("nodeoperation.invalidnode", args); //$NON-NLS-1$
                }
            }
        }
    }
}
