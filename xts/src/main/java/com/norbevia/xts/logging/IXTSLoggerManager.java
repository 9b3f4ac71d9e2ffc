package com.norbevia.xts.logging;

/**
 * Implementations are created from a class name in a property, so they need a public no-argument
 * constructor.
 */
public interface IXTSLoggerManager
{
  // returns true if the requested level of logging and the specified
  // functional areas are enabled to be logged to.
  boolean isEnabled(int loggingLevel, int functionalArea) throws XTSLoggingException;

  // returns an IXTSLogger logger that implements the requested level of logging and the specified
  // functional area.
  IXTSLogger getLogger(int loggingLevel, int functionalArea) throws XTSLoggingException;
}
