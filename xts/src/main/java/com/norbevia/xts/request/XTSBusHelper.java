/*
 * Turns an incoming bus (SOAP) request into the XTS input document and works out which morphlet it
 * targets. Every constructor resets the fields and calls initialize. initialize converts the
 * request, saves a copy of the SOAP header, reads the tracking contexts, lang, mode and debug
 * settings and the locale, and unless told to skip, resolves the morphlet from an xts:run body, an
 * interface operation, an "m" env entry or the interfaces registered at the path. It then appends
 * output, system option, processing option and session elements to the document.
 * createSessionString builds the session XML as text, which is parsed back with a pooled
 * SAXReader, and callers then read the results through the getters or generateEnv.
 */
package com.norbevia.xts.request;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.application.XTSApplicationManager;
import com.norbevia.xts.application.XTSInterface;
import com.norbevia.xts.application.XTSInterfaceInfo;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.ext.CCLCAMUtils;
import com.norbevia.xts.ext.XTSExt;
import com.norbevia.xts.output.XTSConstants;
import com.norbevia.xts.util.soaputil;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XTS Bus Object Helper
 * 
 */
public final class XTSBusHelper
{
  /**
   * Only the local name of the body's first element is compared with this, so the namespace of a
   * run call is not checked.
   */
  private static final String NAME_XTS_OPERATION = "run"; // xts:run

  // determines how the morphlet was called
  
  private static final int      CALL_METHOD_UNKNOWN   = 0;
  /**
   * These are the values of nCallMethod in initialize, which starts at UNKNOWN; the first source
   * that matches wins, because each later check runs only while the value is still UNKNOWN.
   */
  private static final int      CALL_METHOD_FORMFIELD = 1;
  private static final int      CALL_METHOD_IMORPHLET = 2;
  private static final int      CALL_METHOD_INTERFACE = 3;

  /**
   * Defaults to 11 until initialize replaces it with the version soaputil derives from the raw
   * request root's namespace URI.
   */
  private int                   m_soapVersion         = 0;

  /**
   * Holds bit flags: 1 is test, 2 is debug and 4 is restart. For example, a mode param of
   * "test,restart" gives 1 | 4 = 5.
   */
  private int                   m_mode                = 0;

  private Locale                m_locale              = null;

  /**
   * Holds the locale lookup list that XTSBusRequestUtil builds from m_locale.
   */
  private ArrayList             m_lookupList          = null;

  /**
   * Holds the converted input document, which initialize enriches in place and getInputDoc hands
   * out.
   */
  private Document              m_resultDoc           = null;

  /**
   * Holds a detached copy of the SOAP header, or null when the request has none. It feeds the
   * setSoapHeader output param, the passport lookup and the capability setup.
   */
  private Element               m_soapHeader          = null;

  private String                m_morphletName        = null;

  private String                m_pathInfo            = null;

  /**
   * Each tracking context stays an empty string when its element is missing from
   * biBusHeader/tracking.
   */
  private String                m_requestContext      = "";

  private String                m_sessionContext      = "";

  private String                m_stepContext         = "";

  /**
   * This is filled from the hopCount element rather than from an element named after the field.
   */
  private String                m_subRequestContext   = "";

  /**
   * Set only in createSessionString, so it stays null when construction uses bSkip = true.
   */
  private HashSet               userCapabilities      = null;

  /**
   * Wraps the given root element in a new dom4j document so that it takes the same path as an
   * envelope's document.
   */
  public XTSBusHelper(Element busRequestRootElem, String pathInfo) throws XTSException
  {
    // These assignments repeat the field initializers, except that the SOAP version starts at 11
    // until initialize reads the real one.
    m_soapVersion = 11;
    m_mode = 0;
    m_locale = null;
    m_lookupList = null;
    m_resultDoc = null;
    m_soapHeader = null;
    m_morphletName = null;
    m_pathInfo = null;
    m_requestContext = "";
    m_sessionContext = "";
    m_stepContext = "";
    m_subRequestContext = "";
    userCapabilities = null;
    Document busRequestDoc = DocumentHelper.createDocument(busRequestRootElem);
    initialize(busRequestDoc, pathInfo, false);
  }

  public XTSBusHelper(BIBusEnvelope busEnvelope, String pathInfo) throws XTSException
  {
    m_soapVersion = 11;
    m_mode = 0;
    m_locale = null;
    m_lookupList = null;
    m_resultDoc = null;
    m_soapHeader = null;
    m_morphletName = null;
    m_pathInfo = null;
    m_requestContext = "";
    m_sessionContext = "";
    m_stepContext = "";
    m_subRequestContext = "";
    userCapabilities = null;
    initialize(busEnvelope.getAsDocument(), pathInfo, false);
  }

  /**
   * When bSkip is true, initialize returns after the locale and lookup list are set. No morphlet
   * is resolved, the input document gets no output, option or session elements, and
   * getMorphletName returns null.
   */
  public XTSBusHelper(BIBusEnvelope busEnvelope, String pathInfo, boolean bSkip) throws XTSException
  {
    m_soapVersion = 11;
    m_mode = 0;
    m_locale = null;
    m_lookupList = null;
    m_resultDoc = null;
    m_soapHeader = null;
    m_morphletName = null;
    m_pathInfo = null;
    m_requestContext = "";
    m_sessionContext = "";
    m_stepContext = "";
    m_subRequestContext = "";
    userCapabilities = null;
    initialize(busEnvelope.getAsDocument(), pathInfo, bSkip);
  }

  private void initialize(Document busRequestDoc, String pathInfo, boolean bSkip) throws XTSException
  {

    // A null or empty path info is treated as "/" so that the interface lookups below always get a
    // path.
    m_pathInfo = pathInfo;
    if (null == m_pathInfo || m_pathInfo.length() == 0)
      m_pathInfo = "/";

    // Later steps read from and add to the converted document, but the SOAP body and version are
    // taken from the raw busRequestDoc.
    m_resultDoc = XTSBusRequestUtil.convertBusRequestToXTSInput(busRequestDoc);

    // Keep the SOAP header
    //
    Element docEnvelope = m_resultDoc.getRootElement().element("envelope");
    if (null != docEnvelope)
    {
      // The envelope and header are looked up with SOAP 1.1 names whatever version the request
      // uses.
      Element docSoapEnvelope = docEnvelope.element(soaputil.getSOAPEnvelopeQName(11));
      if (null != docSoapEnvelope)
      {
        Element docSoapHeader = docSoapEnvelope.element(soaputil.getSOAPHeaderQName(11));
        if (null != docSoapHeader)
        {
          m_soapHeader = docSoapHeader.createCopy();
          m_soapHeader.detach();
        }
      }
    }

    // Get the tracking context
    //
    Element header = m_resultDoc.getRootElement().element("header");
    if (null != header)
    {
      Element biBusHeader = header.element("biBusHeader");
      if (null != biBusHeader)
      {
        Element busTracking = biBusHeader.element("tracking");
        if (null != busTracking)
        {
          Element busRequestContext = busTracking.element("requestContext");
          if (null != busRequestContext)
          {
            // The null guards keep every context non-null for generateEnv.
            m_requestContext = busRequestContext.getText();
            if (null == m_requestContext)
              m_requestContext = "";
          }
          Element busSessionContext = busTracking.element("sessionContext");
          if (null != busSessionContext)
          {
            m_sessionContext = busSessionContext.getText();
            if (null == m_sessionContext)
              m_sessionContext = "";
          }
          Element busStepContext = busTracking.element("stepContext");
          if (null != busStepContext)
          {
            m_stepContext = busStepContext.getText();
            if (null == m_stepContext)
              m_stepContext = "";
          }
          Element busSubRequestContext = busTracking.element("hopCount");
          if (null != busSubRequestContext)
          {
            m_subRequestContext = busSubRequestContext.getText();
            if (null == m_subRequestContext)
              m_subRequestContext = "";
          }
        }
      }
    }

    // get the SOAP version

    m_soapVersion = soaputil.getSOAPVersion(busRequestDoc.getRootElement().getNamespaceURI());

    // Get the lang and debug settings

    String lang = null;
    String mode = null;
    Element userEnv = m_resultDoc.getRootElement().element("env");
    if (userEnv != null)
    {
      List paramEleList = userEnv.elements("param");
      // If lang or mode appears more than once, the last occurrence wins.
      for (int i = 0; i < paramEleList.size(); i++)
      {
        Element paramEle = (Element) paramEleList.get(i);
        String att = paramEle.attributeValue("name");
        if (att != null && att.equals("lang"))
        {
          lang = paramEle.getTextTrim();
        }
        else if (att != null && att.equals("mode"))
        {
          mode = paramEle.getTextTrim();
        }
      }
    }

    // get XTS_DEBUG cookie
    //
    Element cookies = m_resultDoc.getRootElement().element("cookies");
    if (cookies != null)
    {
      List cookieEleList = cookies.elements("cookie");
      for (int i = 0; i < cookieEleList.size(); i++)
      {
        Element cookie = (Element) cookieEleList.get(i);
        String att = cookie.attributeValue("name");
        // Only the first XTS_DEBUG cookie is examined, and only the exact trimmed text "true" sets
        // the debug bit 2.
        if (att != null && att.equals("XTS_DEBUG"))
        {
          String xts_debug = cookie.getTextTrim();
          if (xts_debug != null && xts_debug.equals("true"))
          {
            m_mode = m_mode | 2;
          }
          break;
        }
      }
    }

    // set m_mode (1 = test, 2 = debug, 4 = restart)

    if (mode != null)
    {
      // Tokens are split on commas without trimming, so "test, debug" yields "test" and " debug";
      // only the test bit (1) is set, and unknown tokens are ignored.
      StringTokenizer st = new StringTokenizer(mode, ",");
      while (st.hasMoreTokens())
      {
        String token = st.nextToken();
        if (token.equalsIgnoreCase("test"))
        {
          m_mode = m_mode | 1;
        }
        else if (token.equalsIgnoreCase("debug"))
        {
          m_mode = m_mode | 2;
        }
        else if (token.equalsIgnoreCase("restart"))
        {
          m_mode = m_mode | 4;
        }
      }
    }

    // Get the Locale and lookup list

    boolean useContentMapping = lang != null && lang.length() > 0;
    m_locale = XTSBusRequestUtil.getRequestLocale(m_resultDoc, lang, null);
    m_lookupList = XTSBusRequestUtil.getRequestLocaleLookupList(m_locale, useContentMapping);

    // Returning here leaves m_morphletName and userCapabilities null, and the document without
    // output or session elements.
    if (bSkip)
    {
      return;
    }

    int nCallMethod = CALL_METHOD_UNKNOWN;
    m_morphletName = null;

    // Find out what called us and How
    //

    if (nCallMethod == CALL_METHOD_UNKNOWN)
    {
      // Only the first child of the SOAP body is treated as the operation; any further children
      // are ignored.
      Element busRequestMsgBodyElem = busRequestDoc.getRootElement().element(soaputil.getSOAPBodyQName(m_soapVersion));
      if (null != busRequestMsgBodyElem)
      {
        List operationList = busRequestMsgBodyElem.elements();
        if (operationList.size() > 0)
        {
          Element operationElem = (Element) operationList.get(0);
          // For a run call, the morphlet is the trimmed text of the obj element. A missing or
          // blank obj throws request.invalidoperation naming "run object".
          if (operationElem.getName().equals(NAME_XTS_OPERATION)) // xts:run
          {
            nCallMethod = CALL_METHOD_IMORPHLET;

            Element objEle = operationElem.element("obj");
            if (objEle != null)
            {
              m_morphletName = objEle.getTextTrim();
            }
            if (m_morphletName == null || m_morphletName.length() == 0)
            {
              String[] params =
              { m_pathInfo, "", "run object" };
              throw new XTSException("request.invalidoperation", params);
            }

            // delete soap otherwise xts:run is printed in the GrayBox Xml
            // Serializer ??
            Element envelope = m_resultDoc.getRootElement().element("envelope");
            if (envelope != null)
              envelope.detach();
          }
          else
          // check to see if it's an interface call
          {
            String ns = operationElem.getNamespaceURI();
            String op = operationElem.getName();
            // Looks up the interface by path, operation namespace and operation name. On a match,
            // the interface info, a copy of the operation wrapped in a command element, and the
            // interface's processing options are added to the root.
            XTSInterfaceInfo iInfo = XTSInterfaceInfo.searchInterfaceInfo(m_pathInfo, ns, op);
            if (iInfo != null)
            {
              nCallMethod = CALL_METHOD_INTERFACE;
              m_morphletName = iInfo.getMorphlet();
              if (m_morphletName == null || m_morphletName.length() == 0)
              {
                String[] params =
                { m_pathInfo, operationElem.getNamespaceURI(), operationElem.getName() };
                throw new XTSException("request.invalidoperation", params);
              }

              // add iface info element
              //
              Element ifaceRootElem = m_resultDoc.getRootElement().addElement("interfaces");
              ifaceRootElem.add(iInfo.toElement());

              // add command input
              Element command = DocumentHelper.createElement("command");
              command.add(operationElem.createCopy());
              m_resultDoc.getRootElement().add(command);

              XTSInterface iface = iInfo.getXTSInterface();
              if (iface != null)
              {
                Element processingElement = iface.getProcessingOptions();
                if (processingElement != null)
                {
                  // The interface's options are added here, which is why the processing-option
                  // search further down is skipped for interface calls, avoiding a second set.
                  m_resultDoc.getRootElement().add(processingElement);
                }
              }
            }
            else if (XTSInterfaceInfo.interfaceExists(m_pathInfo, ns))
            {
              // found the interface but not the command

              String[] params =
              { m_pathInfo, ns, op };
              throw new XTSException("request.invalidoperation", params);
            }
          }
        }
      }
    }

    // When interrogate the form field or message body or interface setup call
    // it in priority. If not found, check the interface path.

    if (nCallMethod == CALL_METHOD_UNKNOWN && userEnv != null)
    {
      List envList = userEnv.elements();
      for (int i = 0; i < envList.size(); i++)
      {
        Element envParam = (Element) envList.get(i);
        String envParamValue = envParam.attributeValue("name");
        if (envParamValue != null && envParamValue.equals("m"))
        {
          nCallMethod = CALL_METHOD_FORMFIELD;
          m_morphletName = envParam.getText();
          if (m_morphletName == null || m_morphletName.length() == 0)
          {
            String[] params =
            { m_pathInfo, "", "xts.run" };
            throw new XTSException("request.invalidoperation", params);
          }

          // delete soap otherwise xts:run is printed in the GrayBox Xml
          // Serializer ??
          Element envelope = m_resultDoc.getRootElement().element("envelope");
          if (envelope != null)
            envelope.detach();

          break;
        }
      }
    }

    // As the last fallback, every interface at the path is listed under interfaces, while the
    // morphlet and processing options come from the first entry. No command element is added in
    // this case.
    if (nCallMethod == CALL_METHOD_UNKNOWN)
    {
      // load all the interface info at the path
      List iInfoList = XTSInterfaceInfo.searchInterfaceInfo(m_pathInfo);

      if (iInfoList.size() > 0)
      {
        nCallMethod = CALL_METHOD_INTERFACE;
        XTSInterfaceInfo iInfo = (XTSInterfaceInfo) iInfoList.get(0);
        m_morphletName = iInfo.getMorphlet();

        // add iface info element
        //
        Element ifaceRootElem = m_resultDoc.getRootElement().addElement("interfaces");
        for (int i = 0; i < iInfoList.size(); i++)
        {
          XTSInterfaceInfo info = (XTSInterfaceInfo) iInfoList.get(i);
          ifaceRootElem.add(info.toElement());
        }

        XTSInterface iface = iInfo.getXTSInterface();
        if (iface != null)
        {
          Element processingElement = iface.getProcessingOptions();
          if (processingElement != null)
          {
            m_resultDoc.getRootElement().add(processingElement);
          }
        }
      }
    }

    // This final guard also catches an empty morphlet name returned by the path fallback, which is
    // not checked earlier.
    if (nCallMethod == CALL_METHOD_UNKNOWN || null == m_morphletName || m_morphletName.length() == 0)
    {
      String[] params =
      { m_pathInfo, "", "xts.run" };
      throw new XTSException("request.invalidoperation", params);
    }

    // Normalizes the name to start with a slash, so "reports/run" becomes "/reports/run" before
    // the option lookups.
    if (!m_morphletName.startsWith("/"))
      m_morphletName = "/" + m_morphletName;

    // Add the output protocol header element to the xml.
    // We do this regardless of how the morphlet was called.
    //
    Element outputElement = DocumentHelper.createElement("output");
    Element protocolHeaderElement = DocumentHelper.createElement(XTSConstants.ELEM_NM_PROTOCOLHEADER);
    outputElement.add(protocolHeaderElement);
    m_resultDoc.getRootElement().add(outputElement);

    // And add the soapheader to the protocol header element.
    //
    Element paramElement = protocolHeaderElement.addElement(XTSConstants.ELEM_NM_PARAM);
    paramElement.addAttribute("name", "setSoapHeader");

    if (m_soapHeader != null)
    {
      // A fresh copy is added so that m_soapHeader stays separate from the document's tree.
      Element setSoapHeader = m_soapHeader.createCopy();
      setSoapHeader.detach();
      paramElement.add(setSoapHeader);
    }

    // System options.
    //
    Element systemElement = XTSApplicationManager.getInstance().searchSystemOptions(m_morphletName);
    if (null != systemElement)
    {
      m_resultDoc.getRootElement().add(systemElement);
    }

    // Processing Options.
    // (don't add this here if called from an interface,
    // we already got them above)
    //
    if (nCallMethod != CALL_METHOD_INTERFACE)
    {
      Element processingElement = XTSApplicationManager.getInstance().searchProcessingOptions(m_morphletName);
      if (null != processingElement)
      {
        m_resultDoc.getRootElement().add(processingElement);
      }
    }

    // add the session info to the input
    //
    StringReader resultReader = new StringReader(createSessionString(systemElement).toString());
    AXTSPoolObject reader = XTSSAXReaderPool.getInstance().acquire();
    try
    {
      Element sessionEle = ((SAXReader) reader.get()).read(resultReader).getRootElement();
      sessionEle.detach();
      m_resultDoc.getRootElement().add(sessionEle);
    }
    catch (DocumentException e)
    {
      throw new XTSException("request.parsefailed", e);
    }
    finally
    {
      XTSSAXReaderPool.getInstance().put(reader);
    }

  }

  /**
   * Collects the delimiters d1 and d2 from the system options, CRN from setCookies or else from
   * cookies, and cc_session and cc_state from cookies. It checks the session against the CAM
   * passport id and returns a session element holding capabilities, the decoded session and the
   * decoded CRN. As a side effect it sets userCapabilities.
   */
  private StringBuffer createSessionString(Element systemElement) throws XTSException
  {
    // Get the courier delimiters and session information
    //
    String d1 = null, d2 = null;
    String cc_session = null;
    String cc_state = null;
    String CRN = null;
    if (null != systemElement)
    {
      Element sysParamEle = null;
      List sysParamList = systemElement.elements("param");
      for (int i = 0; i < sysParamList.size(); i++)
      {
        sysParamEle = (Element) sysParamList.get(i);
        if (sysParamEle.attributeValue("name").equals("delimiters"))
        {
          d1 = sysParamEle.attributeValue("d1");
          d2 = sysParamEle.attributeValue("d2");
          break;
        }
      }
    }

    // A CRN found in setCookies takes priority; the cookies loop below fills CRN only while it is
    // still null.
    Element setCookiesEle = m_resultDoc.getRootElement().element("setCookies");
    if (null != setCookiesEle)
    {
      Element cookieEle = null;
      List cookieEleList = setCookiesEle.elements("cookie");
      for (int i = 0; i < cookieEleList.size(); i++)
      {
        cookieEle = (Element) cookieEleList.get(i);
        if (cookieEle.attributeValue("name").equals("CRN"))
        {
          CRN = cookieEle.getText();
          break;
        }
      }
    }

    // get the cam_passport and the session
    //
    Element cookiesEle = m_resultDoc.getRootElement().element("cookies");
    if (cookiesEle != null)
    {
      Element cookieEle = null;
      List cookieEleList = cookiesEle.elements("cookie");
      for (int i = 0; i < cookieEleList.size(); i++)
      {
        // Within this loop, a later cc_session or cc_state cookie overwrites an earlier one.
        cookieEle = (Element) cookieEleList.get(i);
        if (cookieEle.attributeValue("name").equals("cc_session"))
        {
          cc_session = cookieEle.getText();
        }
        else if (cookieEle.attributeValue("name").equals("cc_state"))
        {
          cc_state = getStateText(cookieEle);
        }
        else if (CRN == null && cookieEle.attributeValue("name").equals("CRN"))
        {
          CRN = cookieEle.getText();
        }
      }
      if (cc_session != null)
      {

        // get the cam_passport value from the SOAP header, else from the cookies
        //
        Element cam_passportEle = m_soapHeader != null ? (Element) m_soapHeader.selectSingleNode("./*[local-name()='biBusHeader']/*[local-name()='hdrSession']/*[local-name()='setCookieVars']/item[name='cam_passport']/value") : null;
        if (cam_passportEle == null)
        {
          cam_passportEle = (Element) cookiesEle.selectSingleNode("./cookie[@name='cam_passport']");
        }
        try
        {
          String CAMPassportCookie = cam_passportEle != null ? cam_passportEle.getText() : null;
          String CAMPassportId = "";
          // The passport id is resolved only for non-empty passport text; otherwise an empty id is
          // passed to the validity check.
          if (null != CAMPassportCookie && !"".equals(CAMPassportCookie))
          {
            CAMPassportId = CCLCAMUtils.executeCAMCookieCommand("getPassportID", CAMPassportCookie);
          }

          boolean isSessionValid = XTSExt.isCCSessionValid(cc_session, CAMPassportId, d1, d2);
          // For an invalid session, the cookie is removed from the input document and cc_session
          // is nulled, so no session is decoded below. Any exception from the CAM or validity
          // calls is wrapped as request.parsefailed.
          if (!isSessionValid)
          {
            // remove the cc_session
            //

            Element cc_sessionEle = (Element) cookiesEle.selectSingleNode("./cookie[@name='cc_session']");
            if (cc_sessionEle != null)
            {
              // remove the cc_session from the input.xml (needed in some of the error pages)
              cc_sessionEle.getParent().remove(cc_sessionEle);
            }
            cc_session = null;
          }
        }
        catch (Exception e)
        {
          throw new XTSException("request.parsefailed", e);
        }
      }
    }

    // create session element for xts.input.xml
    //
    StringBuffer result = new StringBuffer(256);
    result.append("<session>");

    // The capabilities are derived from the SOAP header and the input document. They are kept in
    // the field so that generateEnv can pass them on.
    userCapabilities = new XTSEnvironment().setupUserCapabilities(m_soapHeader, m_resultDoc);
    result.append(buildSessionCapabilitiesParams(userCapabilities));

    // The session is decoded only when both delimiters were found. Its input is the session, then
    // d1, then the state; for example, session "abc", d1 "|" and a missing state give "abc|".
    if (cc_session != null && cc_session.length() > 0 && d1 != null && d2 != null)
    {
      // A missing cc_state cookie is decoded as an empty state.
      //
      if (cc_state == null)
      {
        cc_state = "";
      }
      try
      {
        result.append(XTSExt.decodeCCSession(cc_session + d1 + cc_state, d1, d2));
      }
      catch (UnsupportedEncodingException e)
      {
        throw new XTSException("request.parsefailed", e);
      }
    }

    // Clients may still send the CRN cookie, so decode it if present.
    //
    if (CRN != null && CRN.length() > 0)
    {
      try
      {
        result.append(XTSExt.decodeCRNCookie(CRN));
      }
      catch (UnsupportedEncodingException e)
      {
        throw new XTSException("request.parsefailed", e);
      }
    }

    result.append("</session>");
    return result;
  }


  private String getStateText(Element cookieEle)
  {
    String stateText = cookieEle.getText();
    // A value starting with a quote loses its first and last characters, so "\"xyz\"" becomes
    // "xyz"; only the leading quote is checked.
    if (stateText.startsWith("\""))
    {
      return stateText.substring(1, stateText.length() - 1);
    }
    return stateText;
  }

  /**
   * Produces a capabilities param of type CRN with each non-empty capability as an empty element,
   * so {"canRun"} gives <param name="capabilities" type="CRN"><canRun/></param>. Element order
   * follows HashSet iteration, and a null set yields an empty buffer.
   */
  private StringBuffer buildSessionCapabilitiesParams(HashSet userCapabilities)
  {
    StringBuffer result = new StringBuffer(512);

    if (userCapabilities != null)
    {
      Iterator iter = userCapabilities.iterator();
      result.append("<param name=\"capabilities\" type=\"CRN\">");
      
      while (iter.hasNext())
      {
        String capability = (String) iter.next();
      
        if (capability != null && !"".equals(capability))
        {
          result.append("<");
          result.append(capability);
          result.append("/>");     
        }
      }
    
      result.append("</param>");     
    }

    return result;
  }

  /**
   * Copies the state parsed during construction into a new environment. After a bSkip
   * construction, the morphlet name and capabilities are null.
   */
  public XTSEnvironment generateEnv(String callerID)
  {
    XTSEnvironment env = new XTSEnvironment(callerID);
    env.setMorphletName(m_morphletName);
    env.setMode(m_mode);
    env.setLocale(m_locale);
    env.setLookupList(m_lookupList);
    env.setRequestContext(m_requestContext);
    env.setSessionContext(m_sessionContext);
    env.setStepContext(m_stepContext);
    env.setSubRequestContext(m_subRequestContext);
    env.setUserCapabilities(userCapabilities);

    return env;
  }

  public int getSoapVersion()
  {
    return m_soapVersion;
  }

  public Locale getLocale()
  {
    return m_locale;
  }

  public ArrayList getLookupList()
  {
    return m_lookupList;
  }

  public int getMode()
  {
    return m_mode;
  }

  /**
   * Returns the live document, so any changes a caller makes to it change this helper's input
   * document too.
   */
  public Document getInputDoc()
  {
    return m_resultDoc;
  }

  public String getMorphletName()
  {
    return m_morphletName;
  }

  /**
   * Returns the detached header copy, or null when the request had none.
   */
  public Element getRequestSoapHeader()
  {
    return m_soapHeader;
  }
}
