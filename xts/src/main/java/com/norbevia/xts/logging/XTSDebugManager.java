package com.norbevia.xts.logging;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.manager.AXTSManager;
import com.norbevia.xts.messages.MessagesManager;
import com.norbevia.xts.properties.PropertiesManager;

import java.util.Locale;

//This is a singleton class
final public class XTSDebugManager extends AXTSManager
{
  // constant that identifies this manager
  private static final String m_identifier = "XTSDebugManager";

  // property containing the name of the class that implements IXTSDebugLog
  // to be returned by getLogger
  private static final String PROPERTY = "logging.class.debug";

  // hold the single instance of XTSDebugManager
  private static final XTSDebugManager m_instance = new XTSDebugManager ();

  // return the single instance of XTSDebugManager
  public static XTSDebugManager getInstance () {
    return m_instance;
  }

  private IXTSDebugLog m_debug = null;
  /**
   * Copy of m_debug.isEnabled() taken at initialization; false when no class is configured or
   * loading failed.
   */
  public boolean isEnabledDebug = false;

  // prevent creation of additional instances of this singleton class
  private XTSDebugManager() {
  }

  // check to see if dependencies are properly initialized
  protected boolean dependenciesCheck () throws XTSException {

    // PropertiesManager needs to be initialized
    if (!PropertiesManager.getInstance().isInitialized()) {
      return false;
    }

    // MessagesManager needs to be initialized
    if (!MessagesManager.getInstance().isInitialized()) {
      return false;
    }

    return true;
  }

  // initialize the instance of XTSDebugManager as per
  // the initialization algorithm in AXTSManager.    
  protected void initialize_Impl() throws XTSException {
    // Reset first so that a failed re-initialization leaves debugging off.
    m_debug = null;
    isEnabledDebug = false;

    String debugClassName = PropertiesManager.getInstance().getProperty(PROPERTY);

    if (debugClassName != null && debugClassName.length() > 0) {
      try {
        // XTSDebugLog reads its properties in its constructor, which is why PropertiesManager must
        // be initialized first.
        m_debug = (IXTSDebugLog)(Class.forName(debugClassName).newInstance());

        if (m_debug != null) {
          isEnabledDebug = m_debug.isEnabled();
        }
      }
      catch (Exception e) {
        // The failure message comes from MessagesManager, which is why dependenciesCheck requires
        // it.
        String[] args = {debugClassName, e.getMessage()};      	
        System.err.println(MessagesManager.getInstance().getMessage(
          Locale.getDefault(), "loggerManager.initfailed", args));
      }
    }
  }

  // clean up an instance of XTSDebugManager that was initialized
  // or failed to initialize.
  //
  // m_debug is set to null
  // the enabled flag is turned off
  protected void terminate_Impl () throws XTSException {
    m_debug = null;
    isEnabledDebug = false;
  }

  // return the value of m_identifier
  public String getIdentifier () {
    return m_identifier;
  }

  // return the configured IXTSDebugLog, or null if none was created.
  public IXTSDebugLog getLogger()
  {
    // May be null, so callers must check it before use.
    return m_debug;
  }
  
  // return a directory name made of the instruction order (zero-padded to at least
  // two digits), dash (-) instruction name, dash (-) instruction ID.
  // Each part is only included if present.
  public String generateDirName(int instrOrder, String instrName, String instrId) {
    StringBuffer nameBuf = new StringBuffer();

    if (instrOrder >= 0) {
      if (instrOrder <= 9) {
        nameBuf.append ("0");
        nameBuf.append (instrOrder);
      }
      else {
        nameBuf.append (instrOrder);
      }
    }

    if (instrName != null) {
      if (nameBuf.length() > 0) {
        nameBuf.append ("-");
      }
      nameBuf.append (instrName);
    }

    if (instrId != null) {
      if (nameBuf.length() > 0) {
        nameBuf.append ("-");
      }
      nameBuf.append (instrId);
    }

    return nameBuf.toString();
  }
}
