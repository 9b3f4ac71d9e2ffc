package com.norbevia.xts.configinfo;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.AXTSFastCacheObject;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.configuration.XTSConfigurationException;
import com.norbevia.xts.properties.PropertiesManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class implements the IXTSCacheConfigInfo that holds specific information from the
 * IBM Norbevia Configuration manager.
 */
public class XTSConfigInfo extends AXTSFastCacheObject implements IXTSCacheConfigInfo
{
	/**
	 * The identifier for this cache object
	 */
	private static final String IDENTIFIER = "configInfo";

	/**
     * Prefix of the properties listing the properties to prefetch
     */
    private static final String PROPERTIES_PREFETCH = "properties.config.prefetch.";

	/**
	 * Name of the root element of the configuration properties
	 */
	private static final String ELEM_CONFIGPROPS = "configProps";
	
	/**
	 * Cached configuration information
	 */
	private Element m_oConfigEle = null;

	/**
	 * Cached configuration properties
	 */
	private Element m_oConfigPropsEle = null;
	
	/**
	 * Retrieves the identifier of the object (configInfo)
	 *
	 * @return the identifier
	 */
	@Override
	public String getIdentifier()
	{
		return XTSConfigInfo.IDENTIFIER;
	}	

	/**
	 * Initializes this class by reading the configuration information and
	 * building the configuration properties element.
	 *
	 * @param env the XTS environment
	 * @param properties a map of included configProperties
	 *
	 * @throws XTSCacheException exception while trying to load the information or
	 * preprocess XML structures
	 */	
	@Override
	protected void initialize_Impl(XTSEnvironment env, Map properties)
		throws XTSCacheException
	{
		try
		{
			// Fetched once per cache object. The factory keys objects by locale, so each locale
			// keeps its own element. With XTSDefaultConfiguration this is null.
			m_oConfigEle = XTSConfigManager.getInstance().getConfigInfo(env.getLocale());

			// Built from PropertiesManager only, not from the locale, so every locale's object
			// holds an equal but separate configProps tree.
			m_oConfigPropsEle = createConfigPropsElement();
		}
		catch (XTSConfigurationException e)
		{
			// Both failure kinds map to the same message key, and the original exception is kept
			// as the cause.
			throw new XTSCacheException("configinfo.initfailed", e);
		}
		catch (DocumentException e)
		{
			throw new XTSCacheException("configinfo.initfailed", e);
		}
	}

	/** 
	 * This method creates the configProps element from the Java Property params
	 *
	 * @exception DocumentException
     *				document did not parse for property XML creation
	 *
	 * @return  Returns the XML Element for the configuration properties.
	 *
	 *  This has the form:
	 *
	 *  <configProps>
	 *  	<param name="...">
	 *  		<property name="...">value</property>
	 *		</param>
     *  </configProps>
	 */
	@SuppressWarnings("unchecked")
	private Element createConfigPropsElement() throws DocumentException
	{
		StringBuffer configXML = new StringBuffer();
		configXML.append("<");
		configXML.append(ELEM_CONFIGPROPS);
		configXML.append(">");
		
		// Keys are expected to start with the prefix, because its length is cut off below. For
		// example, "properties.config.prefetch.fonts" becomes the param name "fonts".
		HashMap<String, String> prefetchMap = PropertiesManager.getInstance().getPropertiesMap(PROPERTIES_PREFETCH);
		
		// Each prefetch property becomes a param named after the rest of its key,
		// holding the comma-separated properties it lists.
		
		String key = null;
		Map.Entry pair = null;

		// HashMap order is unspecified, so the order of param elements can differ between runs.
		Iterator it = prefetchMap.entrySet().iterator();
		while (it.hasNext())
		{
			pair = (Map.Entry)it.next();
			key = (String) pair.getKey();
			configXML.append("<param name=\"");
			configXML.append(key.substring(PROPERTIES_PREFETCH.length()));
			configXML.append("\">");
			
			String value = (String) pair.getValue();
			if (value != null)
			{
				value = value.trim();
				// A null or blank value still produces an empty param element; the param is never
				// omitted.
				if (value.length() > 0)
				{
					// Tokens are trimmed and blank ones are skipped. For example, " a , ,b" yields
					// properties "a" and "b".
					StringTokenizer st = new StringTokenizer(value, ",");
					
					while (st.hasMoreTokens())
					{
						String prop = st.nextToken();
						if (prop != null)
						{
							prop = prop.trim();
							if (prop.length() > 0)
							{
								appendParameters(configXML, prop);
							}		
						}
					}		
				}			
			}
			configXML.append("</param>");
		}
		
		configXML.append("</");
		configXML.append(ELEM_CONFIGPROPS);
		configXML.append(">");
		
		// Names and values are appended unescaped, so they must be valid XML text. Otherwise
		// parseText throws DocumentException, which is reported as configinfo.initfailed.
		Element configPropsEle = DocumentHelper.parseText(configXML.toString()).getRootElement();
		// Detached so the element has no owning document and can be added into another tree.
		configPropsEle.detach();

		return configPropsEle;
	}	
	
	/**
	 * The method writes out a property element with the value of the given XTS property
	 * 
	 * @param configXML the XML being built
	 * @param prop the property name
	 */
	private void appendParameters(StringBuffer configXML, String prop)
	{
		configXML.append("<property name=\"");
		configXML.append(prop);
		configXML.append("\">");
		
		String propertyValue = PropertiesManager.getInstance().getProperty(prop);
		if (propertyValue == null)
		{
			// A missing property still yields an element with empty text, so its name stays
			// listed.
			propertyValue = "";
		}
		configXML.append(propertyValue);

		configXML.append("</property>");				

	}
	
	/**
	 * This method directly maps to getConfigInfo in IXTSConfigInfo.
	 * (@see com.norbevia.xts.configinfo.IXTSConfigInfo)
	 */
	@Override
	public Element getConfigInfo(XTSEnvironment env, Map properties) 
			throws XTSConfigInfoException
	{
		// Returns the cached element itself. A change made by one caller is seen by every later
		// request for this locale.
		return m_oConfigEle;
	}

	/**
	 * This method directly maps to getConfigProperties in IXTSConfigInfo.
	 * (@see com.norbevia.xts.configinfo.IXTSConfigInfo)
	 */	
	@Override
	public Element getConfigProperties(XTSEnvironment env, Map properties) 
			throws XTSConfigInfoException
	{
		// Same shared instance on every call; it is built only once, in initialize_Impl.
		return m_oConfigPropsEle;
	}
}
