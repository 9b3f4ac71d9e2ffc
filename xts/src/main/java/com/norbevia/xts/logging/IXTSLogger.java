/*
 * Declares a leveled logger for component operations, with a start/stop timer.
 */
package com.norbevia.xts.logging;

import com.norbevia.xts.XTSEnvironment;

public interface IXTSLogger
{
  void log(XTSEnvironment env, int level, String component, String operation, String status);
  void starttimer();
  void stoptimer();
}
