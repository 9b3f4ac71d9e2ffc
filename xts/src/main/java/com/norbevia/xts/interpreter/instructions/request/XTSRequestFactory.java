/*
 * Provides one shared request-instruction factory and supplies the settings its base class asks
 * for through overridden hooks. These are the "request.class." property prefix, a cache key taken
 * from the instruction's "name" attribute, and a cache size read from the "request.cache.size"
 * property.
 */
package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.AXTSInstructionFactory;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;

import java.util.Map;

/**
 * Factory for xts request instruction implementations.
 */
public final class XTSRequestFactory extends AXTSInstructionFactory
{

    // prefix for property naming for the instruction types
    private static final String PROPERTY_PREFIX = "request.class.";
    
    // cache size property identifier
    private static final String CACHE_SIZE_PROPERTY_NAME = "request.cache.size";

    // singleton reference
    private static XTSRequestFactory m_factory = new XTSRequestFactory();

    /**
     * @see com.norbevia.xts.interpreter.instructions.AXTSInstructionFactory#getPropertyPrefix()
     */
    protected String getPropertyPrefix() {
        return PROPERTY_PREFIX;
    }

    /**
     * @see com.norbevia.xts.interpreter.instructions.AXTSInstructionFactory#generateHashKey(com.norbevia.xts.XTSEnvironment, java.util.Map, java.util.Map)
     */
    protected String generateHashKey(XTSEnvironment env, Map instAtts, Map instParams) {
    	// The key depends only on the name attribute, so instructions with equal names share a key
    	// whatever the environment or parameters; a missing name gives null.
    	return (String)instAtts.get("name");
    }

    /**
     * Get an instance of this factory for the singleton instance
     */
    public static XTSRequestFactory getInstance() {
        return m_factory;
    }

    /**
     * @see com.norbevia.xts.interpreter.instructions.AXTSInstructionFactory#getCacheSize()
     */
    protected int getCacheSize(){
        // Stays 0 when the property is absent; only a non-numeric value falls back to the base
        // class default.
        int cacheSize = 0;
        
        String sCacheSize = PropertiesManager.getInstance().getProperty(CACHE_SIZE_PROPERTY_NAME);
        if ( sCacheSize != null ) {
            try {
                // For example "250" gives 250, while "25x" throws and takes the default path
                // below.
                cacheSize = Integer.parseInt(sCacheSize);
            } catch ( NumberFormatException e ) {
                // drop back to default value
                cacheSize = super.getCacheSize();
                // The trace message is built only when this trace flag is on, and is logged only
                // if a logger is found.
                if (XTSTraceLoggerManager.getInstance().isEnabled[3][0] ) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("Default cache size used for node operation factory...\n");
                    msg.append("  Reason: ").append(e.getMessage()).append("\n");
                    IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
                    if ( logger != null ) 
                        logger.log(null, 8, msg.toString(), null, null);
                }
            }
        }

        return cacheSize;
    }

}
