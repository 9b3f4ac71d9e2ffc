/*
 * Implements the xts:update node operation: the instruction body is parsed inside a dummy root
 * element with a SAX reader borrowed from a shared pool, then the select XPath is validated and
 * evaluated against the input document. Matched nodes are replaced by the body's top-level nodes:
 * moved in when there is one target, cloned per target when there are several, and a target
 * without a parent makes the body element the new document root. When nothing matches, copies of
 * the body content are appended under the existing root element instead. The body is parsed before
 * the XPath is checked, so a malformed body is reported even when the selection is invalid.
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
 * Instruction impl of xts:update
 */
public final class XTSUpdate extends AXTSInstruction implements IXTSNodeOpInstruction
{
    /**
     * Tags wrapped around the body so that several top-level nodes or bare text still parse as one
     * document.
     */
    private static final String DUMMYROOT_ELEMENT_START = "<dummyroot>";
    private static final String DUMMYROOT_ELEMENT_END = "</dummyroot>";

    /**
     * Stored by initialize and passed into every exception's arguments; isInitialized is true only
     * once it is non-null.
     */
    private String m_sIdentifier = null;

    public String getIdentifier()
    {
        return m_sIdentifier;
    }

    public void initialize(XTSEnvironment env, String identifier, Map instAtts,
                           Map instParams) throws XTSInstructionException
    {
        // Only the identifier is kept; the environment, attributes and params are unused.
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

        // The select attribute is required on every call.
        String sSelectValue = (String) instAtts.get("select");
        if (sSelectValue == null)
        {
            String[] args = { m_sIdentifier };
            throw new XTSInstructionException(
                "nodeoperation.missingselection", args);
        }

        // parse the body (to dummyroot) to get source (modified) nodes.
        Reader readerWithFragmentSupport =
                new SequenceReader(new SequenceReader(new StringReader(
                        DUMMYROOT_ELEMENT_START), body), new StringReader(
                        DUMMYROOT_ELEMENT_END));

        Element dummyRootElem;
        AXTSPoolObject reader = null;
        try
        {
            // Failing to obtain a pooled reader is reported under the parsefailed key, the same as
            // a malformed body.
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
            // The reader reads "<dummyroot>" + body + "</dummyroot>"; the finally block returns it
            // to the pool on success or failure.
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

        // Validation happens only after parsing, so parse errors take precedence over an invalid
        // selection.
        if (!XTSNodeOpHelpers.validateSelectXpath(sSelectValue))
        {
            String[] args = { sSelectValue, m_sIdentifier };
            throw new XTSInstructionException("nodeoperation.invalidnode", args);
        }

        // find target nodes.
        List tgtlist = inputDoc.selectNodes(sSelectValue);
        // No mandatory check exists here: an empty match turns the update into an append, relying
        // on the document already having a root element.
        if (tgtlist.size() == 0)
        {
            // if no target node, insert the content under root element.
            // The default doc must already has a root node set
            inputDoc.getRootElement().appendContent(dummyRootElem);
        }
        else if (tgtlist.size() == 1)
        {
            // One target: the parsed nodes are moved, not copied, since the dummy root is not
            // reused.
            Object obj = tgtlist.get(0);
            if (!(obj instanceof Node))
            {
                String[] args = { sSelectValue, m_sIdentifier };
                throw new XTSInstructionException("nodeoperation.invalidnode",
                    args);
            }

            Node tgtnode = (Node) obj;
            Element tgtparent = tgtnode.getParent(); // target does not have to
                                                     // has a parent.
            int srcsize = dummyRootElem.content().size();
            // if has a parent
            if (tgtparent != null)
            {
                // get the index
                int index = tgtparent.indexOf(tgtnode);
                Object srcnode = null;
                // srcsize is fixed before the loop and each pass removes child 0, which then holds
                // the next node. Example: target at index 1 with two body nodes puts them at 1 and
                // 2 and pushes the target to 3.
                for (int i = 0; i < srcsize; i++)
                { // note we always operate on 0 here, because all thing are
                  // removed
                    srcnode = dummyRootElem.content().remove(0);
                    // Non-Node content is dropped; detach makes sure the node has no parent, since
                    // dom4j rejects adding a node that is still attached.
                    if (srcnode instanceof Node)
                    {
                        ((Node) srcnode).detach();
                        // move node into target parent
                        tgtparent.content().add(index++, (Node) srcnode);
                    }
                }
                // The target is detached last so the index stayed valid and the new nodes occupy
                // its place.
                tgtnode.detach();
            }
            else
            {
                // if no parent, then src must only has one single node
                // and as root
                if (srcsize > 1)
                {
                    // A parentless target stands for the root, and only one root element can be
                    // set.
                    String[] args = { sSelectValue, m_sIdentifier };
                    throw new XTSInstructionException(
                        "nodeoperation.multiplerootcreation", args);
                }
                // The lone body node must be an element to become the root.
                Node srcnode = dummyRootElem.node(0);
                if (!(srcnode instanceof Element))
                {
                    String[] args = { sSelectValue, m_sIdentifier };
                    throw new XTSInstructionException(
                        "nodeoperation.invalidnode", args);
                }
                srcnode.detach();
                // The detached element replaces the document's root element.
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

            // Several targets: the dummy root keeps its content, and each target receives fresh
            // clones of every top-level body node.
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
                tgtparent = tgtnode.getParent(); // target does not have to has
                                                 // a parent.
                if (tgtparent != null)
                {
                    // get the index
                    index = tgtparent.indexOf(tgtnode);
                    for (int j = 0; j < srclist.size(); j++)
                    {
                        // Cloning per target keeps targets from sharing nodes; index advances so
                        // the clones keep body order.
                        srcnode = (Node) ((Node) srclist.get(j)).clone();
                        srcnode.detach();
                        // add copy into target parent
                        tgtparent.content().add(index++, srcnode);
                    }
                    // Removing the target after its clones are in leaves them where it was.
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
                    // Only the first body node is used, after the size check.
                    srcnode = (Node) srclist.get(0);
                    if (!(srcnode instanceof Element))
                    {
                        String[] args = { sSelectValue, m_sIdentifier };
                        throw new XTSInstructionException(
                            "nodeoperation.invalidnode", args);
                    }
                    // create a copy first before it can be applied to root.
                    newroot = ((Element) srcnode).createCopy();
                    // A copy of the body element becomes the root, leaving the original in the
                    // dummy root for any remaining targets.
                    inputDoc.setRootElement(newroot);
                }
            }
        }
    }
}
