/*
 * Maps security names to implementation class names for the cache factory, using the "name"
 * attribute as both the lookup key and the hash key. preInitialize_Impl reads an optional cache
 * size and every property with the "security.class." prefix into the map; getClassName and
 * isSupported read that map, and preTerminate_Impl empties it.
 */
package com.norbevia.xts.security;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.AXTSCacheFactory;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.properties.PropertiesManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XTSSecurityFactory extends AXTSCacheFactory
{

	private static final String IDENTIFIER = "SecurityFactory";
	
	private static final String PROPERTY_PREFIX = "security.class.";
	
	private static final String CACHE_SIZE = "securitycache.size";
	
	public static final String ATTR_KEY1 = "name";
	
	private static XTSSecurityFactory m_factory = new XTSSecurityFactory();
	
	/**
	 * Keys are property names with the prefix stripped; values are the property values, used as
	 * class names.
	 */
	private HashMap m_oSecurityMap = new HashMap();
	
	/**
	 * Default used when securitycache.size is absent; a present but non-numeric value fails
	 * initialization instead of falling back to this.
	 */
	private int m_iCacheSize = 25;
	
	public static XTSSecurityFactory getInstance()
	{
		return m_factory;
	}
	
	protected int getCacheSize() throws XTSCacheException {
		return m_iCacheSize;
	}

	protected String getClassName(XTSEnvironment env, Map atts) throws XTSCacheException
	{
		String key = (String)atts.get(ATTR_KEY1);
		String classname = (String)m_oSecurityMap.get(key);
		// An unmapped name, including a null or missing attribute, fails with the name as the
		// message argument.
		if (classname == null)
		{
			String[] args = {key};
		    throw new XTSCacheException("securityfactory.undefinedsecurity",args);
		}
		return classname;
		
	}

	protected String generateHashKey(XTSEnvironment env, Map atts) throws XTSCacheException
	{
		// Only the name attribute feeds the hash key; other entries in atts do not change it.
		return (String)atts.get(ATTR_KEY1);
	}

	protected void preInitialize_Impl() throws XTSCacheException
	{
		String sCacheSize = PropertiesManager.getInstance().getProperty(CACHE_SIZE);		
		if (sCacheSize != null)
		{
			try
			{
				m_iCacheSize = Integer.parseInt(sCacheSize);
			}
			catch (NumberFormatException e)
			{
				throw new XTSCacheException("securityfactory.cacheinitfailed", e);
			}
		}
		
		HashMap propMap = PropertiesManager.getInstance().getPropertiesMap(PROPERTY_PREFIX);
		if ( propMap.size() > 0 )
		{
			String secClassName = null;
			String secName = null;
			Map.Entry pair = null;
			Iterator it = propMap.entrySet().iterator();
			while ( it.hasNext() ){
				pair = (Map.Entry)it.next();
				secClassName = (String)pair.getValue();
				// Strips the 15-character prefix: key "security.class.abc" gives name "abc".
				secName = ((String)(pair.getKey())).substring( PROPERTY_PREFIX.length() );
				m_oSecurityMap.put( secName, secClassName );
			}
		}
		
		
	}

	protected void postInitialize_Impl() throws XTSCacheException
	{
	}

	protected void preTerminate_Impl() throws XTSCacheException
	{
		// After this, getClassName throws and isSupported returns false for every name until
		// preInitialize_Impl refills the map.
		m_oSecurityMap.clear();
	}

	protected void postTerminate_Impl() throws XTSCacheException
	{
		
		
	}

	public String getIdentifier()
	{
		return IDENTIFIER;
	}
	
	public boolean isSupported(XTSEnvironment env, Map atts) throws XTSCacheException
	{
		String key = (String)atts.get(ATTR_KEY1);
		// Uses containsKey, so a null or unmapped name gives false here where getClassName would
		// throw.
		return m_oSecurityMap.containsKey(key);
	}

}
