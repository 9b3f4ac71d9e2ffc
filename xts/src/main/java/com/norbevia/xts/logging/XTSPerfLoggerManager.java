package com.norbevia.xts.logging;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.manager.AXTSManager;
import com.norbevia.xts.properties.PropertiesManager;

//This is a singleton class
public class XTSPerfLoggerManager extends AXTSManager
{
  // constant that identifies this manager
  private static final String m_identifier = "XTSPerfLoggerManager";

  // logging levels
  public static final int NUMBER_OF_LEVELS = 5;

  /**
   * Levels are zero-based so they index isEnabled directly; the valid range is
   * 0..NUMBER_OF_LEVELS-1.
   */
  public static final int LEVEL1 = 0;
  public static final int LEVEL2 = 1;
  public static final int LEVEL3 = 2;
  public static final int LEVEL4 = 3;
  public static final int LEVEL5 = 4;

  // logging operations
  public static final int NUMBER_OF_OPERATIONS = 8;

  /**
   * These codes are not read by this class; NUMBER_OF_OPERATIONS equals the highest code plus one.
   */
  public static final int OPERATION_START  = 0;
  public static final int OPERATION_FINISH = 1;
  public static final int OPERATION_ENTER  = 2;
  public static final int OPERATION_EXIT   = 3;
  public static final int OPERATION_CALL   = 4;
  public static final int OPERATION_RETURN = 5;
  public static final int OPERATION_BEGIN  = 6;
  public static final int OPERATION_LOG    = 7;

  // logging functional areas
  public static final int NUMBER_OF_FUNCTIONAL_AREAS = 1;

  /**
   * The only area, so functionalArea must be 0.
   */
  public static final int AREA_PERF = 0;

  // property containing the name of the class that implements IXTSLoggerManager
  // to be used by getLogger
  private static final String PROPERTY = "logging.class.performance";

  // hold the single instance of XTSPerfLoggerManager
  private static final XTSPerfLoggerManager m_instance = new XTSPerfLoggerManager ();

  // return the single instance of XTSPerfLoggerManager
  public static XTSPerfLoggerManager getInstance () {
    return m_instance;
  }

  // status of whether the specified log level of the specified functional area is enabled
  public boolean[][] isEnabled = new boolean[NUMBER_OF_LEVELS][NUMBER_OF_FUNCTIONAL_AREAS];

  // initialized by initialize_Impl
  // logger manager associated with this instance of XTSPerfLoggerManager
  private IXTSLoggerManager m_PerfLoggerManager = null;

  // prevent creation of additional instances of this singleton class
  private XTSPerfLoggerManager() {
  }

  // check to see if dependencies are properly initialized
  protected boolean dependenciesCheck () throws XTSException {
    // PropertiesManager needs to be initialized
    if (!PropertiesManager.getInstance().isInitialized()) {
      return false;
    }
    return true;
  }

  // initialize the instance of XTSPerfLoggerManager as per
  // the initialization algorithm in AXTSManager.    
  protected void initialize_Impl () throws XTSException {
    // Reset first so that a re-initialization with a missing or failing class leaves every flag
    // off rather than keeping old values.
    m_PerfLoggerManager = null;

    for (int i=0; i < NUMBER_OF_LEVELS; i++) {
      for (int j=0; j < NUMBER_OF_FUNCTIONAL_AREAS; j++) {
        isEnabled[i][j] = false;
      }
    }

    String perfClassName = PropertiesManager.getInstance().getProperty(PROPERTY);

    if (perfClassName != null && perfClassName.length() > 0) {
      try
      {
        // A missing class, a class that is not an IXTSLoggerManager or a failing constructor lands
        // in the catch below with m_PerfLoggerManager still null, so getLogger returns null.
        m_PerfLoggerManager = (IXTSLoggerManager)
          (Class.forName(perfClassName).newInstance());

        if (m_PerfLoggerManager != null) {
          for (int i=0; i < NUMBER_OF_LEVELS; i++) {
            for (int j=0; j < NUMBER_OF_FUNCTIONAL_AREAS; j++) {
              try {
                // Flags are cached once here; later changes in the loaded manager are not seen
                // until the next initialization.
                isEnabled[i][j] =
                m_PerfLoggerManager.isEnabled(i, j);
              }
              catch (XTSLoggingException e) {
                // Only the failing pair is switched off; the remaining levels are still queried.
                isEnabled[i][j] = false;
                System.err.println("loggerManager.initfailed: " + e.getMessage());
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        System.err.println("loggerManager.initfailed: " + e.getMessage());
      }
    }
  }

  // clean up an instance of XTSPerfLoggerManager that was initialized
  // or failed to initialize.
  //
  // m_PerfLoggerManager is set to null
  // the logging flags for each level of each functional area is turned off
  protected void terminate_Impl () throws XTSException {
    m_PerfLoggerManager = null;

    for (int i=0; i < NUMBER_OF_LEVELS; i++) {
      for (int j=0; j < NUMBER_OF_FUNCTIONAL_AREAS; j++) {
        isEnabled[i][j] = false;
      }
    }
  }

  // return the value of m_identifier
  public String getIdentifier () {
    return m_identifier;
  }

  // return true if the specified log level of the specified functional area is enabled
  public boolean isEnabled (int loggingLevel, int functionalArea) {
    // No range check: a level outside LEVEL1..LEVEL5 or any area other than AREA_PERF throws
    // ArrayIndexOutOfBoundsException.
    return isEnabled[loggingLevel][functionalArea];
  }

  // return an IXTSLogger that implements the requested level of logging and the specified
  // functional area, or null if none is available.
  public IXTSLogger getLogger (int loggingLevel, int functionalArea) {
    // Null both when no class is configured and when it failed to load.
    if (m_PerfLoggerManager == null) {
      return null;
    }

    try {
      return m_PerfLoggerManager.getLogger(loggingLevel, functionalArea);
    }
    catch (XTSLoggingException e) {
      System.err.println("loggerManager.getloggerfailed: " + e.getMessage());
      return null;
    }
  }
}
