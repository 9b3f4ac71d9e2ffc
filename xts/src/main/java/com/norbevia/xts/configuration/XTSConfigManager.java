package com.norbevia.xts.configuration;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.manager.AXTSManager;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;

import java.util.Locale;
import java.util.Properties;

import org.dom4j.Element;

/**
 * Class to manage the configuration of the Norbevia XTS Framework.
 *
 * @see IXTSConfiguration
 */

public class XTSConfigManager extends AXTSManager
{
	/**
	 * The identifier for this object
	 */
	private static final String m_identifier = "XTSConfigManager";

	/**
	 * Only 1 instance of this object is allowed
	 */
	private static final XTSConfigManager m_instance = new XTSConfigManager();

	/**
	 * Returns the 1 instance of this manager
	 * @return the 1 instance of this manager
	 */
	public static XTSConfigManager getInstance()
	{
		// Created eagerly during class initialization, so this never returns null.
		return m_instance;
	}

	/**
	 * Configuration object that we retrieve configuration information from
	 */
	private IXTSConfiguration m_config;

	/**
	 * Constructor - this singleton is instantiated at class initialization, anyway.
	 */
	private XTSConfigManager()
	{
		// Stays null until initialize runs. Every delegating method below dereferences it, so
		// calling them before initialize or after terminate throws NullPointerException.
		m_config = null;
	}

	/**
	 * Checks if the required dependencies are initialized so that this manager
	 * can be initialized. This manager does not need anything.
	 *
	 * @return always true
	 *
	 * @exception XTSException error while checking dependencies
	 */
	@Override
	protected boolean dependenciesCheck()
			throws XTSException
	{
		return true;
	}

	/**
     * Not supported; initialize(IXTSConfiguration) must be used instead.
     *
     * @exception XTSException error while initializing manager
     */
	@Override
	protected void initialize_Impl()
			throws XTSException
	{
		// This blocks the base-class initialize path, because only initialize(IXTSConfiguration)
		// sets m_config. It throws an unchecked exception, not XTSException.
		throw new UnsupportedOperationException("Please use initialize(IXTSConfiguration).");
	}

	/**
	 * Terminates the manager. This method assumes that uninitialized dependencies
	 * check has succeeded.
	 *
	 * @exception XTSException error while terminating manager
	 */
	@Override
	protected void terminate_Impl()
			throws XTSException
	{
		// Free the configuration object.
		m_config = null;
	}

	/**
	 * Retrieves the identifier of the object
	 *
	 * @return the identifier of the object
	 */
	@Override
	public String getIdentifier()
	{
		return m_identifier;
	}
	
	/**
	 * This API is called to supply the needed configuration
	 * implementation used for boot-strapping the XTS layer.
	 * You must call this before using the other APIs.
	 * A null configuration is replaced by the default configuration.
	 *
	 * @exception XTSException
	 *                  Dependencies check failed
	 */
	public void initialize(IXTSConfiguration config ) throws XTSException
	{
		// Check dependencies
		if (dependenciesCheck() == false)
		{
			// The manager identifier is passed as the single message argument.
			String[] arguments = new String[1];
			arguments[0] = getIdentifier();
			throw new XTSException("manager.depinitfailed", arguments);
		}
		
		// A null config is replaced here, so after initialize m_config is never null.
		if (config == null)
		{
			m_config = new XTSDefaultConfiguration();
		}
		else
		{
			m_config = config;
		}

		// All dependencies have initialized correctly. Flag that this instance
		// of the object has been initialized.
		m_bInitialized = true;

		// Log the initialization (level 3, bit 0)
		if(XTSTraceLoggerManager.getInstance().isEnabled[3][0])
		{
			// isEnabled is checked first so the logger is looked up only when tracing is on. The
			// lookup can still return null.
			IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(
				3, 0);
			if (logger != null)
			{
				logger.log(null, 0, getIdentifier(), null, null);
			}
		}
	}

	/**
	 * This is used to reset or reinitialize the XTS layer.
	 * It terminates the manager and initializes it again with the given configuration.
	 * 
	 */
	public void reinitialize(IXTSConfiguration config )
			throws XTSException
	{
		// Reset the initialization of this manager.
		terminate();

		// There are no dependencies, simply initialize the configuration
		// object.
		initialize(config);
	}

	/**
     * Retrieves the wrapped configuration object
     *
     * @return The configuration object
     */
    public IXTSConfiguration getConfiguration()
    {
    	// Null before initialize and after terminate.
    	return m_config;
    }

	/**
	 * This method calls the configured object getConfigInfo passing
	 * the caller's Locale.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getConfigInfo(Locale) IXTSConfiguration#getConfigInfo}
	 */
    public Element getConfigInfo(Locale locale)
    		throws XTSConfigurationException
	{
    	// Returns null when the default configuration is in use.
    	return m_config.getConfigInfo(locale);
	}

	/**
	 * This method calls the configured object getPhysicalPath
	 * for resolution of a relative path.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getPhysicalPath(String) IXTSConfiguration#getPhysicalPath}
	 */
	public String getPhysicalPath(String relativePath)
			throws XTSConfigurationException
	{
		return m_config.getPhysicalPath(relativePath);
	}

	/**
	 * This method calls the configured object to validate
	 * the content locale.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#validateContentLocale(Locale) IXTSConfiguration#validateContentLocale}
	 */
    public boolean validateContentLocale(Locale contentLocale)
    		throws XTSConfigurationException
    {
    	// A null locale is answered here, so implementations never receive null through this
    	// method.
    	if (contentLocale==null) return false;
    	return m_config.validateContentLocale(contentLocale);
    }

	/**
	 * This method calls the configured object to validate
	 * the product locale.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#validateProductLocale(Locale) IXTSConfiguration#validateProductLocale}
	 */
    public boolean validateProductLocale(Locale productLocale)
    		throws XTSConfigurationException
    {
    	// Same null rule as validateContentLocale: null gives false without consulting the
    	// configuration.
    	if (productLocale==null) return false;
    	return m_config.validateProductLocale(productLocale);
    }

	/**
	 * This method calls the configured object to map
	 * to a content locale if needed.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#mapContentLocale(Locale) IXTSConfiguration#mapContentLocale}
	 */
    public Locale mapContentLocale(Locale contentLocale)
    		throws XTSConfigurationException
    {
    	// Null in gives null out. The default configuration also returns null for any locale, so a
    	// null result alone does not show which case occurred.
    	if (contentLocale==null) return null;

    	return m_config.mapContentLocale(contentLocale);
    }

	/**
	 * This method calls the configured object to map the
	 * product locale as needed.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#mapProductLocale(Locale) IXTSConfiguration#mapProductLocale}
	 */
    public Locale mapProductLocale(Locale productLocale)
    		throws XTSConfigurationException
    {
    	// Same null rule as mapContentLocale.
    	if (productLocale==null) return null;
    	return m_config.mapProductLocale(productLocale);
    }


	/**
	 * This method calls the configured object to retrieve
	 * the server Locale.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getServerLocale() IXTSConfiguration#getServerLocale}
	 */
    public Locale getServerLocale()
    		throws XTSConfigurationException
    {
    	// No null guard here; the configuration decides the result. The default configuration
    	// returns the JVM default locale.
    	return m_config.getServerLocale();
    }


	/**
	 * This method calls the configured object to retrieve
	 * the component version.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getComponentVersion(String) IXTSConfiguration#getComponentVersion}
	 */
	public String getComponentVersion(String tag) 
			throws XTSConfigurationException
	{
		return m_config.getComponentVersion(tag);
	}
	

	/**
	 * This method calls the configured object to retrieve
	 * the property.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getProperty(String) IXTSConfiguration#getProperty}
	 */
	public String getProperty(String key) 
			throws XTSConfigurationException
	{
		// The default configuration returns null for every key.
		return m_config.getProperty(key);
	}

	/**
	 * This method gets all of the properties represented by this object.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getProperties() IXTSConfiguration#getProperties}
	 */
	public Properties getProperties()
		throws XTSConfigurationException
	{
		// May return null, as the default configuration does, so callers cannot assume a
		// Properties object.
		return m_config.getProperties();
	}
	/**
	 * This method calls the configured object to retrieve
	 * the productLocales property.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getProductLocalesProperty(Locale) IXTSConfiguration#getProductLocalesProperty}
	 */
	public String getProductLocalesProperty(Locale locale) 
		throws XTSConfigurationException
	{
		return m_config.getProductLocalesProperty(locale);
	}
	
	/**
	 * This method calls the configured object to retrieve
	 * the contentLocales property.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getContentLocalesProperty(Locale) IXTSConfiguration#getContentLocalesProperty}
	 */
	public String getContentLocalesProperty(Locale locale) 
			throws XTSConfigurationException
	{
		return m_config.getContentLocalesProperty(locale);
	}

	/**
	 * This method calls the configured object to retrieve
	 * the timeZones property.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getTimeZonesProperty(Locale) IXTSConfiguration#getTimeZonesProperty}
	 */
	public String getTimeZonesProperty(Locale locale) 
			throws XTSConfigurationException
	{
		return m_config.getTimeZonesProperty(locale);
	}

	/**
	 * This method calls the configured object to retrieve
	 * the currencies property.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getCurrenciesProperty(Locale) IXTSConfiguration#getCurrenciesProperty}
	 */
	public String getCurrenciesProperty(Locale locale) 
			throws XTSConfigurationException
	{
		return m_config.getCurrenciesProperty(locale);
	}

	/**
	 * This method calls the configured object to retrieve
	 * the fonts property.
	 * See
	 * {@link com.norbevia.xts.configuration.IXTSConfiguration#getFontsProperty(Locale) IXTSConfiguration#getFontsProperty}
	 */
	public String getFontsProperty(Locale locale) 
			throws XTSConfigurationException
	{
		return m_config.getFontsProperty(locale);
	}

}
