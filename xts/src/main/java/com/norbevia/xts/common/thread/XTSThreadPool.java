package com.norbevia.xts.common.thread;

import com.norbevia.xts.XTSException;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * XTS Thread Pooling.
 * <P>Provide scalable thread handling in handling transactions</P>
 */

public class XTSThreadPool 
{
	/**
	 * 60000 ms, one minute, is the longest createThread() waits for a new thread to reach its wait
	 * loop.
	 */
	private static long WAIT_FOR_READY = 60000L;
	
	// Pooling Configuration
	private int m_initsize = 10; // Initial number of objects to create in the pool
	/**
	 * 60*60*1000 = 3,600,000 ms, which is one hour between trims.
	 */
	private long m_cleanupTime = 60*60*1000L; // Time period to run cleanup
	private String m_rerunnable_classname = null; // Class that implements IXTSRerunnable
	private String m_name = null; // Name of the pool
	
	// Pooling Members
	private LinkedList m_freeList = new LinkedList(); // Pooled free threads
	/**
	 * Generation stamp copied into every thread at creation. put() refuses a thread whose stamp
	 * differs, and terminate() and interrupt() change the stamp, so threads from an earlier
	 * generation are never pooled again.
	 */
	private long m_id = 0;
	private XTSThreadPoolCleanup m_cleanupThread = null;
	private boolean m_bInitialized = false; // Yes when intialize() invoked...
	private String m_threadGroupName = null;
	private ThreadGroup m_threadGroup = null;

    /**
     * Creates an instance of the thread pool class.
     * 
     * <P>The thread pool is not initialized until the initialize method is called.</P>
     * 
     * @param groupName Provide a thread group name. IF null, "XTS" is used.
     */
    public XTSThreadPool(String groupName)
    {
        m_threadGroupName = (groupName == null ? "XTS" : groupName);
    }
	
	/**
	 * Initialize the thread pool.
	 * 
	 * @param initsize The initial number of threads to create in the pool. Must be greater than or equal to zero.
	 * @param name A name for these threads.
	 * @param cleanupTime The time interval between trimming the thread pool.
	 * @param rerunnable_classname The name of the class that can be pooled.
	 * @throws XTSException Is thrown if the thread pool creation fails.
	 */
	public synchronized void initialize(int initsize, String name, long cleanupTime, String rerunnable_classname) throws XTSException
	{
		// A repeated call is ignored and its arguments are not applied.
		if (m_bInitialized)
			return;
		
		m_initsize = initsize;
		m_cleanupTime = cleanupTime;
		m_rerunnable_classname = rerunnable_classname;
		m_name = name;
		
		m_threadGroup = new ThreadGroup(m_threadGroupName);
		
		// Set before any thread is created, so the initial threads carry this generation's id.
		m_id = System.currentTimeMillis();
		
		// A count of zero or less creates no threads. A failure in createThread() propagates
		// before m_bInitialized is set, so the pool stays uninitialized.
		for (int i = 0; i< m_initsize;i++)
		{
			// createThread throws when it has problems so we don't check the return code.
			m_freeList.addFirst(createThread(rerunnable_classname));
		}
		
		// The cleanup thread synchronizes on this pool, so its first trim waits until initialize()
		// releases the monitor.
		m_cleanupThread = new XTSThreadPoolCleanup(this,m_cleanupTime,m_name + "-Trim");
		m_cleanupThread.start();
		
		m_bInitialized = true;
	}
	
	/**
	 * Terminate the thread pool.
	 * 
	 * @throws XTSException Is thrown if the thread pool cleanup fails.
	 */
	public synchronized void terminate() throws XTSException
	{
		// Only idle threads are terminated here. A busy thread exits when its next put() is
		// refused because the id has changed.
		if (!m_bInitialized)
			return;
	
		if (m_cleanupThread != null)
		{
			m_cleanupThread.terminate(); 
			m_cleanupThread = null;
		}
		
		while( m_freeList.size() > 0)
		{
			((XTSThread)m_freeList.removeFirst()).terminate();
		}			
		
		// Invalidate this id and release the thread group.
		m_id = System.currentTimeMillis();
		m_threadGroup = null;
		
		// Reset values.
		m_initsize = 10;
		m_cleanupTime = 60*60*1000L;
		
		m_bInitialized = false;
	}
	
	/**
	 * Interrupt the thread pool.
	 * 
	 * @throws XTSException Is thrown if the thread pool cleanup fails.
	 */
	public synchronized void interrupt() throws XTSException
	{
		if (!m_bInitialized)
			return;
	
		if (m_cleanupThread != null)
		{
			m_cleanupThread.terminate(); 
			m_cleanupThread = null;
		}
		
		// Stop this pool in its tracks. Dont allow for any method calls to be accessed.
		m_bInitialized = false;

		while( m_freeList.size() > 0)
		{
			((XTSThread)m_freeList.removeFirst()).terminate();
		}			
		
		// Invalidate this id and release the thread group.
		m_id = System.currentTimeMillis();
	
		// Notify members of their impending doom.
		int numActive = m_threadGroup.activeCount();
		// activeCount() is an estimate and enumerate() fills at most the array length, so the loop
		// uses the count that enumerate() returns.
		Thread[] threads = new Thread[numActive];
		
		// Get an array of members in this group.
		int nth = m_threadGroup.enumerate(threads, true); // Include child thread groups
		for (int i = 0; i < nth; i++)
		{
			threads[i].interrupt();
		}
		
		// Once all the threads get the bad news, discard the group.
		m_threadGroup = null;		
		
		// Reset values.
		m_initsize = 10;
		m_cleanupTime = 60*60*1000L;
	}	
	
	/**
	 * Acquires a thread from the pool.
	 * <P>This method returns a started thread that waits for execute() to be called.
	 * The thread is guarenteed, so you no longer have to care about <b>null</b> handling.</P>
     * <P>If the pool cannot create a new thread, an exception is thrown.</P>
	 * 
	 * @return XTSThread A non-null thread is guarenteed.
     * @throws XTSException - Is thrown if the pool fails to create a thread.
	 */
	public XTSThread acquireThread() throws XTSException
	{
		synchronized(this)
		{
			// The lock covers only the removal. Creating a thread can take up to WAIT_FOR_READY
			// and happens unlocked. A thread created here joins the free list only when put()
			// accepts it after a run.
			if (m_freeList.size() > 0)
				return (XTSThread)m_freeList.removeFirst();
		}
			
		return createThread(m_rerunnable_classname);
	}
	
	/**
	 * Puts a thread back into the pool.
	 * 
	 * @param thread The thread to return to the pool. Must not be null.
	 * @param id The pool identifier known by the thread.
	 * @return <code>false</code> if the thread was not able to be pooled.
	 */
	public synchronized boolean put(XTSThread thread, long id)
	{
		if (!m_bInitialized || m_id != id)
			return false; // Can't be pooled
  
		// addFirst() paired with removeFirst() in acquireThread() reuses the most recently
		// returned thread. The longest idle threads stay at the tail for trim().
		m_freeList.addFirst(thread);
		
		return true; // We've got it.  It's pooled.
	}
	
	/**
	 * "Trims" the thread pool so it doesn't hold onto too many threads.
	 *
	 * <P>The pool keeps all of its objects until the next trim to avoid
	 * locking or overhead.</P>
	 *
	 */
	public void trim()
	{
		// Keeps m_initsize idle threads. With 14 free and m_initsize 10, the 4 at the tail are
		// terminated after the lock is released.
		ArrayList pruneList = new ArrayList();
		
		synchronized(this)
		{
			// Prune the list
			while ( m_freeList.size() > m_initsize )
			{
			  pruneList.add(m_freeList.removeLast());
			}
		}

		// Finally...
		for (int i = 0; i < pruneList.size(); i++)
		{
		  ((XTSThread)pruneList.get(i)).terminate();
		}

	}
	
	/**
	 * Creates a new XTSThread.
	 * 
	 * <P>The thread is given the instanciation of the rerunnable that the pool uses.
	 * 
	 * @param rerunnable_classname The fully qualified classname of the IXTSRerunnable objects that the pool manages.
	 * @return XTSThread A thread that can be used by the pool.
	 * @throws XTSException Is thrown if the thread creation fails.
	 */
	private XTSThread createThread(String rerunnable_classname) throws XTSException
	{
		try
		{
            IXTSRerunnable rerunnable = null;
			XTSThread thread;
            
			// The class needs a public no-argument constructor. Any failure, including a class
			// that does not implement IXTSRerunnable, is wrapped below.
			rerunnable = (IXTSRerunnable)Class.forName(rerunnable_classname).newInstance();
			thread = new XTSThread(m_threadGroup, rerunnable, m_name, m_id, this);
			
			thread.start();
            // Returning only after ready() means the thread is already inside wait(), so the
            // caller's first execute() is not lost.
            try
            {
                thread.ready(WAIT_FOR_READY);
            }
            catch (Exception ex)
            {
                // run() may not have reached its first wait() yet, and a terminate() sent before
                // then is lost; an interrupt ends that wait() whenever it comes.
                thread.interrupt();
                throw ex;
            }
			
			return thread;
		}
		catch (Exception e)
		{
            String[] args = {m_name};
            throw new XTSException("thread.instantiationerror", args, e);
		}
	}
}
