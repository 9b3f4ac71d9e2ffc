package com.norbevia.xts.common.pool.sax;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.AXTSUnlimitedPool;
import com.norbevia.xts.properties.PropertiesManager;

/**
 * A pool implementation for SAXReaders. Note that any stored objects are
 * <b>not</b> thread safe.
 *
 */
public class XTSSAXReaderPool extends AXTSUnlimitedPool {

	private static final String m_identifier = "XTSSAXReaderPool";
	
	private static final String POOL_INITSIZE = "saxreaderpool.initsize";
	private static final String POOL_MAXSIZE = "saxreaderpool.maxsize";
	
	/**
	 * One shared instance created at class load; every caller gets this same pool.
	 */
	private static final XTSSAXReaderPool m_instance = new XTSSAXReaderPool();
	private int m_iPoolInitSize = 2;
	private int m_iPoolMaxSize = 10;
	
	/**
	 * Retrieves the singleton instance.
	 * 
	 */
	public static XTSSAXReaderPool getInstance() {
		return m_instance;
	}
	
	/**
	 * Verifies the dependencies this pool requires. Only checks that the
	 * properties manager is initialized.
	 * 
	 * @return true if the properties manager is initialized.
	 * @escription.throws NONE
	 */
	protected boolean dependenciesCheck() throws XTSException {
		// The sizes are read from the properties manager, so it must be initialized first.
		if(PropertiesManager.getInstance().isInitialized()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Load the property initial and max sizes for the pool.
	 * 
	 * @escription.throws NONE.
	 */
	protected void initialize_Impl() throws XTSException {
		// An absent property leaves the current value, 2 by default. Text that Integer.parseInt
		// rejects, for example "2x", aborts with pool.poolsizefailed carrying this pool's
		// identifier.
		String sSize = PropertiesManager.getInstance().getProperty(POOL_INITSIZE);
		if(sSize != null) {
			try {
				m_iPoolInitSize = Integer.parseInt(sSize);
			}
			catch(NumberFormatException e) {
				String[] args = {m_identifier};
				throw new XTSException("pool.poolsizefailed", args, e);
			}
		}
		
		// Same handling for the maximum number of sticky readers, 10 by default.
		sSize = PropertiesManager.getInstance().getProperty(POOL_MAXSIZE);
		if(sSize != null) {
			try {
				m_iPoolMaxSize = Integer.parseInt(sSize);
			}
			catch(NumberFormatException e) {
				String[] args = {m_identifier};
				throw new XTSException("pool.poolsizefailed", args, e);
			}
		}
	}

	/**
	 * Resets the poolsizes to defaults.
	 * 
	 * @escription.throws NONE.
	 */
	protected void terminate_Impl() throws XTSException {
		// Put the defaults back so the next initialize starts from 2 and 10, not from the previous
		// configuration.
		m_iPoolInitSize = 2;
		m_iPoolMaxSize = 10;
	}
	
	/**
	 * Retrieves the initial size of the pool.
	 * 
	 * @return The initial size of the pool.
	 * @escription.throws NONE
	 */
	protected int getInitialSize() {
		return m_iPoolInitSize;
	}
	
	/**
	 * Retrieves the maximum number of "sticky" resources.
	 * 
	 * @return The maximum number of "sticky" resources.
	 * @escription.throws NONE
	 */
	protected int getMaxStickySize() {
		return m_iPoolMaxSize;
	}

	/**
	 * Creates a new resource based on the type of resource requested.
	 * 
	 * @param permanent Whether or not the object to be retrieved is a "sticky"
	 * resource or not.
	 * @return An instance of XTSSAXReader. This can be either a sticky or a soft
	 * XTSSAXReader.
	 */
	protected AXTSPoolObject createObject(boolean permanent) throws XTSException {
		// Sticky readers are strongly held and always valid. Soft readers may be collected while
		// pooled and then fail validate. Neither constructor throws here.
		if(permanent) {
			return new XTSStickySAXReader();
		}
		else {
			return new XTSSoftSAXReader();
		}
	}

	/**
	 * Get the identifier for the singleton instance.
	 * 
	 * @return The identifier for the singleton instance.
	 */
	public String getIdentifier() {
		return m_identifier;
	}
}
