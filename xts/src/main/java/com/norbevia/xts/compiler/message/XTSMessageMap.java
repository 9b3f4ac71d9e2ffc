package com.norbevia.xts.compiler.message;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.cache.AXTSFastCacheObject;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;
import com.norbevia.xts.resource.XTSResourceManager;
import com.norbevia.xts.util.LocaleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A representation of a message file in XTS message language.<br/>
 * Provides the storage and lookup table for the messages found in a
 * file.
 * <p>
 * The messages are parsed once into a hash map keyed by message id.
 * Instances are cached by <code>XTSMessageMapCache</code> per file path
 * and locale, so a message file does not need to be re-parsed for
 * each request.
 */
public class XTSMessageMap extends AXTSFastCacheObject
{
  /** The identifier for this object. **/
  private static final String IDENTIFIER = "XTSMessageMap";
  /** "The hash map that contains the messages" */
  private HashMap m_msgMap = null;
  
  // inherits javadoc
  public String getIdentifier()
  {
    return IDENTIFIER;
  }
  
  // inherits javadoc
  protected void initialize_Impl(XTSEnvironment env, Map atts)
    throws XTSCacheException
  {
    // Both keys are the ones XTSMessageMapCache hashes on. A null locale adds no suffix to the
    // file name.
    String path = (String)atts.get(XTSMessageMapCache.ATT_KEY_PATH);
    Locale locale = (Locale)atts.get(XTSMessageMapCache.ATT_KEY_LOCALE);
    
    compile(env, path, locale);
  }
  
  /**
   * Parses the message file into the message map.
   * 
   * @param env The XTSEnvironment.
   * @param path The file path.
   * @param locale The locale to compile this path for.
   * @exception XTSCacheException Thrown if the cache had an error.
   */
  private void compile(XTSEnvironment env, String path, Locale locale)
    throws XTSCacheException
  {
    // Acquire the resource (using the file path and locale.)
    String filename = calculateMsgFileName(path, locale);
    InputStream msgStream = null;
    try
    {
      msgStream = XTSResourceManager.getInstance().getResource(filename);
    }
    catch (XTSException e)
    {
      // A missing resource is reported with the unlocalised path, not the computed file name.
      String[] args = { path };
      throw new XTSCacheException("message.messagefilemissing", args, e);
    }
    
    try
    {
      // The parser comes from a shared pool, and the finally block returns it even when parsing
      // fails, so the pool is not drained.
      AXTSPoolObject parser =
        XTSSAXParserPool.getInstance().acquire();
      try
      {
        // Create an instance of a object to parse the document.
        XTSMessageSAXHandler handler = new XTSMessageSAXHandler();
        
        XMLReader reader =
          ((SAXParser)parser.get()).getXMLReader();
        reader.setContentHandler(handler);
        // Registering the handler as lexical handler is what delivers the CDATA and entity
        // callbacks. Without it, CDATA markers and entity references are lost from message text.
        reader.setProperty(LEXICALHANDLER_PROPERTY, handler);
        reader.parse(new InputSource(msgStream));
        
        // Fetch the message map from the handler.
        m_msgMap = handler.getMessagesMap();
      }
      finally
      {
        XTSSAXParserPool.getInstance().put(parser);
      }
    }
    catch (SAXException e)
    {
      String[] args = { path };
      throw new XTSCacheException("message.transformcompilefailed", args, e);
    }
    catch (IOException e)
    {
      String[] args = { path };
      throw new XTSCacheException("message.transformcompilefailed", args, e);
    }
    catch (XTSException e) 
    {
      String[] args = { path };
      throw new XTSCacheException("message.transformcompilefailed", args, e);
    }
  }
  
  /**
   * Computes a message file name be concatenating the path with a
   * normalized locale string.
   * 
   * @param path The file path.
   * @param locale The locale to add to the path.
   * @return The message file name.
   */
  private String calculateMsgFileName(String path, Locale locale)
  {
    String localeSuffix = "";
    if (locale != null)
    {
      localeSuffix = "_" + LocaleUtils.toNormalizedString(locale);
    }
    
    // Add the locale before the extension.
    String sMsgFileName;
    // The locale goes before the last dot. Example: "rptsrv_str.xml" with normalized locale N
    // becomes "rptsrv_str_N.xml", and "rptsrv_str" becomes "rptsrv_str_N".
    int dot = path.lastIndexOf('.');
    if (dot != -1)
    {
      sMsgFileName =
        path.substring(0, dot) + localeSuffix + path.substring(dot);
    }
    else
    {
      sMsgFileName = path + localeSuffix;
    }
    return sMsgFileName;
  }
  
  /**
   * Get the hashMap contained in this object.
   * 
   * @return Hash map containing the message map for the current file.
   */
  public HashMap getMessageMap()
  {
    // This is the map itself, not a copy, so changes made by a caller are seen by every user of
    // the cached object.
    return m_msgMap;
  }
  
  /**
   * XTSMessage accessor. <br/>
   * Pulls the XTSMessage object from the internal hashmap.
   * 
   * @param id The unique id of the XTSMessage instance. 
   * @return The XTSMessage with the given id.
   */
  public XTSMessage getXTSMessage(String id)
  {
    // Returns null for an id that is not in the file.
    return (XTSMessage)m_msgMap.get(id);
  }
  
  /** "The property name for the Lexical handler." */
  private static final String LEXICALHANDLER_PROPERTY = 
    "http://xml.org/sax/properties/lexical-handler";
}
