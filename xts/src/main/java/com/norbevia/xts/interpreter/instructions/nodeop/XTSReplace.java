/*
 * Implements the xts:replace node operation: execute finds nodes in the input document with the
 * select XPath and puts the top-level nodes of the instruction body in place of each one. The body
 * is wrapped in a dummy root element and parsed with a SAX reader borrowed from a shared pool, so
 * a fragment with several top-level nodes or bare text still forms one well-formed document. With
 * one target the parsed nodes are moved in directly. With several targets each target gets its own
 * clones. A target without a parent leads to the document root being replaced. When nothing
 * matches, execute returns without change unless the mandatory attribute is "true".
 */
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
 * Instruction impl of xts:replace
 */
public final class XTSReplace extends AXTSInstruction implements IXTSNodeOpInstruction
{
    /**
     * Opening and closing tags wrapped around the body text so that "<a/><b/>" parses as a single
     * document whose root holds both elements.
     */
    private static final String DUMMYROOT_ELEMENT_START = "<dummyroot>";
    private static final String DUMMYROOT_ELEMENT_END = "</dummyroot>";

    /**
     * Set by initialize and passed into every exception's arguments; isInitialized reports true
     * only once it is non-null.
     */
    private String m_sIdentifier = null;

    public String getIdentifier()
    {
        return m_sIdentifier;
    }

    public void initialize(XTSEnvironment env, String identifier, Map instAtts,
                           Map instParams) throws XTSInstructionException
    {
        // The environment, attributes and params are ignored here; a null identifier leaves the
        // instruction reporting itself as uninitialized.
        m_sIdentifier = identifier;
    }

    public void terminate() throws XTSInstructionException
    {
        //just empty impl.
    }

    public boolean isInitialized()
    {
        return m_sIdentifier != null;
    }

    public void execute(XTSEnvironment env, Document inputDoc, Map instAtts,
                        Map instParams, Reader body)
        throws XTSInstructionException
    {
        // validate all the parameters.
        if (body == null) return;

        // The select attribute is required and is read on every call.
        String sSelectValue = (String) instAtts.get("select");
        if (sSelectValue == null)
        {
            String[] args = { m_sIdentifier };
            throw new XTSInstructionException(
                "nodeoperation.missingselection", args);
        }
        // Expressions rejected by the shared helper are reported with the invalidnode key, before
        // any evaluation.
        if (!XTSNodeOpHelpers.validateSelectXpath(sSelectValue))
        {
            String[] args = { sSelectValue, m_sIdentifier };
            throw new XTSInstructionException("nodeoperation.invalidnode", args);
        }

        // find target nodes.
        List tgtlist = inputDoc.selectNodes(sSelectValue);
        // An empty match is an error only when mandatory is exactly the string "true"; any other
        // value, or none, makes the call a no-op and the body is never parsed.
        if (tgtlist.size() == 0)
        {
            String sMandatory = (String) instAtts.get("mandatory");
            if (sMandatory != null && sMandatory.equals("true"))
            {
                String[] args = { sSelectValue, m_sIdentifier };
                throw new XTSInstructionException(
                    "nodeoperation.mandatoryfailed", args);
            }
        }
        else
        {
            // parse the body (to dummyroot) to get source (modified) nodes.
            Reader readerWithFragmentSupport =
                    new SequenceReader(new SequenceReader(new StringReader(
                            DUMMYROOT_ELEMENT_START), body), new StringReader(
                            DUMMYROOT_ELEMENT_END));

            Element dummyRootElem;
            AXTSPoolObject reader = null;
            try
            {
                // A failure to obtain a reader from the pool is reported under the same
                // parsefailed key as a bad body.
                reader = XTSSAXReaderPool.getInstance().acquire();
                dummyRootElem = null;
            }
            catch (XTSException e)
            {
                Object[] args = { m_sIdentifier };
                throw new XTSInstructionException("nodeoperation.parsefailed",
                    args, e);
            }

            try
            {
                // The reader reads the concatenated "<dummyroot>" + body + "</dummyroot>" stream;
                // the finally block returns the reader to the pool whether parsing succeeds or
                // throws.
                dummyRootElem = ((SAXReader) reader.get()).read(
                    new InputSource(readerWithFragmentSupport)).getRootElement();
            }
            catch (Exception e)
            {
                Object[] args = { m_sIdentifier };
                throw new XTSInstructionException("nodeoperation.parsefailed",
                    args, e);
            }
            finally
            {
                XTSSAXReaderPool.getInstance().put(reader);
            }

            // Single-target case: the parsed nodes are moved out of the dummy root rather than
            // copied, since they are used only once.
            if (tgtlist.size() == 1)
            {
                Object obj = tgtlist.get(0);
                if (!(obj instanceof Node))
                {
                    String[] args = { sSelectValue, m_sIdentifier };
                    throw new XTSInstructionException(
                        "nodeoperation.invalidnode", args);
                }

                Node tgtnode = (Node) obj;
                Element tgtparent = tgtnode.getParent(); // target does not have
                                                         // to has a parent.
                int srcsize = dummyRootElem.content().size();
                // if has a parent
                if (tgtparent != null)
                {
                    // get the index
                    int index = tgtparent.indexOf(tgtnode);
                    Object srcnode = null;
                    // srcsize was taken before the loop, and each pass removes the current first
                    // child, so index 0 always holds the next node. Example: target at index 2
                    // with three body nodes puts them at 2, 3 and 4 and pushes the target to 5.
                    for (int i = 0; i < srcsize; i++)
                    { // note we always operate on 0 here, because all things
                        // are removed
                        srcnode = dummyRootElem.content().remove(0);
                        // Only Node objects are inserted; detach makes sure the node has no
                        // parent, because dom4j refuses to add a node that is still attached
                        // elsewhere.
                        if (srcnode instanceof Node)
                        {
                            ((Node) srcnode).detach();
                            // move node into target parent
                            tgtparent.content().add(index++, (Node) srcnode);
                        }
                    }
                    // Removing the target only after the inserts keeps the index valid and leaves
                    // the new nodes in its former position.
                    tgtnode.detach();
                }
                else
                {
                    // if no parent, then src must only has one single node
                    // and as root
                    if (srcsize > 1)
                    {
                        // A parentless target is taken as the root, and a document can hold only
                        // one root element, so more than one body node is rejected.
                        String[] args = { sSelectValue, m_sIdentifier };
                        throw new XTSInstructionException(
                            "nodeoperation.multiplerootcreation", args);
                    }
                    // The single body node must be an element to serve as root; text or comments
                    // are rejected.
                    Node srcnode = dummyRootElem.node(0);
                    if (!(srcnode instanceof Element))
                    {
                        String[] args = { sSelectValue, m_sIdentifier };
                        throw new XTSInstructionException(
                            "nodeoperation.invalidnode", args);
                    }
                    srcnode.detach();
                    // The moved element replaces the document's root element.
                    inputDoc.setRootElement((Element) srcnode);
                }
            }
            else
            {
                // now get all the first level of children
                List srclist = dummyRootElem.content();

                // now insert copies of them at every target
                Object obj = null;
                Node tgtnode = null;
                Element tgtparent = null;
                Node srcnode = null;
                Element newroot = null;
                int index = 0;

                // Multi-target case: the dummy root's content list is left intact, so the same
                // source nodes are cloned afresh for every target and no two targets share nodes.
                for (int i = 0; i < tgtlist.size(); i++)
                {
                    obj = tgtlist.get(i);
                    if (!(obj instanceof Node))
                    {
                        String[] args = { sSelectValue, m_sIdentifier };
                        throw new XTSInstructionException(
                            "nodeoperation.invalidnode", args);
                    }
                    tgtnode = (Node) obj;
                    tgtparent = tgtnode.getParent(); // target does not have to
                                                     // has a parent.
                    if (tgtparent != null)
                    {
                        // get the index
                        index = tgtparent.indexOf(tgtnode);
                        for (int j = 0; j < srclist.size(); j++)
                        {
                            // Each clone is detached before insertion; index advances so the
                            // clones keep their body order ahead of the target.
                            srcnode = (Node) ((Node) srclist.get(j)).clone();
                            srcnode.detach();
                            // add copy into target parent
                            tgtparent.content().add(index++, srcnode);
                        }
                        // The target is removed after its clones are in, so they sit where it was.
                        tgtnode.detach();
                    }
                    else
                    {
                        // if no parent, then src must only has one single node
                        // and as root
                        if (srclist.size() > 1)
                        {
                            String[] args = { sSelectValue, m_sIdentifier };
                            throw new XTSInstructionException(
                                "nodeoperation.multiplerootcreation", args);
                        }
                        // Only the first body node is considered, after the size check above.
                        srcnode = (Node) srclist.get(0);
                        if (!(srcnode instanceof Element))
                        {
                            String[] args = { sSelectValue, m_sIdentifier };
                            throw new XTSInstructionException(
                                "nodeoperation.invalidnode", args);
                        }
                        // create a copy before it can be applied as root.
                        newroot = ((Element) srcnode).createCopy();
                        // A copy of the body element becomes the root, so the dummy root still
                        // holds the original for any later targets.
                        inputDoc.setRootElement(newroot);
                    }
                }
            }
        }
    }
}
