package com.norbevia.xts.common.cache;

import com.norbevia.xts.XTSEnvironment;

import java.util.Map;

/**
 * Fast cache object without reference counting or any synchronization blocks
 */
public abstract class AXTSFastCacheObject extends AXTSCacheObject {

	/*********************************************
	 * IXTSCacheObject methods (implementation)
	 *********************************************/

	public final void initialize(XTSEnvironment env, Map atts) throws XTSCacheException {
		initialize_Impl(env, atts);
	}

	/**
	 * Reference counting is a no-op here, so terminate never has anything to wait for.
	 */
	public final void addRef() {
		// nothing
	}

	public final void release() {
		// nothing
	}

	/**
	 * terminate and terminate_Impl are final and empty, so subclasses run no cleanup on factory
	 * terminate.
	 */
	public final void terminate() throws XTSCacheException {
		// nothing
	}

	/*********************************************
	 * AXTSCacheObject methods (implementation)
	 *********************************************/

	protected final void terminate_Impl() throws XTSCacheException {
		// nothing
	}
}
