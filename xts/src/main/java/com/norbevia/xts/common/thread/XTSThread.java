package com.norbevia.xts.common.thread;

import com.norbevia.xts.XTSException;

/**
 * Pooled version of a Thread object.
 */
public class XTSThread extends Thread
{
		IXTSRerunnable m_rerunnable = null;
		String m_name = null;
		long m_id = 0;
		XTSThreadPool m_pool = null;
		
		/**
		 * Both flags are read and written only inside methods synchronized on this thread.
		 */
		boolean m_terminated = false;
		boolean m_ready = false;
		
		/**
		 * Construct an instance of a pooled thread class.
		 * 
		 * @param group The thread group assigned to the pool.
		 * @param rerunnable A rerunnable instanciation of the thread's class.
		 * @param name A name for the thread class within the thread group.
		 * @param id An identifier assigned by the pool for this thread.
		 * @param pool The pool that will contain this thread.
		 */
		public XTSThread(ThreadGroup group, IXTSRerunnable rerunnable, String name, long id, XTSThreadPool pool)
		{
			// run() is overridden, so Thread never calls the rerunnable itself. The rerunnable
			// runs only from the loop in run(), once for each wakeup.
			super(group,rerunnable,name);
			m_rerunnable = rerunnable;
			m_name = name;
			m_id = id;
			m_pool = pool;
		}
		
		/**
		 * Waits for this thread to be ready to accept requests.
		 * 
		 * @param waittime The maximum time to wait in milliseconds.
		 * @throws XTSException Is thrown if the thread takes too long to become ready or some other thread programming error occurs.
		 */
	    public synchronized void ready(long waittime) throws XTSException
	    {
	    	// If run() has already set m_ready, its notify() came before this wait() and would be
	    	// missed, so return without waiting.
	    	if (m_ready)
	    		return;
	    	
	    	try
	    	{
	    		wait(waittime);
	    	}
	    	catch(InterruptedException e)
	    	{
                String[] args = {m_name};
	            throw new XTSException("thread.notready", args, e);
	    	}
                
	    	// wait() can end on notify, timeout or a spurious wakeup, so the flag decides the
	    	// outcome. A waittime of 0 waits with no limit.
	    	if (m_ready)
	    		return;
	        
            String[] args = {m_name};
            throw new XTSException("thread.notready", args);
	    }
		
		// Overrides Run method
		public synchronized void run()
		{
			// This monitor is held for all of run() except inside wait(). While the rerunnable
			// runs, execute() and terminate() block and take effect at the next wait().
			m_ready = true;
			
			notify();
			
			try
			{
				do
				{
					wait();
					// terminate() sets the flag before notifying, so a thread woken by it returns
					// here without running. The finally block still terminates the rerunnable.
					if (m_terminated)
						return;
					m_rerunnable.run();
				}
				// Indicate that we want to shutdown the thread if
				// - the thread was interrupted.
				// - the thread was flagged from termination.
				// - the rerunnable may not be re-run.
				// - the thread cannot be returned to the pool.
				while (!m_terminated && ! isInterrupted() && m_rerunnable.recycle() && m_pool.put(this, m_id));
			}
			catch (InterruptedException e)
			{
				// Someone has asked us to shutdown or interrupted.
				// Drop through
			}
			finally
			{
			  // Terminate the rerunnable object
				m_rerunnable.terminate();
			}
		}
		
		/**
		 * Executes the thread giving it something to do.
		 */
		public synchronized void execute()
		{
			// Callers must let ready() return first. A notify() sent before run() reaches wait()
			// is lost.
			notify();
		}
		
		/**
		 * Terminates the execution of the thread.
		 */
		public synchronized void terminate()
		{
			m_terminated = true;
			
			notify();
		}
        
        /**
         * Get the pooled thread's rerunnable object. 
         * 
         * @return IXTSRerunnable This pool's rerunnable object.
         */
        public IXTSRerunnable getRerunnable()
        { return m_rerunnable; }

        /**
         * Return the pool that contains this thread.
         * 
         * @return The pool responsible for this thread.
         */
        public XTSThreadPool getPool()
        { return m_pool; }
		
}
