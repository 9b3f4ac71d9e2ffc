package com.norbevia.xts.baltic.configuration;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.i18n.CollationKey;
import com.norbevia.i18n.Collator;
import com.norbevia.i18n.TimeZone;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.configuration.IXTSConfiguration;
import com.norbevia.xts.configuration.XTSConfigurationException;
import com.norbevia.xts.util.LocaleUtils;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * This class is an XTS implementation of the IXTSConfiguration interface
 * backed by an ICCLConfiguration object.
 *
 */
public class CCLConfig implements IXTSConfiguration
{
	//these are the configuration keys read through ICCLConfiguration:
	private static final String SERVER_LOCALE = "serverLocale";
	private static final String SERVER_TIMEZONEID = "serverTimeZoneID";
	private static final String DISP_PROP = "internalDispatcher";
	private static final String CM_PROP = "contentManager";
	private static final String ADVANCED_SETTINGS = "advancedSettings";

	//these are the property name keys in the Properties returned by getProperties():
	private static final String DISP_HOST = "dispatcher.host";
	private static final String DISP_PORT = "dispatcher.port";
	private static final String DISP_PATH = "dispatcher.url";
	private static final String DISP_SECURE = "dispatcher.secure";
	private static final String CM_HOST = "cm.host";
	private static final String CM_PORT = "cm.port";
	private static final String CM_PATH = "cm.url";
	private static final String CM_SECURE = "cm.secure";

	/**
	 * The CCLConfiguration object for getting configuration info
	 */
	private ICCLConfiguration m_oConfig = null;

	//cached values, also used by IXTSConfiguration.equals()
	private String m_sServerLocale = null;
	private String m_sServerTimeZoneID = null;
	private String m_sDispProp = null;
	private String m_sCMProp = null;

	//pseudo properties from the "advancedSettings" configuration value
	private Properties m_advancedSettings = new Properties();

	/**
	 * Constructor.
	 * @param config The CCLConfiguration object
	 */
	public CCLConfig(ICCLConfiguration config)
	{
		m_oConfig = config;

		try
		{
			// The four values below are read once and cached. A missing value is stored as null
			// instead of failing construction.
			m_sServerLocale = m_oConfig.getValue(SERVER_LOCALE, false);
		}
		catch (CCLConfigurationException e)
		{
			//it is ok if this one is missing
			m_sServerLocale = null;
		}

		try
		{
			m_sServerTimeZoneID = m_oConfig.getValue(SERVER_TIMEZONEID, false);
		}
		catch (CCLConfigurationException e)
		{
			//it is ok if this one is missing
			m_sServerTimeZoneID = null;
		}

		try
		{
			m_sDispProp = m_oConfig.getValue(DISP_PROP, true);
		}
		catch (CCLConfigurationException e)
		{
			//it is ok if this one is missing
			m_sDispProp = null;
		}

		try
		{
			m_sCMProp = m_oConfig.getValue(CM_PROP, true);
		}
		catch (CCLConfigurationException e)
		{
			//it is ok if this one is missing
			m_sCMProp = null;
		}

		//advancedSettings is different; it is a stringOfXML,
		//and it is optional
		try
		{
			Element advancedSettingsElement = m_oConfig.getValueElement(ADVANCED_SETTINGS, true);
			if (advancedSettingsElement != null)
			{
				String settings = advancedSettingsElement.getText();
				if (settings != null)
				{
					StringReader resultReader = new StringReader(settings);
					// The reader is acquired outside the try. If acquire fails there is nothing to
					// return to the pool, and the XTSException is handled below.
					AXTSPoolObject reader = XTSSAXReaderPool.getInstance().acquire();
					try
					{
						Element settingsElement =
								((SAXReader)reader.get()).read(resultReader).getRootElement();

						// Only direct "setting" children of the root are read. Any other elements
						// are ignored.
						for (Iterator it = settingsElement.elementIterator("setting"); it.hasNext();)
						{
							Element settingElement = (Element)it.next();
							String name = settingElement.attributeValue("name");
							String value = settingElement.getText();
							// A setting without a name attribute is skipped. For a repeated name,
							// the later value replaces the earlier one.
							if (name != null)
							{
								m_advancedSettings.put(name, value);
							}
						}
					}
					finally
					{
						// The pooled reader goes back to the pool whether or not parsing
						// succeeded.
						XTSSAXReaderPool.getInstance().put(reader);
					}
				}
			}
		}
		catch (XTSException e)
		{
			// Any failure discards all settings read so far, so partial advanced settings are
			// never kept.
			m_advancedSettings.clear();
		}
		catch (DocumentException e)
		{
			m_advancedSettings.clear();
		}
		catch (CCLConfigurationException e)
		{
			m_advancedSettings.clear();
		}
	}

	/**
	 * Orders the entries of a map by the collated display name in each entry's value, for the
	 * given locale. The result is keyed by CollationKey and holds the original Map.Entry objects
	 * as values, so callers iterate values() to get id/name pairs in display order. Two entries
	 * whose names give equal collation keys share one key, and only the later entry is kept.
	 */
	private Map sort(Locale locale, Map map)
	{
		Collator collator = new Collator(locale);
		TreeMap sortedMap = new TreeMap();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry pair = (Map.Entry)it.next();
			String name = (String)pair.getValue();
			CollationKey key = collator.getCollationKey(name);
			// The entry itself is stored so that the id (key) and display name (value) both
			// survive the re-keying.
			sortedMap.put(key, pair);
		}
		return sortedMap;
	}

	/**
	 * Builds the locale and time zone configuration info for this server.
	 *
	 * @param locale The locale for the results
	 *
	 * @return An XML document containing the config info for this server.
	 *
	 * @throws XTSConfigurationException
	 */
	@Override
	public Element getConfigInfo(Locale locale) throws XTSConfigurationException
	{
		try
		{
			Element configInfo = DocumentHelper.createElement("config");

			Element paramElem = DocumentHelper.createElement("param");
			paramElem.addAttribute("name", "locale");
			configInfo.add(paramElem);

			String sServerLocale = m_sServerLocale;
			// Without a configured server locale, the locale param holds only the content and
			// product lists.
			if (sServerLocale != null)
			{
				Element ele = DocumentHelper.createElement("locale");
				ele.addAttribute("type", "serverLocale");

				Element id = DocumentHelper.createElement("id");
				id.addText(sServerLocale);
				ele.add(id);

				String lang = "";
				String country = "";
				// The locale id is split at its first '-' only. For example, "en-us" gives
				// language "en" and country "us", while "zh-Hant-TW" gives language "zh" and
				// country "Hant-TW".
				int idx = sServerLocale.indexOf('-');
				if (idx == -1)
					lang = sServerLocale;
				else
				{
					lang = sServerLocale.substring(0, idx);
					country = sServerLocale.substring(idx+1);
				}
				Locale sl = new Locale(lang, country);

				Element name = DocumentHelper.createElement("displayName");
				String slDisplayName = sl.getDisplayName(locale);
				if (slDisplayName != null)
					name.addText(slDisplayName);
				ele.add(name);

				paramElem.add(ele);
			}

			// Content and product locales go into the same "locale" param after the server locale.
			// Their type attribute tells them apart, and each group is sorted by display name.
			addContentLocalesElement(locale, paramElem);
			addProductLocalesElement(locale, paramElem);

			//timezone
			paramElem = DocumentHelper.createElement("param");
			paramElem.addAttribute("name", "timezone");
			configInfo.add(paramElem);

			String sServerTimeZone = m_sServerTimeZoneID;
			// Without a configured time zone, the timezone param holds only the list of zones.
			if (sServerTimeZone != null)
			{
				Element ele = DocumentHelper.createElement("timezone");
				ele.addAttribute("type", "serverTimeZone");

				Element id = DocumentHelper.createElement("id");
				id.addText(sServerTimeZone);
				ele.add(id);

				TimeZone tz = new TimeZone(sServerTimeZone);

				Element name = DocumentHelper.createElement("displayName");
				String tzDisplayName = tz.getDisplayName(locale);
				if (tzDisplayName != null)
					name.addText(tzDisplayName);
				ele.add(name);

				paramElem.add(ele);
			}

			addTimeZonesElement(locale, paramElem);

			return configInfo;
		}
		catch (CCLConfigurationException e)
		{
			throw new XTSConfigurationException("cclconfig.getinfofailed", e);
		}
	}

	/**
	 * Gets the physical path associated with the given logical path. If the path
	 * cannot be resolved, an exception will be thrown.
	 *
	 * @param path The configured logical path.
	 *
	 * @return String containing the physical path associated with <code>path</code>.
	 */
	@Override
	public String getPhysicalPath(String path) throws XTSConfigurationException
	{
		try
		{
			// Every exception, including runtime ones, is wrapped with the requested path as the
			// message argument.
			return m_oConfig.resolveEffectivePath(path);
		}
		catch (Exception e)
		{
			String[] args = {path};

			throw new XTSConfigurationException("cclconfig.getpathfailed", args, e);
		}
	}

	/**
	 * Validates whether the specified locale is a valid Content locale.
	 *
	 * @param locale The locale to validate.
	 *
	 * @return TRUE the specified locale is installed.
	 * @return FALSE the specified locale is not installed.
	 */
	@Override
	public boolean validateContentLocale(Locale locale) throws XTSConfigurationException
	{
		try
		{
			return m_oConfig.validateContentLocale(LocaleUtils.toNormalizedString(locale));
		}
		catch (CCLConfigurationException e)
		{
			String[] args = {LocaleUtils.toNormalizedString(locale)};

			throw new XTSConfigurationException("cclconfig.validateContentLocale", args, e);
		}
	}

	/**
	 * Validates whether the specified locale is a valid Product locale.
	 *
	 * @param locale The locale to validate.
	 *
	 * @return TRUE the specified locale is installed.
	 * @return FALSE the specified locale is not installed.
	 */
	@Override
	public boolean validateProductLocale(Locale locale) throws XTSConfigurationException
	{
		try
		{
			return m_oConfig.validateProductLocale(LocaleUtils.toNormalizedString(locale));
		}
		catch (CCLConfigurationException e)
		{
			String[] args = {LocaleUtils.toNormalizedString(locale)};

			throw new XTSConfigurationException("cclconfig.validateProductLocale", args, e);
		}
	}

	/**
	 * Maps an IETF Locale to a supported Content Locale.
	 *
	 * @param locale The IETF locale to map.
	 *
	 * @return Supported Content locale, or null if it cannot be mapped.
	 */
	@Override
	public Locale mapContentLocale(Locale locale) throws XTSConfigurationException
	{
		try
		{
			String ret =
					m_oConfig.mapContentLocale(LocaleUtils.toNormalizedString(locale), false);
			return LocaleUtils.toLocale(ret);
		}
		catch (CCLConfigurationException e)
		{
			// A mapping failure is reported as null rather than as an exception.
			return null;
		}
	}

	/**
	 * Maps an IETF Locale to a supported Product Locale.
	 *
	 * @param locale The IETF locale to map.
	 *
	 * @return Supported Product locale, or null if it cannot be mapped.
	 */
	@Override
	public Locale mapProductLocale(Locale locale) throws XTSConfigurationException
	{
		try
		{
			String ret =
					m_oConfig.mapProductLocale(LocaleUtils.toNormalizedString(locale), false);
			return LocaleUtils.toLocale(ret);
		}
		catch (CCLConfigurationException e)
		{
			// A mapping failure is reported as null rather than as an exception.
			return null;
		}
	}

	/**
	 * Gets the server locale.
	 *
	 * @return An IETF Locale which represents the server's locale.
	 */
	@Override
	public Locale getServerLocale() throws XTSConfigurationException
	{
		// The cached string is null when no server locale was configured.
		return LocaleUtils.toLocale(m_sServerLocale);
	}

	/**
	 * Gets the internal version number for the specified component.
	 */
	@Override
	public String getComponentVersion(String name) throws XTSConfigurationException
	{
		try
		{
			return m_oConfig.getComponentVersion(name);
		}
		catch (CCLConfigurationException e)
		{
			String[] args = {name};

			throw new XTSConfigurationException("cclconfig.getComponentVersion", args, e);
		}
	}

	/**
	 * Gets the value of the named property.
	 */
	@Override
	public String getProperty(String name) throws XTSConfigurationException
	{
		// Advanced settings win over a configuration value of the same name. The configuration is
		// only consulted when no setting with this name exists.
		String value = m_advancedSettings.getProperty(name);
		if (value != null)
		{
			return value;
		}

		try
		{
			// An unknown or failing name is reported with the name as the message argument, not
			// returned as null.
			return m_oConfig.getValue(name, true);
		}
		catch (CCLConfigurationException e)
		{
			String[] args = {name};

			throw new XTSConfigurationException("cclconfig.getpropfailed", args, e);
		}
	}

	/**
	 * Gets the list of Product Locales.
	 */
	@Override
	public String getProductLocalesProperty(Locale locale) throws XTSConfigurationException
	{
		try
		{
			Element paramElem = DocumentHelper.createElement("property");
			paramElem.addAttribute("name", "productLocales");

			addProductLocalesElement(locale, paramElem);

			return paramElem.asXML();
		}
		catch (CCLConfigurationException e)
		{
			String[] args = {"productLocales"};

			throw new XTSConfigurationException("cclconfig.getpropfailed", args, e);
		}
	}

	/**
	 * Gets the list of Content Locales.
	 */
	@Override
	public String getContentLocalesProperty(Locale locale) throws XTSConfigurationException
	{
		try
		{
			Element paramElem = DocumentHelper.createElement("property");
			paramElem.addAttribute("name", "contentLocales");

			addContentLocalesElement(locale, paramElem);

			return paramElem.asXML();
		}
		catch (CCLConfigurationException e)
		{
			String[] args = {"contentLocales"};

			throw new XTSConfigurationException("cclconfig.getpropfailed", args, e);
		}
	}

	/**
	 * Gets the list of Time Zones.
	 */
	@Override
	public String getTimeZonesProperty(Locale locale) throws XTSConfigurationException
	{
		try
		{
			Element paramElem = DocumentHelper.createElement("property");
			paramElem.addAttribute("name", "timeZones");

			addTimeZonesElement(locale, paramElem);

			return paramElem.asXML();
		}
		catch (CCLConfigurationException e)
		{
			String[] args = {"timeZones"};

			throw new XTSConfigurationException("cclconfig.getpropfailed", args, e);
		}
	}

	/**
	 * Gets the list of installed fonts.
	 */
	@Override
	public String getFontsProperty(Locale locale) throws XTSConfigurationException
	{
		try
		{
			Element paramElem = DocumentHelper.createElement("property");
			paramElem.addAttribute("name", "fonts");

			// A null list produces an empty "fonts" property element. Each list item is cast to
			// String.
			List flist = m_oConfig.getFonts(LocaleUtils.toNormalizedString(locale));
			if (flist != null)
			{
				for (Iterator it = flist.iterator(); it.hasNext();)
				{
					Element ele = DocumentHelper.createElement("font");

					Element id = DocumentHelper.createElement("id");
					id.addText((String)it.next());
					ele.add(id);

					paramElem.add(ele);
				}
			}

			return paramElem.asXML();
		}
		catch (CCLConfigurationException e)
		{
			String[] args = {"fonts"};

			throw new XTSConfigurationException("cclconfig.getpropfailed", args, e);
		}
	}

	/**
	 * Gets the list of installed currencies.
	 */
	@Override
	public String getCurrenciesProperty(Locale locale) throws XTSConfigurationException
	{
		try
		{
			Element paramElem = DocumentHelper.createElement("property");
			paramElem.addAttribute("name", "currencies");

			Map cmap = m_oConfig.getCurrencies(LocaleUtils.toNormalizedString(locale));
			if (cmap != null)
			{
				// Currencies are ordered by their collated display names in the requested locale.
				Map sortedMap = sort(locale, cmap);
				for (Iterator it = sortedMap.values().iterator(); it.hasNext();)
				{
					Map.Entry pair = (Map.Entry)it.next();
					Element ele = DocumentHelper.createElement("currency");

					Element id = DocumentHelper.createElement("id");
					id.addText((String)pair.getKey());
					ele.add(id);

					Element name = DocumentHelper.createElement("displayName");
					String value = (String)pair.getValue();
					if (value != null)
						name.addText(value);
					ele.add(name);

					paramElem.add(ele);
				}
			}

			return paramElem.asXML();
		}
		catch (CCLConfigurationException e)
		{
			String[] args = {"currencies"};

			throw new XTSConfigurationException("cclconfig.getpropfailed", args, e);
		}
	}

	/**
	 * Gets the mapping of configured properties.
	 */
	@Override
	public Properties getProperties() throws XTSConfigurationException
	{
		// Advanced settings are passed as defaults, not copied in. The dispatcher and cm keys set
		// below therefore take precedence over advanced settings of the same name.
		Properties prop = new Properties(m_advancedSettings);

		String dispProp = m_sDispProp;
		// An empty or missing dispatcher URL adds no dispatcher.* keys at all, rather than empty
		// values.
		if (dispProp != null && dispProp.length() > 0)
		{
			URL disp = null;
			try
			{
				disp = new URL(dispProp);
			}
			catch (MalformedURLException e)
			{
				String[] args = {dispProp, DISP_PROP};

				throw new XTSConfigurationException("property.malformedURL", args, e);
			}

			prop.setProperty(DISP_HOST, disp.getHost());
			// URL.getPort() returns -1 when the URL has no explicit port, so this key can hold
			// "-1". The default port is not substituted.
			prop.setProperty(DISP_PORT, Integer.toString(disp.getPort()));
			prop.setProperty(DISP_PATH, disp.getPath());
			// java.net.URL stores the protocol in lower case, so an "HTTPS" URL also counts as
			// secure. Every other protocol gives "false".
			if (disp.getProtocol().equals("https"))
				prop.setProperty(DISP_SECURE, "true");
			else
				prop.setProperty(DISP_SECURE, "false");
		}

		String cmProp = m_sCMProp;
		if (cmProp != null && cmProp.length() > 0)
		{
			URL cm = null;
			try
			{
				cm = new URL(cmProp);
			}
			catch (MalformedURLException e)
			{
				String[] args = {cmProp, CM_PROP};

				throw new XTSConfigurationException("property.malformedURL", args, e);
			}

			prop.setProperty(CM_HOST, cm.getHost());
			// Same rules as the dispatcher URL: the port is "-1" when none is given, and only
			// https is secure.
			prop.setProperty(CM_PORT, Integer.toString(cm.getPort()));
			prop.setProperty(CM_PATH, cm.getPath());
			if (cm.getProtocol().equals("https"))
				prop.setProperty(CM_SECURE, "true");
			else
				prop.setProperty(CM_SECURE, "false");
		}

		return prop;
	}

	/**
	 * Tests equivalence with another instance of an IXTSConfiguration-like class.
	 */
	@Override
	public boolean equals(IXTSConfiguration config) throws XTSConfigurationException
	{
		// This overloads equals for IXTSConfiguration and does not override Object.equals. Only
		// the four cached values are compared. Advanced settings and the wrapped ICCLConfiguration
		// play no part.
		if (config != null && config instanceof CCLConfig)
		{
			CCLConfig newConfig = (CCLConfig)config;

			// A value that is null on either side makes the result false. Two instances that both
			// lack a value never compare equal.
			if (m_sServerLocale != null && newConfig.m_sServerLocale != null &&
				m_sServerLocale.equals(newConfig.m_sServerLocale))
			{
				if (m_sServerTimeZoneID != null && newConfig.m_sServerTimeZoneID != null &&
					m_sServerTimeZoneID.equals(newConfig.m_sServerTimeZoneID))
				{
					if (m_sDispProp != null && newConfig.m_sDispProp != null &&
						m_sDispProp.equals(newConfig.m_sDispProp))
					{
						if (m_sCMProp != null && newConfig.m_sCMProp != null &&
							m_sCMProp.equals(newConfig.m_sCMProp))
						{
							return true;
						}
						else
							return false;
					}
					else
						return false;
				}
				else
					return false;
			}
			else
				return false;
		}
		else
			return false;
	}

	private void addContentLocalesElement(Locale locale, Element paramElem)
		throws CCLConfigurationException
	{
		Map clmap = m_oConfig.getContentLocaleList(LocaleUtils.toNormalizedString(locale));
		if (clmap != null)
		{
			Map sortedMap = sort(locale, clmap);
			for (Iterator it = sortedMap.values().iterator(); it.hasNext();)
			{
				Map.Entry pair = (Map.Entry)it.next();
				Element ele = DocumentHelper.createElement("locale");
				ele.addAttribute("type", "contentLocale");

				Element id = DocumentHelper.createElement("id");
				id.addText((String)pair.getKey());
				ele.add(id);

				Element name = DocumentHelper.createElement("displayName");
				String value = (String)pair.getValue();
				if (value != null)
					name.addText(value);
				ele.add(name);

				paramElem.add(ele);
			}
		}
	}

	private void addProductLocalesElement(Locale locale, Element paramElem)
		throws CCLConfigurationException
	{
		Map plmap = m_oConfig.getProductLocaleList(LocaleUtils.toNormalizedString(locale));
		if (plmap != null)
		{
			Map sortedMap = sort(locale, plmap);
			for (Iterator it = sortedMap.values().iterator(); it.hasNext();)
			{
				Map.Entry pair = (Map.Entry)it.next();
				Element ele = DocumentHelper.createElement("locale");
				ele.addAttribute("type", "productLocale");

				Element id = DocumentHelper.createElement("id");
				id.addText((String)pair.getKey());
				ele.add(id);

				Element name = DocumentHelper.createElement("displayName");
				String value = (String)pair.getValue();
				if (value != null)
					name.addText(value);
				ele.add(name);

				paramElem.add(ele);
			}
		}
	}

	private void addTimeZonesElement(Locale locale, Element paramElem)
		throws CCLConfigurationException
	{
		Map tzmap = m_oConfig.getTimeZones(LocaleUtils.toNormalizedString(locale));
		if (tzmap != null)
		{
			// Time zones are not collated. They appear in whatever order the returned map
			// iterates.
			for (Iterator it = tzmap.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry pair = (Map.Entry)it.next();
				Element ele = DocumentHelper.createElement("timezone");

				Element id = DocumentHelper.createElement("id");
				id.addText((String)pair.getKey());
				ele.add(id);

				Element name = DocumentHelper.createElement("displayName");
				String value = (String)pair.getValue();
				if (value != null)
					name.addText(value);
				ele.add(name);

				paramElem.add(ele);
			}
		}
	}
}
