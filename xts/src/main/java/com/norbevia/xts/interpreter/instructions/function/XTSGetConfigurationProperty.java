package com.norbevia.xts.interpreter.instructions.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.configuration.XTSConfigurationException;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.LocaleUtils;

import java.util.Iterator;
import java.util.Map;

/**
* Implements a function instruction that returns configuration property
* values as an XML fragment.
*/
public class XTSGetConfigurationProperty extends AXTSInstruction 
         implements IXTSFunctionInstruction {

    /** Default buffer size */
    private static final int    BUFFER_SIZE        = 256;

    /** State variable to indicate the instruction has been initialized */
    private boolean             m_bInitialized     = false;

    /**  Instruction identifier */
    private String              m_sIdentifier      = null;

    /**  Configuration  string */
    private static final String CONFIGURATION      = "configuration";

    /**  Property  string */
    private static final String PROPERTY           = "property";
    
    /**
    * Obtains the instruction identifier string.
    * @return Instruction identifier string
     */
    public String getIdentifier() {
        return m_sIdentifier;
    }
    
    /**
    * Initializes the transformation instruction to ensure that all required
    * data is available for when the instruction is executed.  Once the
    * instruction is initialized, the only method thant should be called is
    * execute(...), which may be called any number of times.
    * @param   env            Environment variable for current transformation
    * @param   sIdentifier    Instruction name identifier string
    * @param   instAtts       Instruction tag attribute list
    * @param   instParams     Instruction tag parameter list
    */
    public void initialize(XTSEnvironment         env,
                                  String                 sIdentifier,
                                  final Map              instAtts, 
                                  final Map              instParams)
        throws XTSInstructionException {

        m_sIdentifier    = sIdentifier;

        m_bInitialized   = true;
    }

    /**
    * Cleans up any resources used by this transform when the transformation
    * instruction is no longer needed.  If isInitialized() returns true, the
    * execute(...) method may be called.  If isInitialized() returns false,
    * the execute method may not be called.
    */
    public void terminate()
        throws XTSInstructionException {

        m_bInitialized = false;
    }
    
    /**
     * Checks whether the instruction object is in an initialized state --
     * i.e. that initialization has occurred and that cleanup has not occurred.
     * @return  true if the object is initialized, false otherwise
     */
     public boolean isInitialized() {

         return m_bInitialized;
     } 


    /**
     * Executes a transformation instruction
     * The calling function should make sure that the instruction has been
     * initialized via the initialize(...) routine.  Otherwise null is
     * returned.
     *  @param  instAtts      Instruction atrribute map
     *  @param  instParams    Instruction parameter map
     */

    public IXTSInstructionResult execute(XTSEnvironment         env,
                                         Map                    instAtts, 
                                         Map                    instParams)
        throws XTSInstructionException {

        if (!m_bInitialized) {
            return null;
        }

        StringBuffer configXML = new StringBuffer(BUFFER_SIZE);
        configXML.append("<").append(CONFIGURATION).append(">");
        
        Map.Entry pair         = null;
        Iterator  it           = instParams.entrySet().iterator();
        while (it.hasNext()) {
            pair = (Map.Entry) it.next();            
            String paramName   = null;
            String localelist  = null;
            String propertyValue = null;

            paramName = (String) pair.getKey();

            // unwrap the values in the parameter map
            String[] valueList = (String[]) pair.getValue();
            if (valueList != null) {
                localelist = valueList[0];
            }
            
            try {
                if (paramName.equals("productLocales")) {
                    propertyValue = XTSConfigManager.getInstance().
                                    getProductLocalesProperty(
                                    LocaleUtils.parseHttpLocaleList
                                    (localelist, false));
                    if (propertyValue != null)
                        configXML.append(propertyValue);                    
                } else if (paramName.equals("contentLocales")) {
                    propertyValue = XTSConfigManager.getInstance().
                                    getContentLocalesProperty(
                                    LocaleUtils.parseHttpLocaleList
                                    (localelist, false));
                    if (propertyValue != null)
                        configXML.append(propertyValue);                    
                } else if (paramName.equals("timeZones")) {
                   propertyValue = XTSConfigManager.getInstance().
                                   getTimeZonesProperty(
                                   LocaleUtils.parseHttpLocaleList
                                   (localelist, false));
                   if (propertyValue != null)
                       configXML.append(propertyValue);                    
               } else if (paramName.equals("currencies")) {
                   propertyValue = XTSConfigManager.getInstance().
                                   getCurrenciesProperty(
                                   LocaleUtils.parseHttpLocaleList
                                   (localelist, false));
                   if (propertyValue != null)
                       configXML.append(propertyValue);                    
               } else if (paramName.equals("fonts")) {
                   propertyValue = XTSConfigManager.getInstance().
                                   getFontsProperty(
                                   LocaleUtils.parseHttpLocaleList
                                   (localelist, false));
                   if (propertyValue != null)
                       configXML.append(propertyValue);                    
               } else if (paramName.equals("installedComponents") ||
                          paramName.equals("installedComponentsPerDispatcher")) {
                   propertyValue = PropertiesManager.getInstance().
                                   getProperty(
                                   paramName);
                   // Unset (e.g. outside a dispatcher, where PropCallback sets them) adds nothing.
                   if (propertyValue != null)
                       configXML.append(propertyValue);                    
               } else {
                   propertyValue = PropertiesManager.getInstance().
                                   getProperty(
                                   paramName);
                   if (propertyValue == null) {
                       propertyValue = new String();
                   }
                   configXML.append("<").append(PROPERTY)
                            .append(" name=\"").append(escapeAttribute(paramName)).append("\">")
                            .append(propertyValue)
                            .append("</").append(PROPERTY).append(">");
               }
            } catch (XTSConfigurationException e) {
                configXML.append("<").append(PROPERTY)
                         .append(" name=\"").append(escapeAttribute(paramName)).append("\">")
                         .append("</").append(PROPERTY).append(">");
            }            
        }
        configXML.append("</").append(CONFIGURATION).append(">");
                
        return new XTSFunctionResult(configXML.toString());
    }

    /**
     * Encodes a string for use as an XML attribute value.
     * @param value  String to encode
     * @return encoded string
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

}
