package com.norbevia.xts.compiler.message;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;
import com.norbevia.xts.compiler.XTSCompilerException;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.configuration.XTSConfigurationException;
import com.norbevia.xts.resource.XTSResourceManager;
import com.norbevia.xts.util.LocaleUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XTSMessageTransformer overlays the messages of one or more message files
 * (for example rptsrv_str.xml) over a Source object, as requested by the
 * <code>applyMessage</code> command.
 * <p>
 * For each message file the first locale in the lookup list for which a
 * file <tt>filename_[locale].[extension]</tt> exists is used. If no such
 * file exists the transform fails. The English message files, where
 * present, are appended as a fallback.
 * <p>
 * If no lookup list is available, it is built from the request locale
 * (language and country, then language alone), then the server default
 * locale in the same way, and finally English.
 */
public class XTSMessageTransformer 
{
  /**
   * Initializes the cache components required for the class to run.
   * 
   * @exception XTSException Thrown if the classes failed to initialize.
   */
  public static void initialize() throws XTSException
  {
    // Initialize the message map cache.
    XTSMessageMapCache.getInstance().initialize();
  }
  
  /**
   * Terminates cache components and any other objects required for
   * the class to run.
   * 
   * @exception XTSException Thrown if the classes failed to terminate.
   */
  public static void terminate() throws XTSException
  {
    XTSMessageMapCache.getInstance().terminate();
  }
  
  /**
   * Re-initializes cache components required for the class to run.
   * 
   * @exception XTSException Thrown if the classes failed to initialize.
   */
  public static void reinitialize() throws XTSException
  {
    // Order matters: the cache is terminated before it is initialized again.
    terminate();
    initialize();
  }
  
  /**
   * Applies the message content in a Source with the appropriate, localized message content(s).
   * 
   * @param env The environment in which to look for the resources.
   * @param src The source file that we apply the message platform to.
   * @param msgFiles A list of the message files (e.g.: rptsrv_str).
   * @return The <code>Source</code> of the transformed message(s).
   * @see com.norbevia.xts.compiler.message.XTSMessageTransformer#applyMessage(XTSEnvironment,InputSource,List)
   * @see SAXSource#sourceToInputSource
   */
  public static Source applyMessage(XTSEnvironment env, 
                                    Source src, 
                                    List    msgFiles) 
    throws XTSCompilerException, XTSCacheException
  {
    // sourceToInputSource returns null for a Source it cannot convert; _applyMessage then throws
    // message.invalidsource.
    InputSource source = SAXSource.sourceToInputSource(src);
    // The environment's lookup list is passed as is. When it is null, each file's locale search is
    // built from the request locale.
    return _applyMessage(env, source, msgFiles, env.getLookupList());
  }
  
  /**
   * Applies the message content in an InputSource with the appropriate, localized message content(s).
   * 
   * @param env The environment in which to look for the resources.
   * @param src The source file that we apply the message platform to.
   * @param msgFiles A list of the message files (e.g.: rptsrv_str).
   * @return The <code>Source</code> of the transformed message(s).
   */
  public static Source applyMessage(XTSEnvironment env, 
                                    InputSource src, 
                                    List msgFiles) 
    throws XTSCompilerException, XTSCacheException
  {
    return _applyMessage(env, src, msgFiles, env.getLookupList());
  }
  
  /**
   * Applies the message content in a Source with the appropriate, localized message content(s).
   * <p><b>Note:</b><br>The list of locales for acquiring messages should
   *    be in order of <i>precedence</i>.
   *    So if you passed in Locales "es_ES, en_CA" then
   *    a Spanish (Spain) message file would be preferred
   *    over an English one. </p>
   * 
   * @param env The environment in which to look for the resources.
   * @param src The source file that we apply the message platform to.
   * @param msgFiles A list of the message files (e.g.: rptsrv_str).
   * @param msgLocales A list of locales. If they are not an exact match of
   *                   any of the resources, a fallback procedure is
   *                   conducted, so this list is prepended
   *                   to the lookup list of the environment.
   * @return The <code>Source</code> of the transformed message(s).
   * @see com.norbevia.xts.compiler.message.XTSMessageTransformer#applyMessage(XTSEnvironment,InputSource,List,List)
   * @see SAXSource#sourceToInputSource
   */
  public static Source applyMessage(XTSEnvironment env, 
                                    Source src, 
                                    List    msgFiles,
                                    List    msgLocales) 
    throws XTSCompilerException, XTSCacheException
  {
    InputSource source = SAXSource.sourceToInputSource(src);
    return applyMessage(env, source, msgFiles, msgLocales);
  }
  
  /**
   * Applies the message content in an InputSource with the appropriate, localized message content(s).
   * <p><b>Note:</b><br />The list of locales for acquiring messages should
   *    be in order of <i>precedence</i>.
   *    So if you passed in Locales "es_ES, en_CA" then
   *    a Spanish (Spain) message file would be preferred
   *    over an English one. </p>
   * 
   * @param env The environment in which to look for the resources.
   * @param src The source file that we apply the message platform to.
   * @param msgFiles A list of the message files (e.g.: rptsrv_str).
   * @param msgLocales A list of locales. If they are not an exact match of
   *                   any of the resources, a fallback procedure is
   *                   conducted, so this list is prepended
   *                   to the lookup list of the environment.
   * @return The <code>Source</code> of the transformed message(s).
   */
  public static Source applyMessage(XTSEnvironment env, 
                                    InputSource src, 
                                    List    msgFiles,
                                    List    msgLocales)
    throws XTSCompilerException, XTSCacheException
  {
    ArrayList lookupList = null;
    // A null or empty locale list falls back to the environment's lookup list.
    if (msgLocales != null && msgLocales.size() > 0)
    {
      StringBuffer tmpbuf = new StringBuffer();
      // The locales are joined in order into a comma list, e.g. "A,B,C", and parsed as an HTTP
      // locale list. Only the one locale it returns seeds the lookup list.
      tmpbuf.append(LocaleUtils.toNormalizedString((Locale)msgLocales.get(0)));
      for (int i = 1; i < msgLocales.size(); i++)
      {
        tmpbuf.append(",").append(LocaleUtils.toNormalizedString(
                                                   (Locale)msgLocales.get(i)));
      }
      Locale inputLocale = LocaleUtils.parseHttpLocaleList(
        tmpbuf.toString(), false);
      // If no locale can be parsed, the environment's list is used instead.
      if (inputLocale != null)
      {
        lookupList = LocaleUtils.createLookupList(
          inputLocale, false);
      }
    }
    // When a list was built, the environment's list is appended after it, so the caller's locales
    // take precedence.
    if (lookupList == null)
    {
      lookupList = env.getLookupList();
    }
    else if (env.getLookupList() != null)
    {
      // Append the lookup list of the environment.
      lookupList.addAll(env.getLookupList());
    }
    return _applyMessage(env, src, msgFiles, lookupList);
  }
  
  /**
   * Applies the message content in an InputSource with the appropriate, localized message content(s).
   * @param env The environment in which to look for the resources.
   * @param src The source file that we apply the message platform to.
   * @param msgFiles A list of the message files (e.g.: rptsrv_str).
   * @param msgLocales A list of locales to search, in order. If
   *                   <code>null</code>, a list is built from the
   *                   request locale.
   * @return The <code>Source</code> of the transformed message(s).
   * @exception XTSCompilerException Thrown if the source document is invalid.
   * @exception XTSCacheException Thrown if the cache failed to load any
   *            of the requested message files.
   */
  private static Source _applyMessage(XTSEnvironment env, 
                                      InputSource    src, 
                                      List           msgFiles,
                                      List           msgLocales)
    throws XTSCompilerException, XTSCacheException
  {
    InputSource source = src;
    if (source == null)
    {
      throw new XTSCompilerException("message.invalidsource");
    }
    
    // Create a list of the message maps to send to the handler
    ArrayList msgMaps = new ArrayList();
    // Every file must resolve in the lookup list. One missing file aborts the whole transform
    // before any parsing.
    for (int i = 0; i < msgFiles.size(); i++)
    {
      // for each rptsrv file... find the correct one and add it to msgMaps
      String msgFile = (String)(msgFiles.get(i));
      
      // get the msg file for the current locale
      Locale msgLocale = calculateMessageFileName(
        env, msgFile, msgLocales);
      if (msgLocale == null)
      {
        String[] args = { msgFile };
        throw new XTSCompilerException("message.messagefilemissing", args);
      }
      // These keys are the ones XTSMessageMapCache hashes on and XTSMessageMap reads to compile,
      // so all three must stay in step.
      HashMap atts = new HashMap();
      atts.put(XTSMessageMapCache.ATT_KEY_PATH, msgFile);
      atts.put(XTSMessageMapCache.ATT_KEY_LOCALE, msgLocale);
      XTSMessageMap msgMap = (XTSMessageMap)XTSMessageMapCache.getInstance()
        .getObject(env, atts);
      msgMaps.add(msgMap);
    }

    // append the developer facing rptsrv files (_en)
    for (int i = 0; i < msgFiles.size(); i++)
    {
      // This second pass adds the English maps after all localized ones. When English was already
      // chosen above, the same path and locale is requested twice.
      String msgFile = (String)(msgFiles.get(i));
      ArrayList defaultLocale = new ArrayList();
      // Only this one locale is tried. If no English file exists, the file gets no fallback map
      // and no error.
      defaultLocale.add(Locale.ENGLISH);
      
      // get the msg file for English
      Locale msgLocale = calculateMessageFileName(env, msgFile, defaultLocale);
      if (msgLocale != null)
      {
        HashMap atts = new HashMap();
        atts.put(XTSMessageMapCache.ATT_KEY_PATH, msgFile);
        atts.put(XTSMessageMapCache.ATT_KEY_LOCALE, msgLocale);
        XTSMessageMap msgMap = 
          (XTSMessageMap)XTSMessageMapCache.getInstance().getObject(env, 
                                                                    atts);
        msgMaps.add(msgMap);
      }
    }
    
    // BUFFER_SIZE is only the initial capacity; the writer grows with the output.
    StringWriter writer = new StringWriter(BUFFER_SIZE);
    StreamResult result = new StreamResult(writer);
    XTSStringSAXHandler handler = 
      new XTSStringSAXHandler(msgMaps, result);
    
    try
    {
      // The parser comes from the pool, and the finally block returns it whether or not parsing
      // succeeds.
      AXTSPoolObject parser = 
        XTSSAXParserPool.getInstance().acquire();
      try
      {
        XMLReader reader = 
          ((SAXParser)parser.get()).getXMLReader();
        reader.setContentHandler(handler);
        // This is needed for the handler to receive CDATA, comment and entity callbacks.
        reader.setProperty(LEXICALHANDLER_PROPERTY, handler);
        reader.parse(source);
      }
      finally
      {
        XTSSAXParserPool.getInstance().put(parser);
      }
    }
    catch (SAXException e)
    {
      // The error names the whole list of message files, not the one that was being processed.
      String[] args = { msgFiles.toString() };
      throw new XTSCacheException("message.transformfailed", args, e);
    }
    catch (IOException e)
    {
      String[] args = { msgFiles.toString() };
      throw new XTSCacheException("message.transformfailed", args, e);
    }
    catch (XTSException e) 
    {
      String[] args = { msgFiles.toString() };
      throw new XTSCacheException("message.transformfailed", args, e);
    }

    // The whole result is held in memory and returned as a reader over a string.
    return new StreamSource(new StringReader(writer.toString()));
  }
  
  /**
   * Creates a search list from a single request locale.
   * <p>First the country and language are searched, then just the
   * language. Then the server default locale, then finally
   * English with an empty country.</p>
   * 
   * @param locale The acceptable locale in the request.
   * @return The list to search for a message file.
   */
  private static List createSearchListFromRequestLocale(Locale locale)
  {
    // Example: request fr_CA and server de_DE give fr_CA, fr, de_DE, de, en. Duplicates are kept
    // and simply checked twice, e.g. when the request locale has no country.
    ArrayList searchlist = new ArrayList();
    String lang = locale.getLanguage();
    String country = locale.getCountry();

    // First add request locale to search list.
    searchlist.add(new Locale(lang, country));
    searchlist.add(new Locale(lang, ""));
    
    // Next add server default locale to search list.
    try
    {
      // A configuration error leaves out the server locale entries rather than failing the search.
      Locale serverLocale = 
        XTSConfigManager.getInstance().getServerLocale();
      if (serverLocale != null)
      {
        lang = serverLocale.getLanguage();
        country = serverLocale.getCountry();
        searchlist.add(new Locale(lang, country));
        searchlist.add(new Locale(lang, ""));
      }
    }
    catch (XTSConfigurationException e)
    {
      // skip server default locale...
    }
    
    // Finally add English alone to search list.
    searchlist.add(new Locale("en", ""));
    return searchlist;
  }
  
  /**
   * Determines the locale of the message file to use.
   * <br/>
   * Returns the first locale in the list for which the file
   * <code>rptsrv_str_[loc].xml</code> exists.<br/><br/>
   * @param env The XTS environment.
   * @param msgFile The message file.
   * @param msgLocales The list of locales to search, in order.
   * @return The locale of the first existing message file, or
   *         <code>null</code> if none exists.
   */
  private static Locale calculateMessageFileName(
    XTSEnvironment env, String msgFile, List msgLocales)
  {
    // Split the file name from its extension.
     String sMsgFileName = "";
     String sMsgFileExt = "";
     // Example: "rptsrv_str.xml" splits into "rptsrv_str" and ".xml", so each candidate is
     // "rptsrv_str_N.xml" for normalized locale N.
     int dot = msgFile.lastIndexOf('.');
     if (dot != -1)
     {
       sMsgFileName = msgFile.substring(0, dot);
       sMsgFileExt = msgFile.substring(dot);
     }
     else
     {
       sMsgFileName = msgFile;
       sMsgFileExt = "";
     }
     
     // If no locales are specified, then create them.
     if (msgLocales == null)
     {
       // Only null triggers this. An empty list gives no candidates and a null result.
       msgLocales = createSearchListFromRequestLocale(env.getLocale());
     }
     
     Locale locale;
     for (int i = 0; i < msgLocales.size(); i++)
     {
       try
       {
         locale = (Locale)msgLocales.get(i);
         StringBuffer tmp = 
           new StringBuffer().append(sMsgFileName).
                              append("_").
                              append(LocaleUtils.toNormalizedString(
                                       locale)).
                              append(sMsgFileExt);
         // A lookup error for one locale skips that locale, and the search continues with the
         // next.
         if (XTSResourceManager.getInstance().exists(tmp.toString()))
         {
           // if the file is found with the specified locale, return the locale
           return locale;
         }
       }
       catch (XTSException e)
       {
         // no action needed. If we get an exception here we'll just not
         // find a locale anyways
       }
     }
     
   // Null means no candidate exists. The localized pass turns that into an error, while the
   // English pass skips the file.
   return null;
  }
  
  /** The standard size of the buffer for parsing. */
  private static final int BUFFER_SIZE = 4096;
  /** "The mutex for synchronizing cache access." */
  private static final Object m_mutex = new Object();
  /** "The property name for the Lexical handler." */
  private static final String LEXICALHANDLER_PROPERTY = 
    "http://xml.org/sax/properties/lexical-handler";
  
}
