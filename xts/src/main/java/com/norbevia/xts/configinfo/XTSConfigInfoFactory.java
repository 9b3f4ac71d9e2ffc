package com.norbevia.xts.configinfo;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.AXTSCacheFactory;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.LocaleUtils;

import java.util.Map;

/**
 * Factory used to create XTSConfigInfo instances.
 */

public class XTSConfigInfoFactory extends AXTSCacheFactory
{
	/**
	 * Factory identifier
	 */
	private static final String IDENTIFIER = "ConfigInfoFactory";

	/**
	 * Cache size property key
	 */
	private static final String CACHE_SIZE = "configinfocache.size";

	/**
	 * Factory instance
	 */
	private static XTSConfigInfoFactory m_factory = new XTSConfigInfoFactory();
	
	/**
	 * Cache size
	 */
	private int m_iCacheSize = 25;

	/**
	 * Gets the instance of the XTSConfigInfoFactory class.
	 *
	 * @return instance of XTSConfigInfoFactory
	 */
	public static XTSConfigInfoFactory getInstance()
	{
		// Created eagerly during class initialization, so this never returns null and needs no
		// locking.
		return m_factory;
	}

	/**
	 * Retrieves the cache size.
	 *
	 * @return the cache size
	 *
	 * @exception XTSCacheException
	 *				Cache error
	 */
    @Override
    protected int getCacheSize()
    		throws XTSCacheException
    {
    	// Stays 25 unless preInitialize_Impl read configinfocache.size.
    	return m_iCacheSize;
    }

	/**
	 * Returns the class name of the Cache Object that this Factory
	 * supports instantiating.
	 *
	 * @param env XTSEnvironment
	 * @param properties Map
	 *
	 * @return  String
	 *
	 * @exception XTSCacheException
	 * 				Cache Factory error
	 */
	@Override
	protected String getClassName(XTSEnvironment env, Map properties)
			throws XTSCacheException
	{
		// Kept as a literal string, so it must be updated if XTSConfigInfo is renamed or moved.
		return "com.norbevia.xts.configinfo.XTSConfigInfo";
	}

	/**
	 * Generates a hash key for the cache object.
	 * 
	 * @param env XTSEnvironment
	 * @param properties Map
	 *
	 * @return String hash key (the locale of the environment, e.g. "en")
	 *
	 * @exception XTSCacheException
	 *				 Cache Factory error
	 */
	@Override
	protected String generateHashKey(XTSEnvironment env, Map properties)
			throws XTSCacheException
	{
		// Only the locale forms the key, so requests that differ only in properties share one
		// cached object. "en" and "en_US" are separate entries.
		return LocaleUtils.toJavaString(env.getLocale());
   	}

    /**
     * Preinitialization of the Cache Factory (occurs before Cache Object
     * instances are initialized).
     *
     * This is utilized to retrieve the cache size.
     *
	 * @exception XTSCacheException
	 *				Cache Factory error
     */
	@Override
	protected void preInitialize_Impl() 
		throws XTSCacheException
	{
    	String sCacheSize = PropertiesManager.getInstance().getProperty(CACHE_SIZE);
    	
		// An absent property keeps the default of 25. Integer.parseInt does not trim, so " 30"
		// fails initialization just like "abc". Zero and negative numbers are accepted as given.
		if (sCacheSize != null)
		{
	    	try
	    	{
	        	m_iCacheSize = Integer.parseInt(sCacheSize);
	    	}
	    	catch (NumberFormatException e)
	    	{
	    		// A bad size stops factory initialization instead of falling back to the default.
	    		throw new XTSCacheException("configinfofactory.cacheinitfailed", e);
	    	}
		}
	}

    /**
     * Postinitialization of the Cache Factory (occurs after Cache Object
     * instances are initialized)
	 *
	 * @exception XTSCacheException
	 *				Cache factory error
     */
	@Override
	protected void postInitialize_Impl() 
		throws XTSCacheException
	{
		// Nothing to do
	}

    /**
     * Pretermination of the Cache Factory (occurs before Cache Factory Object
     * instances are terminated).
	 *
	 * @exception XTSCacheException
	 *				Cache factory error
     */
	@Override
	protected void preTerminate_Impl() 
		throws XTSCacheException
	{
		// Nothing to do
	}

    /**
     * Posttermination of the Cache Factory (occurring after Cache Object
     * instances are terminated)
	 *
	 * @exception XTSCacheException
	 *				Cache factory error
     */
	@Override
	protected void postTerminate_Impl() 
		throws XTSCacheException
	{
		// Nothing to do
	}

	/**
	 * Retrieves the identifier of the object
	 *
	 * @return the identifier
	 */
	@Override
	public String getIdentifier()
	{
		return IDENTIFIER;
	}

	/**
	 * Checks if XTSConfigInfo is supported.
	 *
	 * @param env XTSEnvironment
	 * @param properties  Map
	 *
	 * @return true if it is supported
	 *
	 * @exception XTSCacheException
	 *				Cache error
	 */
	@Override
	public boolean isSupported(XTSEnvironment env, Map properties)
			throws XTSCacheException
	{
		// Always true, so this factory never declines a request.
		return true;
	}
}
