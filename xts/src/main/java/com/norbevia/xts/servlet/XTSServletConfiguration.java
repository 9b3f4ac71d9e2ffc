/*
 * Servlet flavour of the default configuration: it stores the context handed over by transerv and
 * resolves physical paths through PathUtils.buildPath, reporting an IOException as a configuration
 * error that names the path.
 */
package com.norbevia.xts.servlet;

import com.norbevia.xts.configuration.XTSConfigurationException;
import com.norbevia.xts.configuration.XTSDefaultConfiguration;
import com.norbevia.xts.resource.PathUtils;

import java.io.IOException;

import javax.servlet.ServletContext;

public class XTSServletConfiguration extends XTSDefaultConfiguration implements IXTSServletConfiguration {

	/**
	 * Set by transerv.init before the processor is initialized.
	 */
	private ServletContext m_servletContext = null;
	
	public void setServletContext( ServletContext context ) throws XTSConfigurationException {
		m_servletContext = context;
	}

	public String getPhysicalPath( String path ) throws XTSConfigurationException {
		try {
			return( PathUtils.buildPath( path ) );
		}
		catch ( IOException e ) {
			String[] args = { path };
			throw new XTSConfigurationException( "servletconfig.getpathfailed", args, e );
		}
	}
	
}
