/*
 * Builds an HTML diagnostic page and returns it as the single attachment of a response. The page
 * reports the service version, the template root, and the SAX and XSLT implementations in use.
 * invokeImpl publishes a status code of 200, empty headers, an empty envelope, an attachment
 * iterator and a MIME boundary as message-context properties, all keyed by the configured response
 * root name. createDiagnosticInfo builds the page in one StringBuffer, which the section helpers
 * fill with rows in the order they are called. Every lookup in the sections it writes is wrapped
 * so that a failure shows as "Unknown" instead of failing the request.
 */
package com.norbevia.xts.request;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.xts.XTSVersions;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;
import com.norbevia.xts.properties.PropertiesManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.internet.InternetHeaders;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

public class XTSDiagnosticHandler extends BasicHandler
{

  public XTSDiagnosticHandler ()
  {
    super(null);
  }

  // pogo boiler plate
  public void invokeImpl (MessageContext mc) throws PogoException
  {
    // Every property key below is this root plus a suffix; a root of "response", for example,
    // gives "response.status_code" and "response.attachments".
    String response_root_name = getRequiredAttribute(null,"response_root_name");

    mc.setProperty(response_root_name + ".status_code","200");
    mc.setProperty(response_root_name + ".headers",new InternetHeaders());
    mc.setProperty(response_root_name + ".envelope",new BIBusEnvelope());

    InputStream diagnosticInfo = createDiagnosticInfo();
    // The list holds exactly one stream, the generated page.
    ArrayList attachmentList = new ArrayList();
    attachmentList.add(diagnosticInfo);

    // An iterator is stored rather than the list itself, so the consumer walks the attachments
    // once.
    mc.setProperty(response_root_name + ".attachments",attachmentList.iterator());
    // Every diagnostic response uses this same fixed boundary.
    mc.setProperty(response_root_name + ".boundary", DEFAULT_MIME_BOUNDARY);
  }


//----------------------------------------------------------------------------
//-- private methods
//----------------------------------------------------------------------------

  private static final String DEFAULT_MIME_BOUNDARY = "---=_MIME_BOUNDARY_Q739K9UU82UDLK75";

  private InputStream createDiagnosticInfo()
  {
    StringBuffer buf = new StringBuffer();

    // The text starts with a MIME part header and a blank CRLF line, so the attachment carries its
    // own Content-Type ahead of the HTML body.
    buf.append("Content-Type: text/html; charset=utf-8\r\n");
    buf.append("\r\n");
    buf.append("<html><body>");
    // The table has three columns; title rows span all three, and detail rows fill them as spacer,
    // key and value.
    buf.append("<table border=\"2\" width=\"100%\">");

    buf.append("<tr><td colspan=\"3\" align=\"center\" width=\"100%\"><b><i>XML Transformation Service</i></b></td></tr>");

    // The order of these calls sets the order of the sections on the page.
    getXTSVersion(buf);
    getSAXParserInfo(buf);
    getXSLTParserInfo(buf);

    buf.append("</table>");
    buf.append("</body></html>");

    try {
      // The bytes are encoded as UTF-8 to match the charset declared in the part header. UTF-8 is
      // a charset every Java platform must support, so the catch is not expected to run.
      return new ByteArrayInputStream(buf.toString().getBytes("UTF-8"));
    } catch (Exception e) {}

    return null;
  }

//----------------------------------------------------------------------------

  private void createSectionTitle (
    StringBuffer buf,
    String s)
  {
    // The title text is appended without HTML escaping.
    buf.append("<tr><td colspan=\"3\"><b><i>");
    buf.append(s);
    buf.append("</i></b></td></tr>");
  }

  /**
   * Key and value are appended without escaping, and a null value is written as the text "null" by
   * StringBuffer.append.
   */
  private void createSectionDetails (
    StringBuffer buf,
    String key,
    String value)
  {
    buf.append("<tr>");
    buf.append("<td width=\"10%\"/>");
    buf.append("<td width=\"30%\"><b>");
    buf.append(key);
    buf.append("</b></td>");
    buf.append("<td width=\"60%\">");
    buf.append(value);
    buf.append("</td>");
    buf.append("</tr>");
  }

  private void getXTSVersion (StringBuffer buf)
  {
    createSectionTitle(buf,"XTS");
    String s = null;

    // Each lookup is caught on its own, so a failed version lookup still lets the template row be
    // written.
    try {
      s = XTSVersions.getXTSVersionString();
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"version",s);

    try {
      // If the property is absent and getProperty returns null, the row shows "null", not
      // "Unknown".
      s = PropertiesManager.getInstance().getProperty("template.root");
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"template",s);

  }

  private void getSAXParserInfo (StringBuffer buf)
  {
    createSectionTitle(buf,"SAX Parser");
    String s = null;

    try {
      // The factory class name shows which JAXP provider the platform resolved.
      SAXParserFactory factory = SAXParserFactory.newInstance();
      s = factory.getClass().getName();
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"factory class",s);

    try {
      // A pooled parser is borrowed so that the row reports the class actually in use. The finally
      // block returns it to the pool even if get() throws, so a diagnostic request never keeps a
      // pooled parser.
      AXTSPoolObject parserObj = XTSSAXParserPool.getInstance().acquire();
      try {
        s = parserObj.get().getClass().getName();
      } finally {
        XTSSAXParserPool.getInstance().put(parserObj);
      }
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"parser class",s);
  }

  private void getXSLTParserInfo (StringBuffer buf)
  {
    createSectionTitle(buf,"XSLT Transformer");
    String s = null;

    try {
      TransformerFactory factory = TransformerFactory.newInstance();
      s = factory.getClass().getName();
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"factory class",s);

    try {
      // A second factory is made because newTransformer() with no stylesheet returns an identity
      // transformer, whose class can differ from the factory class.
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = factory.newTransformer();
      s = transformer.getClass().getName();
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"transformer class",s);
  }

  /**
   * Writes one row for each of the four dispatcher.* properties, using the same per-lookup
   * "Unknown" fallback.
   */
  private void getDispatcherInfo (StringBuffer buf)
  {
    createSectionTitle(buf,"Known Dispatcher");
    String s = null;

    try {
      s = PropertiesManager.getInstance().getProperty("dispatcher.host");
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"host",s);

    try {
      s = PropertiesManager.getInstance().getProperty("dispatcher.port");
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"port",s);

    try {
      s = PropertiesManager.getInstance().getProperty("dispatcher.url");
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"url",s);

    try {
      s = PropertiesManager.getInstance().getProperty("dispatcher.secure");
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"secure",s);
  }

  /**
   * Follows the same pattern as the dispatcher section, applied to the cm.* properties.
   */
  private void getCMInfo (StringBuffer buf)
  {
    createSectionTitle(buf,"Active Content Manager");
    String s = null;

    try {
      s = PropertiesManager.getInstance().getProperty("cm.host");
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"host",s);

    try {
      s = PropertiesManager.getInstance().getProperty("cm.port");
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"port",s);

    try {
      s = PropertiesManager.getInstance().getProperty("cm.url");
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"url",s);

    try {
      s = PropertiesManager.getInstance().getProperty("cm.secure");
    } catch (Exception e) {
      s = "Unknown";
    }
    createSectionDetails(buf,"secure",s);
  }

  /**
   * Unlike the other sections, nothing here is caught, and every key and value is cast to String,
   * so a non-String entry throws ClassCastException.
   */
  private void getPropertiesManagerContent (StringBuffer buf)
  {
    createSectionTitle(buf,"Properties Manager");

    HashMap map = PropertiesManager.getInstance().getAllProperties();
    Iterator it = map.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry ent = (Map.Entry)it.next();
      createSectionDetails(buf,(String)ent.getKey(),(String)ent.getValue());
    }
  }

}
