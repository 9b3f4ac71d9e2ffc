/*
 * Locates XTS templates and resources for a servlet deployment and builds a cached tree of
 * template directories. Lookups try the class path under com/norbevia/xts, then
 * /WEB-INF/<template.root> in the web application, then the file system, and return null when
 * nothing is found. Names outside template.root are rejected before the last two lookups. The
 * directory tree merges xts.lst index files, the servlet context listing and the physical
 * template.root directory.
 */
package com.norbevia.xts.servlet;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.configuration.IXTSConfiguration;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.DirEnt;
import com.norbevia.xts.resource.IXTSResourceReader;
import com.norbevia.xts.resource.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;

public class XTSServletResourceReader implements IXTSResourceReader {

	private ServletContext m_context = null;
	private IXTSConfiguration m_config = null;
	private DirEnt m_root = null;

	public XTSServletResourceReader( ServletContext context, IXTSConfiguration config ) {

		if ( context == null )
			throw new NullPointerException( "context" );

		m_context = context;
		m_config = config;
	}

	/**
	 * Looks only on the class path, with com/norbevia/xts prefixed to the name; a path-building
	 * failure is reported as null rather than as an exception.
	 */
	public InputStream getResourceFromClassLoader( String name ) throws XTSException {
	
		InputStream is = null;

		try {

			String sFile = PathUtils.buildPath( "com/norbevia/xts", name );

			is = this.getClass().getClassLoader().getResourceAsStream( sFile );
			if ( is == null )
				return( is );		
			return( is );
		}
		catch ( IOException e ) {
			is = null;
		}

		return( is );
	}

	public InputStream getResourceFromTemplates( String name ) throws XTSException {
	
		InputStream is = null;

		String templateRoot = PathUtils.normalizeToPath( PropertiesManager.getInstance().getProperty( "template.root" ) );

		try {
			// The name must lie under template.root before any lookup is made; an IOException from
			// the check is treated the same as a violation.
			if ( !PathUtils.isChild( templateRoot, name ) ) {
				String[] args = { name };
				throw new XTSException( "reader.securityviolation", args );
			}
		}
		catch ( IOException e ) {
			String[] args = { name };
			throw new XTSException( "reader.securityviolation", args );			
		}

		/* first make sure template path is correctly prepended... */
		try {
			// Looks in the web application under /WEB-INF/<template.root>/<name>; the leading
			// slash makes the path context-relative, as getResourceAsStream requires.
			String sFile = PathUtils.buildPath( PathUtils.buildPath( "WEB-INF", templateRoot ), name );
			
			is = m_context.getResourceAsStream( "/" + sFile );		
			if ( is != null )
				return( is );
		}
		catch ( IOException e ) {
			is = null;
		}	

		/* try as it is */
		try {
			// This is the fallback outside the servlet context: the joined path is opened as a
			// file, translated to a physical path when a configuration is present; a missing file
			// gives null.
			String sFile = PathUtils.buildPath( templateRoot, name );
			if ( m_config != null ) {
				is = new FileInputStream( m_config.getPhysicalPath( sFile ) );
			}
			else {
				is = new FileInputStream( sFile );
			}
		}
		catch ( IOException e ) {
			is = null;
		}
		
		return( is );
	}

	/**
	 * Same as getResourceFromTemplates, but the class path under com/norbevia/xts is tried first,
	 * before the template.root check. A name found there is returned without that check.
	 */
	public InputStream getResource( String name ) throws XTSException {
		
		InputStream is = null;

		try {

			String sFile = PathUtils.buildPath( "com/norbevia/xts", name );

			is = this.getClass().getClassLoader().getResourceAsStream( sFile );
			if ( is != null )
				return( is );		
		}
		catch ( IOException e ) {
			is = null;
		}

		// This step is reached only when the class path had no match; from here on the steps match
		// getResourceFromTemplates.
		String templateRoot = PathUtils.normalizeToPath( PropertiesManager.getInstance().getProperty( "template.root" ) );
		
		try {
			if ( !PathUtils.isChild( templateRoot, name ) ) {
				String[] args = { name };
				throw new XTSException( "reader.securityviolation", args );
			}
		}
		catch ( IOException e ) {
			String[] args = { name };
			throw new XTSException( "reader.securityviolation", args );			
		}

		/* first make sure template path is correctly prepended... */
		try {
			String sFile = PathUtils.buildPath( PathUtils.buildPath( "WEB-INF", templateRoot ), name );
			
			is = m_context.getResourceAsStream( "/" + sFile );		
			if ( is != null )
				return( is );
		}
		catch ( IOException e ) {
			is = null;
		}	

		/* try as it is */
		try {
			String sFile = PathUtils.buildPath( templateRoot, name );
			if ( m_config != null ) {
				is = new FileInputStream( m_config.getPhysicalPath( sFile ) );
			}
			else {
				is = new FileInputStream( sFile );
			}
		}
		catch ( IOException e ) {
			is = null;
		}

		return( is );
	}

	/**
	 * The tree is built once and cached in m_root; synchronized so that concurrent first calls
	 * build only one tree. Later changes to the sources are not seen. All three sources are merged
	 * into the same root, in the order JAR index, servlet context, file system.
	 */
	public synchronized DirEnt getTemplateRoot() throws XTSException {
		if ( m_root != null )
			return( m_root );

		m_root = new DirEnt( "." );

		getJARDirectories( m_root );
		getServletDirectories( m_root );
		getFSDirectories( m_root );

		return( m_root );
	}

	private void getJARDirectories( DirEnt root ) {
		Enumeration idxlist = null;

		try {
			// getResources returns every xts.lst visible to the class loader, so each JAR can
			// contribute its own index; a failure here skips this source entirely.
			idxlist = this.getClass().getClassLoader().getResources( "com/norbevia/xts/xts.lst" );
		}
		catch ( IOException e ) {
			return;
		}

		while ( idxlist.hasMoreElements() ) {
			try {
				URL idxFile = (URL)idxlist.nextElement();

				InputStream is = idxFile.openStream();

				if ( is != null ) {
					addChildDirectories( root, is );
				}
			}
			catch ( IOException e ) {
				continue;
			}
		}	
	}

	private void addChildDirectories( DirEnt root, InputStream is ) throws IOException {
		try {
			// Each line of an index, read as UTF-8, is passed as one child name to the root, blank
			// lines included; the stream is closed even when reading fails.
			LineNumberReader reader = new LineNumberReader( new InputStreamReader( is, "UTF-8" ) );

			String line = null;
			while ( (line = reader.readLine()) != null ) {
				root.addChild( line );
			}		
		}
		finally {
			is.close();
		}
	}
	
	private void getServletDirectories( DirEnt root ) {
		// Servlet 2.2 has no getResourcePaths, so that version reads an xts.lst index instead of
		// listing directories.
		if ( m_context.getMajorVersion() == 2 && m_context.getMinorVersion() == 2 )
			getServlet22Directories( root );
		else
			getServlet23Directories( root );
	}

	private void getServlet22Directories( DirEnt root ) {

		StringBuffer idxFilePath = new StringBuffer( "/" ).append( "WEB-INF" );

		String templateRoot = PathUtils.normalizeToPath( PropertiesManager.getInstance().getProperty( "template.root" ) );

		//TODO:  do this without *n?x specific dependencies (/ separator).
		
		if ( templateRoot.charAt( 0 ) != '/' )
			idxFilePath.append("/");
		// For a normalized root of templates this gives /WEB-INF/templates/xts.lst; a slash is
		// added on either side of the root only where one is missing.
		idxFilePath.append( templateRoot );
		if ( idxFilePath.charAt( idxFilePath.length() - 1 ) != '/' )
			idxFilePath.append("/" );
		idxFilePath.append("xts.lst");
		
		InputStream is = m_context.getResourceAsStream( idxFilePath.toString() );
		if ( is != null ) {
			try {
				addChildDirectories( root, is );
			}
			catch ( IOException e ) {
			}
		}
	}

	private void getServlet23Directories( DirEnt root ) {

		StringBuffer basePath = new StringBuffer( "/" ).append( "WEB-INF" );
		String templateRoot = PathUtils.normalizeToPath(  PropertiesManager.getInstance().getProperty( "template.root" ) );

		if ( templateRoot.charAt( 0 ) != '/' )
			basePath.append( "/" );
		basePath.append( templateRoot );
		if ( basePath.charAt( basePath.length() -1 ) != '/' )
			basePath.append( "/" );

		addServlet23Ent( basePath.toString(), root );
	}

	private void addServlet23Ent( String basePath, DirEnt ent ) {
		
		// getResourcePaths lists one directory level, marking subdirectories with a trailing
		// slash; null means the path does not exist.
		Set set = m_context.getResourcePaths( basePath );

		if ( set != null ) {
			Iterator it = set.iterator();

			while ( it.hasNext() ) {
				String entry = (String)it.next();

				if ( entry.endsWith( "/" ) ) {
					try {
						// For basePath /WEB-INF/t/ and entry /WEB-INF/t/mail/, the child name is
						// mail, and the recursion then lists /WEB-INF/t/mail/.
						String childname = entry.substring( basePath.length(), entry.length() - "/".length() );
						DirEnt childEnt = ent.addChild( childname );
						addServlet23Ent( entry, childEnt );
					}
					catch ( IOException e ) {
						/* do nothing */
					}
				}
			}
		}
	}
	
	private void getFSDirectories( DirEnt root ) {

		String basePath = PropertiesManager.getInstance().getProperty( "template.root" );
		try {
			// With no configuration, template.root is used as a file path as given; a resolution
			// failure or a non-directory leaves the tree unchanged.
			String physicalPath = ( m_config != null ) ? m_config.getPhysicalPath( basePath ) : basePath;
			File baseFile = new File( physicalPath );
	
			if ( !baseFile.isDirectory() )
				return;
		
			addFSEnt( baseFile, root );
		}
		catch ( XTSException e ) {
			/* ignore */
		}
	}

	private void addFSEnt( File baseFile, DirEnt ent ) {
		// listFiles returns null when the path cannot be listed, which ends this branch; only
		// subdirectories are added, and files are skipped.
		File[] childrenFiles = baseFile.listFiles();
		if ( childrenFiles == null )
			return;

		for (int i = 0; i < childrenFiles.length; i++) {
			File childFile = childrenFiles[ i ];
			if ( childFile.isDirectory() ) {
				try {
					DirEnt childEnt = ent.addChild( childFile.getName() );
					addFSEnt( childFile, childEnt );
				}
				catch ( IOException e ) {
					/* do nothing */
				}
			}
		}
	}

}
