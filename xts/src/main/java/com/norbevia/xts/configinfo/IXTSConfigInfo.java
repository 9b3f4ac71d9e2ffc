package com.norbevia.xts.configinfo;

import com.norbevia.xts.XTSEnvironment;

import java.util.Map;

import org.dom4j.Element;

/**
 * This interface gives access to the configuration information and
 * the configuration properties held by a configuration info object.
 */
public interface IXTSConfigInfo
{
	/**
	 * Returns the configuration information.
	 *
	 * @param env the XTS Environment object
	 * @param configProperties a map of included configProperties
	 *
	 * @throws XTSConfigInfoException error in extracting the configuration
	 *
	 * @return  Returns the XML Element for the configuration information.
	 */
	public Element getConfigInfo(XTSEnvironment env, Map configProperties)
		throws XTSConfigInfoException;

	/**
	 * Returns the configuration properties.
	 *
	 * @param env the XTS environment
	 * @param configProperties an optionally included configProperties
	 *
	 * @throws XTSConfigInfoException error in extracting the configuration
	 *
	 * @return  Returns the XML Element for the configuration properties.
	 *
	 *  For the XTSConfigInfo implementation, this has the form:
	 *
	 *  <configProps>
	 *    <param name="...">
	 *      <property name="...">value</property>
	 *    </param>
	 *  </configProps>
	 */
	public Element getConfigProperties(XTSEnvironment env, Map configProperties)
			throws XTSConfigInfoException;
}
