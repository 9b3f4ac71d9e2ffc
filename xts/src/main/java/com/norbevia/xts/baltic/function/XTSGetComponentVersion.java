/*
 * Looks up the configured version string for a named component. execute requires a non-empty name
 * parameter and asks the XTSConfigManager singleton for that component's version. It returns the
 * version wrapped in an XTSFunctionResult. Like the other functions, initialize must come first or
 * execute returns null, and terminate resets that state.
 */
package com.norbevia.xts.baltic.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.configuration.XTSConfigurationException;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.function.IXTSFunctionInstruction;
import com.norbevia.xts.interpreter.instructions.function.XTSFunctionResult;

import java.util.Map;

public class XTSGetComponentVersion extends AXTSInstruction implements IXTSFunctionInstruction 
{
    private static final String PARAM_NAME_NAME = "name";
    
    /**
     * Flipped on by initialize and off by terminate; execute returns null while it is false.
     */
    private boolean m_bInitialized = false;
    /**
     * Identifier from initialize, passed as a message argument in every exception that execute
     * throws.
     */
    private String m_sIdentifier = null;

    public String getIdentifier() 
    {
        return m_sIdentifier;
    }

    /**
     * Ignores both maps and records only the identifier; the component name is read on each
     * execute call.
     */
    public void initialize(XTSEnvironment env, String identifier, Map instAtts, Map instParams) throws XTSInstructionException 
    {
     
        m_sIdentifier = identifier;
        m_bInitialized = true;
    }

    public void terminate() throws XTSInstructionException 
    {
        m_bInitialized = false;
    }

    public boolean isInitialized() 
    {
        return m_bInitialized;
    }

    public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts, Map instParams) throws XTSInstructionException 
    {  
        if(!m_bInitialized)
            return null;
        
        String name = UXTSInstructionUtils.getParameter(PARAM_NAME_NAME, instParams);
        
        // A missing or empty name raises function.emptyparameter with {name, identifier}, before
        // any configuration access.
        if(name == null || name.length() == 0)
        {
            String args[] = {PARAM_NAME_NAME, m_sIdentifier};
            throw new XTSInstructionException("function.emptyparameter", args);
        }
        String result = null;
        try
        {
            // Configuration errors are wrapped with this instance's identifier, and so is a null
            // value (no version configured for the component).
            result = XTSConfigManager.getInstance().getComponentVersion(name);
        }
        catch (XTSConfigurationException e)
        {
            String[] args =
            { m_sIdentifier };
            throw new XTSInstructionException(
                    "function.exception", args, e);
        }
        if (result == null)
            throw new XTSInstructionException("function.exception", new String[] { m_sIdentifier });
        // Only a non-null version string reaches this point.
        return new XTSFunctionResult(result);
    }
}
