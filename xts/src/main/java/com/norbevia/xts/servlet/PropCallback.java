/*
 * Supplies properties and resources to the XTS processor from the web application. Runtime
 * properties come from the servlet container, and named files and streams come from under
 * /WEB-INF/. With a null context, each method returns empty Properties or a null stream instead of
 * failing.
 */
package com.norbevia.xts.servlet;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.properties.IXTSPropertiesCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

class PropCallback implements IXTSPropertiesCallback {

	private static final String BASEPATH = "/WEB-INF/";
	
	private ServletContext m_context = null;

	public PropCallback( ServletContext context ) {
		m_context = context;
	}
	
	public Properties loadRuntimeProperties() throws XTSException {

		Properties prop = new Properties();

		if ( m_context != null ) {
			// Servlet containers set this standard attribute to a per-application scratch
			// directory; it is exposed to XTS as xts.tempdir and is left out when absent.
			File tempdir = (File)m_context.getAttribute( "javax.servlet.context.tempdir" );
			if ( tempdir != null ) {
				prop.put( "xts.tempdir", tempdir.getAbsolutePath() );			
			}			
		}
		
		return( prop );
	}
	
	public Properties loadProperties( String filename ) throws XTSException {

		Properties prop = new Properties();

		if ( m_context != null ) {
			InputStream is = m_context.getResourceAsStream( BASEPATH + filename );
			// A missing file yields empty Properties rather than an error; only a read failure is
			// raised, carrying the file name.
			if ( is != null ) {
				try {
					prop.load( is );
				}
				catch ( IOException e ) {
					String[] args = { filename };
					throw new XTSException( "property.loadPropertyFile", args, e );				
				}
				finally {
					try {
						is.close();
					}
					catch ( IOException e ) {
						// ignore
					}
				}
			}			
		}

		return( prop );
	}

	public InputStream loadResource( String filename ) throws XTSException {

		InputStream is = null;

		if ( m_context != null ) {
			is = m_context.getResourceAsStream( BASEPATH + filename );
		}

		return( is );
	}

}
