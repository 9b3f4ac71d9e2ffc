package com.norbevia.xts.common.thread;

class XTSThreadPoolCleanup extends Thread
{
	XTSThreadPool m_owner = null;
	long m_interval;
	boolean m_run = true;

	public XTSThreadPoolCleanup(XTSThreadPool owner, long interval, String name)
	{
		super(name);
		
		m_owner = owner;
		m_interval = interval;
	}
    
    /** 
     * Terminate the trimming thread.
     */
    public void terminate()
    {
        synchronized(m_owner)
        {
            // The flag is cleared under the pool monitor, and notify() cuts the current wait short
            // so the loop sees the change at once.
            m_run = false;
            m_owner.notify();
        }
    }
	
	/** 
	 * Overrides run 
	 * 
	 * Prune the thread pool, then sleep for the interval period.
	 * Terminate when the ThreadPool permits.
	 */
	public void run()
	{
		// The pool monitor is held except while waiting. An interval of 0 waits until terminate()
		// notifies.
		synchronized(m_owner)
		{
			while (m_run)
			{
				m_owner.trim();
				
				try
				{
					m_owner.wait(m_interval);
				}
				catch(InterruptedException e)
				{
					// Don't do anything just terminate.
					break;
				}
			}
		}
	}
}
