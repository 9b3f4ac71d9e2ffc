package com.norbevia.xts.common.cache;

import com.norbevia.xts.XTSEnvironment;

import java.util.Map;

/**
 * Each addRef is balanced by one release, and AXTSMutexedCacheObject's terminate waits until the
 * count is back to zero.
 */
public interface IXTSCacheObject {

	/**
	 * Initializes the object
	 * 
	 * @param env
	 *            Environment object
	 * @param ht
	 *            Map with object-specific initialization parameters
	 * @throws XTSCacheException
	 */
	void initialize(XTSEnvironment env, Map ht) throws XTSCacheException;

	/**
	 * Adds a reference to this cache object
	 */
	void addRef();

	/**
	 * Releases a reference to this cache object
	 */
	void release();

	/**
	 * Terminates the object
	 * 
	 * @throws XTSCacheException
	 */
	void terminate() throws XTSCacheException;

	/**
	 * Retrieves a identifier for the cache object
	 * 
	 * @return Descriptive identifier
	 */
	String getIdentifier();
}
