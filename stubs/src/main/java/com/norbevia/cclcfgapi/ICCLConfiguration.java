// Stand-in for outside code: the vendor's configuration API (com.norbevia.cclcfgapi) is not served
// by any registry. The members are those baltic/configuration/CCLConfig and
// request/XTSDispatcherResourceReader call; CCLConfigurationFactory gives the implementation.
package com.norbevia.cclcfgapi;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * The server configuration. Locale arguments and ids are normalized ids: lower-case language,
 * or language and country joined by '-', e.g. "en" or "en-us". Maps go from id to display name.
 */
public interface ICCLConfiguration
{
	/** The value of a setting, or null when it is not set. */
	String getValue(String name, boolean flag) throws CCLConfigurationException;

	/** A setting as an element named after it whose text is the value, or null when it is not set. */
	Element getValueElement(String name, boolean flag) throws CCLConfigurationException;

	/** The absolute path of a file path, a relative one taken from the configuration root. */
	String resolveEffectivePath(String path) throws IOException;

	boolean validateContentLocale(String locale) throws CCLConfigurationException;

	boolean validateProductLocale(String locale) throws CCLConfigurationException;

	/** The supported content locale that serves a locale, or null. */
	String mapContentLocale(String locale, boolean flag) throws CCLConfigurationException;

	/** The supported product locale that serves a locale, or null. */
	String mapProductLocale(String locale, boolean flag) throws CCLConfigurationException;

	/** The version of an installed component, or null when it is not known. */
	String getComponentVersion(String name) throws CCLConfigurationException;

	/** Font family names (String). */
	List getFonts(String locale) throws CCLConfigurationException;

	/** Currency code to currency name in the given locale. */
	Map getCurrencies(String locale) throws CCLConfigurationException;

	/** Content locale id to locale name in the given locale. */
	Map getContentLocaleList(String locale) throws CCLConfigurationException;

	/** Product locale id to locale name in the given locale. */
	Map getProductLocaleList(String locale) throws CCLConfigurationException;

	/** Time zone id to time zone name in the given locale. */
	Map getTimeZones(String locale) throws CCLConfigurationException;
}
