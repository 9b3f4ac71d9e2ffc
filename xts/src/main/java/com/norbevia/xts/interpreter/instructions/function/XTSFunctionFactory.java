package com.norbevia.xts.interpreter.instructions.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.interpreter.instructions.AXTSInstructionFactory;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
*  Instantiates function instructions for the interpreter
*
*/
public final class XTSFunctionFactory extends AXTSInstructionFactory {

    private final static String  PROPERTY_PREFIX 
                                 = IXTSFunctionInstruction.PROPERTY_PREFIX;

    /** Name of the property used to configure the function cache size */
    private final static String  CACHE_SIZE_PROPERTY_NAME 
                                 = "function.cache.size";
    
    /** Set of supported function instruction names */
    private HashSet              m_supportedOpsSet = new HashSet();
    
    private static XTSFunctionFactory m_factory                                 = new XTSFunctionFactory();

    /**
    * Obtains the property prefix string required by this factory.
    * @return property prefix string
    */
    protected String getPropertyPrefix() {

        return PROPERTY_PREFIX;
    }

    /** Initializes the factory */
    public final void initialize() throws XTSException {

    super.initialize();

        HashMap supportedOpsMap = 
            PropertiesManager.getInstance().getPropertiesMap(PROPERTY_PREFIX);

        Map.Entry pair         = null;
        Iterator  it           = supportedOpsMap.entrySet().iterator();
        while (it.hasNext()) {
            pair = (Map.Entry) it.next();
            // strip the property prefix to obtain the instruction name
            m_supportedOpsSet.add(((String) pair.getKey())
                                  .substring(PROPERTY_PREFIX.length()));
        }
    }

    /**
    * Generates a key for hashing an instance of this instruction.
    *
    * @param env     Transformer environment object
    * @param instAtts    Instruction attribute list
    * @param instParams  Instruction parameter list
    */
    protected String generateHashKey(XTSEnvironment env,
            final Map instAtts,
            final Map instParams) {

        return (String) (instAtts.get("name"));
    }

    /**
     * Obtains the shared instance of the XTSFunctionFactory.
     * @return instance of XTSFunctionFactory
     * to process function instructions.
     */
    public static XTSFunctionFactory getInstance( ) {

        return m_factory;
    }
    
    
    public boolean isXTSFunctionInstruction(String instName) {

        return m_supportedOpsSet.contains(instName);
    }

	public void getRecognizedInstructions(Set instSet) {

		Iterator it = m_supportedOpsSet.iterator();
        while (it.hasNext()) {
            instSet.add(it.next());
        }
	}
	
	/** Obtains the desired cache size for the function factory from the
     *  configured properties.
     * @return int Cache size
     */
    protected int getCacheSize() {
        
        int cacheSize = 0;
        
        String sCacheSize 
        = PropertiesManager.getInstance().getProperty(
                CACHE_SIZE_PROPERTY_NAME);
        
        if (sCacheSize != null) {
            try {
                cacheSize = Integer.parseInt(sCacheSize);
            } catch (NumberFormatException e) {
                // Fall back to the default size and trace the reason
                cacheSize = super.getCacheSize();
                if (XTSTraceLoggerManager.getInstance().isEnabled[3][0]) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("Default cache size used for function"
                            + " factory...\n");
                    msg.append("  Reason: ").append(e.getMessage()).append("\n");
                    IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(
                        3,
                        0);
                    if (logger != null) {
                        logger.log(null,
                                8,
                                msg.toString(),
                                null,
                                null);
                    }
                }
            }
        }
        return cacheSize;
    }

}
