package com.norbevia.xts.compiler.message;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.AXTSCacheFactory;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.LocaleUtils;

import java.util.Locale;
import java.util.Map;

/**
 * The message cache.
 * <p>
 * The cache size is controlled by property
 * <code>messagecache.size</code>.
 */
public class XTSMessageMapCache extends AXTSCacheFactory
{
  /** The identifier for this object. */
  private static final String IDENTIFIER = "XTSMessageMapCache";
  /** Property name for the CacheSize */
  private static final String CACHE_SIZE = "messagecache.size";
  
  /** The key for the file path to store in the map. */
  public static final String ATT_KEY_PATH = "path";
  /** The key for the locale to store in the map. */
  public static final String ATT_KEY_LOCALE = "locale";
  
  /** The only instance of this class. */
  private static XTSMessageMapCache m_factory = new XTSMessageMapCache();
  
  /**
   * Returns the instance of this class for use.
   * 
   * @return The instance of this class.
   */
  public static XTSMessageMapCache getInstance()
  {
    // Created when the class loads; all callers share this one cache.
    return m_factory;
  }
  
  // inherits javadoc
  protected int getCacheSize() throws XTSCacheException
  {
    return m_iCacheSize;
  }
  /** "The size of the cache, defaults to 25" */
  private int m_iCacheSize = 25;
  
  // inherits javadoc
  protected String getClassName(XTSEnvironment env, Map atts)
    throws XTSCacheException
  {
    // The cache creates entries from this class name, so moving or renaming XTSMessageMap must
    // update this string.
    return "com.norbevia.xts.compiler.message.XTSMessageMap";
  }
  
  // inherits javadoc
  protected String generateHashKey(XTSEnvironment env, Map atts)
    throws XTSCacheException
  {
    // The key pairs the path with the normalized locale, e.g. "rptsrv_str.xml:N", so each locale
    // of a file is cached separately. It reads the same attribute keys as XTSMessageMap.
    return (String)atts.get(ATT_KEY_PATH) 
           + ":" + LocaleUtils.toNormalizedString(
             (Locale)atts.get(ATT_KEY_LOCALE));
  }
  
  // inherits javadoc
  protected void preInitialize_Impl() throws XTSCacheException
  {
    String sCacheSize =
      PropertiesManager.getInstance().getProperty(CACHE_SIZE);
    // An absent property keeps the default of 25. A non-numeric value fails initialization rather
    // than falling back to the default.
    if (sCacheSize != null)
    {
      try
      {
        m_iCacheSize = Integer.parseInt(sCacheSize);
      }
      catch (NumberFormatException e)
      {
        throw new XTSCacheException("message.cacheinitfailed", e);
      }
    }
  }
  
  // inherits javadoc
  protected void postInitialize_Impl() throws XTSCacheException
  {
    // Nothing special to be done.
  }
  
  // inherits javadoc
  protected void preTerminate_Impl() throws XTSCacheException
  {
    // Nothing special to be done.
  }
  
  // inherits javadoc
  protected void postTerminate_Impl() throws XTSCacheException
  {
    // Nothing special to be done.
  }
  
  // inherits javadoc
  public String getIdentifier()
  {
    return IDENTIFIER;
  }
  
  // inherits javadoc
  public boolean isSupported(XTSEnvironment env, Map atts)
    throws XTSCacheException
  {
    return true;
  }
}
