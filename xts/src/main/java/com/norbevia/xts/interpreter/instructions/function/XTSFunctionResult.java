package com.norbevia.xts.interpreter.instructions.function;

import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.XTSSource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

/**
* Implements the IXTSInstructionResult interface to hold the string result
* of a function instruction.
*/

public final class XTSFunctionResult
    implements IXTSInstructionResult {

    private String    m_result = null;

    /** Default constructor */
    private XTSFunctionResult() {
    }

    /** Constructor */
    public XTSFunctionResult(String result) {

        m_result = result;
    }
    
    /** Obtains the data source */
    public XTSSource getResult() {
        return new XTSSource(new StringReader(m_result));
    }

    /** Cleans up the result */
    public void release()
        throws XTSInstructionException {

        m_result = null;
    }

    /**
    * Writes the instruction output to the provided output stream
    * as UTF-8 bytes.
    */
    public void writeCopyTo(OutputStream out)
        throws XTSInstructionException {

        try {
            out.write(m_result.getBytes("UTF-8"));
        } catch(IOException e) {
            final String[] args = {
                getClass().getName()
            };

            throw new XTSInstructionException(
                "instruction.writetooutputstreamfailed",
                args,
                e);
        }        
    }
}
