package com.norbevia.xts.common.pool.sax;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.AXTSUnlimitedPool;
import com.norbevia.xts.properties.PropertiesManager;

/**
 * A pool implementation for SAXParsers. Note that any stored objects are
 * <b>not</b> thread safe.
 *
 */
public class XTSSAXParserPool extends AXTSUnlimitedPool {
	
	private static final String m_identifier = "XTSSAXParserPool";

	private static final String POOL_INITSIZE = "saxparserpool.initsize";
	private static final String POOL_MAXSIZE = "saxparserpool.maxsize";

	/**
	 * Created eagerly when the class loads, so every caller shares this one pool. Its sizes change
	 * only through initialize_Impl and terminate_Impl.
	 */
	private static final XTSSAXParserPool m_instance = new XTSSAXParserPool();
	private int m_iPoolInitSize = 2;
	private int m_iPoolMaxSize = 10;

	/**
	 * Retrieves the singleton instance.
	 * 
	 */
	public static XTSSAXParserPool getInstance() {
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
		// The sizes come from the properties manager, so the pool must not initialize before that
		// manager is ready.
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
		// A missing property keeps the current value, 2 by default. A value that is not an int,
		// such as "abc" or " 5", stops initialization with pool.poolsizefailed naming this pool.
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
		
		// Same rule for the sticky limit: absent keeps 10, unparsable throws.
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
		// Restores the field defaults, so a later initialize without the properties starts from 2
		// and 10 rather than from the last configured sizes.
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
	 * @param permanent Whether or not the object to be retrieved is a
	 * "sticky" resource or not.
	 * @return An XTSSAXParser instance. This can be
	 * either a sticky or a soft XTSSAXParser.
	 * @escription.throws XTSException if the underlying parser factory cannot be found. 
	 */
	protected AXTSPoolObject createObject(boolean permanent) throws XTSException {
		// Sticky objects keep a strong reference and always validate. Soft ones can be reclaimed
		// by the garbage collector and then fail validate. Both constructors throw if the shared
		// parser factory could not be set up.
		if (permanent) {
			return new XTSStickySAXParser();
		} else {
			return new XTSSoftSAXParser();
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
