/*
 * Builds a JAR from a base directory. getFileList expands comma-separated include paths, walking
 * directories recursively, into a flat file list. createDirectoryList writes an index file naming
 * every subdirectory under the index base, one per line, and execute appends that file to the list
 * so it is packed as well. execute then writes each file as an entry named by its path relative to
 * the base directory, under either a built-in manifest or one read from a file, and deletes the
 * partial output if writing fails.
 */
package com.norbevia.xts.cmdline;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 *	The utilities to create JAR including only specified files in the directory.
 */
public class JarUtils {
	private static final boolean DEBUG = false;

	/**
	 * Manifest text used when no manifest file is given; the final empty line ends the main
	 * attribute section.
	 */
	private static final String m_manifest =
		"Manifest-version: 1.0\r\n" +
		"Sealed: false\r\n" +
		"Created-By: XTSCompiler2\r\n" +
		"\r\n";

	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 *	To add all files in the specified directory recursively to the list.
	 */
	private static void addDirectoryFile( File dir, ArrayList ret ) throws IOException {
		File[] list = dir.listFiles();
		for( int i = 0; i < list.length; ++i ) {
			if( list[ i ].isDirectory() ) {
				addDirectoryFile( list[ i ], ret );
			}
			else {
				ret.add( list[ i ] );
			}
		}
	}

	/**
	 *	To get a list of all files specified.
	 */
	private static ArrayList getFileList( String basedir, String includes ) throws IOException {
		ArrayList ret = new ArrayList();
		// Each comma-separated token is resolved against basedir without trimming, so "a, b" looks
		// for " b", and one missing path aborts the whole build before anything is written.
		StringTokenizer st = new StringTokenizer( includes, "," );
		while( st.hasMoreTokens() ) {
			String include = st.nextToken();
			File file = new File( basedir, include );
			if( !file.exists() ) {
				throw new IOException( "File not existed: " + file.getCanonicalPath() );
			}
			if( file.isDirectory() ) {
				addDirectoryFile( file, ret );
			}
			else {
				ret.add( file );
			}
		}
		return ret;
	}

	/**
	 *	To add all directory in the specified directory recursively to the list.
	 */
	private static void addDirectory( String idxbase, File dir, ArrayList ret ) throws IOException {
		File[] list = dir.listFiles();
		for( int i = 0; i < list.length; ++i ) {
			if( list[ i ].isDirectory() ) {
				String childPath = list[ i ].getCanonicalPath();
				// Makes the path relative to the canonical index base, e.g. base /w/idx and child
				// /w/idx/a/c give "/a/c", and the leading separator is then dropped to give "a/c".
				String entryPath = childPath.substring( idxbase.length() );
				if( entryPath.charAt( 0 ) == File.separatorChar ){
					ret.add( entryPath.substring( 1 ) );
				}
				else {
					ret.add( entryPath );
				}
				addDirectory( idxbase, list[ i ], ret );
			}
		}
	}

	/**
	 *	To get a list of all directories under the specified directory.
	 */
	private static ArrayList getDirectoryList( String basedir, String idxbase ) throws IOException {
		ArrayList ret = new ArrayList();
		File idxbaseFile = new File( basedir, idxbase );
		String idxbasePath = idxbaseFile.getCanonicalPath();
		// When the index base is not a directory the list stays empty, and an empty index file is
		// still written.
		if( idxbaseFile.isDirectory() ) {
			addDirectory( idxbasePath, idxbaseFile, ret );
		}
		return ret;
	}

	/**
	 *	To create a directory list file.
	 */
	private static File createDirectoryList( String base, String idxbase, String idxfile ) throws IOException {
		File idxFile = new File( base, idxfile );
		ArrayList dirs = getDirectoryList( base, idxbase );
		PrintStream out = new PrintStream( new FileOutputStream( idxFile ) );
		for( int i = 0; i < dirs.size(); ++i ) {
			String entry = (String)dirs.get( i );
			// Entries are encoded as UTF-8 explicitly, while println ends each line with the
			// platform line separator.
			out.write( entry.getBytes( "UTF-8" ) );
			out.println();
		}
		out.flush();
		out.close();
		return idxFile;
	}

	/**
	 *	To create a manifest data.
	 */
	private static Manifest createManifest( String manifestfile ) throws IOException {
		if( manifestfile == null ) {
			return new Manifest( new ByteArrayInputStream( m_manifest.getBytes( "UTF-8" ) ) );
		}
		File mFile = new File( manifestfile );
		if( !mFile.exists() ) {
			throw new IOException( "Manifest file not existed (" + manifestfile + ")" );
		}
		FileInputStream fin = new FileInputStream( mFile );
		try {
			return new Manifest( fin );
		}
		finally {
			fin.close();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public static void execute( String dest, String basedir, String includes, String manifestfile, String idxdir, String idxfile ) throws IOException {
		File basefile = new File( basedir );
		ArrayList filelist = getFileList( basedir, includes );
		File indexFile = createDirectoryList( basedir, idxdir, idxfile );
		filelist.add( indexFile );
		Manifest manifest = createManifest( manifestfile );

		////////////////////////////////////////////////////////////////////////////////////
		// Open file.
		////////////////////////////////////////////////////////////////////////////////////
		File out = new File( dest );
		if( out.exists() ) {
			if( out.isDirectory() ) {
				throw new IOException( "output is a directory (" + dest + ")" );
			}
			// An existing output file is removed first; for a new one, missing parent directories
			// are created so the stream below can open.
			out.delete();
		}
		else {
			File outparent = out.getParentFile();
			if( outparent != null && !outparent.exists() ) {
				outparent.mkdirs();
			}
		}
		FileOutputStream fout = new FileOutputStream( out );
		JarOutputStream jout = null;
		// done becomes true only after the JAR is fully written and closed; in every other case
		// the finally block closes what was opened and deletes the incomplete output.
		boolean done = false;
		try {
			jout = new JarOutputStream( fout, manifest );

			////////////////////////////////////////////////////////////////////////////////////
			// Write file now.
			////////////////////////////////////////////////////////////////////////////////////
			byte[] buf = new byte[ 4096 ];
			int readsize = -1;
			for( int j = 0; j < filelist.size(); ++j ) {
				File file = (File)filelist.get(j);
				String jname = file.getCanonicalPath();
				String bname = basefile.getCanonicalPath();
				// The entry name comes from cutting the canonical base path plus one separator
				// character off the canonical file path; a path no longer than the base cannot
				// yield a name.
				if( jname.length() <= bname.length() ) {
					throw new IOException( "Target name is shorter than base name?" );
				}
				// For example base /w and file /w/x/y.class give "x/y.class"; backslashes become
				// forward slashes so names read the same on Windows.
				jname = jname.substring( bname.length() + 1 ).replace( '\\', '/' );
				jout.putNextEntry( new JarEntry( jname ) );
				BufferedInputStream fis = new BufferedInputStream( new FileInputStream( file ) );
				while( ( readsize = fis.read( buf ) ) != -1 ) {
					jout.write( buf, 0, readsize );
				}
				fis.close();
				jout.flush();
				jout.closeEntry();
			}
			jout.flush();
			jout.close();
			done = true;
		}
		finally {
			if( !done ) {
				try {
					// If the JarOutputStream was never created, only the raw file stream is open
					// and is closed directly; close errors are swallowed so the original exception
					// propagates.
					if( jout != null ) {
						jout.close();
					}
					else {
						fout.close();
					}
				}
				catch( IOException e ) {
				}
				out.delete();
			}
		}
	}
}
