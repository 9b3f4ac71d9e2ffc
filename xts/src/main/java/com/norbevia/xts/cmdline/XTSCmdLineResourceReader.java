package com.norbevia.xts.cmdline;

import com.norbevia.xts.XTSException;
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

////////////////////////////////////////////////////////////////////////////////////////////////
// XTSCmdLineResourceReader
////////////////////////////////////////////////////////////////////////////////////////////////
public class XTSCmdLineResourceReader implements IXTSResourceReader {
	private DirEnt m_root = null;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Data Access
	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 *	To get a resource under com.norbevia.xts from class loader.
	 */
	@Override
	public InputStream getResourceFromClassLoader( String name ) throws XTSException {
		InputStream is = null;
		try {
			// A failure to build the path gives null, not an exception.
			String sFile = PathUtils.buildPath( "com/norbevia/xts", name );
			is = getClass().getClassLoader().getResourceAsStream( sFile );
		} catch( IOException e ) {
			is = null;
		}
		return is;
	}

	/**
	 *	To get a resource under com.norbevia.xts from template file system. Perform a security check strictly!
	 */
	@Override
	public InputStream getResourceFromTemplates( String name ) throws XTSException {
		InputStream is = null;

		String templateRoot = PathUtils.normalizeToPath( PropertiesManager.getInstance().getProperty( "template.root" ) );

		try {
			// The path check runs before any file is opened. An IOException from the check is also
			// treated as a violation.
			if( !PathUtils.isChild( templateRoot, name ) ) {
				// this file is not under public directory!
				String[] args = { name };
				throw new XTSException( "reader.securityviolation", args );
			}
		}
		catch( IOException e ) {
			String[] args = { name };
			throw new XTSException( "reader.securityviolation", args );
		}

		// A name that passes the check but has no file returns null.
		try {
			String sRealFile = PathUtils.buildPath( templateRoot, name );
			is = new FileInputStream( sRealFile );
		}
		catch( IOException e ) {
			// ignore
		}

		return is;
	}

	/**
	 *	To get a resource under com.norbevia.xts or under templates folder.
	 */
	@Override
	public InputStream getResource( String name ) throws XTSException {
		InputStream is = null;

		// compiled internal resource.
		try {
			// The class loader is tried first, so a packaged resource shadows a template file of
			// the same name. The template security check applies only to the fallback.
			String sFile = PathUtils.buildPath( "com/norbevia/xts", name );
			is = getClass().getClassLoader().getResourceAsStream( sFile );
			if( is != null ) return is;
		} catch( IOException e ) {
			is = null;
		}

		// template resources.
		String templateRoot = PathUtils.normalizeToPath( PropertiesManager.getInstance().getProperty( "template.root" ) );

		try {
			if( !PathUtils.isChild( templateRoot, name ) ) {
				// this file is not under public directory!
				String[] args = { name };
				throw new XTSException( "reader.securityviolation", args );
			}
		}
		catch( IOException e ) {
			String[] args = { name };
			throw new XTSException( "reader.securityviolation", args );
		}

		try {
			String sRealFile = PathUtils.buildPath( templateRoot, name );
			is = new FileInputStream( sRealFile );
		}
		catch( IOException e ) {
			is = null;
		}

		return is;
	}

	/**
	 *	To get a tree model representing template root file tree.
	 */
	@Override
	public synchronized DirEnt getTemplateRoot() throws XTSException {
		// The tree is built once and cached. Later changes to template.root or the file system are
		// not reflected.
		if( m_root != null ) return m_root;

		m_root = new DirEnt(".");
		// Directories from the jar lists go in first, then directories from the file system under
		// the same root.
		getJARDirectories( m_root );
		getFSDirectories( m_root );
		return m_root;
	}

	/**
	 *	To create tree model of JAR files.
	 */
	private void getJARDirectories( DirEnt root ) {
		Enumeration idxlist = null;
		try {
			// Collects every com/norbevia/xts/xts.lst on the class path, one per jar or directory. A
			// list that cannot be opened is skipped.
			idxlist = getClass().getClassLoader().getResources("com/norbevia/xts/xts.lst");
		} catch( IOException e ) {
			return;
		}

		while( idxlist.hasMoreElements() ) {
			try {
				URL idxFile = (URL)idxlist.nextElement();
				InputStream is = idxFile.openStream();
				try {
					if( is != null ) {
						addChildDirectories( root, is );
					}
				} finally {
					if( is != null ) is.close();
				}
			} catch( IOException e ) {
				// ignore
			}
		}
	}

	private void addChildDirectories( DirEnt root, InputStream is ) throws IOException {
		LineNumberReader reader = new LineNumberReader( new InputStreamReader( is, "UTF-8" ) );
		String line = null;
		while( ( line = reader.readLine() ) != null ) {
			// Each line is passed whole to addChild, one entry per line, decoded as UTF-8.
			root.addChild( line );
		}
	}

	/**
	 *	To create tree model of file system.
	 */
	private void getFSDirectories( DirEnt root ) {
		String basePath = PropertiesManager.getInstance().getProperty( "template.root" );
		File baseFile = new File( basePath );
		if( !baseFile.isDirectory() ) return;
		addFSEnt( baseFile, root );
	}

	private void addFSEnt( File baseFile, DirEnt ent ) {
		File[] children = baseFile.listFiles();
		// An unreadable directory yields null and contributes nothing.
		if( children == null ) return;
		for( int i = 0; i < children.length; ++i ) {
			File childFile = children[ i ];
			if( !childFile.isDirectory() ) continue;
			try {
				// Only directories are added. An IOException from addChild skips that subtree and
				// continues with its siblings.
				DirEnt childEnt = ent.addChild( childFile.getName() );
				addFSEnt( childFile, childEnt );
			} catch( IOException e ) {
				// ignore
			}
		}
	}
};
