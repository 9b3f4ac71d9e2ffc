/*
 * Pool of AXTSPoolObject instances with no upper bound. acquire hands out a valid free object or,
 * when none is left, creates a new one, and put returns objects to a lock-free queue. New objects
 * count against a sticky limit guarded by this object's monitor: up to it they are created sticky,
 * beyond it non-sticky. initialize prefills the queue with sticky objects, and terminate clears
 * the queue and restores the default limits.
 */
package com.norbevia.xts.common.pool;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AXTSUnlimitedPool {

	// Pool constants
	protected static final int INITSIZE = 2;
	/**
	 * Defaults used until initialize reads the subclass's sizes, and again after terminate.
	 */
	protected static final int MAXSIZE = 10;

	// Free queue
	private ConcurrentLinkedQueue<AXTSPoolObject> m_freeQueue = new ConcurrentLinkedQueue<AXTSPoolObject>();
	protected boolean m_bInitialized = false;

	// Pool parameters
	protected int m_initStickySize = INITSIZE;
	protected int m_maxStickySize = MAXSIZE;
	/**
	 * Counts sticky objects created; it only goes up until initialize or terminate resets it to 0,
	 * so the limit caps total sticky creations.
	 */
	protected int m_curStickySize = 0;

	/*********************************************
	 * Abstract methods
	 * 
	 * Inheriting class must implement these methods
	 *********************************************/

	protected abstract boolean dependenciesCheck() throws XTSException;

	protected abstract void initialize_Impl() throws XTSException;
	protected abstract void terminate_Impl() throws XTSException;

	protected abstract int getInitialSize();
	protected abstract int getMaxStickySize();
	protected abstract AXTSPoolObject createObject(boolean sticky) throws XTSException;
	
	/*********************************************
	 * Abstract methods
	 * 
	 * Inheriting class must implement these methods
	 *********************************************/

	public abstract String getIdentifier();

	/*********************************************
	 * XTSUnlimitedPool methods (implemented)
	 *********************************************/

	public AXTSPoolObject acquire() throws XTSException {
		AXTSPoolObject obj;

		// try to get an object from the free queue
		while(true){
			obj = m_freeQueue.poll();
			
			if(obj == null)
				break;
			
			// An object that fails validation is not re-queued, so it leaves the pool.
			if(obj.validate())
				return obj;
							
			if(m_freeQueue.isEmpty())
				break;
		}

		// no valid object was found in the queue, so one will have to be created.		
		boolean sticky = false;
		synchronized(this) {
			// With initial size 2 and max 10, initialize leaves the count at 2, so the next 8
			// creations here are sticky and later ones non-sticky.
			if (m_curStickySize < m_maxStickySize) {
				++m_curStickySize;
				sticky = true;
			}
		}
		if (sticky) {
			
			// create sticky object if we're still under limit
			return createObject(true);
		}
		else {
			// create non-sticky object if we went over the limit
			return createObject(false);
		}
	}

	public void put(AXTSPoolObject obj) {
		if (obj != null) {
			// put() runs on the object before other acquire callers can see it in the queue; any
			// object is accepted, so the queue grows without bound.
			obj.put();
			m_freeQueue.add(obj);
		}
	}

	public synchronized void initialize() throws XTSException {
		if (dependenciesCheck() == false) {
			String[] args = { getIdentifier() };
			throw new XTSException("pool.depinitfailed", args);
		}

		m_freeQueue.clear();
		initialize_Impl();

		m_initStickySize = getInitialSize();
		m_maxStickySize = getMaxStickySize();
		m_curStickySize = 0;

		for (int i = 0; i < m_initStickySize; ++i) {
			// Prefilled objects count as sticky, so an initial size at or above the max makes
			// every later creation non-sticky.
			++m_curStickySize;
			m_freeQueue.add(createObject(true));
		}
		
		m_bInitialized = true;

		if ((XTSTraceLoggerManager.getInstance().isEnabled[3][0] == true)) {
			IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
			if ((logger != null)) {
				logger.log(null, 0, getIdentifier(), null, null);
			}
		}
	}

	public synchronized void terminate() throws XTSException {
		terminate_Impl();
		// Queued objects are dropped without any method being called on them.
		m_freeQueue.clear();

		m_initStickySize = INITSIZE;
		m_maxStickySize = MAXSIZE;
		m_curStickySize = 0;

		m_bInitialized = false;

		if ((XTSTraceLoggerManager.getInstance().isEnabled[3][0] == true)) {
			IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
			if ((logger != null)) {
				logger.log(null, 1, getIdentifier(), null, null);
			}
		}
	}

	public synchronized void reinitialize() throws XTSException {
		terminate();
		initialize();
	}

	public synchronized boolean isInitialized() throws XTSException {
		return m_bInitialized;
	}
}
