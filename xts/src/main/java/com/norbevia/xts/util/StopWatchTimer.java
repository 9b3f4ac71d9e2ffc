/*
 * Measures elapsed wall-clock milliseconds for a tree of timers, where children are created from a
 * parent and detach from it when stopped. start() resets the total, pause() and unpause() add
 * running stretches and then walk up to the parent, and stop() adds the last stretch. A parent
 * stays started while any child is started, so it keeps counting across its children's work. Each
 * timer guards its state with its own mutex object.
 */
package com.norbevia.xts.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple timer class which accumulates the execution time for a given context.
 * There is no reasonable implementation for sub-millisec sample period.
 */
public final class StopWatchTimer {

	private static final int STATUS_UNINITIALIZED = 0x0000;
	private static final int STATUS_STARTED       = 0x0001;
	private static final int STATUS_PAUSED        = 0x0002;
	private static final int STATUS_STOPPED        = 0x0003;
	

	private long		 	m_lElapsedTime;
	private long			m_lLastCheckPointTime;
	private long			m_lStartTime;
	
	private StopWatchTimer	m_parent;
	private List			m_childList;
	
	private int				m_status;
	
	/**
	 * Guards status, times and the child list; start() and pause() also lock the timer itself.
	 */
	private Object			m_mutex;
	
	/**
	 * Constructor parent
	 */
	public StopWatchTimer() {

		m_lElapsedTime        = 0;
		m_lLastCheckPointTime = 0;
		m_lStartTime          = 0;
		m_parent              = null;
		m_childList	          = null;
		m_status              = STATUS_UNINITIALIZED;

		m_mutex               = new Object();
	}

	/**
	 * Constructor child
	 */
	private StopWatchTimer(StopWatchTimer parent) {

		m_lElapsedTime        = 0;
		m_lLastCheckPointTime = 0;
		m_lStartTime          = 0;
		m_parent              = parent;
		m_childList	          = null;
		m_status              = STATUS_UNINITIALIZED;

		m_mutex               = new Object();
	}

//==================================================================================

	/**
	 * Create child timer
	 */
	public StopWatchTimer createChild() {

		// Only the list update needs the lock; the list is created on the first child.
		StopWatchTimer childTimer = new StopWatchTimer(this);

		synchronized(m_mutex) {

			if(m_childList == null) {

				m_childList = new ArrayList();				
			}
		
			m_childList.add(childTimer);
		}
		
		return childTimer;
	}

//==================================================================================

	/**
	 * Destroy a child timer
	 */
	private void destroyChild(StopWatchTimer childTimer) {
		
		synchronized(m_mutex) {

			m_childList.remove(childTimer);
		}
	}
	
//==================================================================================

	/**
	 * Start the timer if it is not started.
	 */
	public synchronized void start() {

		synchronized(m_mutex) {

			// A started timer is left as it is, while a paused or stopped one restarts from zero
			// elapsed time.
			if(m_status != STATUS_STARTED) {

				m_status              = STATUS_STARTED;
				m_lElapsedTime        = 0;
				m_lStartTime          = System.currentTimeMillis();
				m_lLastCheckPointTime = m_lStartTime;
			}
		}
	}

//==================================================================================

	/**
	 * Pause the timer if it is started.
	 */
	public synchronized void pause() {

		synchronized(m_mutex) {

			if(m_status == STATUS_STARTED) {
				
				boolean pause = true;

				if(m_childList != null) {

					int childListSize = m_childList.size();
					for(int i = 0; i < childListSize; i++) {
							
						// While any child is started the parent stays started; the parent is asked
						// again when that child's own pause() walks up.
						if( ((StopWatchTimer)m_childList.get(i)).getStatus() == STATUS_STARTED){

							pause = false;
						}
							
					}
				}

				if(pause) {

					m_status = STATUS_PAUSED;
					// Example: a checkpoint at 1000 and a pause at 1250 add 250 ms to the total.
					m_lElapsedTime += System.currentTimeMillis() - m_lLastCheckPointTime;					
				}

			}
		}
		
		// Runs even when this timer did not pause, so the parent rechecks its children each time.
		if(m_parent != null) m_parent.pause();

	}
	
	public void unpause() {

		synchronized(m_mutex) {
			
			if(m_status == STATUS_PAUSED) {

				m_status = STATUS_STARTED;
				// Only the checkpoint moves; the total keeps what was counted before the pause.
				m_lLastCheckPointTime = System.currentTimeMillis();				
			}
		}
		
		if(m_parent != null) m_parent.unpause();
	}
	

//==================================================================================

	/**
	 * Stop the timer unless a child timer is still running.
	 */
	public void stop() {

		synchronized(m_mutex) {
			
			boolean stop = true;

			if(m_childList != null) {

				int childListSize = m_childList.size();
				for(int i = 0; i < childListSize; i++) {
						
					if(((StopWatchTimer)m_childList.get(i)).getStatus() == STATUS_STARTED){

						stop = false;
					}
				}
			}
			
			if(stop) {

				// A paused timer already has its time counted, so only a started one adds the
				// final stretch.
				if(m_status == STATUS_STARTED) {

					m_lElapsedTime += System.currentTimeMillis() - m_lLastCheckPointTime;
				}
				m_status = STATUS_STOPPED;
			}

		}
		
		// The timer is detached even when a started child kept it from stopping.
		if(m_parent != null) m_parent.destroyChild(this);

	}
	
//==================================================================================

	/**
	 * Return the parent timer
	 */
	public StopWatchTimer getParent() {
		
		return m_parent;
	}

//==================================================================================

	/**
	 * Return the accumulated execution time in msec.
	 */
	public long getElapseTime() {
		
		return m_lElapsedTime;
	}

//==================================================================================

	public long getStartTime() {
		
		return m_lStartTime;
	}

//==================================================================================

	public int getStatus() {
		
		return m_status;
	}

//==================================================================================

	public String toXMLString() {
	
		StringBuffer xmlBuf = new StringBuffer();
		
		xmlBuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlBuf.append("<timing>");
		xmlBuf.append("<start>");
		xmlBuf.append(Long.toString(m_lStartTime));
		xmlBuf.append("</start>");
		xmlBuf.append("<end>");
		// The end value is the last start or unpause time, not the moment of pause or stop.
		xmlBuf.append(Long.toString(m_lLastCheckPointTime));
		xmlBuf.append("</end>");
		xmlBuf.append("<elapse>");
		xmlBuf.append(Long.toString(m_lElapsedTime));
		xmlBuf.append("</elapse>");
		xmlBuf.append("</timing>");
		
		return xmlBuf.toString();
	}

//==================================================================================

}
