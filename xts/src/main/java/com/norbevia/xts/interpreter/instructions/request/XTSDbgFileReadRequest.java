package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.util.XTSObjectCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

/**
 * This file Reader is responsible for reading a file from the installed drive
 *
 */
public class XTSDbgFileReadRequest extends AXTSInstruction 
								   implements IXTSRequestInstruction {

	private static final int 		         READ_SIZE 		= 4 * 1024;
    
	private String					  		 m_sIdentifier	= null;

	/**
	 * The cache is keyed by the raw target string. A cached file is returned without reading the
	 * disk again.
	 */
	private XTSObjectCache             m_oFileCache   = new XTSObjectCache();
 
	/**
	 * This lock makes sure concurrent misses for a target load and cache the file one at a time.
	 */
	private Object                     m_oMutexObj    = new Object();

	private String 	                         m_OptionDebugDirCanonical = null;
	private String 	                         m_TemplateRootCanonical   = null;
    
	public XTSDbgFileReadRequest() {
	}

	public String getIdentifier() {
		return m_sIdentifier;
	}

	/**
	 * Both template.root and option.debugdir are required, and both report reader.missingroot when
	 * absent. Each is stored in canonical form so exists() can compare it against canonical file
	 * paths.
	 */
	public void initialize(XTSEnvironment xtsEnv, String sIdentifier,
						   Map oAttributes, Map oParams) throws XTSInstructionException {
		m_sIdentifier = sIdentifier;
		String sTemplateRoot = PropertiesManager.getInstance()
												.getProperty("template.root");
		if (sTemplateRoot == null)
			throw new XTSInstructionException("reader.missingroot");
		//finds the canonical name of the template root 
		try
		{
		    File fileObj = new File(sTemplateRoot);
		    m_TemplateRootCanonical = fileObj.getCanonicalPath();
	    }
	    catch (IOException e)
	    {
		    throw new XTSInstructionException("reader.instantiationerror",
				  					e); 
		}
		
		String sOptionDebugDir = PropertiesManager.getInstance()
												.getProperty("option.debugdir");
		if (sOptionDebugDir == null)
			throw new XTSInstructionException("reader.missingroot");
		//finds the canonical name of the debug root 
   		try
   		{
		    File fileObj = new File(sOptionDebugDir);
		    m_OptionDebugDirCanonical = fileObj.getCanonicalPath();
		}
	    catch (IOException e)
	    {
		    throw new XTSInstructionException("reader.instantiationerror",
				  					e); 
		}
		    
		}

	public void terminate() throws XTSInstructionException {
	}

	public boolean isInitialized() {
		return (m_sIdentifier != null);
	}

	/**
	 * Tests whether the specified pathname denotes an existing file
	 * 
	 * @param sFileName
	 * 			  String representation of pathname to test  
	 * @return true if and only if a file with the specified pathname exists; false otherwise
	 */
	private boolean exists(String sFileName) 
	throws XTSException
	{
		// The canonical path resolves "." and ".." segments, so the prefix test below sees the
		// resolved location and not the spelling of the target.
		File fileObj = new File(sFileName);
		String sCanonicalPath = null;
		try
		{
	    	sCanonicalPath = fileObj.getCanonicalPath();
	    }
	    catch (IOException e)
	    {
		    throw new XTSException("reader.instantiationerror",
				  					e); 
		}
    	
		// The path must lie under one of the two canonical roots (compared with a trailing
		// separator, so a sibling such as xtsdbg2 is outside), otherwise
		// reader.securityviolation is thrown. This check runs before the existence test, so an
		// outside path fails even when the file exists.
		if (!(sCanonicalPath + File.separator).startsWith(m_OptionDebugDirCanonical + File.separator) && 
			!(sCanonicalPath + File.separator).startsWith(m_TemplateRootCanonical + File.separator))
    	{
		    String[] args = {sFileName};
	    	throw new XTSException("reader.securityviolation", args);	    	
    	}
		return fileObj.exists(); 
	}

	public IXTSInstructionResult execute(XTSEnvironment env, 
						Map atts, 
						Map params, 
						Reader bodyReader) 
										throws XTSInstructionException 
	{
		String target = (String)atts.get(XTSConstants.ATT_NM_TARGET);
		
		// check target for validity
		if ((target == null) || (target.length() == 0))
		{
			throw new XTSInstructionException("protocol.missingtarget"); //$NON-NLS-1$
		} // if

		ByteArrayOutputStream fout = null;
		// get the full path
		String sFileName = null;
		try {
		    // Targets are resolved against the debug directory, not the template root.
		    sFileName = PathUtils.buildPath(m_OptionDebugDirCanonical, target);
		}
		catch (IOException e) {
		    String[] args = new String[] {m_sIdentifier, "", target};
		    throw new XTSInstructionException("instruction.buildfullpathfailed", args, e);
		}
    			
		try {
			// try and get the file from the cache
			// if it is not cached yet then read it in from file
			// then put it in the cache.
		    fout = 
		            (ByteArrayOutputStream)m_oFileCache.getObject(target);

		    // The first lookup is unlocked. It is repeated under the lock because another thread
		    // may have cached the target in the meantime.
		    if (fout == null)
		    	synchronized (m_oMutexObj) {
		    		fout = (ByteArrayOutputStream)m_oFileCache.getObject(target);
			    	if (fout == null)
			    	{
						try  {
						    if (!exists(sFileName)) {
						        String[] args = new String[] {sFileName};
						    	throw new XTSInstructionException("protocol.fileopenfailed", args);
						    }
						    
							InputStream bis = new BufferedInputStream(new FileInputStream(sFileName));

							fout = new ByteArrayOutputStream();
							
							byte[] buf = new byte[READ_SIZE];
							try {
					    		int br = bis.read(buf, 0, buf.length);
					    		while (br != -1) {
					    			fout.write(buf, 0, br);
					    			br = bis.read(buf, 0, buf.length);
					    		} // while loop
							} finally {
								bis.close();
							}
						} catch (java.io.IOException e) {
							String[] args = new String[] {sFileName};
						    throw new XTSInstructionException("protocol.fileopenfailed", args, e);
						}catch (XTSException e) {
							String[] args = new String[] {sFileName};
						    throw new XTSInstructionException("protocol.fileopenfailed", args, e);
						} // try catch I/O errors.
				    	// A file is cached only after a complete read. Any failure throws before
				    	// this point, so the next call tries the file again.
				    	m_oFileCache.addObject(
				    			target,
				    			fout);	    		
			    	}
		    }
		    
		} catch (java.lang.InterruptedException e) {
		    throw new XTSInstructionException("objectfactory.lockinterrupted", e);
		}
		// Each call gets its own stream over a copy of the cached bytes, so callers never share a
		// read position.
		return new XTSFileReadResult(new ByteArrayInputStream(fout.toByteArray()));
	}
}
