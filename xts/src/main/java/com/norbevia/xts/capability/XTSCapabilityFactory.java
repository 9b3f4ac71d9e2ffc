package com.norbevia.xts.capability;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.AXTSCacheFactory;
import com.norbevia.xts.common.cache.AXTSCacheObject;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.properties.PropertiesManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The functionality of the CapabilityFactory is to create capability objects
 * from the class names configured in the properties. It is implemented as a
 * singleton to allow capabilities and other structures to be cached.
 * Capabilities are named with the 'name' attribute value.
 * 
 */
public class XTSCapabilityFactory extends AXTSCacheFactory {
    private static final String    IDENTIFIER      = "CapabilityFactory";
	private static final String    PROPERTY_PREFIX = "capability.class.";
	private static final String    CACHE_SIZE      = "capabilitycache.size";
    public static final String    ATTR_KEY1	   = "name";
    public static final String    DEFAULT_CLASS   = "capability.defaultclass";
    
    
    /**
     * Eager singleton, created when the class loads.
     */
    private static XTSCapabilityFactory m_factory = new XTSCapabilityFactory();
    
    private HashMap m_oCapabilityMap = new HashMap();
    
    /**
     * Defaults to 25 unless capabilitycache.size is set. A non-numeric value fails initialization
     * instead of falling back.
     */
    private int m_iCacheSize = 25;
    private String m_sDefaultClass = null;
    
    public static XTSCapabilityFactory getInstance()
    {        
        return m_factory;
    }
    
    protected int getCacheSize()
        throws XTSCacheException
    {
    	return m_iCacheSize;
    }
    
	protected String getClassName( XTSEnvironment env, Map atts ) throws XTSCacheException
    {
        // A missing name attribute gives a null key, which never maps, so this throws with args
        // {null}.
        String key = (String)atts.get( ATTR_KEY1 );
        String classname = (String)m_oCapabilityMap.get(key);
        
        if (classname == null)
        {
        	String[] args = {key};
            throw new XTSCacheException( "capabilityfactory.undefinedcapability", args );
        }
        return classname;
    }

    protected String generateHashKey( XTSEnvironment env, Map deliveryAttributes ) throws XTSCacheException
    {
        // The cache key is the capability name, so there is one cached object per name.
        return (String)deliveryAttributes.get( ATTR_KEY1 );
    }
    
    protected void preInitialize_Impl()
        throws XTSCacheException
    {
    	String sCacheSize = PropertiesManager.getInstance().getProperty(CACHE_SIZE);
		if(sCacheSize != null ) {
			try {
				m_iCacheSize = Integer.parseInt(sCacheSize);
			} catch( NumberFormatException e ) {
	            throw new XTSCacheException( "capabilityfactory.cacheinitfailed", e );
			}
		}
        
        m_sDefaultClass = PropertiesManager.getInstance().getProperty(DEFAULT_CLASS);
        
		HashMap propMap = PropertiesManager.getInstance().getPropertiesMap( PROPERTY_PREFIX );
		
		if( propMap.size() > 0 ) {
		
			String capClassName = null;
			String capName = null;
			Map.Entry pair = null;
			for (Iterator it = propMap.entrySet().iterator(); it.hasNext();) {
		        pair = (Map.Entry)it.next();
		       
		        // parse out the class name from the key value
		        // all capability class properties must start with "capability.class.", so starting
		        // after that substring will start with the capability class name
		        capClassName = (String) pair.getValue();
		        // Example: the key "capability.class.foo" gives the name "foo"; the prefix is 17
		        // characters.
		        capName = ((String) pair.getKey()).substring(PROPERTY_PREFIX.length());
		        
		        // The map is not cleared here. After preTerminate it starts empty; otherwise
		        // entries with the same name are overwritten.
		        m_oCapabilityMap.put(capName, capClassName);
		    }
		}
    }
    
    protected void postInitialize_Impl()
        throws XTSCacheException
    {
    }

    protected void preTerminate_Impl()
        throws XTSCacheException
    {
    	m_oCapabilityMap.clear();
    }

    protected void postTerminate_Impl()
        throws XTSCacheException
    {
    }
    
    public String getIdentifier()
    {
        return IDENTIFIER;
    }
    
    public boolean isSupported( XTSEnvironment env, Map atts ) throws XTSCacheException 
    {
    	// check that the capability is defined in the Properties list
        String key = (String)atts.get( ATTR_KEY1 );
        // A null or unconfigured name reports false rather than throwing.
        return m_oCapabilityMap.containsKey(key);
    }

    /**
     * Returns the default capability object
     * 
     * @return The default object
     */
    public AXTSCacheObject getDefaultObject( XTSEnvironment env ) throws XTSCacheException
    {
    	if (m_sDefaultClass == null)
    		return null;
    	
    	// generate a request Map object using the default class property as the 'name' key
    	HashMap attr = new HashMap();
    	// The capability.defaultclass value is used as a capability name, not a class name, so it
    	// must match a name configured under capability.class.
    	attr.put(ATTR_KEY1, m_sDefaultClass); // ATTR_KEY1 = 'name'
    	
    	return getObject( env, attr );
    }
}
