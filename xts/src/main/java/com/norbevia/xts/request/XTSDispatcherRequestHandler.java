/*
 * Handles a request from the dispatcher from start to finish. It parses the SOAP bus envelope into
 * an environment and an input document, runs the morphlet through the inherited executeMorphlet,
 * and writes either the output or a SOAP fault into the message context. Around these steps it
 * writes optional audit, performance and trace entries, each gated by a manager's isEnabled flag
 * and by a non-null logger. generateDispatcherOutput turns the output element of an input document
 * into a DispatcherOutput holding a status code, a SOAP envelope, headers and one attachment
 * stream per part. Once the environment exists, its cleanup runs in a finally block on every later
 * exit path.
 */
package com.norbevia.xts.request;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSAuditLoggerManager;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.output.XTSConstants;
import com.norbevia.xts.output.XTSOutputSpecUtils;
import com.norbevia.xts.util.soaputil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Document;
import org.dom4j.Element;

public class XTSDispatcherRequestHandler
  extends AXTSDispatcherHandler
{
  public XTSDispatcherRequestHandler ()
  {
    super();
  }

  /**
   * This handler keeps no state to pause, so suspend and resume do nothing.
   */
  public void suspend (boolean immediate)
  {
  }

  public void resume ()
  {
  }

  protected void handleRequest (MessageContext mc) throws PogoException
  {
    //log the original soap request
    IXTSLogger rawRequestLogger = null;
    // The envelope is serialized to XML only when this audit flag is on, which avoids the cost on
    // the normal path.
    if (XTSAuditLoggerManager.getInstance().isEnabled[4][1]) {
      BIBusEnvelope soapEnvelope = (BIBusEnvelope)mc.getProperty(m_request_root_name+".envelope");
      rawRequestLogger = XTSAuditLoggerManager.getInstance().getLogger(4, 1);
      if (rawRequestLogger != null) {
        rawRequestLogger.log(null, 2, "Raw Request From Dispatcher: "+soapEnvelope.getEnvelope().asXML(), null, null);
      }
    }

    //log convert bus request to xts format performance
    IXTSLogger convertPerfLogger = null;
    // The timer starts before parsing, so the measured span covers parsing, environment creation
    // and the first audit entry, and it stops before the trace entries.
    if (XTSPerfLoggerManager.getInstance().isEnabled[4][0]) {
      convertPerfLogger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
      if (convertPerfLogger!=null) {
        convertPerfLogger.log(null, 6, getClass().getName(), "handleRequest", "Start convert bus request to xts format");
        convertPerfLogger.starttimer();
      }
    }

    //parse the bus:request
    BIBusEnvelope soapEnvelope = (BIBusEnvelope)mc.getProperty(m_request_root_name+".envelope");
    XTSBusHelper busHelper = null;
    try
    {
      String pathInfo = (String)mc.getProperty("path_info");
      // The helper reads both the envelope and the request path; a malformed request surfaces here
      // as an XTSException.
      busHelper = new XTSBusHelper(soapEnvelope, pathInfo);
    }
    catch (XTSException e)
    {
      // return the fault with a detached copy of the original soap:header
      Element originalSoapHdr = soapEnvelope.getHeader();
      if (originalSoapHdr != null)
      {
        // The fault carries a detached copy of the header, so the node stays in the request
        // envelope. When there is no header, the fault is sent without one.
        originalSoapHdr = originalSoapHdr.createCopy();
        originalSoapHdr.detach();
      }
      // The helper failed before it could report a SOAP version or build an environment, so
      // version 11 and the default locale are used.
      setErrorResponse(mc, e, 11, Locale.getDefault(), originalSoapHdr); //SOAP 11 only right now
      return;
    }

    XTSEnvironment env = busHelper.generateEnv("CRN");
    //log the soap request after connector gets dispatcher request
    IXTSLogger auditLogger = null; //the same logger is used to log the response
    // This logger is kept in a variable so that the same instance logs the response further down;
    // the response is logged only if it was found here.
    if (XTSAuditLoggerManager.getInstance().isEnabled[3][1]) {
      auditLogger = XTSAuditLoggerManager.getInstance().getLogger(3, 1);
      if (auditLogger != null) {
        auditLogger.log(env, 2, soapEnvelope.getEnvelope().asXML(), null, null);
      }
    }

    //log the profile for convert bus request to xts format
    if (convertPerfLogger!=null) {
      convertPerfLogger.stoptimer();
      // A null morphlet name is logged as an empty string, not "null".
      convertPerfLogger.log(env, 1, getClass().getName(), "handleRequest", "Completed convert bus request to xts format: "+(env.getMorphletName()==null?"":env.getMorphletName()));
    }

    IXTSLogger traceLogger = null;
    // Two lookups are made behind the same flag. traceLogger records the receive and send markers
    // under the class's simple name, and rawTraceLogger records the envelope XML.
    if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
    {
      //trace "receive request from dispatcher"
      traceLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
      if (traceLogger!=null)
      {
        traceLogger.log(env, 4, XTSDispatcherRequestHandler.class.getSimpleName(), null, null);
      }
    }

    //trace dispatcher request
    // rawTraceLogger is also used to trace the response
    IXTSLogger rawTraceLogger = null;
    if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
    {
      rawTraceLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
      if (rawTraceLogger != null)
      {
        rawTraceLogger.log(env, 8, "dispatcher request: "+soapEnvelope.getEnvelope().asXML(), null, null);
      }
    }

    // This try/finally guarantees env.cleanup() on the fault return, on a normal return and on any
    // exception after this point.
    try
    {
      DispatcherOutput dOutput = null;
      Document inputDoc = busHelper.getInputDoc();

      try
      {
        dOutput = executeMorphlet(env, inputDoc);
      }
      catch (XTSException e)
      {
        // return the fault with the soap:header from the output spec, if any
        Element setSoapHeaderParam = removeSetSoapHeaderFromOutputSpec(inputDoc);
        Element soapHeader = null;
        if (setSoapHeaderParam != null)
        {
          soapHeader = setSoapHeaderParam.element("Header");
          // The header is detached because a dom4j node can have only one parent and the fault
          // must adopt it.
          if (soapHeader != null)
            soapHeader.detach(); //Need this for soap fault handling
        }
        setErrorResponse(mc, e, busHelper.getSoapVersion(), env.getLocale(), soapHeader);
        return;
      }

      // log generate dispatcher response performance
      IXTSLogger sendPerfLogger = null;
      // This second timer covers the response audit and trace serialization and setOutputResponse.
      if (XTSPerfLoggerManager.getInstance().isEnabled[4][0])
      {
        sendPerfLogger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
        if (sendPerfLogger != null)
        {
          sendPerfLogger.log(env, 6, getClass().getName(), "handleRequest", "Start send output to dispatcher");
          sendPerfLogger.starttimer();
        }
      }

      //log the soap response before connector send it back to dispatcher
      if (XTSAuditLoggerManager.getInstance().isEnabled[3][1] && auditLogger!=null)
      {
        auditLogger.log(env, 3, dOutput.m_oBIBusEnveope.getAsDocument().asXML(), null, null);
      }

      // log handler response, send back to dispatcher
      if (XTSTraceLoggerManager.getInstance().isEnabled[4][0] && rawTraceLogger != null)
      {
        rawTraceLogger.log(env, 8, "dispatcher response: " + dOutput.m_oBIBusEnveope.getAsDocument().asXML(), null, null);
      }

      // The inherited setOutputResponse writes the status, headers, envelope and attachments into
      // the message context.
      setOutputResponse(env, mc, dOutput);

      // log connector was executed and response being sent back to the dispatcher
      if (XTSTraceLoggerManager.getInstance().isEnabled[4][0] && traceLogger != null)
      {
        traceLogger.log(env, 5, XTSDispatcherRequestHandler.class.getSimpleName(), null, null);
      }

      // stop generate dispatcher response performance log
      if (sendPerfLogger != null)
      {
        sendPerfLogger.stoptimer();
        sendPerfLogger.log(env, 1, getClass().getName(), "handleRequest", "Completed send output to dispatcher: " + (env.getMorphletName() == null ? "" : env.getMorphletName()));
      }
    }
    finally
    {
      env.cleanup();
    }
  }

  /**
   * Builds the response description from the input document's output element. Without that
   * element, it returns a fresh DispatcherOutput with none of the fields below set.
   */
  protected DispatcherOutput generateDispatcherOutput (XTSEnvironment env, Document inputdoc) throws XTSException
  {
    DispatcherOutput dOutput = new DispatcherOutput();
    try
    {
      Element outputElement = inputdoc.getRootElement().element("output");
      if (outputElement == null)
        return dOutput;
      dOutput.m_sStatusCode = getStatusCodeFromOutputSpec(outputElement);

      // generate soap envelope from OutputSpec
      // remove setSoapHeader directive from output spec
      Element setSoapHeaderParam = removeSetSoapHeaderFromOutputSpec(outputElement);
      Element soapHdr = null;
      if (setSoapHeaderParam != null) // create soap hdr
      {
        soapHdr = setSoapHeaderParam.element("Header");
        if (soapHdr != null)
        {
          // The header is detached before BIBusEnvelope adopts it, because dom4j will not add a
          // node that already has a parent.
          soapHdr.detach(); //Need this for soap fault handling
        }

      }
      // The body is always created for SOAP 1.1, whatever version the request used.
      dOutput.m_oBIBusEnveope = new BIBusEnvelope(soapHdr, soaputil.createSOAPBody(11));

      //generate headerlist from outputspec
      dOutput.m_oHeaders = new InternetHeaders();
      // Every param inside every protocolHeader becomes a header, and params without a name are
      // skipped. InternetHeaders.addHeader appends, so a name that repeats produces several
      // headers.
      List protocolHeaderList = outputElement.elements(XTSConstants.ELEM_NM_PROTOCOLHEADER);
      Iterator phIt = protocolHeaderList.iterator();
      while (phIt.hasNext())
      {
        Element protocolHeader = (Element)phIt.next();
        if (protocolHeader != null)
        {
          // add each named param as a protocol header
          List paramList = protocolHeader.elements(XTSConstants.ELEM_NM_PARAM);
          Iterator it = paramList.iterator();
          while (it.hasNext())
          {
            Element paramElement = (Element)it.next();
            if (paramElement != null)
            {
              String paramName = paramElement.attributeValue("name");
              String paramValue = paramElement.getText();
              if (paramName != null && paramValue != null)
                dOutput.m_oHeaders.addHeader(paramName, paramValue);
            }
          }
        }
      }
      //generate attachments from outputspec
      dOutput.m_oCleanupList = new ArrayList();
      dOutput.m_oAttactments = new ArrayList();
      // A fixed boundary string, with no start parameter.
      dOutput.m_sBoundaryString = "---=_MIME_BOUNDARY_Q739K9UU82UDLK73";
      dOutput.m_sStartParameter = null;
      List partElemList = outputElement.elements(XTSConstants.ELEM_NM_PART);
      //populating headerlist via entity headers in morphlet's output spec
      for (int i = 0; i < partElemList.size(); i++)
      {
        Element entityHeaderElem = ((Element)partElemList.get(i)).element(XTSConstants.ELEM_NM_ENTITYHEADER);
        if (entityHeaderElem != null)
        {
          List paramElemList = entityHeaderElem.elements(XTSConstants.ELEM_NM_PARAM);
          for (int j = 0; j < paramElemList.size(); j++)
          {
            Element paramElem = (Element)paramElemList.get(j);
            String hdrName = paramElem.attributeValue("name");
            if (hdrName != null && (hdrName.equalsIgnoreCase("ETag") || hdrName.equalsIgnoreCase("Cache-Control")))
            {
              String hdrValue = paramElem.getText();
              dOutput.m_oHeaders.addHeader(hdrName, (hdrValue == null ? "" : hdrValue));
            }
          }
        }
      }
      //populating attachmentList via part in morphlet's output spec
      for (int i = 0; i < partElemList.size(); i++)
      {
        dOutput.m_oAttactments.add(XTSOutputSpecUtils.generateInputStream(env, (Element)partElemList.get(i), true, dOutput.m_oCleanupList, null));
      }
    }
    catch (XTSException e)
    {
      // Only XTSException is wrapped under "request.outputfailed"; runtime exceptions pass through
      // unwrapped.
      throw new XTSException("request.outputfailed", e);
    }
    return dOutput;
  }

}
