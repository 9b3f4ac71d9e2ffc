package com.norbevia.xts.util;

/**
 * Implementation of read-write lock. General idea is that reads can be parallel while write lock is exclusive.
 * Each reader increments the read count. A writer registers itself as waiting and blocks until all readers
 * have released the lock; while a writer is waiting, new read lock requests are held back
 * (except requestInternalReadLockWait, which only waits for an active write lock).
 */
public class rwlock
{
	/**
	 * -1 means a writer holds the lock, 0 means free, and a positive value is the number of
	 * readers.
	 */
	private int m_ReadLock = 0;
	/**
	 * While nonzero, new readers wait, so waiting writers are not starved by a stream of readers.
	 */
	private int m_WaitingForWriteLock = 0;
	
	private Object m_mutex = new Object();

	public rwlock()	{	}

	public void requestReadLock() throws InterruptedException
	{ 
		synchronized (m_mutex)
		{
			while( m_ReadLock == -1 || m_WaitingForWriteLock != 0 )
				m_mutex.wait(); //other thread has or is waiting for the write lock
			
			m_ReadLock++;   //we got the read lock
		}
	}
	
	/**
	 * Ignores waiting writers and only waits for an active write lock. With lTimeout 0 the wait
	 * has no limit, and it throws on the first wakeup that still finds the write lock held.
	 */
	public void requestInternalReadLockWait(long lTimeout) throws InterruptedException, IllegalStateException
	{ 
		synchronized (m_mutex)
		{
			long lStartTime = System.currentTimeMillis();
			
			while( m_ReadLock == -1 )
			{	
				m_mutex.wait(lTimeout);	 //other thread has the write lock
				if (m_ReadLock == -1 && System.currentTimeMillis() - lStartTime >= lTimeout) 
				{	
					throw new IllegalStateException();
				}
			}
			m_ReadLock++;										//we got the read lock
		}
	}

	public void requestReadLockWait(long lTimeout) throws InterruptedException, IllegalStateException
	{
		synchronized (m_mutex)
		{
			long lStartTime = System.currentTimeMillis();
			do
			{	
				if( m_ReadLock != -1 && m_WaitingForWriteLock == 0 )
				{	
					++m_ReadLock;
					return;   //we got the read lock
				}
				m_mutex.wait(lTimeout);	 //other thread has or is waiting for the write lock
				
				// The timeout is measured from the first attempt, not from each wait.
				if ((m_ReadLock == -1 || m_WaitingForWriteLock != 0) && System.currentTimeMillis() - lStartTime >= lTimeout)
				{	
					throw new IllegalStateException();
				}
			}while(true);
		}
	}

	public void requestReadLockNoWait()	throws InterruptedException, IllegalStateException
	{
		synchronized (m_mutex)
		{
			//fail if another thread holds or is waiting for the write lock
			if( m_ReadLock == -1 || m_WaitingForWriteLock != 0 )
			{	
				throw new IllegalStateException();
			}
			m_ReadLock++;   //we got the read lock
		}
	}

	/**
		will try to get write lock. if there are other threads(readers and threads having write lock) hold up this thread.  
		@exception InterruptedException if this thread is interrupted while waiting.

	*/
	public void requestWriteLock() throws InterruptedException
	{
		synchronized (m_mutex)
		{
			// Registered before waiting so readers stop entering; the finally block unregisters on
			// interrupt or timeout too.
			++m_WaitingForWriteLock;

			try
			{
				while( m_ReadLock != 0 )
					m_mutex.wait();
					
				m_ReadLock = -1;
			}
			finally
			{
				--m_WaitingForWriteLock;
			}
		}
	}
	
	public void requestWriteLockWait(long lTimeout) throws InterruptedException
	{ 
		synchronized (m_mutex)
		{
			long lStartTime = System.currentTimeMillis();
			long lElapsedTime = 0;
			long lNewTimeout = 0;	
			++m_WaitingForWriteLock;

			try
			{
				while( m_ReadLock != 0 )
				{	
					// Waits for the remaining time plus one second, e.g. lTimeout 5000 with 2000
					// elapsed waits up to 4000.
					lNewTimeout = lTimeout - lElapsedTime + 1000;
					m_mutex.wait(lNewTimeout);	 //other threads hold a read or write lock
					if ( m_ReadLock != 0 )
					{	
						lElapsedTime = System.currentTimeMillis() - lStartTime;
						if (lElapsedTime >= lTimeout)
							throw new IllegalStateException();
					}
				}
					
				m_ReadLock = -1;
			}
			finally
			{
				--m_WaitingForWriteLock;
			}
		}
	}
	
	/**
		Will try to get write lock. If other threads hold write lock or read lock present this method would fail.  
		@exception IllegalStateException if a read or write lock is currently held

	*/
	public void requestWriteLockNoWait() throws InterruptedException, IllegalStateException
	{
		synchronized (m_mutex)
		{
			//fail if any thread holds a read or write lock
			if( m_ReadLock != 0 )
			{	
				throw new IllegalStateException();
			}
					
			m_ReadLock = -1;
		}
	}

	/**
	 * Owners are not tracked: one call drops the write lock or one read lock, and does nothing
	 * when the lock is free.
	 */
	public void releaseLock()
	{
		synchronized (m_mutex)
		{
			if( m_ReadLock == -1 )
				m_ReadLock = 0; //we had the write lock
			else if( m_ReadLock > 0 )
				--m_ReadLock;   //we had a read lock
				
			// notifyAll because readers and writers wait on the same monitor.
			m_mutex.notifyAll();
		}
	}

	
	/**
	 * Returns -1 while a writer holds the lock.
	 */
	public int numReadLocks() throws InterruptedException
	{
		synchronized (m_mutex)
		{
			return m_ReadLock;
		}
	}
	
		
	public int numWriteLocks() throws InterruptedException
	{
		synchronized (m_mutex)
		{
			// Counts waiting writers plus one when the write lock is held.
			int iWaitingForWriteLock = m_WaitingForWriteLock;
			if ( m_ReadLock == -1)
			{	
				iWaitingForWriteLock++;
			}	
			return iWaitingForWriteLock;	
		}
	}
}
