/*
 * Abstract base for objects held by AXTSCacheFactory, which instantiates a subclass reflectively,
 * calls initialize, and uses addRef, release and terminate to track ownership. Subclasses fix the
 * counting policy, either none or a monitor-guarded count, and supply the initialize_Impl and
 * terminate_Impl hooks.
 */
package com.norbevia.xts.common.cache;

import com.norbevia.xts.XTSEnvironment;

import java.util.Map;

public abstract class AXTSCacheObject implements IXTSCacheObject {

	/*********************************************
	 * Abstract methods
	 * 
	 * Inheriting class must implement these methods
	 *********************************************/

	protected abstract void initialize_Impl(XTSEnvironment env, Map atts) throws XTSCacheException;
	protected abstract void terminate_Impl() throws XTSCacheException;

	/*********************************************
	 * Non-implemented methods
	 * 
	 * Inheriting class must implement these methods
	 *********************************************/

	public abstract void initialize(XTSEnvironment env, Map atts) throws XTSCacheException;
	public abstract void addRef();
	public abstract void release();
	public abstract void terminate() throws XTSCacheException;

	/*********************************************
	 * IXTSCacheObject methods (implementation)
	 *********************************************/

	public abstract String getIdentifier();
}
