package com.norbevia.xts.interpreter.instructions.request;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSTestSupport;

import com.sun.net.httpserver.HttpServer;

import org.dom4j.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** protocol="SOAP" to an http URL, to interface:// (a morphlet of the same engine) and to bus:// (the local dispatcher). */
public class SoapRequestTest
{
    /**
     * Declares the s prefix, spliced into both the request envelopes and the server's reply
     * envelopes.
     */
    private static final String NS = "xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'";
    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception
    {
        XTSTestSupport.start();
        server = ReqCall.http(ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            // Every reply carries a non-empty Header, so the assertions show that the result is
            // taken from the Body content alone.
            String env = "<s:Envelope " + NS + "><s:Header><h/></s:Header><s:Body>";
            if (path.equals("/fault"))
                ReqCall.reply(ex, 500, "text/xml", env + "<s:Fault><faultcode>s:Server</faultcode><faultstring>broken</faultstring></s:Fault></s:Body></s:Envelope>");
            else if (path.equals("/esc"))
                ReqCall.reply(ex, 200, "text/xml", env + "<r>a &#60;b/> &#38; c</r></s:Body></s:Envelope>");
            else if (path.equals("/multi"))
                ReqCall.reply(ex, 200, "multipart/related; boundary=B", "--B\r\nContent-Type: text/xml\r\n\r\n" + env + "<r>m</r></s:Body></s:Envelope>\r\n"
                    + "--B\r\nContent-Type: text/plain\r\nContent-ID: <a1>\r\n\r\nattachment\r\n--B--\r\n");
            else
                ReqCall.reply(ex, 200, "text/xml; charset=utf-8", env + "<r path='" + path + "' action='" + ex.getRequestHeaders().getFirst("SOAPAction")
                    + "' got='" + body.contains("<q>1</q>") + "'/></s:Body></s:Envelope>");
        });
        // These are set only after the server starts, because its port is known only once it is
        // bound to port 0. The bus test depends on them.
        System.setProperty("dispatcher.host", "127.0.0.1");
        System.setProperty("dispatcher.port", Integer.toString(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop(0);
        XTSTestSupport.stop();
    }

    /** Path, SOAPAction and whether the request body arrived, as the server's reply tells them. */
    private static String call(String href) throws Exception
    {
        // The XPath concat joins the three attributes with single spaces, e.g. "/svc \"urn:act\"
        // true". If /root/result/r is absent, the value is just two spaces.
        return ReqCall.run("<call protocol='SOAP' href='" + href + "' soapAction='urn:act'><body><s:Envelope " + NS
            + "><s:Body><q>1</q></s:Body></s:Envelope></body></call>").valueOf("concat(/root/result/r/@path, ' ', /root/result/r/@action, ' ', /root/result/r/@got)");
    }

    @Test
    public void httpReplyBodyComesWithoutTheEnvelope() throws Exception
    {
        // The SOAPAction header arrives wrapped in double quotes, although soapAction was given
        // bare as urn:act.
        assertEquals("/svc \"urn:act\" true", call(ReqCall.base(server) + "/svc"));
    }

    @Test
    public void multipartReplyGivesBodyAndAttachment() throws Exception
    {
        // With option='xml-part', the content of the first part's Body goes to /root/output and
        // the text/plain attachment goes to the captured output text.
        Document doc = ReqCall.run("<call protocol='SOAP' href='" + ReqCall.base(server) + "/multi' option='xml-part'><body><s:Envelope " + NS
            + "><s:Body><q>1</q></s:Body></s:Envelope></body></call>");
        assertEquals("m", doc.valueOf("/root/output/r"));
        assertEquals("attachment", ReqCall.output.trim());
    }

    @Test
    public void soapFaultFailsTheRequestWithTheFault() throws Exception
    {
        String f = ReqCall.fault("<call protocol='SOAP' href='" + ReqCall.base(server) + "/fault'><body><s:Envelope " + NS + "><s:Body><q/></s:Body></s:Envelope></body></call>");
        // The fault's faultcode and faultstring must reappear as exceptionCode and exceptionMsg in
        // the fault XML of the failed request.
        assertTrue(f, f.contains("<xts:exceptionCode>s:Server</xts:exceptionCode><xts:exceptionMsg>broken</xts:exceptionMsg>"));
    }

    @Test
    public void interfaceTargetRunsTheOperationsMorphlet() throws Exception
    {
        Document doc = ReqCall.run("<call protocol='SOAP' href='interface://req/iface'><body><s:Envelope " + NS
            + "><s:Body><x:echo xmlns:x='urn:req:soap'>in</x:echo></s:Body></s:Envelope></body></call>");
        assertEquals("echo /req/soapop.xts in", doc.valueOf("concat(//reply/@op, ' ', //reply/@morphlet, ' ', //reply)"));
        assertTrue(ReqCall.fault("<call protocol='SOAP' href='interface://nosuch'><body><s:Envelope " + NS + "><s:Body><q/></s:Body></s:Envelope></body></call>")
            .contains("protocol.xts.invalidinterfacename"));
    }

    @Test
    public void replyTextWithMarkupCharactersStaysText() throws Exception
    {
        Document doc = ReqCall.run("<call protocol='SOAP' href='" + ReqCall.base(server) + "/esc'><body><s:Envelope " + NS
            + "><s:Body><q/></s:Body></s:Envelope></body></call>");
        // The server sent &#60; and &#38; as character references. The result must keep them as
        // text, "a <b/> & c", and not parse an element out of them.
        assertEquals("a <b/> & c", doc.valueOf("/root/result/r"));
    }

    @Test
    public void interfaceTargetGivesTheSecondPartAsAttachment() throws Exception
    {
        Document doc = ReqCall.run("<call protocol='SOAP' href='interface://req/iface' option='xml-part'><body><s:Envelope " + NS
            + "><s:Body><x:echo xmlns:x='urn:req:soap'>att</x:echo></s:Body></s:Envelope></body></call>");
        assertEquals("att", doc.valueOf("/root/output/reply"));
        assertEquals("attached text", ReqCall.output);
    }

    @Test
    public void busTargetGoesToTheLocalDispatcher() throws Exception
    {
        assertEquals("/p2pd/servlet/dispatch/svc/x urn:act true", call("bus://svc/x"));
    }
}
