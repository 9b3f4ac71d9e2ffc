package com.norbevia.xts.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.output.XTSConstants;
import com.norbevia.xts.output.XTSOutputObject;
import com.norbevia.xts.output.XTSOutputSpecUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * abstract class that includes functionality for processing HTTP Servlet request
*/
public abstract class AXTSHttpServletRequest
{

  //define a number of constants used to create and send MIME message, this include 
  // mime boundary types, multipart content type, etc
  private static final int BUFFER_SIZE = 4096;
  /**
   * The boundary lines, the closing delimiter and the content type all derive from this one
   * string, so the delimiters written between parts always match the boundary announced in the
   * Content-Type header.
   */
  private static final String DEFAULT_MIME_BOUNDARY = "---=_MIME_BOUNDARY_Q739K9UU82UDLK73";
  /**
   * The leading CRLF ends the previous part's body before the delimiter, and the trailing CRLF
   * ends the delimiter line, so each part's stream starts on a fresh line.
   */
  private static final String DEFAULT_MIME_BOUNDARY_LINE = "\r\n--" + DEFAULT_MIME_BOUNDARY + "\r\n";
  /**
   * The closing delimiter is the same boundary followed by two dashes, written once after the last
   * part.
   */
  private static final String DEFAULT_MIME_BOUNDARY_LINE_END = "\r\n--" + DEFAULT_MIME_BOUNDARY + "--\r\n";
  private static final String MULTIPART_CONTENT_TYPE = "multipart/related; type=\"text/xml\";" + " boundary=\"" + DEFAULT_MIME_BOUNDARY + "\"";
  private static final String CONTENT_TYPE_START_PARAM = "start";

  //prefix of the attribute names kept in the HTTP session
  private static final String SESSION_PREFIX = "com.norbevia.xts.servlet.transerv.";
  /**
   * Used to strip the prefix when session attributes are copied back into the request document, so
   * a key of the prefix plus "lang" becomes the param name "lang".
   */
  private static final int SESSION_PREFIX_LENGTH = SESSION_PREFIX.length();
  //define and instantiate object variables of HTTPRequest, HttpRespnse and callerID
  private HttpServletRequest m_request;
  private HttpServletResponse m_response;
  private String m_callerID;

  // create a static string set used to store protocol headers that will be excluded from the http element
  private static Set m_httpHeaderExclusionSet = new HashSet();

  /**
   * Names are stored in upper case because createHttpElement upper-cases each header name before
   * the lookup. Content length and cookies already reach the document as CONTENT_LENGTH and the
   * cookies element.
   */
  static
  {
    m_httpHeaderExclusionSet.add("CONTENT-LENGTH");
    m_httpHeaderExclusionSet.add("COOKIE");
  }

  /**
   * initialize method used to store and instantiate the request, response, with a callerID from the caller
   *
   * @param   request, the Http request
   * @param   response, the Http response
   * @param   callerID, the caller calling this class
  */
  protected void initialize(HttpServletRequest request, HttpServletResponse response, String callerID)
  {
    m_request = request;
    m_response = response;
    m_callerID = callerID;
  }

  /**
   * get Servlet request
   *
   * @return    a Http request
  */
  protected HttpServletRequest httpServletRequest()
  {
    return m_request;
  }

  /**
   * get Servlet response
   *
   * @return    a Http response
  */
  protected HttpServletResponse httpServletResponse()
  {
    return m_response;
  }

  /**
   * get caller ID passed to initialize
   *
   * @return   the callerID
  */
  protected String getCallerID()
  {
    return m_callerID;
  }

  /**
   * this is the API to be implemented by the subclasses
   *
   * @throws  XTSException
  */
  public abstract void execute() throws XTSException;

  /**
   * creates document for HTTP request, adds child elements to document
   * @return   document
  */
  protected Document createHttpRootDocument()
  {
    // Child order under root is output (holding an empty protocol header), then http, cookies and
    // userSession.
    Document doc = createRootDocument();
    doc.getRootElement().add(createHttpElement());
    doc.getRootElement().add(createCookiesElement());
    doc.getRootElement().add(createUserSession());
    return doc;
  }

  /**
   * creates document for HTTP request
   *
   * @return   the created document
  */
  protected Document createRootDocument()
  {
    Element root = DocumentHelper.createElement("root");
    Element outputElement = DocumentHelper.createElement("output");
    Element protocolHeaderElement = DocumentHelper.createElement(XTSConstants.ELEM_NM_PROTOCOLHEADER);
    outputElement.add(protocolHeaderElement);
    root.add(outputElement);
    return DocumentHelper.createDocument(root);
  }

  /**
   * sends the output of a mime message
   *
   * @param env, the environment
   * @param outputElement, the output element
   * @throws  XTSException
  */
  protected void sendOutput(XTSEnvironment env, Element outputElement) throws XTSException
  {
    List cleanUpObjList = new ArrayList();
    try
    {
      // By default, we return status 200.
      m_response.setStatus(HttpServletResponse.SC_OK);
      ServletOutputStream sos = m_response.getOutputStream();
      if (outputElement == null)
      {
        // just close output stream
        sos.flush();
        sos.close();
        return;
      }
      // Next, check the statusCode and/or statusText.
      Element statusCodeElement = outputElement.element(XTSConstants.ELEM_NM_STATUSCODE);
      String status;
      int code;
      if (statusCodeElement != null)
      {
        status = statusCodeElement.getText();
        if (status != null && status.length() > 0)
        {
          // Non-numeric status text throws NumberFormatException, which is reported as
          // request.outputfailed.
          code = Integer.parseInt(status);
          m_response.setStatus(code);
        }
      }
      else
      {
        // Next, check for Status element
        Element statusElement = outputElement.element(XTSConstants.ELEM_NM_STATUS);
        if (statusElement != null)
        {
          String reason = "";
          Element childStatusTextElement = XTSConstants.getParamStatusTextHeaderElement(statusElement);
          if (childStatusTextElement != null)
            reason = childStatusTextElement.getText();
          Element childStatusCodeElement = XTSConstants.getParamStatusCodeHeaderElement(statusElement);
          if (childStatusCodeElement != null)
          {
            status = childStatusCodeElement.getText();
            if (status != null && status.length() > 0)
            {
              code = Integer.parseInt(status);
              // With a reason text the container's error response is sent through sendError;
              // without one only the status code changes.
              if (reason.length() > 0)
                m_response.sendError(code, reason);
              else
                m_response.setStatus(code);
            }
          }
        }
      }

      // Iterate over setUserSession elements, setting user session
      // parameters.
      List setUSList = outputElement.elements(XTSConstants.ELEM_NM_SETUSERSESSION);
      for (int i = 0; i < setUSList.size(); i++)
      {
        Element setUserSession = (Element)setUSList.get(i);
        // Only the exact value "true" clears the session. Clearing runs before this element's
        // params are stored, so those survive it, while params set by earlier setUserSession
        // elements do not.
        String invalidate = setUserSession.attributeValue("invalidate");
        if (invalidate != null && invalidate.equals("true"))
          invalidateUserSession();
        // First, get the session, creating one if it doesn't exist.
        HttpSession session = m_request.getSession(true);
        // Next, get param elements & set in session.
        List paramList = setUserSession.elements(XTSConstants.ELEM_NM_PARAM);
        for (Iterator it=paramList.iterator(); it.hasNext();)
        {
          Element paramElement = (Element)it.next();
          String name = paramElement.attributeValue("name");
          if (name != null)
          {
            // Every stored key carries the prefix, so only attributes written here are later
            // cleared or copied back; other session attributes are untouched.
            String keyname = SESSION_PREFIX + name;
            // In the case where AXTS user wants to put values other
            // than Strings into the session, it's okay to define a
            // special suffix.  For example:
            //   xyz.vector.xml
            // can hold a vector, which was converted to xml.  Later,
            // in the invoking request, an xts:property can be used to
            // convert it back to a vector.
            if (name.endsWith(".xml"))
            {
              // This is a special case; it means that value is a
              // sub-element of the param element, instead of text.
              // So take the sub-element, and convert it to text.
              List childList = paramElement.elements();
              if (childList.size() == 0)
              {
                session.removeAttribute(keyname);
              }
              else
              {
                // Only the first child element is stored; any further children are dropped.
                Element child = (Element)childList.get(0);
                String value = child.asXML();
                session.setAttribute(keyname, value);
              }
            }
            else
            {
              // Get the value of the user session parm; delete the
              // attribute if value is null or empty.
              String value = paramElement.getText();
              if (value == null || value.length() == 0)
                session.removeAttribute(keyname);
              else
                session.setAttribute(keyname, value);
            }
          }
        } // Finishing going through parm elements.
      } // Finishing going through the setUserSession elements.

      String sRedirectURL = null;
      List protocolHeaderList = outputElement.elements(XTSConstants.ELEM_NM_PROTOCOLHEADER);
      Element protocolHeader = null;
      // Every named protocolHeader param with non-null text becomes a response header through
      // addHeader, so a repeated name adds values rather than replacing them.
      for (Iterator phIt=protocolHeaderList.iterator(); phIt.hasNext();)
      {
        protocolHeader = (Element)phIt.next();
        if (protocolHeader != null)
        {
          List paramList = protocolHeader.elements(XTSConstants.ELEM_NM_PARAM);
          for (Iterator it=paramList.iterator(); it.hasNext();)
          {
            Element paramElement = (Element)it.next();
            String paramName = paramElement.attributeValue("name");
            if (paramName != null)
            {
              String paramValue = paramElement.getText();
              if (paramName.equals("Location") && paramValue != null)
              {
                // Location is held back instead of being added as a header; if several appear, the
                // last one wins.
                sRedirectURL = paramValue;
              }
              else
              {
                if (paramValue != null)
                  m_response.addHeader(paramName, paramValue);
              }
            }
          }
        }
      }

      if (sRedirectURL != null)
      {
        // RESET: don't send any output on response.
        m_response.sendRedirect(m_response.encodeRedirectURL(sRedirectURL));
        try
        {
          sos.flush();
          sos.close();
        }
        catch (IOException ioe)
        {
          // Do nothing -- ignore exceptions on cleanup.
        }
        return;
      }
      InputStream in = null;
      List partElemList = outputElement.elements(XTSConstants.ELEM_NM_PART);
      // With no part elements nothing is written, and the stream is only flushed and closed.
      int partCount = partElemList.size();
      // Only this single-part path hands the response to generateInputStream; the multipart path
      // passes null and sets Content-Type itself.
      if (partCount == 1)
      {
        // In the case where there is no attachment, simply stream the
        // part as the response output.
        Element partElem = (Element)partElemList.get(0);
        in = XTSOutputSpecUtils.generateInputStream(env, partElem, true,
                                                    cleanUpObjList,
                                                    m_response);
        // A null stream leaves an empty body, with status and headers already set.
        if (in != null)
        {
          byte[] buf = new byte[BUFFER_SIZE];
          int bytesRead = in.read(buf, 0, BUFFER_SIZE);
          while (bytesRead != -1)
          {
            sos.write(buf, 0, bytesRead);
            bytesRead = in.read(buf, 0, BUFFER_SIZE);
          }
        }
      }
      else if (partCount > 1)
      {
        // In this case, there *is* an attachment, so use the
        // MIME multipart/related format here.
        ContentType contentType = null;
        try
        {
          contentType = new ContentType(MULTIPART_CONTENT_TYPE);
        }
        catch (ParseException pe)
        {
          // Hmm, shouldn't occur -- hand-parsed string
          // is always formatted correctly.
        }
        String sContentId = null;
        Element ctparamEle = XTSConstants.getPartEntityHeaderParamContentIDElement(outputElement);
        if(ctparamEle != null)
          sContentId = ctparamEle.getTextTrim();

        // The start parameter needs the content ID; without it the request fails before any part
        // is written.
        if (sContentId == null || sContentId.length() == 0)
        {
          throw new XTSException("output.multipartnocontentid");
        }
        // The header is added before the first write, because once body bytes commit the response,
        // later headers are lost.
        contentType.setParameter(CONTENT_TYPE_START_PARAM, sContentId);
        m_response.addHeader("Content-Type",
                             contentType.toString());
        Element partElem = null;
        for (int i=0; i<partCount; i++)
        {
          partElem = (Element)partElemList.get(i);
          in = XTSOutputSpecUtils.generateInputStream(env, partElem, true,
                                                      cleanUpObjList,
                                                      null);
          // A part whose stream is null is skipped entirely, without a boundary line.
          if (in != null)
          {
            sos.write(DEFAULT_MIME_BOUNDARY_LINE.getBytes("UTF-8"));
            byte[] buf = new byte[BUFFER_SIZE];
            int bytesRead = in.read(buf, 0, BUFFER_SIZE);
            while (bytesRead != -1)
            {
              sos.write(buf, 0, bytesRead);
              bytesRead = in.read(buf, 0, BUFFER_SIZE);
            }
          }
        }

        // The closing delimiter is written even when every part was skipped.
        sos.write(DEFAULT_MIME_BOUNDARY_LINE_END.getBytes());
      }

      sos.flush();
      sos.close();

    }
    catch(SocketException se)
    {
      // a SocketException is commonly thrown when sending
      // output to the client space and the client browser
      //  navigates away from the rendered html page
      // (ie:  the client hits the back button or closes the browser)
      // when this happens we do not need to process anything
      // and the XTS tear down logic will do everything required and handle
      // both request and transaction teardown
      // will just swallow this socket exception
    }
    catch(IOException ioe)
    {
      throw new XTSException("request.outputfailed", ioe);
    }
    catch(NumberFormatException nfe)
    {
      throw new XTSException("request.outputfailed", nfe);
    }
    finally
    {
      // Runs on every path, including early returns and thrown exceptions, releasing each object
      // generateInputStream registered in the list.
      for (Iterator it=cleanUpObjList.iterator(); it.hasNext();)
      {
        XTSOutputObject outputObj = (XTSOutputObject)it.next();
        outputObj.release();
        outputObj = null;
      }
      cleanUpObjList.clear();
    }
  }


  /**
   * invalidate the user session from the HTTP request
  */
  private void invalidateUserSession()
  {
    ArrayList toDelete = new ArrayList();
    // getSession(false) so clearing never creates a session. The session stays valid; only
    // prefixed attributes go, and they are removed after the enumeration is walked rather than
    // during it.
    HttpSession session = m_request.getSession(false);
    if (session != null)
    {
      // Collect the prefixed attribute names to be deleted.
      Enumeration keys = session.getAttributeNames();
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        if (key.startsWith(SESSION_PREFIX))
          toDelete.add(key);
      }
    }
    // Remove the collected attributes; the list is empty when there
    // is no session.
    for (int i=0; i<toDelete.size(); i++)
    {
      session.removeAttribute((String)toDelete.get(i));
    }
  }

  /**
   * builds the userSession element from the prefixed attributes of the existing HTTP session
   * @return   element containing the HTTP session param
  */
  private Element createUserSession()
  {
    Element sessionEle = DocumentHelper.createElement("userSession");
    // Reads without creating a session; when there is none, the userSession element stays empty.
    HttpSession session = m_request.getSession(false);
    if (session != null)
    {
      Enumeration keys = session.getAttributeNames();
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        if (key.startsWith(SESSION_PREFIX))
        {
          String name = key.substring(SESSION_PREFIX_LENGTH);
          // Values are expected to be strings, as sendOutput stores them.
          String value = (String)session.getAttribute(key);
          Element paramElement = DocumentHelper.createElement("param");
          paramElement.addAttribute("name", name);
          if (value != null)
          {
            // In the case where AXTS user wants to put values other
            // than Strings into the session, it's okay to define a
            // special suffix.  For example:
            //   xyz.vector.xml
            // can hold a vector, which was converted to xml.  Here we
            // have to convert it back to xml.
            if (name.endsWith(".xml"))
            {
              // This is a special case; it means that value is a
              // sub-element of the param element, instead of text.
              // So take the sub-element, and convert it to text, if
              // something goes wrong, treat it as plain text.
              try
              {
                // Reverses the .xml storage in sendOutput by turning the stored text back into an
                // element under the param.
                Document doc = DocumentHelper.parseText(value);
                Element paramValueEle = doc.getRootElement();
                // The root must be detached from its parsed document before it can be added to
                // another parent.
                paramValueEle.detach();
                paramElement.add(paramValueEle);
              }
              catch (Exception e)
              {
                paramElement.addText(value);
              }
            }
            else
              paramElement.addText(value);
          }
          sessionEle.add(paramElement);
        } // Finished checking for key.
      } // Finishing all key iterations.
    }
    return sessionEle;
  }

  /**
   * creates element for the Http protocol type
   * @return   element representing protocol information for a http request
  */
  private Element createHttpElement()
  {
    Element httpElement = DocumentHelper.createElement("http");
    int contentlength = m_request.getContentLength();
    // getContentLength returns -1 when the length is unknown, and CONTENT_LENGTH is then omitted.
    // SERVER_PORT is always added.
    if (contentlength != -1)
      httpElement.add(XTSRequestUtil.createParamElement("CONTENT_LENGTH", Integer.toString(contentlength)));
    String contenttype = m_request.getContentType();
    if (contenttype != null)
      httpElement.add(XTSRequestUtil.createParamElement("CONTENT_TYPE", contenttype));
    String serverprotocol = m_request.getProtocol();
    if (serverprotocol != null)
      httpElement.add(XTSRequestUtil.createParamElement("SERVER_PROTOCOL", serverprotocol));
    String servername = m_request.getServerName();
    if (servername != null)
      httpElement.add(XTSRequestUtil.createParamElement("SERVER_NAME", servername));
    int serverport = m_request.getServerPort();
    httpElement.add(XTSRequestUtil.createParamElement("SERVER_PORT", Integer.toString(serverport)));
    String remoteaddr = m_request.getRemoteAddr();
    if (remoteaddr != null)
      httpElement.add(XTSRequestUtil.createParamElement("REMOTE_ADDR", remoteaddr));
    String remotehost = m_request.getRemoteHost();
    if (remotehost != null)
      httpElement.add(XTSRequestUtil.createParamElement("REMOTE_HOST", remotehost));
    String authtype = m_request.getAuthType();
    if (authtype != null)
      httpElement.add(XTSRequestUtil.createParamElement("AUTH_TYPE", authtype));
    String requestmethod = m_request.getMethod();
    if (requestmethod != null)
      httpElement.add(XTSRequestUtil.createParamElement("REQUEST_METHOD", requestmethod));
    // HttpUtils.getRequestURL rebuilds scheme, host, port and path but leaves out the query
    // string, which goes into QUERY_STRING.
    StringBuffer requesturi = HttpUtils.getRequestURL(m_request);
    if (requesturi != null)
      httpElement.add(XTSRequestUtil.createParamElement("REQUEST_URI", requesturi.toString()));
    String pathinfo = m_request.getPathInfo();
    if (pathinfo != null)
      httpElement.add(XTSRequestUtil.createParamElement("PATH_INFO", pathinfo));
    String pathtranslated = m_request.getPathTranslated();
    if (pathtranslated != null)
      httpElement.add(XTSRequestUtil.createParamElement("PATH_TRANSLATED", pathtranslated));
    String querystring = m_request.getQueryString();
    if (querystring != null)
      httpElement.add(XTSRequestUtil.createParamElement("QUERY_STRING", querystring));
    String remoteuser = m_request.getRemoteUser();
    if (remoteuser != null)
      httpElement.add(XTSRequestUtil.createParamElement("REMOTE_USER", remoteuser));
    String servletpath = m_request.getServletPath();
    if (servletpath != null)
      httpElement.add(XTSRequestUtil.createParamElement("SCRIPT_NAME", servletpath));
    String useragent = m_request.getHeader("User-Agent");
    if (useragent != null)
      httpElement.add(XTSRequestUtil.createParamElement("HTTP_USER_AGENT", useragent));
    String acceptlang = m_request.getHeader("Accept-Language");
    if (acceptlang != null)
      httpElement.add(XTSRequestUtil.createParamElement("HTTP_ACCEPT_LANGUAGE", acceptlang));
    String host = m_request.getHeader("Host");
    if (host != null)
      httpElement.add(XTSRequestUtil.createParamElement("HTTP_HOST", host));
    // Besides the CGI-style names above, every header is copied under its upper-cased name, so
    // User-Agent appears both as HTTP_USER_AGENT and USER-AGENT. Each value of a repeated header
    // becomes its own param.
    Enumeration hdrEnum = m_request.getHeaderNames();
    while (hdrEnum.hasMoreElements())
    {
      String hdrName = ((String)hdrEnum.nextElement()).toUpperCase();
      if (!m_httpHeaderExclusionSet.contains(hdrName))
      {
        // Servlet header lookup ignores case, so the upper-cased name still finds the values.
        Enumeration hdrValueEnum = m_request.getHeaders(hdrName);
        while (hdrValueEnum.hasMoreElements())
          httpElement.add(XTSRequestUtil.createParamElement(hdrName, (String)hdrValueEnum.nextElement()));
      }
    }
    return httpElement;
  }

  /**
   * creates elements for the HTTP request cookies
   * @return  element containing the HTTP cookie header param
  */
  private Element createCookiesElement()
  {
    Element cookiesElement = DocumentHelper.createElement("cookies");
    // getCookies returns null when the request carries no cookies, which leaves the cookies
    // element empty.
    Cookie[] cookies = m_request.getCookies();
    if (cookies != null)
    {
      for (int i=0, iMax=cookies.length; i<iMax; i++)
      {
        Element cookieElement = DocumentHelper.createElement("cookie");
        cookieElement.addAttribute("name", cookies[i].getName());
        String cookieValue = cookies[i].getValue();
        if (cookieValue != null)
          cookieElement.addText(cookieValue);
        cookiesElement.add(cookieElement);
      }
    }
    return cookiesElement;
  }

}
