/*
 * Resolves resource names and builds a merged directory tree for templates. getResource checks the
 * class path first and then falls back to getResourceFromTemplates. getResourceFromTemplates first
 * rejects any name that leaves the chosen root, then tries the servlet context under WEB-INF and
 * finally the file system. getTemplateRoot builds the directory tree once, under synchronization,
 * by merging names from class-path xts.lst index files, the WEB-INF listing and the file-system
 * root, and then reuses it.
 */
package com.norbevia.xts.request;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.DirEnt;
import com.norbevia.xts.resource.IXTSResourceReader;
import com.norbevia.xts.resource.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

/**
 * Finds resources in three places: the class path under com/norbevia/xts, WEB-INF in the web
 * application, and the file system under the configured template root.
 */
public class XTSDispatcherResourceReader implements IXTSResourceReader
{

  private PogoEngineContext m_context = null;
  private ICCLConfiguration m_config = null;
  /**
   * The cached tree; it is built and read only inside the synchronized getTemplateRoot.
   */
  private DirEnt m_root = null;

  public XTSDispatcherResourceReader (
    PogoEngineContext context,
    ICCLConfiguration config)
  {
    // Both collaborators are required; a null either one fails construction at once.
    if (context == null)
      throw new NullPointerException("context");
    if (config == null)
      throw new NullPointerException("config");
    m_context = context;
    m_config = config;
  }

  // Return the root merge directory
  public synchronized DirEnt getTemplateRoot() throws XTSException
  {
    // Once built, the tree is returned as is, so directories added later on disk or in the web
    // application never appear.
    if (m_root != null)
      return m_root;
    // Sources are merged in a fixed order: class-path indexes, then the web application, then the
    // file system.
    m_root = new DirEnt(".");
    getJARDirectories(m_root);
    getServletDirectories(m_root);
    getFSDirectories(m_root);
    return m_root;
  }

  // Get the file from the JAR (com/norbevia/xts)
  public InputStream getResourceFromClassLoader (String name) throws XTSException
  {
    InputStream is = null;
    try
    {
      // The name is looked up under a fixed package prefix on the class path; a missing resource
      // gives null.
      String filePath = PathUtils.buildPath("com/norbevia/xts", name);
      is = getClass().getClassLoader().getResourceAsStream(filePath);
      if (is == null)
        return null;
    }
    catch (IOException e)
    {
      is = null;
    }
    return is;
  }

  // Get the file from the template directories
  public InputStream getResourceFromTemplates (String name) throws XTSException
  {
    InputStream is = null;
    String fileRoot;
    //Handle special place holders which have separate root
    if (name.startsWith("$CONFIG_ROOT$"))
    {
      String configurationRoot = PropertiesManager.getInstance().getProperty("configuration.root");
      fileRoot = PathUtils.normalizeToPath(configurationRoot != null ? configurationRoot : "../configuration");
      name = name.replace("$CONFIG_ROOT$", ".");
    }
    else
    {
      fileRoot = PathUtils.normalizeToPath(PropertiesManager.getInstance().
        getProperty("template.root"));
    }

    try
    {
      // throw an exception if accessing an ancestor
      if (!PathUtils.isChild(fileRoot, name))
      {
        String[] args =
        {
          name
        };
        throw new XTSException("reader.securityviolation", args);
      }
    }
    catch (IOException e)
    {
      String[] args =
      {
        name
      };
      throw new XTSException("reader.securityviolation", args);
    }

    try
    {
      // The name is joined onto WEB-INF and the root, with a leading slash as servlet context
      // paths require; a hit there wins over the file system.
      String webPath = PathUtils.buildPath(PathUtils.buildPath("WEB-INF", fileRoot), name);
      is = m_context.getResourceAsStream("/" + webPath);
      if (is != null)
        return is;
    }
    catch (IOException e)
    {
      is = null;
    }
    try
    {
      // As a fallback, the file is read from the configuration's effective path; a missing file is
      // a FileNotFoundException, which becomes null.
      String filePath = PathUtils.buildPath(fileRoot, name);
      if (m_config != null)
      {
        is = new FileInputStream(m_config.resolveEffectivePath(filePath));
      }
      else
      {
        is = new FileInputStream(filePath);
      }
    }
    catch (IOException e)
    {
      is = null;
    }

    // Null here means the name was found in neither the web application nor the file system.
    return is;
  }

  // Get the file from either the template directories or from the JAR
  public InputStream getResource (String name) throws XTSException
  {
    InputStream is = null;

    try
    {
      // A class-path resource with the same name takes precedence over any template.
      String filePath = PathUtils.buildPath("com/norbevia/xts", name);
      is = getClass().getClassLoader().getResourceAsStream(filePath);
      if (is != null)
        return is;
    }
    catch (IOException e)
    {
      is = null;
    }
    return getResourceFromTemplates(name);
  }

  private void getJARDirectories (DirEnt root)
  {
    Enumeration idxlist = null;

    try
    {
      // getResources returns every xts.lst visible to the loader, across all jars. A failure on
      // one index skips only that index.
      idxlist = getClass().getClassLoader().getResources("com/norbevia/xts/xts.lst");
    }
    catch (IOException e)
    {
      return;
    }

    while (idxlist.hasMoreElements())
    {
      InputStream is;
      try
      {
        URL idxFile = (URL)idxlist.nextElement();
        is = idxFile.openStream();
        if (is != null)
          addChildDirectories(root, is);
      }
      catch (IOException e)
      {
      }
    }
  }

  private void addChildDirectories (DirEnt root, InputStream is) throws IOException
  {
    try
    {
      // Each line, read as UTF-8, is added as one child name, blank lines included; the finally
      // block closes the stream even if addChild throws.
      LineNumberReader reader = new LineNumberReader(new InputStreamReader(is, "UTF-8"));
      String line = null;
      while ((line = reader.readLine()) != null)
      {
        root.addChild(line);
      }
    }
    finally
    {
      is.close();
    }
  }

  private void getServletDirectories (DirEnt root)
  {
    // A listing that is missing (NoSuchMethodException) or null means only the precomputed xts.lst
    // index can be used; otherwise the WEB-INF tree is walked directly.
    boolean servlet22 = false;
    try
    {
      if (m_context.getResourcePaths("/") == null)
        servlet22 = true;
    }
    catch (NoSuchMethodException e)
    {
      servlet22 = true;
    }

    if (servlet22)
      getServlet22Directories(root);
    else
      getServlet23Directories(root);
  }

  private void getServlet22Directories (DirEnt root)
  {
    StringBuffer idxFilePath = new StringBuffer("/").append("WEB-INF");
    String templateRoot = PathUtils.normalizeToPath(
      PropertiesManager.getInstance().getProperty("template.root"));

    // For a root of "templates", the path becomes "/WEB-INF/templates/xts.lst". An empty
    // normalized root makes charAt(0) throw.
    if (templateRoot.charAt(0) != '/')
      idxFilePath.append("/");
    idxFilePath.append(templateRoot);
    if (idxFilePath.charAt(idxFilePath.length() - 1) != '/')
      idxFilePath.append("/");
    idxFilePath.append("xts.lst");

    InputStream is = m_context.getResourceAsStream(idxFilePath.toString());
    if (is != null)
    {
      try
      {
        addChildDirectories(root, is);
      }
      catch (IOException e)
      {
      }
    }
  }

  private void getServlet23Directories (DirEnt root)
  {
    StringBuffer basePath = new StringBuffer("/").append("WEB-INF");
    String templateRoot = PathUtils.normalizeToPath(
      PropertiesManager.getInstance().getProperty("template.root"));

    if (templateRoot.charAt(0) != '/')
      basePath.append("/");
    basePath.append(templateRoot);
    // The trailing slash matters because addServlet23Ent cuts the base length off each entry to
    // get the child name.
    if (basePath.charAt(basePath.length() - 1) != '/')
      basePath.append("/");

    addServlet23Ent(basePath.toString(), root);
  }

  private void addServlet23Ent (String basePath, DirEnt ent)
  {
    Set set = null;
    try
    {
      set = m_context.getResourcePaths(basePath);
      if (set != null)
      {
        for (Iterator it = set.iterator(); it.hasNext();)
        {
          String entry = (String)it.next();
          // Only entries ending in "/" are directories. With a base of "/WEB-INF/templates/", the
          // entry "/WEB-INF/templates/html/" gives the child "html", and the entry becomes the
          // base for the recursion.
          if (entry.endsWith("/"))
          {
            try
            {
              String childname = entry.substring(basePath.length(), entry.length() - "/".length());
              DirEnt childEnt = ent.addChild(childname);
              addServlet23Ent(entry, childEnt);
            }
            catch (IOException e)
            {
            }
          }
        }
      }
    }
    catch (NoSuchMethodException e)
    {
    }
  }

  private void getFSDirectories (DirEnt root)
  {
    String basePath = PropertiesManager.getInstance().getProperty("template.root");

    File baseFile;
    try
    {
      // The root is resolved through the configuration. A missing directory or any exception
      // leaves the file system with no contribution.
      baseFile = new File(m_config.resolveEffectivePath(basePath));
      if (!baseFile.isDirectory())
        return;
      addFSEnt(baseFile, root);
    }
    catch (Exception e)
    {
      return;
    }
  }

  private void addFSEnt (File baseFile, DirEnt ent)
  {
    // listFiles returns null for a non-directory or an I/O error. Only subdirectories are
    // recorded, and plain files are ignored.
    File[] childrenFiles = baseFile.listFiles();
    if (childrenFiles == null)
      return;

    for (int i = 0; i < childrenFiles.length; i++)
    {
      File childFile = childrenFiles[i];
      if (childFile.isDirectory())
      {
        try
        {
          DirEnt childEnt = ent.addChild(childFile.getName());
          addFSEnt(childFile, childEnt);
        }
        catch (IOException e)
        {
        }
      }
    }
  }
}
