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
import com.norbevia.xts.util.LocaleUtils;

import java.util.Map;

/**
 * Function that allows to perform product locale mapping.
 *
 * Parameters:
 * -# <b>locale</b>: Locale to be mapped.<br/>
 *
 */
public class XTSMapProductLocaleFunction extends AXTSInstruction 
                                 implements IXTSFunctionInstruction {
    /** Identifier of the parameter holding the locale to be mapped. */
    private static final String PARAM_NAME_LOCALE = "locale";

    /** Indicator if this function is initialized. */
    private boolean m_bInitialized = false;
    /** Identifier of the function. */
    private String m_sIdentifier = null;
    
    /**
     * Constructor
     */
    public XTSMapProductLocaleFunction() 
    {        
    }
    
    /**
     * Retrieves the identifier of this function instance.
     * 
     * @return Identifier of this instruction instance.
     */
    public String getIdentifier() 
    {
        return m_sIdentifier;
    }

    /**
     * Initializes this function instance.
     * 
     * @param env Environment of this instruction instance.
     * @param sIdentifier Identifier of this instruction instance.
     * @param inAttributes Map of attribute specifications of this instruction.
     * @param inParams Map of parameters of the instruction to process.
     * @exception XTSInstructionException if anything went wrong while 
     *                                    initializing this instruction.
     */
    public void initialize(XTSEnvironment env, String sIdentifier,
                           Map inAttributes, Map inParams)
                    throws XTSInstructionException{
        m_sIdentifier = sIdentifier;
        m_bInitialized = true;
    }

    /**
     * Terminates this function instance.
     * 
     * @exception XTSInstructionException if anything went wrong while 
     *                                    terminating this instruction.
     */
    public void terminate() throws XTSInstructionException {
        m_bInitialized = false;
    }
    
    /**
     * Retrieves the status of this function.
     * 
     * @return <code>true</code> if this function is initialized, otherwise 
     *         <code>false</code>.
     */
    public boolean isInitialized() {
        return m_bInitialized;
    }
    
    /**
     * Executes the specified instruction.
     * 
     * @param env Environment of this instruction instance.
     * @param inAttributes Map of attribute specifications of this instruction.
     * @param inParams Map of parameters of the instruction to process.     
     * @return Result of the execution of the instruction, or 
     *         <code>null</code> if this function is not initialized.
     * @exception XTSInstructionException if anything went wrong while 
     *                                    processing this instruction.
     */
    public IXTSInstructionResult execute(XTSEnvironment env, Map inAttributes, 
                                         Map inParams) 
                     throws XTSInstructionException {
        // A function that was never initialized, or has been terminated, returns null instead of
        // throwing, so callers must treat null as "not executed".
        if(!m_bInitialized) return null;
                
        // If parameter value is empty string or null compose exception message
        // for module logging. Throw the exception.
        String sLocaleString = UXTSInstructionUtils.getParameter(PARAM_NAME_LOCALE, 
                inParams);
        // Null and the empty string are both rejected; a value of only blanks passes this check
        // and goes on to locale parsing.
        if(sLocaleString == null || sLocaleString.length() == 0) {
                // The message arguments are, in order, the parameter name and then this function's
                // identifier.
                String sArgs[] = new String[2];
                sArgs[0] = PARAM_NAME_LOCALE;
                sArgs[1] = m_sIdentifier;

                throw new XTSInstructionException(
                        "function.emptyparameter", sArgs);
        }
        
        // Stays null unless the whole conversion chain below completes.
        String sValue = null;
        try
        {
            // Convert string to locale and map it.
            sValue = LocaleUtils.toNormalizedString(
                    XTSConfigManager.getInstance().mapProductLocale(
                            LocaleUtils.toLocale(sLocaleString)));           
        }
        catch (XTSConfigurationException e)
        {
            // A configuration failure is reported with the function identifier as the only
            // argument, and the original exception is kept as the cause.
            String sArgs[] = new String[1];
            sArgs[0] = m_sIdentifier;
            
            throw new XTSInstructionException("function.exception", sArgs, e);            
        }
        
        // A null result from the mapping chain is reported with the same message key as a
        // configuration failure, but without a cause.
        if (sValue == null)
        {
            String sArgs[] = new String[1];
            sArgs[0] = m_sIdentifier;
            
            throw new XTSInstructionException("function.exception", sArgs);
        }
        
        return new XTSFunctionResult(sValue);
    }
}
