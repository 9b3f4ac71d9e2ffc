package com.norbevia.xts.request;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The XTS IXTSHttpServletRequest interface contains the methods that are
 * implemented by all XTS modules containing the HTTP processing logic.
 */
public interface IXTSHttpServletRequest
{
  /**
   * The initialize method gives information about the current HTTP transaction,
   * like the callerID.
   *
   * @param r the HTTP request.
   * @param rs the HTTP response.
   * @param callerID the callerID.
  */
  public void initialize(HttpServletRequest r, HttpServletResponse rs, String callerID) throws XTSHttpServletRequestException;

  /**
   * The execute method contains all of the HTTP servlet processing logic.
  */
  public void execute() throws XTSHttpServletRequestException;

}
