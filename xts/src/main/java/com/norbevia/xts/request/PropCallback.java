/*
 * Supplies property data to the XTS properties layer from a Pogo engine context. Property files
 * and raw resources are read through the context from under /WEB-INF/. Runtime properties combine
 * the configured temp directory with XML built from the context's installed-components map. With a
 * null context, each method returns an empty Properties or a null stream. The XML helpers build a
 * dom4j "property" element, add component children to it and serialize it.
 */
package com.norbevia.xts.request;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.IXTSPropertiesCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

class PropCallback
	implements IXTSPropertiesCallback
{
	/**
	 * Prefix put before every filename given to loadProperties and loadResource, so "x.properties"
	 * is looked up as "/WEB-INF/x.properties".
	 */
	private static final String BASEPATH = "/WEB-INF/";
	private PogoEngineContext m_context = null;

	public	PropCallback(PogoEngineContext context)
	{
		m_context = context;
	}

	/**
	 * Returns the runtime properties: the temp directory and the installed components.
	 */
	@Override
	public Properties loadRuntimeProperties()
	  throws XTSException
	{
		Properties prop = new Properties();
		if (m_context != null)
		{
			try
      {
        // A null value just leaves xts.tempdir unset. A configuration exception is only traced,
        // not rethrown, so the installed-components properties below still load.
        String tempdir = CCLConfigurationFactory.getInstance().getValue("temp", false);
        if(tempdir != null)
        {
          prop.put("xts.tempdir", tempdir);
        }
      }
      catch(CCLConfigurationException e)
      {
        IXTSLogger traceLogger = null;
        // The failure is traced only when this trace flag is enabled and a logger is returned.
        if(XTSTraceLoggerManager.getInstance().isEnabled[0][0])
        {
          traceLogger = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
          if(traceLogger != null)
          {
            StringBuffer msg = new StringBuffer();
            msg.append("An error occurred trying to get 'temp' value from CCLConfigurationFactory.");
            msg.append('\n');
            traceLogger.log(null, 8, msg.toString(), null, null);
          }
        }
      }

      // The map is keyed by dispatcher name with Sets of component names as values. The "system"
      // entry feeds installedComponents, while every entry, "system" included, feeds the
      // per-dispatcher XML. Both properties are skipped when the map is absent or empty.
      Map instCmpnts = (Map)m_context.getAttribute("com.norbevia.pogo.InstalledComponents");
      if (instCmpnts != null && instCmpnts.size() > 0)
      {
        String xml = getInstalledComponentsXML((Set)instCmpnts.get("system"));
        prop.put("installedComponents", xml);
        String xml2 = getInstalledComponentsPerDispatcherXML(instCmpnts);
        prop.put("installedComponentsPerDispatcher", xml2);
      }
		}
		return prop;
	}

	/**
	 * Returns the properties for the specified property file.
	 *
	 * @param filename the properties file name.
	 */
	@Override
	public Properties loadProperties(String filename)
	  throws XTSException
	{
		Properties prop = new Properties();
		if (m_context != null)
		{
			// A missing resource yields an empty Properties rather than an error; only a read
			// failure throws, with the filename as the message argument.
			InputStream is = m_context.getResourceAsStream(BASEPATH+filename);
			if (is != null)
			{
				try
				{
					prop.load(is);
				}
				catch(IOException ioe)
				{
					String[] args = new String[1];
					args[0] = filename;
					throw new XTSException("property.loadPropertyFile", args, ioe);
				}
				finally
				{
					// The stream is closed whether or not loading succeeded, and a close failure
					// is ignored so it cannot hide the load exception.
					try
					{
						is.close();
					}
					catch(IOException ioe2)
					{
					}
				}
			}
		}
		return prop;
	}

	@Override
	public InputStream loadResource(String filename)
	  throws XTSException
	{
		// The caller must close the returned stream; it is null when the context is null or the
		// resource is missing.
		InputStream is = null;
		if (m_context != null)
		{
			is = m_context.getResourceAsStream(BASEPATH+filename);
		}

		return is;
	}
  /**
   * Adds one "component" element per set entry, in the set's iteration order. A null set adds
   * nothing and leaves the parent empty. Entries must be Strings or the cast fails.
   */
  private void appendComponents(Element parentNode, Set cmpnts)
  {
    if (cmpnts != null)
    {
      Element ele;
      Iterator it = cmpnts.iterator();
      while (it.hasNext())
      {
        ele = DocumentHelper.createElement("component");
        ele.addText((String)it.next());
        parentNode.add(ele);
      }
    }
  }

  private String getInstalledComponentsXML(Set cmpnts)
  {
    Element paramElem = DocumentHelper.createElement("property");
    paramElem.addAttribute("name","installedComponents");
    appendComponents(paramElem, cmpnts);
    return paramElem.asXML();
  }

  /**
   * Produces, for example, <property name="installedComponentsPerDispatcher"><dispatcher
   * name="system"><component>a</component></dispatcher></property>. A null map yields only the
   * empty property element.
   */
  private String getInstalledComponentsPerDispatcherXML(Map dispatchers)
  {
    Element paramElem = DocumentHelper.createElement("property");
    paramElem.addAttribute("name", "installedComponentsPerDispatcher");
    if (dispatchers != null)
    {
      Iterator it = dispatchers.entrySet().iterator();
      Element dispEle;
      while (it.hasNext())
      {
        dispEle = DocumentHelper.createElement("dispatcher");
        Map.Entry entry = (Map.Entry)it.next();
        dispEle.addAttribute("name", (String)entry.getKey());
        appendComponents(dispEle, (Set)entry.getValue());
        paramElem.add(dispEle);
      }
    }
    return paramElem.asXML();
  }

}
