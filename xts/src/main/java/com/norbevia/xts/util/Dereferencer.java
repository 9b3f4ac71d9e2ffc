package com.norbevia.xts.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Used to find and replace the SOAPBody Elements that are referenced by
 * elements with multiRef set to a ref id.
 */
public final class Dereferencer {

	/**
	 * Wraps an element that carries an id. fixed marks that the first reference has already
	 * detached this element and inserted a fixed-up copy.
	 */
	private final class IdElement
	{
		Element element;
		boolean	fixed = false;

		IdElement(Element element)
		{
			this.element = element;
		}
	}

	/**
	 * Entry point to dereference other elements
	 */
	public Document dereference(Document document) {
		
		/**
		 * Get the root Element to navigate to the Header and Body Elements
		 */
		Element envelope = document.getRootElement();
		
		/**
		 * Get the Header Element and extract an HashMap of all the Elements in the
		 * Header that have an ID so we know which Elements we need to keep safe
		 * from being thrown away when dereferencing.
		 */
		Element header = envelope.element("Header");
		HashMap headerMap = null;
		
		if (header != null)
		{
			headerMap = getIds(header);
		}
		
		/**
		 * If the header has any Elements that have an ID to reference elsewhere
		 * mark them as such and dereference any elements in the Body
		 */
		if ( header != null && headerMap.size() > 0)
		{
			/**
			 * Replace any elements in the Header that reference an Element in the
			 * Header with the Header Element that they reference
			 */
			fixupElement(header, headerMap);
			
			/**
			 * Get the Body and find all of the Elements with IDs and replace any 
			 * Elements in the Body that reference those IDs with the Elements they
			 * reference.
			 */
			Element body = envelope.element("Body");
			HashMap bodyMap = getIds(body);
			
			if (bodyMap.size() > 0)
			{
				fixupElement(body, bodyMap);
			}
		}
		else
		{
			Element body = envelope.element("Body");
			if (body != null)
			{
				HashMap bodyMap = getIds(body);
				
				if (bodyMap.size() > 0)
				{
					// Starting at the envelope means hrefs anywhere, including in the Header, are
					// looked up among the Body's ids.
					fixupElement(envelope, bodyMap);
				}
			}
		}
		
		return document;
	}

	/**
	 * Extract all the Elements from the passed in Element that has an ID and
	 * put the ID and Element into a HashMap for quick lookup to dereference
	 * other Elements.
	 */
	private HashMap getIds(Element baseElement)
	{
		// Only direct children of baseElement are collected, not deeper descendants. If an id
		// repeats, the later element replaces the earlier one in the map.
		HashMap idmap = new HashMap();

		for (Iterator iditer = baseElement.elementIterator();
				iditer.hasNext();)
		{
			Element element = (Element) iditer.next();
			String idAttr = element.attributeValue("id");
			if (idAttr != null)
			{
				idmap.put(idAttr, new IdElement(element));
			}
		}

		return idmap;
	}

	/**
	 * Recurse through all the Elements looking for Elements that have the
	 * href attribute and when found, replace it with the Element from our HashMap
	 * 
	 * @param idElement
	 * @param idMap
	 */
	private void fixupElement(Element idElement, HashMap idMap)
	{
		/**
		 * If the element has an href attribute we need to deference
		 * it and fixup the Element's children
		 */
		String attr = idElement.attributeValue("href");
		// An element with an href is replaced as a whole, so its own children are not visited.
		if (attr != null)
		{
			deref(idElement, idMap);
		}
		/**
		 * If the element doesn't have an href attribute, recursively call the
		 * fixupElement with each of this Element's children.
		 */
		else
		{
			List list = idElement.elements();
			Iterator ei = list.iterator();
			while(ei.hasNext())
			{
				Element e = (Element) ei.next();
				fixupElement(e, idMap);
			}
		}
	}
	
	/**
	 * Pull and ID off of the href parameter and get the IdElement we need
	 * then replace the Element we just navigated to that had the href with 
	 * the Element we pulled out
	 * 
	 * @param refElement
	 * @param idMap
	 */
	private void deref(Element refElement, HashMap idMap)
	{
		/**
		 * get the full name of the node to substitute for the referring
		 * Element from the context
		 */
		String hrefVal = refElement.attributeValue("href");
		
		if (hrefVal == null)
			return;

		/**
		 * Cut off the # at the front of the href
		 */
		String hrefName = hrefVal.substring(1);

		/**
		 * Get the IdElement from the idMap
		 */
		IdElement idEntry = (IdElement) idMap.get(hrefName);
		if (idEntry == null)
			return;

		Element idElement = idEntry.element;

		// On the first reference, the original is taken out of its place in the tree. A copy is
		// then renamed to the referring element's name, and hrefs inside it are resolved before it
		// is inserted, and kept in idEntry.element. Later references copy that fixed-up copy, which is
		// not passed through fixupElement again.
		if (!idEntry.fixed)
		{
			/**
			 * Detach the Element that we found from the existing hierarchy
			 */
			idElement.detach();

			/**
			 * Make a copy of the Element and name it the name of the 
			 * Element that referenced it.
			 */
            idElement = idEntry.element = idEntry.element.createCopy(refElement.getQName() );
			// From now on, references to this id take the copy-only branch.
			idEntry.fixed = true;
            /**
             * step through the copy and fix-up any elements that reference
             * other Elements
             */
			fixupElement(idElement, idMap);
			/**
			 * Now remove its ID so we don't get messed up when we fix-up other
			 * Elements that reference an Element with this ID.
			 */
			idElement.remove(idEntry.element.attribute("id"));
		}
		else
		{
			/**
			 * Just create a copy of the Element if it 
			 * has already been modified since we still need the base Element for
			 * other references and we don't want to keep paying the price to fix-up
			 * any elements it references.
			 */
			idElement = idEntry.element.createCopy(refElement.getQName() );			
		}
		
		/**
		 * Get the parent Element of the Element with the href attribute
		 */
		Element parent = refElement.getParent();

		/**
		 * Return the List of children that are based off of the Parent
		 * Element
		 */
		List parentContent = parent.content();

		/**
		 * Get the index of the element that has the href attribute
		 */
		int childIndex = parentContent.indexOf(refElement);
		
		/**
		 * Replace the Element with the href attribute with the referenced
		 * Element
		 */
		parentContent.set(childIndex, idElement);		
	}
	
	/**
	 * Reads a test document from the classpath, prints the dereferenced XML to standard out, and
	 * reports the elapsed time. Parse errors end the run silently, and write errors are ignored.
	 */
	public static void main(String[] args)
	{
	    Dereferencer deref = new Dereferencer();
	    
	    SAXReader reader = new SAXReader();
	    Document doc;
	    long startTime = System.currentTimeMillis();
	    
		try
		{
	        DataInputStream inStream = new DataInputStream(deref.getClass().getClassLoader().getResourceAsStream("com/norbevia/pogo/pdk/test/multiref.xml"));
	        doc = reader.read(inStream);
		}
		catch (DocumentException e1)
		{
		    return;
		}
		
		try
		{
		    Document derefed = deref.dereference(doc);
		    
		    XMLWriter output = new XMLWriter(System.out);
		    output.write( derefed );
		}
		catch (UnsupportedEncodingException e)
		{
		}
		catch (IOException e)
		{
		}

        // The time covers parsing, dereferencing and writing.
        long timeTaken = (System.currentTimeMillis() - startTime);
        System.out.println("My Transform took: " + timeTaken + "ms" );
	}
}
