package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.interpreter.instructions.IXTSFilterInstructionResult;
import com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult;

import java.io.InputStream;
import java.io.Reader;

/**
 * This class represents the result of a transform filter
 * instruction as created by a factory.
 * 
 */
public class XTSFilterTransformResult extends XTSTransformResult implements IXTSOutputableInstructionResult, IXTSFilterInstructionResult
{
    /**
     * Behaves exactly like XTSTransformResult. It only adds the filter interface, which the encode
     * and decode instructions use for their results.
     */
    public XTSFilterTransformResult(IXTSTransformInstruction parent, InputStream stream, String defaultContentType)
    {
        super(parent, stream, defaultContentType);
    }

    public XTSFilterTransformResult(IXTSTransformInstruction parent, Reader reader)
    {
        super(parent, reader);
    }
}
