package com.norbevia.xts.configuration;

import java.util.Locale;
import java.util.Properties;

import org.dom4j.Element;

/**
 * This interface is used to get the configuration information for the server.
 */
public interface IXTSConfiguration
{
	/**
	 * Gets the configuration information for a given locale.
	 *
	 * @param locale locale for the configuration information
	 *
	 * @return the configuration information
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public Element getConfigInfo(Locale locale)
		throws XTSConfigurationException;
	
	/**
	 * Gets the actual physical path from a relative path.
	 *
	 * @param relPath relative path
	 *
	 * @return the corresponding physical path
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public String getPhysicalPath(String relPath)
		throws XTSConfigurationException;
	
	/**
	 * Validates a content locale.
	 *
	 * @param locale locale to validate
	 *
	 * @return true if locale was validated
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public boolean validateContentLocale(Locale locale)
		throws XTSConfigurationException;

	/**
	 * Validates a product locale.
	 *
	 * @param locale locale to validate
	 *
	 * @return true if locale was validated
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public boolean validateProductLocale(Locale locale)
		throws XTSConfigurationException;

	/**
	 * Maps a given content locale to one that is supported.
	 * 
	 * @param locale locale to map
	 *
	 * @return locale
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public Locale mapContentLocale(Locale locale)
		throws XTSConfigurationException;
	
	/**
	 * Maps a given product locale to one that is supported.
	 * 
	 * @param locale locale to map
	 *
	 * @return locale
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public Locale mapProductLocale(Locale locale)
		throws XTSConfigurationException;
	
	/**
	 * Gets the configured default server locale.
	 *
	 * @return default configured server locale or the default java locale if there
	 * is not one configured
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public Locale getServerLocale()
		throws XTSConfigurationException;
	
	/**
	 * Gets the version of the product
	 * 
	 * @param key product version key
	 *
	 * @return version value
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public String getComponentVersion(String key)
		throws XTSConfigurationException;
	
	/**
	 * Gets a configuration property
	 * 
	 * @param key configuration property key
	 *
	 * @return property value
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public String getProperty(String key)
		throws XTSConfigurationException;

	/**
	 * Gets all of the properties represented by this object.
	 *
	 * @return A Properties object containing all of the properties stored in this
	 *         object
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public Properties getProperties() 
			throws XTSConfigurationException;
	
	/**
	 * Gets a product locales property
	 * 
	 * @param key product locales property key
	 *
	 * @return property value
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public String getProductLocalesProperty(Locale key)
		throws XTSConfigurationException;
	
	/**
	 * Gets a content locales property
	 * 
	 * @param key content locales property key
	 *
	 * @return property value
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public String getContentLocalesProperty(Locale key)
		throws XTSConfigurationException;
	
	/**
	 * Gets a time zones property
	 * 
	 * @param key time zones property key
	 *
	 * @return property value
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public String getTimeZonesProperty(Locale key)
		throws XTSConfigurationException;
	
	/**
	 * Gets a currencies property
	 * 
	 * @param key currencies property key
	 *
	 * @return property value
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public String getCurrenciesProperty(Locale key)
		throws XTSConfigurationException;
	
	/**
	 * Gets a fonts property
	 * 
	 * @param key fonts property key
	 *
	 * @return property value
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public String getFontsProperty(Locale key)
		throws XTSConfigurationException;
	
	/**
	 * Determines if this IXTSConfiguration is equal to another.
	 *
	 * @param config the configuration to compare
	 *
	 * @return true if equal
	 *
	 * @exception XTSConfigurationException
	 *				Configuration error
	 */
	public boolean equals(IXTSConfiguration config)
		throws XTSConfigurationException;
}
