package com.norbevia.xts.logging;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.manager.AXTSManager;
import com.norbevia.xts.properties.PropertiesManager;

//This is a singleton class
public class XTSAuditLoggerManager extends AXTSManager
{
  // constant that identifies this manager
  private static final String m_identifier = "XTSAuditLoggerManager";

  // logging levels
  public static final int NUMBER_OF_LEVELS = 5;

  /**
   * Levels and areas are zero-based so they index isEnabled directly; valid ranges are
   * 0..NUMBER_OF_LEVELS-1 and 0..NUMBER_OF_FUNCTIONAL_AREAS-1.
   */
  public static final int LEVEL1 = 0;
  public static final int LEVEL2 = 1;
  public static final int LEVEL3 = 2;
  public static final int LEVEL4 = 3;
  public static final int LEVEL5 = 4;

  // logging operations
  public static final int NUMBER_OF_OPERATIONS = 6;

  /**
   * These codes are not read by this class; NUMBER_OF_OPERATIONS equals the highest code plus one.
   */
  public static final int OPERATION_STARTSERVICE = 0;
  public static final int OPERATION_STOPSERVICE  = 1;
  public static final int OPERATION_REQUEST      = 2;
  public static final int OPERATION_RESPONSE     = 3;
  public static final int OPERATION_UPGRADE      = 4;
  public static final int OPERATION_INFO         = 5;

  // logging functional areas
  public static final int NUMBER_OF_FUNCTIONAL_AREAS = 2;

  public static final int AREA_SERVICE  = 0;
  public static final int AREA_REQUEST  = 1;

  public static final String STATUS_SUCCESS = "success";
  public static final String STATUS_ERR     = "failure";

  // property containing the name of the class that implements IXTSLoggerManager
  // to be used by getLogger
  private static final String PROPERTY = "logging.class.audit";

  // hold the single instance of XTSAuditLoggerManager
  private static final XTSAuditLoggerManager m_instance = new XTSAuditLoggerManager ();

  // return the single instance of XTSAuditLoggerManager
  public static XTSAuditLoggerManager getInstance () {
    return m_instance;
  }

  // status of whether the specified log level of the specified functional area is enabled
  public boolean[][] isEnabled = new boolean[NUMBER_OF_LEVELS][NUMBER_OF_FUNCTIONAL_AREAS];

  // initialized by initialize_Impl
  // logger manager associated with this instance of XTSAuditLoggerManager
  private IXTSLoggerManager m_AuditLoggerManager = null;

  // prevent creation of additional instances of this singleton class
  private XTSAuditLoggerManager() {
  }

  // check to see if dependencies are properly initialized
  protected boolean dependenciesCheck () throws XTSException {
    // PropertiesManager needs to be initialized
    if (!PropertiesManager.getInstance().isInitialized()) {
      return false;
    }
    return true;
  }

  // initialize the instance of XTSAuditLoggerManager as per
  // the initialization algorithm in AXTSManager.    
  protected void initialize_Impl () throws XTSException {
    // Reset first so that a re-initialization with a missing or failing class leaves every flag
    // off rather than keeping old values.
    m_AuditLoggerManager = null;

    for (int i=0; i < NUMBER_OF_LEVELS; i++) {
      for (int j=0; j < NUMBER_OF_FUNCTIONAL_AREAS; j++) {
        isEnabled[i][j] = false;
      }
    }

    String auditClassName = PropertiesManager.getInstance().getProperty(PROPERTY);

    if (auditClassName != null && auditClassName.length() > 0) {
      try
      {
        // A missing class, a class that is not an IXTSLoggerManager or a failing constructor lands
        // in the catch below with m_AuditLoggerManager still null, so getLogger returns null.
        m_AuditLoggerManager = (IXTSLoggerManager)
          (Class.forName(auditClassName).newInstance());

        if (m_AuditLoggerManager != null) {
          for (int i=0; i < NUMBER_OF_LEVELS; i++) {
            for (int j=0; j < NUMBER_OF_FUNCTIONAL_AREAS; j++) {
              try {
                // Flags are cached once here; later changes in the loaded manager are not seen
                // until the next initialization.
                isEnabled[i][j] =
                m_AuditLoggerManager.isEnabled(i, j);
              }
              catch (XTSLoggingException e) {
                // Only the failing pair is switched off; the remaining pairs are still queried.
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

  // clean up an instance of XTSAuditLoggerManager that was initialized
  // or failed to initialize.
  //
  // m_AuditLoggerManager is set to null
  // the logging flags for each level of each functional area is turned off
  protected void terminate_Impl () throws XTSException {
    m_AuditLoggerManager = null;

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
    // No range check: a level or area outside the constants above throws
    // ArrayIndexOutOfBoundsException.
    return isEnabled[loggingLevel][functionalArea];
  }

  // return an IXTSLogger that implements the requested level of logging and the specified
  // functional area, or null if none is available.
  public IXTSLogger getLogger (int loggingLevel, int functionalArea) {
    // Null both when no class is configured and when it failed to load.
    if (m_AuditLoggerManager == null) {
      return null;
    }

    try {
      return m_AuditLoggerManager.getLogger(loggingLevel, functionalArea);
    }
    catch (XTSLoggingException e) {
      System.err.println("loggerManager.getloggerfailed: " + e.getMessage());
      return null;
    }
  }
}
