package com.norbevia.xts.configuration;

import com.norbevia.xts.resource.PathUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.dom4j.Element;

/**
 * Supplies default responses for the configuration calls, used when
 * no configuration is supplied.
 */
public class XTSDefaultConfiguration implements IXTSConfiguration
{
	/**
 	 * Method that always returns null.
 	 * See
 	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getConfigInfo(Locale) IXTSConfiguration#getConfigInfo}
 	 */
    @Override
    public Element getConfigInfo(Locale locale)
    		throws XTSConfigurationException
    {
		// XTSConfigInfo caches this null, so its getConfigInfo also returns null under the default
		// configuration.
		return null;
	}

    /**
	 * Method to use the PathUtils class to return a default path
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getPhysicalPath(String) IXTSConfiguration#getPhysicalPath}
	 */
	@Override
	public String getPhysicalPath(String relPath) 
			throws XTSConfigurationException
	{
		try
		{
			// The relative path is resolved by PathUtils alone; no configured base is involved.
			return PathUtils.buildPath(relPath);
		} 
		catch (IOException e)
		{
		    // An IOException becomes null, so callers must test for null rather than catch an
		    // exception.
		    return null;
        }
	}
	
	/**
	 * Method that always returns true.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#validateContentLocale(Locale) IXTSConfiguration#validateContentLocale}
	 */
	@Override
	public boolean validateContentLocale(Locale contentLocale)
			throws XTSConfigurationException
	{
		// Accepts every locale. XTSConfigManager already answers false for null before this is
		// reached.
		return true;
	}

	/**
	 * Method that always returns true.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#validateProductLocale(Locale) IXTSConfiguration#validateProductLocale}
	 */
	@Override
	public boolean validateProductLocale(Locale productLocale)
			throws XTSConfigurationException
	{
		return true;
	}

	/**
	 * Method that always returns null.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#mapContentLocale(Locale) IXTSConfiguration#mapContentLocale}
	 */
	@Override
	public Locale mapContentLocale(Locale locale)
			throws XTSConfigurationException
	{
		// Returns null even for a locale that validateContentLocale accepts, so null here does not
		// mean the locale is unsupported.
		return null;
	}

	/**
	 * Method that always returns null.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#mapProductLocale(Locale) IXTSConfiguration#mapProductLocale}
	 */
	@Override
	public Locale mapProductLocale(Locale productLocale)
			throws XTSConfigurationException
	{
		// Same as mapContentLocale: null for every input.
		return null;
	}
	
	/**
	 * Method that returns the current default locale.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getServerLocale() IXTSConfiguration#getServerLocale}
	 */     
	@Override
	public Locale getServerLocale()
			throws XTSConfigurationException
	{
		// Follows the JVM default, so it changes if Locale.setDefault is called.
		return Locale.getDefault();
	}

	/**
	 * Method that always returns null.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getComponentVersion(String) IXTSConfiguration#getComponentVersion}
	 */
	@Override
	public String getComponentVersion(String tag)
			throws XTSConfigurationException
	{
		return null;
	}

	/**
	 * Method that always returns null.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getProperty(String) IXTSConfiguration#getProperty}
	 */
	@Override
	public String getProperty(String key)
			throws XTSConfigurationException
	{
		return null;
	}

	/**
	 * Method that always returns null.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getProperties() IXTSConfiguration#getProperties}
	 */
	@Override
	public Properties getProperties()
			throws XTSConfigurationException
	{
		// Null, not an empty Properties object.
		return null;
	}
	
	/**
	 * Method that always returns null.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getProductLocalesProperty(Locale) IXTSConfiguration#getProductLocalesProperty}
	 */
	@Override
	public String getProductLocalesProperty(Locale locale)
			throws XTSConfigurationException
	{
		return null;
	}
	
	/**
	 * Method that always returns null.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getContentLocalesProperty(Locale) IXTSConfiguration#getContentLocalesProperty}
	 */
	@Override
	public String getContentLocalesProperty(Locale locale)
			throws XTSConfigurationException
	{
		return null;
	}
	
	/**
	 * Method that always returns null.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getTimeZonesProperty(Locale) IXTSConfiguration#getTimeZonesProperty}
	 */
	@Override
	public String getTimeZonesProperty(Locale locale)
			throws XTSConfigurationException
	{
		return null;
	}
	
	/**
	 * Method that always returns null.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getCurrenciesProperty(Locale) IXTSConfiguration#getCurrenciesProperty}
	 */
	@Override
	public String getCurrenciesProperty(Locale locale)
			throws XTSConfigurationException
	{
		return null;
	}
	
	/**
	 * Method that always returns null.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getFontsProperty(Locale) IXTSConfiguration#getFontsProperty}
	 */
	@Override
	public String getFontsProperty(Locale locale)
			throws XTSConfigurationException
	{
		return null;
	}
	
	/**
	 * Method that always returns false.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#equals(IXTSConfiguration) IXTSConfiguration#equals}
	 */
	@Override
	public boolean equals(IXTSConfiguration config)
			throws XTSConfigurationException
	{
		// False even when comparing this object with itself. This overload applies only when the
		// argument's static type is IXTSConfiguration; Object.equals(Object) is unaffected and
		// still compares identity.
		return false;
	}
}
