/*
 * Reference-counted cache object: addRef and release adjust a counter under a private monitor, and
 * terminate blocks until the count drops to zero before running terminate_Impl.
 */
package com.norbevia.xts.common.cache;

import com.norbevia.xts.XTSEnvironment;

import java.util.Map;

public abstract class AXTSMutexedCacheObject extends AXTSCacheObject {

	// reference count data
	private int m_iRefCount = 0;
	private Object m_oMutexObj = new Object();

	/*********************************************
	 * IXTSCacheObject methods (implementation)
	 *********************************************/

	public final void initialize(XTSEnvironment env, Map atts) throws XTSCacheException {
		initialize_Impl(env, atts);
	}

	public final void addRef() {
		synchronized (m_oMutexObj) {
			++m_iRefCount;
		}
	}

	public final void release() {
		synchronized (m_oMutexObj) {
			--m_iRefCount;
			// Wakes one waiting terminate call, which rechecks the count in its loop.
			m_oMutexObj.notify();
		}
	}

	public final void terminate() throws XTSCacheException {
		synchronized (m_oMutexObj) {
			// Loops because wait can return before the count reaches zero; an interrupt aborts
			// termination without running terminate_Impl.
			while (m_iRefCount > 0) {
				try {
					m_oMutexObj.wait();
				} catch (InterruptedException e) {
					throw new XTSCacheException("cacheobject.teminateinterrupted", e);
				}
			}

			terminate_Impl();
		}
	}
}
