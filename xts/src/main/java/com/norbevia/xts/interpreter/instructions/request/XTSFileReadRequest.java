/*
 * Serves the bytes of a resource named by the target attribute, loaded through XTSResourceManager
 * after PathUtils turns the target into a path. Each loaded body is kept in a per-instance cache
 * keyed by the raw target string. initialize must run first to set the identifier that
 * isInitialized checks. execute reads the cache without a lock and, on a miss, rechecks and loads
 * under a mutex, so concurrent misses for one target load it once. Each call returns a fresh
 * XTSFileReadResult over its own copy of the cached bytes.
 */
package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.resource.XTSResourceManager;
import com.norbevia.xts.util.XTSObjectCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

/**
 * This file Reader is responsible for reading a file from the installed drive
 *
 */
public class XTSFileReadRequest extends AXTSInstruction 
								   implements IXTSRequestInstruction {

	private static final int 		         READ_SIZE 		= 4 * 1024;
  
	private String					  		 m_sIdentifier	= null;

	/**
	 * Read from template.root only to report it in the buildfullpathfailed message; it is null
	 * when the property is unset.
	 */
	private String            				 m_sTemplateRoot = null;

	/**
	 * Holds ByteArrayOutputStream bodies keyed by the target attribute as given, not by the built
	 * path; nothing in this class removes or replaces an entry once stored.
	 */
	private XTSObjectCache             m_oFileCache   = new XTSObjectCache();
 
	private Object                     m_oMutexObj    = new Object();

	public XTSFileReadRequest() {
	}

	public String getIdentifier() {
		return m_sIdentifier;
	}

	public void initialize(XTSEnvironment xtsEnv, String sIdentifier,
						   Map oAttributes, Map oParams) throws XTSInstructionException {
		m_sIdentifier = sIdentifier;
		m_sTemplateRoot = PropertiesManager.getInstance()
												.getProperty("template.root");
		}

	public void terminate() throws XTSInstructionException {
	}

	public boolean isInitialized() {
		return (m_sIdentifier != null);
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

	    // Optional genErrorNode attribute: a non-empty value is trimmed, so " err " becomes "err",
	    // and it turns a missing resource from an exception into a placeholder element.
	    String errNode = (String)atts.get(XTSConstants.ATT_NM_GENERRORNODE);
	    String errNodeName = null;
	    
	    if (errNode != null && errNode.length() > 0) {
	        errNodeName = errNode.trim();
	    }
	    
		ByteArrayOutputStream fout = null;
		// get the full path
		String sFileName = null;
		try {
		    sFileName = PathUtils.buildPath(target);
		}
		catch (IOException e) {
		    String[] args = new String[] {m_sIdentifier, m_sTemplateRoot, target};
		    throw new XTSInstructionException("instruction.buildfullpathfailed", args, e);
		}
    			
		try {
			// try and get the file from the cache
			// if it is not cached yet then read it in from file
			// then put it in the cache.
		    fout = 
		            (ByteArrayOutputStream)m_oFileCache.getObject(target);

		    
		    if (fout == null)
		    	synchronized (m_oMutexObj) {
		    		// Second lookup under the lock, because another thread may have stored the
		    		// entry between the unlocked check and acquiring the mutex; skipping it would
		    		// load the same target twice.
		    		fout = (ByteArrayOutputStream)m_oFileCache.getObject(target);
			    	if (fout == null)
			    	{
						try  {
						    InputStream is =
						        XTSResourceManager.getInstance().getResource(sFileName);
                        
					        // A null stream means the resource manager found nothing, and the call
					        // fails with protocol.fileopenfailed unless an error node name was
					        // given.
					        if (is != null || errNodeName != null) {
		                    fout = new ByteArrayOutputStream();
		                    byte[] buf;
		                    
		                    if (is != null) {
		                        InputStream bis = new BufferedInputStream(is);
		                                                
		    					buf= new byte[READ_SIZE];
		    					try {
			    		    		int br = bis.read(buf, 0, buf.length);
			    		    		while (br != -1) {
			    		    			fout.write(buf, 0, br);
			    		    			br = bis.read(buf, 0, buf.length);
			    		    		} // while loop
		    					} finally {
		    						// Closing in finally releases the resource stream even when a
		    						// read fails; the IOException is then wrapped by the catch
		    						// below.
		    						bis.close();
		    					}
		                    } else {		                        
 			                        // Example: errNodeName err and target a.xml give <err>a.xml -
 			                        // file not available</err>, and this placeholder is cached
 			                        // under the target like real content.
 			                        StringBuffer msg = new StringBuffer();
 			                    
			                        msg.append("<");
			                        msg.append(errNodeName);
		                        	msg.append(">");
		                        
	                            msg.append(target); 
	                            msg.append(" - file not available");
	                            
	                            msg.append("</");
	                            msg.append(errNodeName);
	                            msg.append(">\n");
	                            // Writing length - 1 bytes drops the one-byte UTF-8 newline
	                            // appended above, so the stored body ends at the closing tag.
	                            buf = msg.toString().getBytes("UTF-8");
	                            // the trailing newline is not written
	                            fout.write(buf, 0, buf.length - 1);
		                    } // no file found - create error message
		                } else {
		                    String[] args = new String[] {sFileName};
		                    throw new XTSInstructionException("protocol.fileopenfailed", args);
		                } // error if file not found
					} catch (java.io.IOException e) {
						String[] args = new String[] {sFileName};
						throw new XTSInstructionException("protocol.fileopenfailed", args, e);
					}catch (XTSException e) {
						String[] args = new String[] {sFileName};
						throw new XTSInstructionException("protocol.fileopenfailed", args, e);
					} // try catch I/O errors.
			    	
					// Reached only when loading succeeded, since every failure above throws; a
					// target that failed is therefore tried again on the next call.
					m_oFileCache.addObject(
				    			target,
				    			fout);	    		
			    }
		    }
		    
		} catch (java.lang.InterruptedException e) {
		    throw new XTSInstructionException("TODO:objectfactory.lockinterrupted", e);
		}
		// toByteArray copies the buffer, so each result reads from position zero and cannot
		// disturb the cached bytes or other callers.
		return new XTSFileReadResult(new ByteArrayInputStream(fout.toByteArray()));
	}
}
