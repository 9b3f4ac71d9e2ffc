/*
 * Builds a runner root document with extra children, runs a morphlet over it and checks either the
 * edited document or the failure message. doc, names and failure are package-level helpers that
 * the other tests in the package also call. Tests cover query results, node edits, block
 * conditions, and refusals of a mandatory select that matches nothing, of document and evaluate in
 * a select, and of output-param.
 */
package com.norbevia.xts.interpreter.instructions;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** queryNode, queryValue and the node operations, as a morphlet run by the engine uses them. */
public class QueryAndNodeOpTest
{
    @BeforeClass
    public static void start() throws Exception { XTSTestSupport.start(); }

    @AfterClass
    public static void stop() throws Exception { XTSTestSupport.stop(); }

    /** A runner root document with the given children added after output. */
    static Document doc(String children) throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        // The children are parsed inside a wrapper x element, so a string of several sibling
        // elements is well formed, and "" adds nothing. Each one is copied with createCopy because
        // dom4j refuses to add an element that still has a parent.
        for (Object o : DocumentHelper.parseText("<x>" + children + "</x>").getRootElement().elements())
            doc.getRootElement().add(((Element) o).createCopy());
        return doc;
    }

    static String names(Element e)
    {
        List<String> names = new ArrayList<String>();
        for (Object o : e.elements())
            names.add(((Element) o).getName());
        return names.toString();
    }

    static String failure(String morphlet) throws Exception
    {
        return XTSTestSupport.failure(morphlet);
    }

    @Test
    public void queryValueAndQueryNodeGiveTheSelectedValueAndNodes() throws Exception
    {
        Document doc = doc("<data><item n='1'>a</item><item n='2'>b</item></data>");
        XTSTestSupport.run("/instr/query.xts", doc);
        Element q = doc.getRootElement().element("q");
        assertEquals("b", q.elementText("v"));
        assertEquals(2, q.elements("item").size());
        assertEquals("2", ((Element) q.elements("item").get(1)).attributeValue("n"));
        // The data element still holds both items after the query, so queryNode put copies into q
        // and left its source in place.
        assertEquals(2, doc.selectNodes("/root/data/item").size());
    }

    @Test
    public void nodeOperationsEditTheDocument() throws Exception
    {
        Document doc = doc("<a><x/></a><b/><c/><d/><e/>");
        XTSTestSupport.run("/instr/nodeops.xts", doc);
        // append into a, insert before b, replace c, update d, update with no match appends to root,
        // delete e, and discard drops its body.
        assertEquals("[output, a, bb, b, cc, dd, debug, configProps, new, kept]", names(doc.getRootElement()));
        assertEquals("[x, y]", names(doc.getRootElement().element("a")));
    }

    @Test
    public void mandatorySelectMatchingNothingFailsWithItsMessage() throws Exception
    {
        String msg = failure("/instr/mandatory.xts");
        // Messages are checked by substring because the failure text can carry more context around
        // the instruction's own message.
        assertTrue(msg, msg.contains("The selection /root/nothing of insert found no node, but a node is mandatory."));
    }

    @Test
    public void documentAndEvaluateInASelectAreRefused() throws Exception
    {
        String msg = failure("/instr/docfunction.xts");
        assertTrue(msg, msg.contains("The selection document('x.xml')/a of append does not give a valid node."));
        msg = failure("/instr/evaluate.xts");
        assertTrue(msg, msg.contains("The selection evaluate ('/root') of queryValue does not give a valid node."));
    }

    @Test
    public void outputParamIsRefusedWithItsMessage() throws Exception
    {
        String msg = failure("/instr/outputparam.xts");
        assertTrue(msg, msg.contains("The instruction xts:output-param is no longer supported."));
    }

    @Test
    public void booleanBlockConditionsRunTheBlockOnlyWhenTrue() throws Exception
    {
        Document doc = doc("<item/><item/><a/>");
        XTSTestSupport.run("/instr/condition.xts", doc);
        List<String> ran = new ArrayList<String>();
        for (Object o : doc.selectNodes("/root/ran"))
            ran.add(((Element) o).getText());
        // Exactly one ran element, with text path, is expected over this input of two items and an
        // a, so each other condition in the morphlet must have kept its block from running.
        assertEquals("[path]", ran.toString());
    }
}
