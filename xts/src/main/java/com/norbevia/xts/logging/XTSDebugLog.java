/*
 * Writes debug payloads as files under a configured base directory and builds an XML manifest
 * describing a directory tree. The constructor reads every option from PropertiesManager once and
 * hands the size cap to a DirectoryManager; after that, the log overloads funnel into the two
 * private write methods, which append to files. generateManifest is called on a finished directory
 * under the base: it opens a folder element per path segment, recurses with dump over the
 * contents, closes the folders and registers the directory with the DirectoryManager. The methods
 * that touch files are synchronized on the instance, so within one instance log and manifest
 * writes do not interleave.
 */
package com.norbevia.xts.logging;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.DirectoryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

final public class XTSDebugLog implements IXTSDebugLog
{
  private static final String OPTION_DEBUGDIR_PROPERTY_NAME = "option.debugdir";
  private static final String OPTION_DEBUGDIRSIZE_PROPERTY_NAME = "option.debugdirsize";
  private static final String OPTION_DEBUGFILELIST_PROPERTY_NAME = "option.debugfilelist";
  private static final String OPTION_DEBUGLIGHTWEIGHT_PROPERTY_NAME = "option.debugLightweight";
  private static final String OPTION_DEBUGENABLE_PROPERTY_NAME = "option.debugenable";

  private static final String DEBUG_DEBUGDIR = "./xtsdbg";
  /**
   * Default cap in bytes; the option.debugdirsize property is given in megabytes instead.
   */
  private static final long DEBUG_DEBUGDIRSIZE = 100*1024*1024; // 100 megabytes
  /**
   * With the wait below, a reader waits at most 5 × 100 ms = 500 ms for a timing.xml to gain data
   * before parsing it anyway.
   */
  private static final int FILE_READ_RETRY_COUNT = 5;
  // how long to wait until next retry (in millisecond(s))
  private static final int FILE_READ_RETRY_WAIT_TIME = 100;

  private static final String MANIFEST_FILENAME = "manifest.xml";
  private static final String m_component = "xts";

  private String m_baseDir = null;
  private DirectoryManager m_dirManager = null;
  private boolean m_bGloballyEnabled = false;
  private boolean m_debugAll = false;
  private boolean m_lightweight = false;
  /**
   * Cached file-list filter; stays null while not yet loaded or when the list property is absent.
   */
  private String[] m_debug_file_names = null;

  public XTSDebugLog()
  {
    // Every option is read only here, so later property changes are not seen by this instance.
    m_baseDir = PropertiesManager.getInstance().getProperty(OPTION_DEBUGDIR_PROPERTY_NAME);
    if (m_baseDir == null || m_baseDir.length() == 0 ) {
      m_baseDir = DEBUG_DEBUGDIR;
    }
    long maxSize = DEBUG_DEBUGDIRSIZE;
    String sDebugDirMax = PropertiesManager.getInstance().getProperty(OPTION_DEBUGDIRSIZE_PROPERTY_NAME);
    if (sDebugDirMax != null && sDebugDirMax.length() > 0) {
      try {
        // The property is in megabytes: "50" gives 50 × 1024 × 1024 = 52428800 bytes; a
        // non-numeric value falls back to the 100 MB default.
        maxSize = Long.parseLong(sDebugDirMax) * 1024 * 1024;
      } catch (Exception e) {
        // ignore - use default max
        maxSize = DEBUG_DEBUGDIRSIZE;
      }
    }

    String sDebugAll = PropertiesManager.getInstance().getProperty("option.debugallrequest");
    // Flags turn on only for the exact, case-sensitive string "true"; any other value, including
    // "TRUE", leaves them off.
    if (sDebugAll != null && sDebugAll.equals("true")) {
      m_debugAll = true;
    }

    String slightWeight = PropertiesManager.getInstance().getProperty(OPTION_DEBUGLIGHTWEIGHT_PROPERTY_NAME);
    if (slightWeight != null && slightWeight.equals("true")) {
      m_lightweight = true;
    }

    String sDebugEnable = PropertiesManager.getInstance().getProperty(OPTION_DEBUGENABLE_PROPERTY_NAME);
    if (sDebugEnable != null && sDebugEnable.equals("true")) {
      m_bGloballyEnabled = true;
    }

    // The directory manager gets the byte cap and the manifest name, and is pointed at the base
    // directory once here.
    m_dirManager = new DirectoryManager(maxSize, MANIFEST_FILENAME);
    m_dirManager.scan(new File(m_baseDir));
    // The file list is loaded eagerly only when debug is enabled; otherwise logForMorphlet loads
    // it on first use.
    if (m_bGloballyEnabled) {
      getDebugFileNames();
    }
  }

  /**
   * Splits option.debugfilelist on commas into a de-duplicated array in no set order and caches
   * it; an empty property gives an empty array, which is cached, while an absent property leaves
   * the cache null, so the property is read again on every call.
   */
  private String[] getDebugFileNames()
  {
    if (m_debug_file_names == null) {
       Set<String> dfn = new HashSet<String>();
       try {
         String file_names = PropertiesManager.getInstance().getProperty(OPTION_DEBUGFILELIST_PROPERTY_NAME);
         if (file_names != null) {
            StringTokenizer files = new StringTokenizer(file_names, ",");
            while (files.hasMoreTokens()) {
               String file_name = files.nextToken();
               dfn.add(file_name);
            }
         } else {
            dfn = null;
         }
       } catch (Exception e) {
         // A failure keeps whatever names were collected before it and still caches them.
         System.err.println("debug log warning: " + e.getMessage());
       }
       m_debug_file_names = dfn == null ? null : dfn.toArray(new String[dfn.size()]);
    }
    return m_debug_file_names;
  }

  /**
   * Returns true when the path contains any listed name as a plain substring, or when no list is
   * configured; for the list "a.xml,step2" the path "/run/step2/out.xml" matches, and the loop
   * stops at that first hit.
   */
  public boolean logForMorphlet(String path)
  {
     boolean write_file = false;
     String[] files = getDebugFileNames();
     if (files != null && files.length > 0) {
        for (int i=0; i < files.length && !write_file; i++) {
           if ((path.indexOf(files[i])) != -1) {
              write_file = true;
           }
        }
     } else {
        write_file = true;
     }
     return write_file;
  }
  
  /**
   * Returns whether debug mode is turned on.
   */
  synchronized public boolean isEnabled()
  {
    return m_bGloballyEnabled;
  }

  synchronized public String getBaseDirPath()
  {
    return m_baseDir;
  }

  /**
   * Document text is written as asXML returns it; env is not used by any of the log overloads.
   */
  synchronized public void log(XTSEnvironment env, String target, String name, Document data)
  {
    log(env, target, name, data.asXML());
  }

  synchronized public void log(XTSEnvironment env, String target, String name, Element data)
  {
    // A dom4j element serializes without an XML declaration, so one is prepended to keep each file
    // a standalone UTF-8 document.
    log(env, target, name, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + data.asXML());
  }

  /**
   * Writes append, so logging the same name twice into one directory concatenates both payloads.
   */
  synchronized public void log(XTSEnvironment env, String target, String name, String content)
  {
    write(target, name, content);
  }

  synchronized public void log(XTSEnvironment env, String target, String name, byte[] content)
  {
    write(target, name, content);
  }

  /**
   * Does nothing if target does not exist, and deletes target without writing a manifest when
   * listing it returns null or no entries.
   */
  synchronized public void generateManifest(String target)
  {
    File dirpathFile = new File(target);
    if (!dirpathFile.exists()) {
      return;
    }

    File[] filelist = dirpathFile.listFiles();
    if (filelist == null || filelist.length == 0) {
      dirpathFile.delete();
      return;
    }

    // The declaration is appended, so an existing manifest.xml in target keeps its old content
    // ahead of the new one; the manifest now exists, so dump also lists it as an item.
    write(target, MANIFEST_FILENAME, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

    // get folder list
    String folderlist = target.substring(m_baseDir.length());
    // target must start with m_baseDir and the rest is split into segments, e.g. base "./xtsdbg"
    // and target "./xtsdbg/req1/01-step" give req1 and 01-step, so two folder elements wrap the
    // dump.
    StringTokenizer st = new StringTokenizer(folderlist, File.separator);
    StringBuffer currentPath = new StringBuffer();
    currentPath.append(m_baseDir);
    currentPath.append(File.separator);
    // The count is taken before the loop consumes the tokens, because it decides how many closing
    // folder tags follow the dump.
    int count = st.countTokens();
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      currentPath.append(token);
      currentPath.append(File.separator);
      Document timingDoc = null;
      try {
        // Each segment's timing.xml, if present, supplies the text of its root's elapse child as
        // the timing-duration attribute.
        File timingFile = new File(currentPath + File.separator + "timing.xml" );
        if (timingFile.exists()) {
          FileInputStream fin = new FileInputStream(timingFile);
          try {

          // Wait a little if the file has no data available yet.
          if (fin.available() <= 0) {
            // Retries only while the file reports no available bytes; after the fifth wait it is
            // parsed as is.
            int readcount = 0;
            while (fin.available() <= 0 && readcount < FILE_READ_RETRY_COUNT) {
              ++readcount;
              try {
                Thread.sleep(FILE_READ_RETRY_WAIT_TIME);
              } catch (Exception e) {
                System.err.println("debug log warning: " + e.getMessage());
              }
            }
          }

          // The SAX reader is borrowed from a shared pool and returned in finally, so a parse
          // failure does not keep it out of the pool.
          AXTSPoolObject reader = XTSSAXReaderPool.getInstance().acquire();
          try
          {
            timingDoc = ((SAXReader)reader.get()).read(
              new BufferedReader(
              new InputStreamReader(fin, "UTF-8")));
          } 
          finally
          {
            XTSSAXReaderPool.getInstance().put (reader);
          }
          } finally {
            fin.close();
          }
        }
      } catch (Exception e) {
        // Read or parse errors are only printed; the folder element is still written, just without
        // timing-duration.
        System.err.println("debug log warning: " + e.getMessage());
      }
      StringBuffer output = new StringBuffer().append("<folder name=\"").append(token).append("\"");
      if (timingDoc != null) {
        output.append(" timing-duration=\"");
        output.append(timingDoc.getRootElement().element("elapse").getText());
        output.append("\"");
      }
      output.append(">").toString();

      write(target, MANIFEST_FILENAME, output.toString());
    }
    // dump writes the contents of target inside the innermost open folder element.
    dump(target, dirpathFile);
    for (int i = 0; i < count; i++) {
      write(target, MANIFEST_FILENAME, "</folder>");
    }

    // The finished directory is handed to the directory manager that was given the byte cap.
    m_dirManager.add(dirpathFile);
  }

  // Append the content to the specified file.
  // If the file does not exist, create one first.
  synchronized private void write(String strFullPath, String fileName, String content)
  {
        try
        {
          // Text is encoded as UTF-8 to match the XML declarations written by the callers.
          write(strFullPath, fileName, content.getBytes("UTF-8"));
        }
        catch(IOException e)
        {
           System.err.println("debug log error: " + e.getMessage());
        }
  }
  synchronized private void write(String strFullPath, String fileName, byte[] content)
  {
        File path = new File(strFullPath);
        // Missing parent directories are created first; createNewFile leaves an existing file
        // untouched.
        path.mkdirs();

        File logFile = new File(strFullPath, fileName);
        try
        {
          logFile.createNewFile();
        }
        catch(IOException e)
        {
           System.err.println("debug log warning: " + e.getMessage());
        }

        String filePath = new StringBuffer().append(strFullPath)
                                            .append(File.separator)
                                            .append(fileName).toString();

        try
        {
          // Opens in append mode; each failure is printed to stderr and swallowed, so callers do
          // not learn that a write was lost.
          FileOutputStream fos = new FileOutputStream(filePath,true);
          try {
            fos.write(content);
            fos.flush();
          } finally {
            fos.close();
          }
        }
        catch(IOException e)
        {
           System.err.println("debug log warning: " + e.getMessage());
        }
  }


  /**
   * Walks path depth-first, writing a folder element (with timing-duration from its timing.xml
   * when readable) for each subdirectory and an item element for each file, all appended to the
   * manifest in baseDir; sibling order is whatever listFiles returns, which Java does not
   * guarantee.
   */
  synchronized private void dump(String baseDir, File path)
  {
    File[] files = path.listFiles();
    int numFiles = files.length;
    for (int i=0;i<numFiles;i++)
    {
      if (files[i].isDirectory()) {
	Document timingDoc = null;
	try {
	  File timingFile = new File(files[i].getCanonicalPath() + File.separator + "timing.xml" );
          if (timingFile.exists()) {
	    FileInputStream fin = new FileInputStream(timingFile);

            try {
            // Wait a little if the file has no data available yet.
            if (fin.available() <= 0) {
              int readcount = 0;
              while (fin.available() <= 0 && readcount < FILE_READ_RETRY_COUNT) {
                ++readcount;
                try {
                  Thread.sleep(FILE_READ_RETRY_WAIT_TIME);
                } catch (Exception e) {
                System.err.println("debug log warning: " + e.getMessage());
                }
              }
            }

            AXTSPoolObject reader = XTSSAXReaderPool.getInstance().acquire();
            try
            {
              timingDoc = ((SAXReader)reader.get()).read(new BufferedReader(
                              new InputStreamReader(fin, "UTF-8")));
  	    } 
            finally
            {
              XTSSAXReaderPool.getInstance().put (reader);
            }
            } finally {
              fin.close();
            }
          }
	} catch (Exception e) {
           System.err.println("debug log warning: " + e.getMessage());
        }
        StringBuffer output = new StringBuffer().append("<folder name=\"").append(files[i].getName()).append("\"");
        if (timingDoc != null) {
          output.append(" timing-duration=\"");
          output.append(timingDoc.getRootElement().element("elapse").getText());
          output.append("\"");
        }
        output.append(">").toString();
        write(baseDir, MANIFEST_FILENAME, output.toString());

	// Recursion happens between the open and close tags, so the nesting in the manifest mirrors
	// the directory tree.
	dump(baseDir, files[i]);
        write(baseDir, MANIFEST_FILENAME, "</folder>");
      }
      else {
        String output = new StringBuffer().append("<item name=\"").append(files[i].getName()).append("\"/>").toString();
        write(baseDir, MANIFEST_FILENAME, output);
      }
    }
  }

  /**
   * Not synchronized; this flag and m_lightweight are set only in the constructor.
   */
  public boolean isDebugAll() {
    return m_debugAll;
  }

  public boolean isLightweight() {
    return m_lightweight;
  }
}
