/*
 * Maps a locale string to the content locale chosen by the configuration manager and returns it in
 * normalized string form. The locale parameter is required and is converted to a Locale directly,
 * with no normalization step first. The configuration manager maps that Locale, and LocaleUtils
 * turns the mapped value back into a string. Configuration errors are wrapped in an instruction
 * exception, and a null result is also reported as an error, so an initialized call either returns
 * text or throws.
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
import com.norbevia.xts.util.LocaleUtils;

import java.util.Map;

public class XTSMapContentLocaleFunction extends AXTSInstruction implements IXTSFunctionInstruction {

    //param constants
    private static final String  PARAM_NAME_LOCALE = "locale";

    private boolean m_bInitialized = false; // the flag used to store the state of the instruction
    private String	m_sIdentifier = null;	// stores the function identifier

    public String getIdentifier() {
        return m_sIdentifier;
    }

    public void initialize(XTSEnvironment env,
                           String identifier,
                           Map instAtts,
                           Map instParams)
                     throws XTSInstructionException
    {
        m_sIdentifier = identifier;
        m_bInitialized = true;
    }

    public void terminate()
                throws XTSInstructionException
    {
        m_bInitialized = false;
    }

    public boolean isInitialized() {
        return m_bInitialized;
    }

    public IXTSInstructionResult execute(XTSEnvironment env,
                                         Map instAtts,
                                         Map instParams)
                    throws XTSInstructionException {
        // Stays null unless the conversion chain inside the try produces a value; that case is
        // checked after the try.
        String result = null;

        if (!m_bInitialized) {
            return null;
        }

        //get the locale parameter
        String locale = UXTSInstructionUtils.getParameter(PARAM_NAME_LOCALE, instParams );

        // An empty locale is rejected up front rather than passed to the locale conversion.
        if (locale ==null || locale.length() == 0) {
            String[] aStringMessageParameters = new String[] { PARAM_NAME_LOCALE, m_sIdentifier } ;
            throw new XTSInstructionException("function.emptyparameter", aStringMessageParameters);
        }

        try {
            // Three steps run in order: parse the input to a Locale, map it through the
            // configuration, then normalize the mapped Locale back into a string.
            result = LocaleUtils.toNormalizedString( XTSConfigManager.getInstance().mapContentLocale(LocaleUtils.toLocale(locale)));
        } catch (XTSConfigurationException ex) {
            String[] aStringMessageParameters = new String[] { m_sIdentifier };
            throw new XTSInstructionException("function.exception", aStringMessageParameters, ex );
        }

        // A null here is reported with only the identifier and no cause, unlike the configuration
        // failure above.
        if (result == null) {
            String[] aStringMessageParameters = new String[] { m_sIdentifier };
            throw new XTSInstructionException("function.exception", aStringMessageParameters);
        }

        return new XTSFunctionResult(result);
    }
}
