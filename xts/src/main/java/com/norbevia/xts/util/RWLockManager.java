/*
 * Guards one object behind an rwlock: each acquire method makes a request on the lock and then
 * returns the object, so callers reach it through a lock call and pair that call with a release.
 */
package com.norbevia.xts.util;

public class RWLockManager 
{
  	Object m_obj;
  	rwlock m_rwlock;

	public RWLockManager( Object obj ) {
		m_obj = obj;
		m_rwlock = new rwlock();
	}
	
	public Object readLock() throws InterruptedException {
		m_rwlock.requestReadLock();
		return m_obj;
	}
	
	/**
	 * Timed and non-waiting requests turn an IllegalStateException into a null return, so callers
	 * must test for null before using the result.
	 */
	public Object internalReadLockWait( long timeout ) throws InterruptedException {
		try {
			m_rwlock.requestInternalReadLockWait( timeout );
		} catch(IllegalStateException e) {
			return null;
		}
		return m_obj;
	}
	
	public Object readLockWait( long timeout ) throws InterruptedException {
		try {
			m_rwlock.requestReadLockWait( timeout );
		} catch(IllegalStateException e) {
			return null;
		}
		return m_obj;
	}
	
	public Object readLockNoWait() throws InterruptedException {
		try {
			m_rwlock.requestReadLockNoWait();
		} catch(IllegalStateException e) {
			return null;
		}
		return m_obj;
	}
	
	public Object writeLock() throws InterruptedException {
		m_rwlock.requestWriteLock();
		return m_obj;
	}
	
	public Object writeLockWait( long timeout ) throws InterruptedException {
		try {
			m_rwlock.requestWriteLockWait( timeout );
		} catch(IllegalStateException e) {
			return null;
		}
		return m_obj;
	}
	
	public Object writeLockNoWait() throws InterruptedException {
		try {
			m_rwlock.requestWriteLockNoWait();
		} catch(IllegalStateException e) {
			return null;
		}
		return m_obj;
	}
	
	/**
	 * Read and write releases both go to the same releaseLock() call.
	 */
	public void releaseReadLock() {
		m_rwlock.releaseLock();
	}
	
	public void releaseWriteLock() {
		m_rwlock.releaseLock();
	}

	public int numReadLocks() throws InterruptedException {
		return m_rwlock.numReadLocks();
	}
	
	public int numWriteLocks() throws InterruptedException {
		return m_rwlock.numWriteLocks();
	}

	/**
	 * Returns the object without any lock request.
	 */
	public Object getObject() {
		return m_obj;
	}
	
}
