/*
 * Lifecycle base for managers. initialize refuses to proceed unless the subclass's dependency
 * check passes, then runs initialize_Impl and marks the manager initialized. terminate runs
 * terminate_Impl and clears the flag without checking whether the manager was initialized. None of
 * these methods are synchronized.
 */
package com.norbevia.xts.common.manager;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;

public abstract class AXTSManager {

	/*********************************************
	 * Object data
	 *********************************************/

	protected boolean m_bInitialized = false;

	/*********************************************
	 * Abstract methods
	 * 
	 * Inheriting class must implement these methods
	 *********************************************/

	protected abstract boolean dependenciesCheck() throws XTSException;

	protected abstract void initialize_Impl() throws XTSException;
	protected abstract void terminate_Impl() throws XTSException;

	/*********************************************
	 * Abstract methods
	 * 
	 * Inheriting class must implement these methods
	 *********************************************/

	public abstract String getIdentifier();

	/*********************************************
	 * XTSManager methods (implemented)
	 *********************************************/

	public void initialize() throws XTSException {
		if (!dependenciesCheck()) {
			String[] args = { getIdentifier() };
			// The manager's identifier is passed as the message argument so the failing manager
			// can be named.
			throw new XTSException("manager.depinitfailed", args);
		}

		initialize_Impl();
		// Set only after initialize_Impl returns, so a failing hook leaves the manager
		// uninitialized.
		m_bInitialized = true;

		if ((XTSTraceLoggerManager.getInstance().isEnabled[3][0] == true)) {
			IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
			if ((logger != null)) {
				logger.log(null, 0, getIdentifier(), null, null);
			}
		}
	}

	public void terminate() throws XTSException {
		terminate_Impl();
		m_bInitialized = false;

		if ((XTSTraceLoggerManager.getInstance().isEnabled[3][0] == true)) {
			IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
			if ((logger != null)) {
				logger.log(null, 1, getIdentifier(), null, null);
			}
		}
	}

	public void reinitialize() throws XTSException {
		terminate();
		// An exception from terminate stops reinitialize before initialize is attempted.
		initialize();
	}

	public boolean isInitialized() throws XTSException {
		return m_bInitialized;
	}

}
