/*
 * Declares a debug sink that writes XML, text or byte payloads as named files under a directory,
 * decides per path whether to log, builds a directory manifest, and reports its configuration
 * flags.
 */
package com.norbevia.xts.logging;

import com.norbevia.xts.XTSEnvironment;

import org.dom4j.Document;
import org.dom4j.Element;

public interface IXTSDebugLog
{
  boolean isEnabled();
  boolean logForMorphlet(String path);

  String getBaseDirPath();

  void log(XTSEnvironment env, String dirPath, String fileName, Document logData);
  void log(XTSEnvironment env, String dirPath, String fileName, Element logData);
  void log(XTSEnvironment env, String dirPath, String fileName, String logData);
  void log(XTSEnvironment env, String dirPath, String fileName, byte[] data);

  void generateManifest(String dirPath);
  
  boolean isLightweight();
  boolean isDebugAll();
}
