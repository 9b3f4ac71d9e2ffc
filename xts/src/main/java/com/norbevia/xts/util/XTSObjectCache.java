package com.norbevia.xts.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/** 
 * Implements a size-limited Cache that evicts the oldest entries, with no Cache listener.
 */
public final class XTSObjectCache
{
	public static final int DEFAULT_CACHE_SIZE = 25;
	
	// default size is 25
	private int m_iCacheSize = DEFAULT_CACHE_SIZE;
	
	// Cache Object Hash Map
	private HashMap m_oCacheObjectMap = new HashMap();
	
	// keys in the order they were added. oldest keys are always at the start of the list,
	// youngest at the end, and the top items in the list are removed first when the cache is full
	private LinkedList m_oOrderMap = new LinkedList();
	
	// we use a readers-writer lock since in many cases multiple readers are more common
	private RWLockManager m_oLockObject = new RWLockManager(new Object());
	
	/**
	 * Constructs a new, empty cache.
	 */
	public XTSObjectCache()
	{
        super();
	}
	
	/**
	 * Clears the cache.
	 * 
	 * @throws InterruptedException 
	 * 
	 */
	public void clearCache() throws InterruptedException
	{
		m_oLockObject.writeLock();
		try {
			m_oCacheObjectMap.clear();
			m_oOrderMap.clear();
		} finally {
			m_oLockObject.releaseWriteLock();
		}
	}
    
    /**
     * Returns whether caching is currently enabled.
	 * 
	 * @throws InterruptedException 
     */
    public boolean isCachingEnabled() throws InterruptedException
    {
    	boolean enabled = false;
    	m_oLockObject.readLock();
    	try
    	{
    		enabled = m_iCacheSize > 0;
    	} 
    	finally
    	{
    		m_oLockObject.releaseReadLock();
    	}
    	return enabled;
    }

	/*
	 * Sets the maximum number of cached objects. A size of 0 or less disables caching.
	 * Objects already in the cache are not removed when the size is reduced.
	 * 
	 * @throws InterruptedException 
	 * 
	**/
	public void setCacheSize(int size) throws InterruptedException
	{
		m_oLockObject.writeLock();
		try {
			// Shrinking does not evict. Existing entries stay until later adds push them out.
			m_iCacheSize = size;
		} finally {
			m_oLockObject.releaseWriteLock();
		}
	}

	/**
	 * Gets a cached Object.
	 * 
	 * @param sKey The key of the object in the cache.
	 * @throws InterruptedException 
	 */
	public Object getObject(String sKey) throws InterruptedException
	{
		Object oReturnObject = null;
		
		m_oLockObject.readLock();
		try {
			oReturnObject = m_oCacheObjectMap.get(sKey);
		} finally {
			m_oLockObject.releaseReadLock();
		}

		return oReturnObject;
	}
  
	/**
	 * Adds a new object to the cache.
	 * 
	 * @param sKey The key of the object in the cache.
	 * @param oObject The Object added
	 * @throws InterruptedException 
	 */
	public void addObject(String sKey, Object oObject) throws InterruptedException
	{
		m_oLockObject.writeLock();
		try {
			// an already cached key is left as it is
			if (m_oCacheObjectMap.get(sKey) == null) 
			{
				// First check if we have to remove the oldest item to add this one.
				// This is only done when the item is actually added.
				if (m_oCacheObjectMap.size() >= m_iCacheSize)
				{
					if (m_oOrderMap.size() > 0) // there needs to be something to remove
					{
						String sRKey = (String) m_oOrderMap.removeFirst();
						if (sRKey != null)
						{
							m_oCacheObjectMap.remove(sRKey);
						}
					}
				}
				
				// only add if there is room; this also covers a cache size that was reduced
				if (m_oCacheObjectMap.size()+1 <= m_iCacheSize)
				{
					m_oCacheObjectMap.put(sKey, oObject);
				}
				// always add to _order no matter what...this is just an order list...
				m_oOrderMap.addLast(sKey);
			}
		} finally {
			m_oLockObject.releaseWriteLock();
		}
	}
 
	/**
	 * Replace an already cached object.  If the key is unique then this will behave exactly
	 * as addObject().  If not then it will just overwrite the current value with the new 
	 * value (the latest one it assumes is the most accurate and what's required).
	 * 
	 * @param sKey The key of the object in the cache.
	 * @param oObject The Object added
	 * @throws InterruptedException 
	 */
	public void replaceObject(String sKey, Object oObject) throws InterruptedException
	{
		m_oLockObject.writeLock();
		try {
			// follow same pattern as addObject();
			boolean bExists = m_oCacheObjectMap.get(sKey) != null;
			if (!bExists)
			{
				if (m_oCacheObjectMap.size() >= m_iCacheSize)
				{
					if (m_oOrderMap.size() > 0) // there need to be something to remove
					{
						String sRKey = (String) m_oOrderMap.removeFirst();
						if (sRKey != null)
						{
							m_oCacheObjectMap.remove(sRKey);
						}
					}
				}
			}
			
			if (bExists || m_oCacheObjectMap.size()+1 <= m_iCacheSize)
			{
				m_oCacheObjectMap.put(sKey, oObject);
			}
			// An existing key keeps its single place in the order list.
			if (!bExists)
			{
				m_oOrderMap.addLast(sKey);  // add a new key to _order, as in addObject()
			}
			
		} finally {
			m_oLockObject.releaseWriteLock();
		}
	}
	
	// returns an iterator over the cache entries; it is not guarded by the lock once returned
	public Iterator getIterator() throws InterruptedException
	{
		// The iterator walks the live map after the lock is released, so a concurrent add or clear
		// can make it throw ConcurrentModificationException.
		Iterator it = null;
		
		m_oLockObject.readLock();
		try {
			it = m_oCacheObjectMap.entrySet().iterator();		
		} finally {
			m_oLockObject.releaseReadLock();
		}
		
		return it;
	}
}
