package com.norbevia.xts;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Branch;
import org.dom4j.CDATA;
import org.dom4j.CharacterData;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Namespace;
import org.dom4j.ProcessingInstruction;
import org.dom4j.Text;
import org.dom4j.io.SAXWriter;
import org.dom4j.tree.NamespaceStack;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX writer that filters only the root element's direct child elements through the node map, by
 * qualified name. Deeper levels and all other node kinds are written unfiltered.
 */
public class XTSSAXWriter extends SAXWriter {
	private HashMap m_nodemap = null;

	/**
	 * A null map disables filtering. Only the map's keys are consulted; its values are ignored.
	 */
	public XTSSAXWriter(HashMap nodemap) {
	   m_nodemap = nodemap;
	}

	/**
	 * Same event sequence as the base write(Document), but the content goes through
	 * writeDocContent so the root element takes the filtered path. A null document produces no
	 * events at all.
	 */
	public void write(Document doc) throws SAXException
	{

		if (doc != null) {
			// check if Handlers have been configured, if not then apply
			// default Handlers
			checkForNullHandlers();
			// Ask the Document to notify the Handlers of the locator
			documentLocator(doc);
			// Start the Document
			startDocument();
			// Ask the Document to notify the Handlers of the entity resolver
			// and the dtd handler
			entityResolver(doc);
			dtdHandler(doc);
			// Write out the element together with its content
			writeDocContent(doc, new NamespaceStack());
			// End the document
			endDocument();
		}
	}

	/**
	 * Null strings are dropped here instead of being passed on to the base writer.
	 */
	public void write(String string) throws SAXException{
	   if (string != null) {
	       super.write(string);
	   }
	}

	/** Writes the given DOM4J branch node exclusive of the branch
	 * itself calling the correct write method depending upon the
	 * node type.
	 *
	 * @param branch is the branch with content to write out
	 * @param namespaceStack is the list of namespaces
	 */
	protected void writeDocContent(Branch branch, NamespaceStack namespaceStack)
	    throws SAXException {
	    Iterator it = branch.nodeIterator();

	    while ( it.hasNext() ) {
	        Object object = it.next();

	        // Every element directly under the document takes the root path, not only the first
	        // one. Namespace nodes are skipped without output; any other unknown node type aborts
	        // with SAXException.
	        if ( object instanceof Element ) {
	            // We will assume that the first element
	            // encountered in the Document is the root element
	            writeRootElement( (Element) object, namespaceStack);
	        } else if ( object instanceof CharacterData ) {
	            if ( object instanceof Text ) {
	                Text text = (Text) object;
	                String str = text.getText();
	                write(str);
	            } else if ( object instanceof CDATA ) {
	                write( (CDATA) object );
	            } else if ( object instanceof Comment ) {
	                write( (Comment) object );
	            } else {
	                throw new SAXException("Invalid Node in DOM4J content: "
	                    + object);
	            }
	        } else if ( object instanceof String ) {
	            write( (String) object );
	        } else if ( object instanceof Entity ) {
	            write( (Entity) object );
	        } else if ( object instanceof ProcessingInstruction ) {
	            write( (ProcessingInstruction) object );
	        } else if ( object instanceof Namespace ) {
	            // TODO are these nodes allowed in content?
	        } else {
	            throw new SAXException("Invalid Node in DOM4J content: "
	                + object);
	        }
	    }
	}

	// Special case for the root element: its children are filtered
	// through the node map when writing the content
	protected void writeRootElement(Element element, NamespaceStack namespaceStack) throws SAXException
	{
	    // Recorded before this element's declarations are pushed, so endPrefixMapping pops exactly
	    // those and leaves the caller's stack as it was.
	    int stackSize = namespaceStack.size();
	    AttributesImpl namespaceAttributes = startPrefixMapping( element, namespaceStack );
	    // the element's attributes should remain the same as they were
	    // only the startElement and the endElement should change
	    startElement(element, namespaceAttributes);
	    // The content must sit between startElement and endElement to nest correctly in the SAX
	    // stream.
	    writeRootElementContent( element, namespaceStack );
	    endElement( element );
	    endPrefixMapping( namespaceStack, stackSize );
	}

	/**
	 * Mirrors writeDocContent except that element children are filtered. Text, CDATA, comments,
	 * entities and processing instructions always pass through.
	 */
	protected void writeRootElementContent(Branch branch, NamespaceStack namespaceStack) throws SAXException
	{
	        Iterator it = branch.nodeIterator();

	        while ( it.hasNext() ) {
	            Object object = it.next();

	            if ( object instanceof Element ) {
	                 if (m_nodemap == null) {
	                    write( (Element) object, namespaceStack );
	                } else {
	                    // only write elements whose qualified name is in the node map
	                    String name = ((Element)object).getQualifiedName();
			           // An excluded element is dropped together with its whole subtree. For
			           // example, with keys {"a:x"}, a child "a:y" and everything under it produce
			           // no events.
			           if (m_nodemap.containsKey(name)) {
			               write( (Element) object, namespaceStack );
	                    }
	                }
	            } else if ( object instanceof CharacterData ) {
	                if ( object instanceof Text ) {
	                    Text text = (Text) object;
	                    String str = text.getText();
	                    write(str);
	                } else if ( object instanceof CDATA ) {
	                    write( (CDATA) object );
	                } else if ( object instanceof Comment ) {
	                    write( (Comment) object );
	                } else {
	                    throw new SAXException("Invalid Node in DOM4J content: "
	                        + object);
	                }
	            } else if ( object instanceof String ) {
	                write( (String) object );
	            } else if ( object instanceof Entity ) {
	                write( (Entity) object );
	            } else if ( object instanceof ProcessingInstruction ) {
	                write( (ProcessingInstruction) object );
	            } else if ( object instanceof Namespace ) {
	                //-- TODO are these nodes allowed in content?
	            } else {
	                throw new SAXException("Invalid Node in DOM4J content: "
	                    + object);
	            }
	        }
	}


}
