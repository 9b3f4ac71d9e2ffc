package com.norbevia.xts.compiler.logicsheet;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.AXTSCacheFactory;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.properties.PropertiesManager;

import java.util.Map;

/**
 * The cache for XTS Compiled templates.  This class factory is responsible for creating 
 * compiled XSLT stylesheet objects. The identifier is the path
 * to the logicsheet file. The path is passed with the ATT_KEY_PATH key
 * in the attributes.
 * 
 */
public class XTSLogicsheetCache extends AXTSCacheFactory
{
	/** The identifier for the compiled logicsheet cache */
	private static final String IDENTIFIER = "XTSLogicsheetCache";

    /** Key name for accessing the path to the logicsheet from the attributies passed in */
    public static final String ATT_KEY_PATH = "path";

	/** The size of the cache key */
	private static final String CACHE_SIZE = "logicsheetcache.size";

    /** A factory class object is needed for creating the cached objects */
    private static XTSLogicsheetCache m_factory = new XTSLogicsheetCache();
    
    /**
     * Returns the singleton for this factory instance.
     *
     * @return The singleton for this factory instance.
     */
    public static XTSLogicsheetCache getInstance() { return m_factory; }
    
    /** The size of the cache, read from the properties */
    private int m_iCacheSize = 25;
    
	/**
	 * Return the size of the cache.
	 *
	 * @return The maximum size of the cache.
	 *
	 * @throws XTSCacheException if there is a problem determining the maximum size of the
	 * cache.
	 */
	protected int getCacheSize() throws XTSCacheException
	{ return m_iCacheSize; }
    
    /**
     * Return the class name for the class to use for the given identifier and
     * attributes.
     *
     * @param env The Environment to use in the cache.
     *
     * @param atts The attributes describing the class to fetch
     * 
     * @throws XTSCacheException if there is a problem getting the name
     */
    protected String getClassName(XTSEnvironment env, Map atts)
        throws XTSCacheException
    {
    	// Every entry is an XTSLogicsheet, whatever the attributes.
    	return "com.norbevia.xts.compiler.logicsheet.XTSLogicsheet";
    }
	
    /**
     * Return the proper cache key for the given identifier and attributes.
     *
     * @param env The Environment to use in the cache.
     *
     * @param atts The attributes describing the class to use as a hash key
     * 
     * @throws XTSCacheException if there is a problem generating the hash key
     *
     * @return the string representing the key.
     */
    protected String generateHashKey(XTSEnvironment env, Map atts)
        throws XTSCacheException
    {
    	// The raw path string is the key, so two spellings of the same file give two entries and
    	// two compilations.
    	return (String)atts.get(ATT_KEY_PATH);
    }
	
    /**
     * Call to pre-initialize the cache factory.
     *
     * @throws XTSCacheException if there is a problem with pre-initialization.
     */
    protected void preInitialize_Impl() throws XTSCacheException
    {
    	// Read the CacheSize from the properties
    	String sCacheSize = PropertiesManager.getInstance().getProperty(CACHE_SIZE);
    	// An absent property keeps the default of 25. A non-numeric value fails
    	// pre-initialization. Any integer is accepted, including zero or a negative value.
    	if(sCacheSize != null){
    		try{
    			m_iCacheSize = Integer.parseInt(sCacheSize);
    		} catch (NumberFormatException e){
    			throw new XTSCacheException("logicsheet.cacheinitfailed", e);
    		}
    	}
    }
	
    /**
     * Called to post-initialize the factory.
     *
     * @throws XTSCacheException if there is a problem during post-initialization
     */
    protected void postInitialize_Impl() throws XTSCacheException
    {
    	// Do nothing
    }

    /**
     * Call to pre-terminate the cache factory.
     *
     * @throws XTSCacheException if there is a problem during pre-termination
     */
    protected void preTerminate_Impl() throws XTSCacheException
    {
    	// Do nothing
    }
    
    /**
     * Called to post-terminate the factory
     * @throws XTSCacheException if there is a problem during post-termination
     */
    protected void postTerminate_Impl() throws XTSCacheException
    {
    	// Do nothing
    }
    
	/**
     * Returns the identifier that should be used to identify this factory
     * in the cache.
     *
     * @return the identifier that should be used to identify this factory
     * in the cache.
     */
    public String getIdentifier()
    { return IDENTIFIER; }
	
    /**
     * Return whether or not this factory supports the given attributes.
     *
     * @return whether or not the factory supports the attributes provided.
     *
     * @throws XTSCacheException if there is a problem determining if the
     * attributes are supported
     */
    public boolean isSupported(XTSEnvironment env, Map atts)
        throws XTSCacheException
    {
    	// Every attribute map is accepted. A missing factory is noticed only when XTSLogicsheet
    	// initializes.
    	return true;
    }
}
