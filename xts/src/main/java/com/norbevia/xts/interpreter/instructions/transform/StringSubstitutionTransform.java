package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;

import java.io.Reader;
import java.util.Map;

/**
 * Streaming search-and-replace over instruction content, driven by the search and replace
 * parameters.
 */
public class StringSubstitutionTransform extends AXTSInstruction implements IXTSTransformInstruction {


    /**
     * Search and replace parameter names.
     */
    private static final String PARAM_SEARCH = "search";
    private static final String PARAM_REPLACE = "replace";


    /**
     * Instruction identifier
     */
    private String m_sIdentifier = null;


    /**
     * Gets the instruction identifier.
     *
     * @return The instruction identifier
     */
    public String getIdentifier() {

	return m_sIdentifier;
    }

    
    /**
     * Initializes the instruction.
     *
     * @param env XTSEnvironment instance
     * @param identifier Instruction identifier
     * @param instAtts Instruction attributes
     * @param instParams Instruction parameters
     * @throws XTSInstructionException
     */
    public void initialize(    XTSEnvironment   env,
			       String           identifier, 
			       Map              instAtts,
			       Map              instParams)
	throws XTSInstructionException
    {
	m_sIdentifier = identifier;
    }

    
    /**
     * Terminate the instruction.
     */
    public void terminate() {

	m_sIdentifier = null;
    }


    /**
     * Determines if the XSL element has been initialized.
     *
     * @return <code>true</code> if the XSL element has been initialized
     */
    public boolean isInitialized() {

	return m_sIdentifier != null;
    }


    /**
     * Executes the XSL element with the given parameters.
     *
     * @param env XTSEnvironment instance
     * @param instAtts Not used
     * @param instParams Instruction parameters
     * @param body Reader that gets XTS instruction results
     * @return The result of executing the XSL element
     */
    public IXTSInstructionResult execute(XTSEnvironment env,
					 Map            instAtts,
					 Map            instParams,
					 Reader         body) 
	throws XTSInstructionException { 

	String pattern = UXTSInstructionUtils.getParameter(PARAM_SEARCH, instParams);
	String replace = UXTSInstructionUtils.getParameter(PARAM_REPLACE, instParams);

	// If pattern is null or empty string, the content is returned
	// unchanged; a missing replacement is treated as blank.

	if (pattern == null || pattern.equals("")) {
	    // A missing or empty search returns the content unchanged, because
	    // StringSubstitutionReader cannot build its prefix table for an empty string. As with
	    // NullTransform, a filter result hands the body on unread.
	    return new XTSFilterTransformResult(this,body);
	} else {
	    if (replace == null) {
		// A missing replacement deletes every occurrence of the search string.
		replace = "";
	    }
	    Reader stringSubstitutionReader = 
		new StringSubstitutionReader(body, pattern, replace);
	    // Substitution is lazy: it happens only as the result is read.
	    return new XTSFilterTransformResult(this, stringSubstitutionReader);
       	}
    }
}
