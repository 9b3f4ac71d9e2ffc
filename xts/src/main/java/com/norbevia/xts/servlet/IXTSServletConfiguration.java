/*
 * Adds a servlet-context setter to the configuration contract; transerv.init calls it right after
 * instantiating a configuration class.
 */
package com.norbevia.xts.servlet;

import com.norbevia.xts.configuration.IXTSConfiguration;
import com.norbevia.xts.configuration.XTSConfigurationException;

import javax.servlet.ServletContext;

public interface IXTSServletConfiguration extends IXTSConfiguration {

	void setServletContext( ServletContext context ) throws XTSConfigurationException;
	
}
