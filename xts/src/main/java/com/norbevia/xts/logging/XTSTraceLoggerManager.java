package com.norbevia.xts.logging;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.manager.AXTSManager;
import com.norbevia.xts.properties.PropertiesManager;

/**
 * Provides the trace logger manager.
 * <br><br>
 * The logger manager class is named by the <b>logging.class.trace</b> property.
 * When initialized, the named class is instantiated and queried for each
 * <i>(level, functional area)</i> combination; the results are cached in the
 * <i>isEnabled</i> flags. Initially all flags are set to false, and they remain
 * false if no logger manager is configured or it cannot be created.
 */
public class XTSTraceLoggerManager extends AXTSManager
{
    /**
     * AXTSManager spec.
     * 
     */
    private static final String m_identifier = "XTSTraceLoggerManager";

    // -----------------------------------------------------
    // public declarations
    // -----------------------------------------------------
    public static final int NUMBER_OF_LEVELS				= 5;
    //
    public static final int LEVEL1							= 0;
    public static final int LEVEL2							= 1;
    public static final int LEVEL3							= 2;
    public static final int LEVEL4							= 3;
    public static final int LEVEL5							= 4;
    
	//
    public static final int NUMBER_OF_OPERATIONS			= 9;
    //
    public static final byte ACTION_START					= 0x00;    /* 0000 0000 -> Start */
    public static final byte ACTION_STOP					= 0x01;    /* 0000 0001 -> Stop */
    public static final byte ACTION_CALL					= 0x02;    /* 0000 0010 -> Call */
    public static final byte ACTION_RETURN					= 0x03;    /* 0000 0011 -> Return */
    public static final byte ACTION_ENTER					= 0x04;    /* 0000 0100 -> Enter */
    public static final byte ACTION_EXIT					= 0x05;    /* 0000 0101 -> Exit */
    public static final byte ACTION_SEND					= 0x06;    /* 0000 0110 -> Send */
    public static final byte ACTION_RECEIVE					= 0x07;    /* 0000 0111 -> Receive */
    public static final byte ACTION_TRACE                   = 0x08;    /* 0000 1000 -> TRACE */

    //
    public static final int NUMBER_OF_FUNCTIONAL_AREAS		= 1;
    /**
     * With NUMBER_OF_FUNCTIONAL_AREAS at 1, index 0 is the only valid area.
     */
    public static final int AREA_TRACE						= 0;


    // -----------------------------------------------------
    // private declarations
    // -----------------------------------------------------

    /* property naming the trace logger manager class */
    private static final String   PROPERTY				= "logging.class.trace";


    /* singleton Class object */
    private static final XTSTraceLoggerManager m_instance		= new XTSTraceLoggerManager();

    // -----------------------------------------------------
    // static methods
    // -----------------------------------------------------
    /**
     * Gets the singleton object.
     *
     * @return	The singleton for this Class.
     */
    public static XTSTraceLoggerManager getInstance()
    {
        return m_instance;
    }

    // public flags, indexed by [level][functional area]
    public boolean[][] isEnabled							= new boolean[NUMBER_OF_LEVELS][NUMBER_OF_FUNCTIONAL_AREAS];
    
    // -----------------------------------------------------
    // private data members
    // -----------------------------------------------------

    private IXTSLoggerManager m_TraceLoggerManager		    = null;


    // -----------------------------------------------------
    // public methods
    // -----------------------------------------------------

    /**
     * Default constructor.
     */
    private XTSTraceLoggerManager()
    {
    	// nothing to do here
    }

    /*
     *
     * check any dependencies the managers has
     *
     */
    protected boolean dependenciesCheck() throws XTSException
    {
        // initialize_Impl reads logging.class.trace, so this reports ready only once
        // PropertiesManager is initialized.
        if (PropertiesManager.getInstance().isInitialized())
        {
            return true;
        }

        return false;
    }

    protected void initialize_Impl() throws XTSException
    {

		// Reset before reading the property so that a re-initialization without a usable manager
		// leaves the manager null rather than holding a previous one.
		m_TraceLoggerManager = null;

		// Every flag is cleared first, so any combination the configured manager never answers
		// stays false.
		for (int level = 0; level < NUMBER_OF_LEVELS; level++)
		{
			for (int function_area = 0; function_area < NUMBER_OF_FUNCTIONAL_AREAS; function_area++)
			{
				isEnabled[level] [function_area] = false;
			}
		}

		// A missing or empty property leaves tracing off: every flag stays false and getLogger
		// returns null.
		String traceClassName = PropertiesManager.getInstance().getProperty(PROPERTY);

		if ((traceClassName != null) && (traceClassName.length() > 0))
		{
			try
			{
				// The named class needs a public no-argument constructor and must implement
				// IXTSLoggerManager. If loading, instantiation or the cast fails, the assignment
				// never happens and the manager stays null.
				m_TraceLoggerManager = (IXTSLoggerManager) Class.forName(traceClassName).newInstance();

				if (m_TraceLoggerManager != null)
				{
					// this loggerManager is specified in properties. Query it for what it wants logged.
					for (int level = 0; level < NUMBER_OF_LEVELS; level++)
					{
						for (int function_area = 0; function_area < NUMBER_OF_FUNCTIONAL_AREAS; function_area++)
						{
							try {
								// Each (level, area) pair is asked once here. Later isEnabled
								// calls read only this cache, so the manager's answers are not
								// seen again until the next initialization.
								isEnabled[level] [function_area] = m_TraceLoggerManager.isEnabled(level, function_area);
							} catch (XTSLoggingException ex) {
								// A failure disables only this pair; the remaining pairs are still
								// queried.
								isEnabled[level] [function_area] = false;

								// Note: this is a problem with logging.
								// nothing can be logged here, it's a problem with the loggerManager
								System.err.println("loggerManager.initfailed: " + ex.getMessage());
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				// Note: this is a problem with logging.
				// nothing can be logged here, it's a problem with the loggerManager
				System.err.println("loggerManager.initfailed: " + ex.getMessage());
			}
		}
    }

    protected void terminate_Impl() throws XTSException
    {

    	// reset the referenced items to null
		m_TraceLoggerManager = null;

		// Clearing the flags makes callers' isEnabled guards skip logging after termination.
		for (int level = 0; level < NUMBER_OF_LEVELS; level++)
		{
			for (int function_area = 0; function_area < NUMBER_OF_FUNCTIONAL_AREAS; function_area++)
			{
				isEnabled[level] [function_area] = false;
			}
		}
    }

    public String getIdentifier()
    {
    	return XTSTraceLoggerManager.m_identifier;
    }

    // -----------------------------------------------------
    // public Trace LoggerManager API
    // -----------------------------------------------------

	 public boolean isEnabled (int level, int function_area)
    {
    	// level must be 0 to 4 (LEVEL1 to LEVEL5) and function_area must be 0 (AREA_TRACE). Any
    	// other value throws ArrayIndexOutOfBoundsException. Only the cached flag is read.
    	return isEnabled[level][function_area];
    }

    public IXTSLogger getLogger (int level, int function_area)
    {

		// Null when no manager is configured, so callers must null-check the returned logger.
		if (XTSTraceLoggerManager.m_instance.m_TraceLoggerManager == null)
    	{
    		return null;
    	}

		// try to get a logger from the configured manager...
		try
		{
	    	// The enabled flags are not consulted here; callers are expected to check isEnabled
	    	// first.
	    	return XTSTraceLoggerManager.m_instance.m_TraceLoggerManager.getLogger(level, function_area);
		}
		catch (XTSLoggingException ex)
		{
			// nothing can be logged here, it's a problem with the loggerManager
			System.err.println("loggerManager.getloggerfailed: " + ex.getMessage());
		}

    	return null;
    }

}
