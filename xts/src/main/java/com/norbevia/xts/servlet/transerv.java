/*
 * Servlet entry point for XTS. init checks the container's Servlet API level, optionally
 * instantiates the configuration class named by the ConfigurationClass init parameter, and starts
 * the shared XTSProcessor; destroy terminates it. GET and POST requests set the request encoding
 * and are dispatched to a handler chosen from the last servlet-path segment or, failing that, from
 * the method and Content-Type.
 */
package com.norbevia.xts.servlet;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSProcessor;
import com.norbevia.xts.configuration.IXTSConfiguration;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.request.IXTSHttpServletRequest;
import com.norbevia.xts.request.XTSHttpServletRequestGenerator;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class transerv extends HttpServlet {

	private static final String CLASS_NAME_GET = "GET";
	private static final String CLASS_NAME_SOAP = "SOAP";
	private static final String CLASS_NAME_POST = "POST";

	/**
	 * Key used for XTSProcessor.getInstance and for created handlers; init and destroy must use
	 * the same key to address one processor.
	 */
	private static final String CALLER_ID = "";

	/**
	 * Static, so these are shared by all instances of this servlet and overwritten by each init.
	 */
	private static int m_majorVersion = 0, m_minorVersion = 0;
	
	private static boolean m_ServletAPI22 = false;


	public void init() throws ServletException {
		ServletContext context = getServletContext();
		
		m_majorVersion = context.getMajorVersion(); 
		m_minorVersion = context.getMinorVersion(); 
		
		// Rejects 1.x, 2.0 and 2.1. For example, 2.2 passes and sets the 2.2 flag, while 2.3 or
		// 3.0 passes with the flag left false.
		if ( m_majorVersion < 2 ) {
			throw new ServletException( "Unsupported Servlet API version: " + m_majorVersion + "." + m_minorVersion );			
		}
		else if ( m_majorVersion == 2 && m_minorVersion < 2 ) {
			throw new ServletException( "Unsupported Servlet API version: " + m_majorVersion + "." + m_minorVersion );			
		}
		if ( m_majorVersion == 2 && m_minorVersion == 2 )
			m_ServletAPI22 = true;
		
		try {

			IXTSConfiguration config = null;
			String configClass = getInitParameter( "ConfigurationClass" );
			if ( configClass != null ) {
				try {
					Object obj = Class.forName( configClass ).newInstance();
					// A class that does not implement IXTSConfiguration, or that cannot be loaded
					// or instantiated, leaves config null, and XTS starts without a configuration
					// rather than failing.
					if ( obj instanceof IXTSConfiguration ) {
						config = (IXTSConfiguration)obj;

						if ( config instanceof IXTSServletConfiguration ) {
							IXTSServletConfiguration servletconfig = (IXTSServletConfiguration)config;
							servletconfig.setServletContext( getServletContext() );
						}						
					}				
				}
				catch ( InstantiationException e ) {
					config = null;
				}
				catch ( IllegalAccessException e ) { 
					config = null;
				}
				catch ( ClassNotFoundException e ) {
					config = null;
				}
			}
			
			// The same configuration object goes to both the processor and the resource reader, so
			// both resolve physical paths through it.
			XTSProcessor.getInstance( CALLER_ID ).initialize( config, new XTSServletResourceReader( context, config ), new PropCallback( context ), null, true );
		}
		catch ( XTSException e ) {
			// XTS start-up errors are printed and turned into a ServletException, so the container
			// does not put the servlet into service.
			e.printStackTrace( System.err );		
			throw new ServletException( "XTS failed to start.");
		}
	}

	public void destroy() {

		try {
			XTSProcessor.getInstance( CALLER_ID ).terminate( true );
		}
		catch ( XTSException e ) {
			e.printStackTrace( System.err );
		}
	}

	public String getServletInfo() {
		return( "Norbevia XTS Servlet: transerv" );
	}

	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException
	{
		try {

			// setCharacterEncoding first appeared in Servlet 2.3, so it is skipped on 2.2; it only
			// takes effect before request parameters are read, hence it comes before
			// handleRequest.
			if ( !m_ServletAPI22 ) {
				try {
					String enc = PropertiesManager.getInstance().getProperty( "servlet.encoding" );
					if ( enc != null && enc.length() > 0 ) {
						request.setCharacterEncoding( enc );
					}
					else {
						// Default to UTF-8 when no encoding is configured.
						request.setCharacterEncoding( "UTF-8" );
					}
				}
				catch ( UnsupportedEncodingException e ) {
					/* ignore */
				}
			}
			
			handleRequest( request, response, true );
		}
		catch ( XTSException e ) {
			// XTS errors surface as their root-cause message in the default locale; anything else
			// is wrapped using only its message.
			throw new ServletException( e.getRootCauseLocalizedMsgString( Locale.getDefault() ) );
		}
		catch ( Throwable e ) {
			throw new ServletException( e.getMessage() );			
		}
	}

	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException
	{
		try {
			if ( !m_ServletAPI22 ) {
				try {
					String enc = PropertiesManager.getInstance().getProperty( "servlet.encoding" );
					if ( enc != null && enc.length() > 0 ) {
						request.setCharacterEncoding( enc );
					}
					else {
						// Default to UTF-8 when no encoding is configured.
						request.setCharacterEncoding( "UTF-8" );
					}
				}
				catch ( UnsupportedEncodingException e ) {
					/* ignore */
				}
			}
			
			handleRequest( request, response, false );
		}
		catch ( XTSException e ) {
			throw new ServletException( e.getRootCauseLocalizedMsgString( Locale.getDefault() ) );
		}
		catch ( Throwable e ) {
			throw new ServletException( e.getMessage() );			
		}
	}

	private void handleRequest( HttpServletRequest request, HttpServletResponse response, boolean bGet ) throws XTSException
	{
		String className = null;
		String servletPath = request.getServletPath();

		// For servlet path /xts/Report the last slash is at 4 and the name is Report; for /Report
		// the slash is at 0, so no name is taken and the default applies.
		int lastSlashPos = servletPath.lastIndexOf('/');
		if ( lastSlashPos > 0 ) {
			// Get class name from the last segment of the servlet path
			className = servletPath.substring(lastSlashPos + 1);
		}

		// Ignore names that have no registered handler
		if ( className != null && !XTSHttpServletRequestGenerator.isHandlerDefined( className ) ) {
			className = null;
		}

		// Fall back to a default handler chosen by request method and content type

		if ( className == null ) {

			if ( bGet ) {

				className = CLASS_NAME_GET;
			}
			else {

				// POST requests pick SOAP or form handling based on the Content-Type

				className = CLASS_NAME_POST;

				String sContentType = request.getContentType();

				if ( sContentType == null ) {
					String[] args = { className };
					throw new XTSException( "request.emptycontenttype", args );
				}
				
				// startsWith lets parameters through, so text/xml; charset=utf-8 selects SOAP; any
				// type other than these two is rejected.
				if ( sContentType.startsWith( "text/xml" ) ) {
					// For SOAP request Content-Type = text/xml
					className = CLASS_NAME_SOAP;
				}
				else if ( sContentType.startsWith( "application/x-www-form-urlencoded" ) ) {
					// Form-encoded HTTP POST. Content-Type = application/x-www-form-urlencoded
					className = CLASS_NAME_POST;
				}
				else {
					String[] args = { className, sContentType };
					throw new XTSException( "request.invalidpostcontenttype", args );
				}
			}
		}

		// The handler gets the resolved name: a GET always falls back to GET, while a POST falls
		// back to SOAP or POST.
		IXTSHttpServletRequest requestHandler = XTSHttpServletRequestGenerator.createHandler( className, request, response, CALLER_ID );
		requestHandler.execute();
	}

}
