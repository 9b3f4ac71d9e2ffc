/*
 * Logging-specific exception whose constructors pass a message key, optional arguments and an
 * optional cause straight to the base exception.
 */
package com.norbevia.xts.logging;

import com.norbevia.xts.XTSException;

public class XTSLoggingException extends XTSException
{
  public XTSLoggingException(String key) { super(key); }

  public XTSLoggingException(String key, Object[] args) { super(key, args); }

  public XTSLoggingException(String key, Throwable exception) { super(key, exception); }

  public XTSLoggingException(String key, Object[] args, Throwable exception) { super(key, args, exception); }
}
