package com.norbevia.xts.interpreter.instructions.nodeop;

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
 * This factory creates and initializes node operation instruction handler.
 * 
 */
public final class XTSNodeOpFactory extends AXTSInstructionFactory
{
    /** Property prefix for node operation factories */
    private static final String          PROPERTY_PREFIX               = "nodeop.class."; //$NON-NLS

    /** Property name for cache size in properties file */
    private static final String          CACHE_SIZE_PROPERTY_NAME      = "nodeop.cache.size"; //$NON-NLS

    /** Singleton instance */
    private static XTSNodeOpFactory m_factory = new XTSNodeOpFactory();
    
    /** Supported operations (HashSet<String>) */
    private HashSet                      m_supportedOpsSet          = new HashSet();

    /**
     * Initializes the factory that contains identifiers to its corresponding instance executor.
     * <p>Reads from specified map and populates the map objects with the corresponding handlers.</p>
     * 
     * @throws XTSException on initiailzation error
     */
    public final void initialize() throws XTSException
    {
        // The base factory is initialized first; the supported-name set is then filled from
        // properties.
        super.initialize();
        
        /* Add the name of each configured node operation to the supported operations set.
           The key strings in supportedOpsMap are the property prefix followed by the operation name. */
        HashMap/*<<String><Class>>*/ supportedOpsMap = PropertiesManager.getInstance().getPropertiesMap(PROPERTY_PREFIX);
        Map.Entry pair = null;
        
        Iterator it = supportedOpsMap.entrySet().iterator();  
        while (it.hasNext()) 
        {
            pair = (Map.Entry) it.next();
            
            // The substring assumes every key starts with PROPERTY_PREFIX; e.g.
            // "nodeop.class.append" gives "append". Duplicate names collapse in the set.
            m_supportedOpsSet.add( ((String)pair.getKey()).substring(PROPERTY_PREFIX.length()) );
        }
    }
    
    /**
     * Terminates the factory
     * 
     * @throws XTSException on termination error
     */
    public final void terminate() throws XTSException
    {
        super.terminate();
        
        // After terminate no instruction name is recognized until initialize runs again.
        m_supportedOpsSet.clear();
    }

    /**
     * Gets the property prefix for node operation factories
     * 
     * @return property prefix
     */
    protected String getPropertyPrefix()
    {
        return PROPERTY_PREFIX;
    }
    
    /**
     * Generates the cache key for an instruction from its name attribute.
     * 
     * @return hash key
     */
    protected String generateHashKey(XTSEnvironment env, Map instAtts, Map instParams)
    {
        // The key is the name attribute only, so other attributes and parameters never distinguish
        // instances; a missing name gives a null key.
        return (String) instAtts.get("name"); //$NON-NLS-1$
    }
    
    /**
     * Retrieves the global instance.
     * 
     * @return global instance
     */
    public static XTSNodeOpFactory getInstance()
    {   
        // Created once when the class loads; all callers share this instance and its set.
        return m_factory;
    }
    
    
    /**
     * Determine if the specified instruction is recognized by the factory
     * 
     * @param instName the instruction name to check
     * 
     * @return true if supported, false if not
     */
    public boolean isXTSNodeOpInstruction(String instName)
    {
        if ( m_supportedOpsSet.contains(instName) )
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Get a set of supported instruction names.
     * 
     * @param set the set to fill in
     */
    public void getRecognizedInstructions(Set set)
    {
        // Names are added to the caller's set; entries already in it are kept.
        Iterator it = m_supportedOpsSet.iterator();  
        while (it.hasNext()) 
        {
            set.add(it.next());
        }
    }    
    
    /**
     * This method retrieves the cache size used for this instance.
     * If the cache size property does not exist, 0 is returned.
     * 
     * @return the cache size
     */
    protected int getCacheSize()
    {
        // With no cache-size property the result is 0, not the base class default.
        int cacheSize = 0;

        String sCacheSize = PropertiesManager.getInstance().getProperty(CACHE_SIZE_PROPERTY_NAME);

        if (sCacheSize != null)
        { 
            try
            {
                // Any parsable integer is returned as is, including negatives.
                cacheSize = Integer.parseInt(sCacheSize);
            }
            catch (NumberFormatException e)
            {
                // Only an unparsable value falls back to the base default, and the reason is
                // traced when that trace level is enabled.
                cacheSize = super.getCacheSize();

                if ( XTSTraceLoggerManager.getInstance().isEnabled[3][0] )
                {
                    StringBuffer msg = new StringBuffer();
                    msg.append("Default cache size used for node operation factory...\n"); //$NON-NLS-1$
                    msg.append("  Reason: ").append(e.getMessage()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
                    if (logger!=null)
                    {
                        logger.log( null, 8, msg.toString(), null, null );
                    }
                }
            }
        }

        return cacheSize;
    }
}
