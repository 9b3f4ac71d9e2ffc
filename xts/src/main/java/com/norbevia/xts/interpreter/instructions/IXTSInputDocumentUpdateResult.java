/*
 * Instruction result that also accepts a dom4j Document through updateInputDocument.
 */
package com.norbevia.xts.interpreter.instructions;

import org.dom4j.Document;

public interface IXTSInputDocumentUpdateResult extends IXTSInstructionResult
{
    public void updateInputDocument(Document doc);
}
