package com.norbevia.xts.common.thread;

/**
 * XTSRerunnable is able to be pooled and re-run additional times after the
 * run() method exits.
 * <P>
 */

public interface IXTSRerunnable extends Runnable
{
	/**
	 * Indicates that an XTSRerunnable <i>may</i> be re-run
	 * 
	 * @return <code>true</code> if the object <i>may</i> be re-run
	 */
	public boolean recycle();
	
	/**
	 * Invoked to terminate the pooled object. A last chance to clean up.
	 */
	public void terminate();
}
