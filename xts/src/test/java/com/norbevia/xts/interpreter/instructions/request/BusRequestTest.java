/*
 * Starts the engine and a local HTTP server, then points the cm and dispatcher host and port
 * system properties at that server. The server answers each request with a SOAP envelope whose
 * header echoes the request path and whose body echoes the SOAPAction and whether the posted body
 * held <q>1</q>. Tests send BUS calls through ReqCall and check the reply, the header copied under
 * SETHDR, and the fault for an unknown bus name.
 */
package com.norbevia.xts.interpreter.instructions.request;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSTestSupport;

import com.sun.net.httpserver.HttpServer;

import org.dom4j.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** protocol="BUS": bus://xts and bus://xts2 in the same engine, bus://cm and bus://dispatcher to a local server. */
public class BusRequestTest
{
    private static final String ENV = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'>";
    /**
     * Uses local-name() so that the XPath matches the protocolHeader and its setSoapHeader child
     * whatever their namespace; an outputHeader call copies the reply's SOAP header there.
     */
    private static final String SETHDR = "/root/output/*[local-name()='protocolHeader']/*[@name='setSoapHeader']";
    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception
    {
        XTSTestSupport.start();
        server = ReqCall.http(ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            ReqCall.reply(ex, 200, "text/xml; charset=utf-8", ENV + "<s:Header><hdr>" + ex.getRequestURI().getPath() + "</hdr></s:Header><s:Body><ok action='"
                + ex.getRequestHeaders().getFirst("SOAPAction") + "' got='" + body.contains("<q>1</q>") + "'/></s:Body></s:Envelope>");
        });
        // Both names point at the same server, so only the echoed request path tells the two cases
        // apart.
        for (String p : new String[] {"cm", "dispatcher"})
        {
            System.setProperty(p + ".host", "127.0.0.1");
            System.setProperty(p + ".port", Integer.toString(server.getAddress().getPort()));
        }
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop(0);
        XTSTestSupport.stop();
    }

    @Test
    public void busXtsRunsTheInterfaceWithAttachmentAndHeader() throws Exception
    {
        Document doc = ReqCall.run("<call protocol='BUS' href='bus://xts/req/xiface' option='xml-part' outputHeader='true'><body>" + ENV
            + "<s:Body><x:ask xmlns:x='urn:req:xts'>bus</x:ask></s:Body></s:Envelope></body></call>");
        assertEquals("bus", doc.valueOf("/root/output/reply"));
        assertEquals("attached text", ReqCall.output);
        assertEquals("from-xtsop", doc.valueOf(SETHDR + "//trace"));
    }

    @Test
    public void busXts2RunsTheMorphletOnTheFragmentAndEnvelopesTheReply() throws Exception
    {
        String r = ReqCall.result("<call protocol='BUS' href='bus://xts2/req/xtsop.xts' responseEnvelope='true'><body><ask>two</ask></body></call>");
        // Only the attributes of the two envelope start tags are left open; the rest of the reply
        // must match exactly, the trace header included.
        assertTrue(r, r.matches("<SOAP-ENV:Envelope [^>]*><s:Header [^>]*><trace>from-xtsop</trace></s:Header><SOAP-ENV:Body><reply>two</reply></SOAP-ENV:Body></SOAP-ENV:Envelope>"));
    }

    @Test
    public void cmAndDispatcherPostTheEnvelopeAndCopyTheHeader() throws Exception
    {
        String[][] cases = {{"cm", "/p2pd/servlet"}, {"dispatcher", "/p2pd/servlet/dispatch"}};
        for (String[] c : cases)
        {
            Document doc = ReqCall.run("<call protocol='BUS' href='bus://" + c[0] + "' soapAction='act' outputHeader='true'><body>" + ENV
                + "<s:Body><q>1</q></s:Body></s:Envelope></body></call>");
            // concat joins the two attributes, so one comparison checks that the SOAPAction was
            // act and that the posted body held <q>1</q>.
            assertEquals("act true", doc.valueOf("concat(/root/result/ok/@action, ' ', /root/result/ok/@got)"));
            assertEquals(c[1], doc.valueOf(SETHDR + "//hdr"));
        }
        assertTrue(ReqCall.fault("<call protocol='BUS' href='bus://nowhere'><body><x/></body></call>").contains("protocol.nobusconnection"));
    }
}
