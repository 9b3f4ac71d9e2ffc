/*
 * Creates and caches shared cache objects, keyed by a string the subclass derives from the
 * environment and attribute map. getObject looks the key up under a read lock. On a miss it builds
 * the object through createObject outside any lock, then takes the write lock to store it,
 * evicting the oldest keys past the size limit. The cache holds one reference to each stored
 * object and each caller gets one of its own. initialize sets the size limit, and terminate
 * releases and terminates each cached object and sets the limit to 0.
 */
package com.norbevia.xts.common.cache;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.util.RWLockManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class AXTSCacheFactory {

	/*********************************************
	 * Object data
	 *********************************************/

	// Cache object (hash based for quick access)
	private HashMap m_oObjectCache = new HashMap();
	/**
	 * Keys in insertion order; a cache hit does not move its key, so eviction drops the oldest
	 * inserted entry, not the least recently used one.
	 */
	private LinkedList m_oOrderList = new LinkedList();
	/**
	 * Starts at 25, but initialize replaces it with getCacheSize() and terminate sets it to 0,
	 * which stops getObject from storing anything.
	 */
	private int m_iCacheSize = 25;

	// Mutex object
	private RWLockManager m_oMutex = new RWLockManager(new Object());

	// Initialization state
	private boolean m_initialized = false;

	/*********************************************
	 * Abstract methods
	 * 
	 * Inheriting class must implement these methods
	 *********************************************/

	protected abstract int getCacheSize() throws XTSCacheException;
	/**
	 * Must name a class with a public no-argument constructor that extends AXTSCacheObject; a null
	 * result makes createObject throw.
	 */
	protected abstract String getClassName(XTSEnvironment env, Map atts) throws XTSCacheException;
	/**
	 * A null key makes getObject throw; calls that produce equal keys share one cached object.
	 */
	protected abstract String generateHashKey(XTSEnvironment env, Map atts) throws XTSCacheException;

	/*********************************************
	 * Abstract methods
	 * 
	 * Inheriting class must implement these methods
	 *********************************************/


	protected abstract void preInitialize_Impl() throws XTSCacheException;
	protected abstract void postInitialize_Impl() throws XTSCacheException;

	protected abstract void preTerminate_Impl() throws XTSCacheException;
	protected abstract void postTerminate_Impl() throws XTSCacheException;

	/*********************************************
	 * Factory description methods
	 *********************************************/

	public abstract String getIdentifier();

	public abstract boolean isSupported(XTSEnvironment env, Map atts) throws XTSCacheException;

	/*********************************************
	 * Lifecycle methods (implemented)
	 *********************************************/

	public boolean isInitialized() {
		return m_initialized;
	}

	public void initialize() throws XTSCacheException {
		try {
			m_oMutex.writeLock();
			try {
				preInitialize_Impl();

				m_iCacheSize = getCacheSize();
				// A negative size is treated as 0, so every getObject call builds a fresh,
				// uncached object.
				if (m_iCacheSize < 0) {
					m_iCacheSize = 0;
				}

				postInitialize_Impl();

				// Set only after both hooks and getCacheSize succeed, so an exception leaves the
				// factory uninitialized while the finally block still frees the lock.
				m_initialized = true;
			} finally {
				m_oMutex.releaseWriteLock();
			}
		} catch (InterruptedException e) {
			throw new XTSCacheException("cachefactory.cacheinitfailed", e);
		}

		if ((XTSTraceLoggerManager.getInstance().isEnabled[3][0] == true)) {
			IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
			if ((logger != null)) {
				logger.log(null, 0, getIdentifier(), null, null);
			}
		}
	}

	public void terminate() throws XTSCacheException {
		try {
			m_oMutex.writeLock();
			try {
				preTerminate_Impl();

				Iterator it = m_oObjectCache.entrySet().iterator();
				while (it.hasNext()) {
					// Each object first drops the cache's own reference; for mutexed objects
					// terminate then blocks until every caller has released theirs, with the write
					// lock still held.
					AXTSCacheObject obj = (AXTSCacheObject) ((Map.Entry) it.next()).getValue();
					if (obj != null) {
						obj.release();
						obj.terminate();
					}
				}
				m_oObjectCache.clear();
				m_oOrderList.clear();
				m_iCacheSize = 0;

				postTerminate_Impl();

				m_initialized = false;
			} finally {
				m_oMutex.releaseWriteLock();
			}
		} catch (InterruptedException e) {
			throw new XTSCacheException("cachefactory.cachetermfailed", e);
		}

		if ((XTSTraceLoggerManager.getInstance().isEnabled[3][0] == true)) {
			IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
			if ((logger != null)) {
				logger.log(null, 1, getIdentifier(), null, null);
			}
		}
	}

	public void reinitialize() throws XTSCacheException {
		// The two calls take the write lock separately, so a getObject call, which never checks
		// the initialized flag, can run between them with a cache size of 0.
		terminate();
		initialize();
	}

	/*********************************************
	 * Factory methods (implemented)
	 *********************************************/

	public AXTSCacheObject getObject(XTSEnvironment env, Map atts) throws XTSCacheException {
		// Logging setup
		IXTSLogger logger = null;
		if ((XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true)) {
			logger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
			if ((logger != null)) {
				logger.log(env, 4, getIdentifier() + " - getObject", null, null);
			}
		}

		AXTSCacheObject obj = null;

		try {
			String hashKey = generateHashKey(env, atts);
			if (hashKey == null) {
				throw new XTSCacheException("cachefactory.nullhashkey");
			}

			// Try to find object in cache
			m_oMutex.readLock();
			try {
				obj = (AXTSCacheObject) m_oObjectCache.get(hashKey);
				if (obj != null) {
					// The caller's reference is added under the read lock, so an eviction cannot
					// release and terminate the object before the caller owns it.
					obj.addRef();
				}
			} finally {
				m_oMutex.releaseReadLock();
			}

			// If object not found in cache, create it
			if (obj == null) {
				// Creation runs without a lock, so two threads missing on the same key may both
				// build an object.
				obj = createObject(env, atts);

				// Cache object (if necessary)
				LinkedList evictedList = new LinkedList();
				m_oMutex.writeLock();
				try {
					if (m_iCacheSize > 0) {
						// Check if object was added already (i.e. another
						// thread added object in the mean time)
						AXTSCacheObject tmpObj = (AXTSCacheObject) m_oObjectCache.get(hashKey);
						// If another thread stored this key first, the newly built object goes
						// back to this caller uncached and the stored one stays.
						if (tmpObj == null) {
							// Remove objects from the cache if we went over the
							// limit
							while (m_oOrderList.size() >= m_iCacheSize) {
								String key = (String) m_oOrderList.removeFirst();
								if (key != null) {
									AXTSCacheObject oldObj = (AXTSCacheObject) m_oObjectCache.remove(key);
									if (oldObj != null) {
										// Only the cache's reference is dropped here; terminate
										// waits until after the lock because a mutexed object's
										// terminate blocks until callers' references reach zero.
										oldObj.release();
										evictedList.add(oldObj);
									}
								}
							}
							// Add new object in the cache
							m_oObjectCache.put(hashKey, obj);
							m_oOrderList.addLast(hashKey);
							obj.addRef();
						}
					}
					// The caller's reference, added whether or not the object was cached, so a
					// newly cached object ends with two references.
					obj.addRef();
				} finally {
					m_oMutex.releaseWriteLock();
				}
				// Evicted objects are terminated outside the lock.
				for (Iterator it = evictedList.iterator(); it.hasNext();) {
					((AXTSCacheObject) it.next()).terminate();
				}
			}
		} catch (InterruptedException e) {
			throw new XTSCacheException("cachefactory.cachelockfailed", e);
		}

		// Logging completion
		if ((XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true)) {
			if ((logger != null)) {
				logger.log(env, 5, getIdentifier() + " - getObject", null, null);
			}
		}

		return obj;
	}

	protected AXTSCacheObject createObject(XTSEnvironment env, Map atts) throws XTSCacheException {
		// Logging setup
		IXTSLogger logger = null;
		if ((XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true)) {
			logger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
			if ((logger != null)) {
				logger.log(env, 4, getIdentifier() + " - createObject", null, null);
			}
		}

		// Retrieve classname of the object
		String className = getClassName(env, atts);
		if (className == null) {
			throw new XTSCacheException("cachefactory.nullclassname");
		}

		// Instantiate class
		AXTSCacheObject obj = null;
		try {
			// Any failure here, including a failed cast, is wrapped with the class name as the
			// message argument.
			Class cls = Class.forName(className);
			obj = (AXTSCacheObject) cls.newInstance();
		} catch (Exception e) {
			String[] args = { className };
			throw new XTSCacheException("cachefactory.instantiationerror", args, e);
		}

		// Initialize object
		obj.initialize(env, atts);

		// Logging completion
		if ((XTSTraceLoggerManager.getInstance().isEnabled[4][0] == true)) {
			if ((logger != null)) {
				logger.log(env, 5, getIdentifier() + " - createObject", null, null);
			}
		}

		return obj;
	}
}
