// Stand-in for outside code: the vendor's configuration API (com.norbevia.cclcfgapi) is not served
// by any registry. This is the ICCLConfiguration that CCLConfigurationFactory gives: settings from a
// java .properties file, lists from the JDK and ICU4J.
package com.norbevia.cclcfgapi;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A configuration read from a java .properties settings file (or none: then every value is null).
 * <p>Keys of the settings file:
 * <ul><li>any name: the value getValue/getValueElement give for it (e.g. serverLocale,
 *         serverTimeZoneID, internalDispatcher, contentManager, advancedSettings, temp)
 *     <li>{@code configuration.root}: the folder relative paths are resolved in; itself relative to
 *         the settings file's folder; default that folder, or the working folder without a file
 *     <li>{@code component.<name>.version}: what getComponentVersion(name) gives
 *     <li>{@code contentLocales}, {@code productLocales}: comma-separated locale ids; default the
 *         JDK's available locales (language, or language and country)
 *     <li>{@code currencies}: comma-separated ISO 4217 codes; default all the JDK knows
 *     <li>{@code timeZones}: comma-separated zone ids; default ICU's canonical location zones,
 *         named by location (e.g. "France Time") so that zones sharing an offset stay apart
 *     <li>{@code fonts}: comma-separated font family names; default the JDK's logical fonts
 * </ul>
 * The boolean arguments of getValue, getValueElement and map*Locale are accepted and not used.
 */
class SettingsFileConfiguration implements ICCLConfiguration
{
	private final String m_fileName;
	private final Properties m_settings = new Properties();
	private IOException m_loadError = null;

	SettingsFileConfiguration(String fileName)
	{
		m_fileName = fileName;
		if (fileName != null)
		{
			try (InputStream in = new FileInputStream(fileName))
			{
				m_settings.load(in);
			}
			catch (IOException e)
			{
				m_loadError = e;
			}
		}
	}

	String getFileName()
	{
		return m_fileName;
	}

	private void checkLoaded() throws CCLConfigurationException
	{
		if (m_loadError != null)
			throw new CCLConfigurationException("Cannot read settings file " + m_fileName, m_loadError);
	}

	@Override
	public String getValue(String name, boolean flag) throws CCLConfigurationException
	{
		checkLoaded();
		return name == null ? null : m_settings.getProperty(name);
	}

	@Override
	public Element getValueElement(String name, boolean flag) throws CCLConfigurationException
	{
		String value = getValue(name, flag);
		if (value == null)
			return null;
		Element element = DocumentHelper.createElement(name);
		element.setText(value);
		return element;
	}

	@Override
	public String resolveEffectivePath(String path) throws IOException
	{
		if (m_loadError != null)
			throw m_loadError;
		if (path == null)
			throw new IOException("No path to resolve");
		File file = new File(path);
		if (!file.isAbsolute())
			file = new File(getRoot(), path);
		return file.getCanonicalPath();
	}

	private File getRoot()
	{
		File folder = m_fileName == null ? new File(System.getProperty("user.dir"))
				: new File(m_fileName).getAbsoluteFile().getParentFile();
		String root = m_settings.getProperty("configuration.root");
		if (root == null || root.trim().length() == 0)
			return folder;
		File rootFile = new File(root.trim());
		return rootFile.isAbsolute() ? rootFile : new File(folder, root.trim());
	}

	@Override
	public boolean validateContentLocale(String locale) throws CCLConfigurationException
	{
		return getLocaleIds("contentLocales").contains(normalize(locale));
	}

	@Override
	public boolean validateProductLocale(String locale) throws CCLConfigurationException
	{
		return getLocaleIds("productLocales").contains(normalize(locale));
	}

	@Override
	public String mapContentLocale(String locale, boolean flag) throws CCLConfigurationException
	{
		return mapLocale(getLocaleIds("contentLocales"), locale);
	}

	@Override
	public String mapProductLocale(String locale, boolean flag) throws CCLConfigurationException
	{
		return mapLocale(getLocaleIds("productLocales"), locale);
	}

	/**
	 * The id itself when supported, else its language alone, else the first supported id of the
	 * same language, else null.
	 */
	private static String mapLocale(TreeSet ids, String locale)
	{
		String id = normalize(locale);
		if (id == null)
			return null;
		if (ids.contains(id))
			return id;
		int idx = id.indexOf('-');
		String language = idx == -1 ? id : id.substring(0, idx);
		if (ids.contains(language))
			return language;
		for (Iterator it = ids.iterator(); it.hasNext();)
		{
			String candidate = (String)it.next();
			if (candidate.startsWith(language + "-"))
				return candidate;
		}
		return null;
	}

	@Override
	public String getComponentVersion(String name) throws CCLConfigurationException
	{
		return getValue("component." + name + ".version", false);
	}

	@Override
	public List getFonts(String locale) throws CCLConfigurationException
	{
		List fonts = getList("fonts");
		if (fonts == null)
		{
			fonts = new ArrayList();
			fonts.add(Font.DIALOG);
			fonts.add(Font.DIALOG_INPUT);
			fonts.add(Font.MONOSPACED);
			fonts.add(Font.SANS_SERIF);
			fonts.add(Font.SERIF);
		}
		return fonts;
	}

	@Override
	public Map getCurrencies(String locale) throws CCLConfigurationException
	{
		Locale display = toLocale(locale);
		List codes = getList("currencies");
		if (codes == null)
		{
			codes = new ArrayList();
			for (Iterator it = Currency.getAvailableCurrencies().iterator(); it.hasNext();)
				codes.add(((Currency)it.next()).getCurrencyCode());
		}
		Map map = new TreeMap();
		for (Iterator it = codes.iterator(); it.hasNext();)
		{
			String code = (String)it.next();
			try
			{
				map.put(code, Currency.getInstance(code).getDisplayName(display));
			}
			catch (IllegalArgumentException e)
			{
				throw new CCLConfigurationException("Unknown currency code " + code, e);
			}
		}
		return map;
	}

	@Override
	public Map getContentLocaleList(String locale) throws CCLConfigurationException
	{
		return localeNames(getLocaleIds("contentLocales"), toLocale(locale));
	}

	@Override
	public Map getProductLocaleList(String locale) throws CCLConfigurationException
	{
		return localeNames(getLocaleIds("productLocales"), toLocale(locale));
	}

	@Override
	public Map getTimeZones(String locale) throws CCLConfigurationException
	{
		Locale display = toLocale(locale);
		List ids = getList("timeZones");
		if (ids == null)
			ids = new ArrayList(com.ibm.icu.util.TimeZone.getAvailableIDs(
					com.ibm.icu.util.TimeZone.SystemTimeZoneType.CANONICAL_LOCATION, null, null));
		Map map = new TreeMap();
		for (Iterator it = ids.iterator(); it.hasNext();)
		{
			String id = (String)it.next();
			map.put(id, com.ibm.icu.util.TimeZone.getTimeZone(id).getDisplayName(false,
					com.ibm.icu.util.TimeZone.GENERIC_LOCATION, display));
		}
		return map;
	}

	/** A comma-separated setting as a list of trimmed non-empty items, or null when it is not set. */
	private List getList(String key) throws CCLConfigurationException
	{
		String value = getValue(key, false);
		if (value == null)
			return null;
		List list = new ArrayList();
		String[] items = value.split(",");
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].trim().length() > 0)
				list.add(items[i].trim());
		}
		return list;
	}

	private TreeSet getLocaleIds(String key) throws CCLConfigurationException
	{
		TreeSet ids = new TreeSet();
		List list = getList(key);
		if (list != null)
		{
			for (Iterator it = list.iterator(); it.hasNext();)
				ids.add(normalize((String)it.next()));
		}
		else
		{
			Locale[] locales = Locale.getAvailableLocales();
			for (int i = 0; i < locales.length; i++)
			{
				String id = normalize(locales[i]);
				if (id != null)
					ids.add(id);
			}
		}
		return ids;
	}

	private static Map localeNames(TreeSet ids, Locale display)
	{
		Map map = new TreeMap();
		for (Iterator it = ids.iterator(); it.hasNext();)
		{
			String id = (String)it.next();
			map.put(id, toLocale(id).getDisplayName(display));
		}
		return map;
	}

	/** "en-us" style id of a JDK locale; null for the root locale. */
	private static String normalize(Locale locale)
	{
		String language = locale.getLanguage();
		if (language.length() == 0)
			return null;
		String country = locale.getCountry();
		return country.length() == 0 ? language : language + "-" + country.toLowerCase(Locale.ROOT);
	}

	/** "en-us" style id of a locale text, '_' read as '-'; null for null or blank text. */
	private static String normalize(String locale)
	{
		if (locale == null || locale.trim().length() == 0)
			return null;
		return locale.trim().replace('_', '-').toLowerCase(Locale.ROOT);
	}

	/** The locale of an id, split at the first '-'; the default locale for null. */
	private static Locale toLocale(String id)
	{
		id = normalize(id);
		if (id == null)
			return Locale.getDefault();
		int idx = id.indexOf('-');
		if (idx == -1)
			return new Locale(id);
		return new Locale(id.substring(0, idx), id.substring(idx + 1));
	}
}
