/*
 * Holds the reader given to the parent result along with an optional xpath, an optional id and the
 * checksum text, and updateInputDocument writes a checksum element with that text into the given
 * document. The values are fixed at construction, so each call adds another element.
 */
package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.interpreter.instructions.IXTSInputDocumentUpdateResult;

import java.io.Reader;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class ChecksumTransformResult extends XTSTransformResult implements IXTSInputDocumentUpdateResult {

	private String m_appendTo;
	private String m_id;
	private String m_checksumValue;

	public ChecksumTransformResult(IXTSTransformInstruction parent, Reader reader, String appendTo, String id, String checksumValue) {
		super(parent, reader);
		m_appendTo = appendTo;
		m_id = id;
		m_checksumValue = checksumValue;
	}
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInputDocumentUpdateResult#updateInputDocument(org.dom4j.Document)
	 */
	public void updateInputDocument(Document inputDoc) {
		// A null checksum value leaves the document untouched, so no empty checksum element is
		// added.
		if (m_checksumValue != null) {
			DocumentFactory df = new DocumentFactory();
			Element checksumElem = df.createElement("checksum");
			if (m_id != null) {
				checksumElem.addAttribute("id", m_id);
			}
			checksumElem.setText(m_checksumValue);

			// Find a place to add this node.
			if (m_appendTo == null) {
				inputDoc.getRootElement().add(checksumElem);
			}
			else {
				Node target = inputDoc.selectSingleNode(m_appendTo);
				// An xpath that matches nothing, or that selects a non-element node such as an
				// attribute or text, falls back to the root element instead of failing.
				if (target == null || !(target instanceof Element)) {
					inputDoc.getRootElement().add(checksumElem);
				}
				else {
					((Element) target).add(checksumElem);
				}
			}
		}
	}

}
