package com.norbevia.xts.messages;

import com.norbevia.i18n.MessageFormat;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.manager.AXTSManager;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.LocaleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * 
 * Provides a message resource manager.
 * 
 * <br><br>
 * Non Booststrap message support to know what resource files to manage will
 * be specified in a properties file. Java resource property bundles are
 * required to allow for ease of implementation (and safety providing
 * ResourceBundle.getBundle(...) with the locale paradigm to link).
 * 
 */
public final class MessagesManager extends AXTSManager {
   /**
    * AXTSManager spec.
    * 
    */
   private static final String m_identifier = "MessagesManager"; //$NON-NLS-1$

   /* Property names */

   /* List of message files in csv */
   private static final String PROPERTY_MSGFILES = "resource.msgfiles"; //$NON-NLS-1$

   /** Bootstrap message resource base name. */
   private static String m_bootstrapMsgFile = "xtsmsgs"; //$NON-NLS-1$


   /* singleton Class object */
   private static final MessagesManager m_instance = new MessagesManager();

   /*
    * static methods
    */

   /**
    * Gets the singleton Factory object.
    * 
    * @return The singleton for this Class.
    */
   public static MessagesManager getInstance() {
      return m_instance;
   }

   // Hashmap of ArrayList of properties files for non bootstrap messages.
   private HashMap m_oMsgResourceMap = new HashMap();
   /**
    * Keyed by the same locale string as m_oMsgResourceMap. Each locale has one MessageFormat,
    * reused across calls.
    */
   private HashMap m_oMsgFormatterMap = new HashMap();

   // List of message files in csv
   private String m_msgFileList = null;

   /*
    * public methods
    */

   /**
    * Default constructor.
    */
   private MessagesManager() {
      // nothing to do here
   }

   /*
    * 
    * check any dependencies the managers has
    * 
    */
   protected boolean dependenciesCheck() throws XTSException {
      if (PropertiesManager.getInstance().isInitialized()) {
         return true;
      }

      return false;
   }

   protected void initialize_Impl() throws XTSException {
      // Only the raw comma-separated list is read here. Bundles are loaded lazily per locale in
      // getMsgFiles.
      m_msgFileList = PropertiesManager.getInstance().getProperty(
       PROPERTY_MSGFILES);
   }

   protected void terminate_Impl() throws XTSException {
      // Dropping the cached bundles and formatters makes the next initialization rebuild them from
      // the current property value.
      m_oMsgResourceMap.clear();
      m_oMsgFormatterMap.clear();
      m_msgFileList = null;
   }

   public String getIdentifier() {
      return MessagesManager.m_identifier;
   }

   /**
    * Obtain the message for the given key. Lookup list consists of properties
    * files listed in MessagesManager.PROPERTY_MSGFILES. An attempt to find the
    * key will be made in the properties file order presented. If not key is
    * found, return the key as the message.
    * 
    * @param locale The Locale desired.
    * @param key The key of the desired message.
    * @return The message corresponding to the key.
    */
   public String getMessage(Locale locale, String key) {
      // While not initialized, the key itself is returned as the message.
      if (!m_bInitialized) {
         return new String(key);
      }

      ArrayList msgFilesList = getMsgFiles(locale);
      if (msgFilesList == null) {
         return new String(key);
      }

      String msg = null;
      // Bundles are searched in property order and the first hit wins, so an earlier file
      // overrides a later one for the same key.
      for (int i = 0; i < msgFilesList.size(); i++) {
         ResourceBundle bundle = (ResourceBundle) msgFilesList.get(i);

         try {
            msg = bundle.getString(key);

            // Message has been found in this property file.
            if (msg != null) {
               return msg;
            }
            // If for some reason the resource string is null, continue to check
            // next resource.
         } catch (MissingResourceException e) {
            // If message not found in this property file, continue to check
            // next resource.
            continue;
         }
      }
      
      // Caller should always succeed in finding messages. Otherwise
      // the message keys are out of sync.
      if (XTSTraceLoggerManager.getInstance().isEnabled(XTSTraceLoggerManager.LEVEL3, XTSTraceLoggerManager.AREA_TRACE)) {
         // Only reached when no bundle has the key. The key is returned as the message and logged
         // at LEVEL3 when enabled.
         StringBuffer logmsg = new StringBuffer();
         logmsg.append("No message found...\n"); //$NON-NLS-1$
         logmsg.append("  key: ").append(key).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

         IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(
          XTSTraceLoggerManager.LEVEL3, XTSTraceLoggerManager.AREA_TRACE);

         if (logger != null) {
            logger.log(null, 8, logmsg.toString(), null, null);
         }
      }

      return new String(key);
   }

   /** Obtain the message for the given key.
    * This method will first get the Locale for the given language string
    * and the invoke getMessage(Locale, String).
    *
    * @param lang The string representing the ISO language of the locale.
    *
    * @param key The key of the desired message.
    * 
    * @return The message corresponding to the key.
    */
   public String getMessage(String lang, String key) {
      // The locale has a language and an empty country, e.g. "fr" becomes locale fr. Bundle lookup
      // then falls back by the usual ResourceBundle rules.
      return getMessage(new Locale(lang, ""), key); //$NON-NLS-1$
   }

   /**
    * Obtain the message for the given key. Lookup list consists of properties
    * files listed in MessagesManager.PROPERTY_MSGFILES. An attempt to find the
    * key will be made in the properties file order presented. If not key is
    * found, return the key as the message.
    * 
    * @param locale The Locale desired.
    * @param key The key of the desired message.
    * @param args The arguments to substitute into the message.
    * 
    * @return The message corresponding to the key.
    */
   public String getMessage(Locale locale, String key, Object[] args) {
      if (!m_bInitialized) {
         return new String(key);
      }

      // A missing key comes back as the key itself, so the key becomes the pattern.
      String sMsgFormat = getMessage(locale, key);
      if (sMsgFormat == null) {
         return new String(key);
      }

      MessageFormat formatter = getMsgFormatter(locale);
      if (formatter == null) {
         return new String(key);
      }

      // duplicate any apostrophes so the formatter keeps them literally.
      int idx = 0;
      // Every apostrophe is doubled, e.g. "it's {0}'s" becomes "it''s {0}''s". Message text
      // therefore cannot use quoting to escape braces.
      StringBuffer newMsgFormat = new StringBuffer(sMsgFormat.length());
      while ((idx = sMsgFormat.indexOf('\'')) != -1) {
         newMsgFormat.append(sMsgFormat.substring(0, idx));
         newMsgFormat.append("''");
         // Each pass copies the text before the apostrophe, writes it doubled, then continues on
         // the rest. The loop ends when no apostrophe remains.
         sMsgFormat = sMsgFormat.substring(idx + 1);
      }
      newMsgFormat.append(sMsgFormat);
      // The formatter is cached per locale, not per message, so its pattern is replaced on every
      // call, under its lock so that concurrent calls do not format with each other's pattern.
      synchronized (formatter) {
         formatter.applyPattern(newMsgFormat.toString());
         return formatter.format(args).toString();
      }
   }

   /** Obtain the message for the given key.
    * This method will first get the Locale for the given language string
    * and the invoke getMessage(Locale, String, Object[]).
    *
    * @param lang The string representing the ISO language of the locale.
    *
    * @param key The key of the desired message.
    * @param args The arguments to substitute into the message.
    * 
    * @return The message corresponding to the key.
    */
   public String getMessage(String lang, String key, Object[] args) {
      return getMessage(new Locale(lang, ""), key, args); //$NON-NLS-1$
   }

   /**
    * Obtain the bootstrap message for the given key. Only provides locale
    * processing.
    * 
    * @param locale The Locale desired.
    * @param key The key of the desired message.
    * @return The message corresponding to the key.
    */
   public String getBootStrapMessage(Locale locale, String key) {
      try {
         // Unlike getMessage, this does not check initialization or use the property list, so it
         // works before properties are loaded. The bundle is looked up on every call.
         ResourceBundle bundle = ResourceBundle.getBundle(m_bootstrapMsgFile,
          locale);
         String msg = bundle.getString(key);
         if (msg != null) {
            return msg;
         }

         // Caller should really succeed in finding messages! Otherwise
         // the message keys are out of sync.
         if (XTSTraceLoggerManager.getInstance().isEnabled(XTSTraceLoggerManager.LEVEL3, XTSTraceLoggerManager.AREA_TRACE)) {
            StringBuffer logmsg = new StringBuffer();
            logmsg.append("No message found...\n").append(//$NON-NLS-1$
             "  key: ").append(key).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

            IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(
             XTSTraceLoggerManager.LEVEL3, XTSTraceLoggerManager.AREA_TRACE);

            if (logger != null) {
               logger.log(null, 8, logmsg.toString(), null, null);
            }
         }

         return new String(key);
      } catch (MissingResourceException e) {
         // ResourceBundle.getString throws MissingResourceException for a missing key too. A
         // missing key therefore also lands here and is logged as a missing resource.
         if (XTSTraceLoggerManager.getInstance().isEnabled(XTSTraceLoggerManager.LEVEL3, XTSTraceLoggerManager.AREA_TRACE)) {
            StringBuffer logmsg = new StringBuffer();
            logmsg.append("No resource found...\n").append(//$NON-NLS-1$
             "  resource: ").append(m_bootstrapMsgFile).append("\n");//$NON-NLS-1$ //$NON-NLS-2$
            IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(
             XTSTraceLoggerManager.LEVEL3, XTSTraceLoggerManager.AREA_TRACE);
            if (logger != null) {
               logger.log(null, 8, logmsg.toString(), null, null);
            }
         }

         return new String(key);
      }
   }

   /**
    * Obtain the MessageFormatter for the specified locale.
    * 
    * @param locale The Locale to obtain MessageFormatter for.
    */
   private synchronized MessageFormat getMsgFormatter(Locale locale) {
      String mapkey = LocaleUtils.toJavaString(locale);

      // if we do not have the MessageFormat for this locale, then make the
      // MessageFormat for this locale.
      if (!m_oMsgFormatterMap.containsKey(mapkey)) {
         // Created with an empty pattern; the real pattern is applied on each call in getMessage.
         MessageFormat oMsgFormatter = new MessageFormat("");//$NON-NLS-1$
         oMsgFormatter.setLocale(locale);
         m_oMsgFormatterMap.put(LocaleUtils.toJavaString(locale),
          oMsgFormatter);

         return oMsgFormatter;
      }

      return (MessageFormat) m_oMsgFormatterMap.get(mapkey);
   }

   /**
    * Obtain the list of of message files specified by the property
    * MessagesManager.PROPERTY_MSGFILES for the specified locale.
    * 
    * @param locale The Locale to obtain the message files for.
    */
   private synchronized ArrayList getMsgFiles(Locale locale) {
      String mapkey = LocaleUtils.toJavaString(locale);

      // If we do not have the message file list for this locale, then
      // make the list.
      if (!m_oMsgResourceMap.containsKey(mapkey)) {
         ArrayList list = new ArrayList();
         // StringTokenizer skips empty tokens and each name is trimmed. For example, "xtsmsgs,
         // appmsgs,," yields two bundles in that order.
         StringTokenizer msgtkn = new StringTokenizer(m_msgFileList, ","); //$NON-NLS-1$
         // Iterate through the list of Message files specified in properties.
         // Create the arraylist of ResourceBundle objects.
         while (msgtkn.hasMoreTokens()) {
            String msgfile = msgtkn.nextToken().trim();
            try {
               ResourceBundle bundle = ResourceBundle.getBundle(msgfile,
                locale);
               list.add(bundle);
            } catch (MissingResourceException e) {
               if (XTSTraceLoggerManager.getInstance().isEnabled(XTSTraceLoggerManager.LEVEL3, XTSTraceLoggerManager.AREA_TRACE)) {
                  StringBuffer msg = new StringBuffer();
                  msg.append("No resource found...\n").append(//$NON-NLS-1$
                   "  resource: ").append(msgfile).append("\n").append(//$NON-NLS-1$ //$NON-NLS-2$
                   "  locale: ").append(locale.toString()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

                  IXTSLogger logger = XTSTraceLoggerManager.getInstance()
                   .getLogger(XTSTraceLoggerManager.LEVEL3, XTSTraceLoggerManager.AREA_TRACE);
                  if (logger != null) {
                     logger.log(null, 8, msg.toString(), null, null);
                  }
               }
            }
         }
         // The list is cached even when partial or empty. A missing bundle is not retried for this
         // locale until terminate_Impl clears the map.
         m_oMsgResourceMap.put(mapkey, list);

         return list;
      }

      return (ArrayList) m_oMsgResourceMap.get(mapkey);
   }
}
