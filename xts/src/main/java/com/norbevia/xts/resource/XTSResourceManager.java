/*
 * Holds one process-wide manager that forwards resource lookups to a reader supplied through
 * initialize(IXTSResourceReader). Until a reader is set, or after terminate_Impl clears it, every
 * lookup returns null, or false for exists, instead of failing. initialize stores the reader,
 * marks the manager initialized and may then write a trace entry. reinitialize calls terminate
 * before initialize so a new reader takes over.
 */
package com.norbevia.xts.resource;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.manager.AXTSManager;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;

import java.io.IOException;
import java.io.InputStream;

public class XTSResourceManager extends AXTSManager
{

    public static final String XTS_PACKAGE_PATH = "com/norbevia/xts";
    
    public static final String XTS_PACKAGE_INDEX = "com/norbevia/xts/xts.lst";
    
    public static final String XTS_PACKAGE_CLASS = "com.norbevia.xts";
    
    public static final String WEBAPPS_BASE_PATH = "WEB-INF";
    
    public static final String WEBAPPS_INDEX = "xts.lst";

    private static final String m_identifier = "XTSResourceManager";

    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance always
     * hands out this one object.
     */
    private static final XTSResourceManager m_instance = new XTSResourceManager();

    public static final String CONFIGURATION_ROOT_MACRO = "$CONFIG_ROOT$";

    public static final String CONFIGURATION_ROOT_DEFAULT = "../configuration";

    public static XTSResourceManager getInstance()
    {
        return m_instance;
    }

    /**
     * Null until initialize succeeds and again after terminate_Impl; each lookup method checks it
     * before forwarding.
     */
    private IXTSResourceReader m_reader = null;

    private XTSResourceManager()
    {
        m_reader = null;
    }

    protected boolean dependenciesCheck() throws XTSException
    {
        return true;
    }

    protected void initialize_Impl() throws XTSException
    {
		// Only initialize(IXTSResourceReader) sets the reader and m_bInitialized, so any path
		// reaching this no-argument hook fails with an unchecked exception.
		throw new UnsupportedOperationException("Please use initialize(IXTSResourceReader).");
    }

    protected void terminate_Impl() throws XTSException
    {
        m_reader = null;
    }

    public String getIdentifier()
    {
        return m_identifier;
    }

    public void initialize(IXTSResourceReader reader) throws XTSException
    {
	    if ( !dependenciesCheck() ) 
	    {
	        String[] args = new String[]
		    { getIdentifier() };
	        throw new XTSException( "manager.depinitfailed", args);
		}

	    // A null reader is rejected with the same message id as a failed dependency check, before
	    // any field changes.
	    if (reader == null)
	    {
	        String[] args = new String[] { getIdentifier() };
	        throw new XTSException( "manager.depinitfailed", args);
	    }

	    // The reader is stored before the flag is set, so once m_bInitialized is true the lookups
	    // have something to forward to.
	    m_reader = reader;
	    m_bInitialized = true;

	    // Tracing is optional: the enabled flag at index [3][0] is tested first, and a null logger
	    // is skipped.
	    if (XTSTraceLoggerManager.getInstance().isEnabled[3][0]) 
		{
		     IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(
		                 3, 0);
		     if (logger != null)
	         {
		         logger.log(null, 0, getIdentifier(), null, null);
	         }
		}
	}

	public void reinitialize(IXTSResourceReader reader) throws XTSException
	{
		terminate();
		initialize(reader);
	}

	protected IXTSResourceReader getResourceReader()
	{
		return m_reader;
	}

	public InputStream getResourceFromClassLoader(String resourceName) throws XTSException
	{
		if (m_reader == null)
		{
			return null;
		}

		return m_reader.getResourceFromClassLoader(resourceName);
    }
    
	public InputStream getResourceFromTemplates(String resourceName) throws XTSException
	{
		if (m_reader == null)
		{
			return null;
		}

		return m_reader.getResourceFromTemplates(resourceName);
    }
    
	public InputStream getResource(String resourceName) throws XTSException
	{
		if (m_reader == null)
		{
			return null;
		}

		return m_reader.getResource(resourceName);
	}

	/**
	 * Answers by opening the resource through getResource and closing the stream at once; a null
	 * stream means the resource is absent.
	 */
	public boolean exists(String resourceName) throws XTSException
	{
		if (m_reader == null)
		{
			return false;
		}

		InputStream in = m_reader.getResource(resourceName);
		if (in == null)
		{
			return false;
		}
		try
		{
			in.close();
		}
		catch (IOException e)
		{
			// The resource was found; a failure while closing does not change that.
		}
		return true;
	}

	public DirEnt getTemplateRoot() throws XTSException
	{
		if (m_reader == null)
		{
			return null;
		}

		return m_reader.getTemplateRoot();
	}
}
