/*
 * Starts an in-process HTTP server on a free loopback port and points cm.host and cm.port at it
 * before the XTS processor starts. Then runs the /cm morphlets, which post SOAP envelopes to that
 * server. The server records each request in RECEIVED and builds its answer from the query element
 * of the body. Tests can thus check both what was sent and what the morphlet made of the answer.
 * One test drives the SOAP SAX filters directly on a fixed envelope instead of through the server.
 */
package com.norbevia.xts.baltic.request;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSTestSupport;
import com.norbevia.xts.interpreter.instructions.request.XTSBusException;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The CM request (request.class.CM) posts its SOAP envelope to a local server standing for the
 * content manager, reached through the cm.host/cm.port settings of the connection stand-in.
 */
public class CMRequestTest
{
    private static final String ENV = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">";
    private static HttpServer server;
    /** Path, SOAPAction and body of each request the server received. */
    private static final List<String> RECEIVED = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system pick a free port; it is read back from the bound server further
        // down.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (RECEIVED) { RECEIVED.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("SOAPAction") + " " + body); }
            // The s flag lets the pattern span lines; if the body has no query element nothing
            // matches, and query stays the whole body.
            String query = body.replaceAll("(?s).*<query>(.*)</query>.*", "$1");
            // The query text fault makes the reply a SOAP fault with status 500; any other query
            // is echoed back as got plus the query.
            boolean fault = query.equals("fault");
            String reply = ENV + "<SOAP-ENV:Header><h>1</h></SOAP-ENV:Header><SOAP-ENV:Body>"
                    + (fault ? "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>cm refused</faultstring></SOAP-ENV:Fault>"
                             : "<list><item>got " + query + "</item></list>")
                    + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The length is that of the UTF-8 bytes, not of the string, so non-ASCII replies still
            // get a correct Content-Length.
            ex.sendResponseHeaders(fault ? 500 : 200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        System.setProperty("cm.host", "127.0.0.1");
        // Set before XTSTestSupport.start, so the processor starts with this server's port.
        System.setProperty("cm.port", Integer.toString(server.getAddress().getPort()));
        XTSTestSupport.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        XTSTestSupport.stop();
        server.stop(0);
        System.clearProperty("cm.host");
        System.clearProperty("cm.port");
    }

    @Test
    public void cmRequestGivesBodyContentOrPostxsltOutput() throws Exception
    {
        // RECEIVED is shared across tests, so it is emptied first and the indexes below refer only
        // to this run's posts.
        synchronized (RECEIVED) { RECEIVED.clear(); }
        Document doc = XTSTestSupport.newRoot();
        XTSTestSupport.run("/cm/cm.xts", doc);
        Element root = doc.getRootElement();
        assertEquals(2, RECEIVED.size());
        // Each record is path, SOAPAction and body, separated by spaces.
        assertTrue(RECEIVED.get(0), RECEIVED.get(0).startsWith("/p2pd/servlet urn:query ") && RECEIVED.get(0).contains("<query>plain</query>"));
        // the prexslt built the envelope from <ask>
        assertTrue(RECEIVED.get(1), RECEIVED.get(1).contains("Envelope") && RECEIVED.get(1).contains("<query>styled</query>"));
        assertEquals("got plain", root.element("plain").element("list").elementText("item"));
        assertEquals("got styled", root.element("styled").elementText("answer"));
    }

    @Test
    public void prexsltBodyHasOneXmlDeclaration() throws Exception
    {
        synchronized (RECEIVED) { RECEIVED.clear(); }
        XTSTestSupport.run("/cm/cm.xts", XTSTestSupport.newRoot());
        // Splitting on the declaration with limit -1 keeps empty trailing pieces, so a length of 2
        // means exactly one occurrence.
        assertEquals(RECEIVED.get(1), 2, RECEIVED.get(1).split("<\\?xml", -1).length);
    }

    @Test
    public void prexsltAndPostxsltIncludeFilesNextToThem() throws Exception
    {
        synchronized (RECEIVED) { RECEIVED.clear(); }
        Document doc = XTSTestSupport.newRoot();
        XTSTestSupport.run("/cm/cminc.xts", doc);
        assertTrue(RECEIVED.toString(), RECEIVED.get(0).contains("<query>included</query>"));
        assertEquals("got included", doc.getRootElement().element("included").elementText("answer"));
    }

    @Test
    public void recordedHeaderAndBodyKeepTheirEscapes() throws Exception
    {
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setNamespaceAware(true);
        // The chain is SAX reader, header filter, body filter; parsing through the outermost
        // filter feeds both filters, each into its own buffer.
        SoapEntityFilter hdr = new SoapEntityFilter("Header", 2);
        hdr.setParent(f.newSAXParser().getXMLReader());
        SoapBodyContentFilter body = new SoapBodyContentFilter();
        body.setParent(hdr);
        body.parse(new InputSource(new StringReader(ENV + "<SOAP-ENV:Header><h>1 &#38; 2</h></SOAP-ENV:Header><SOAP-ENV:Body>"
            + "<item>a &#60; b<![CDATA[ & ]]></item></SOAP-ENV:Body></SOAP-ENV:Envelope>")));
        String h = new BufferedReader(hdr.getBuffer()).readLine(), b = new BufferedReader(body.getBuffer()).readLine();
        // The header's &#38; is written back as &amp; and the body's &#60; as &lt;, while the
        // CDATA section keeps its raw ampersand.
        assertTrue(h, h.contains(">1 &amp; 2</h>"));
        assertTrue(b, b.contains(">a &lt; b<![CDATA[ & ]]></item>"));
    }

    @Test
    public void soapFaultBecomesTheBusFault() throws Exception
    {
        try
        {
            XTSTestSupport.run("/cm/cmfault.xts", XTSTestSupport.newRoot());
            fail();
        }
        catch (XTSException e)
        {
            Throwable t = e;
            // Walks the cause chain, following getDetail on XTS exceptions and getCause on others,
            // until it reaches the bus exception or runs out.
            while (t != null && !(t instanceof XTSBusException))
                t = (t instanceof XTSException) ? ((XTSException) t).getDetail() : t.getCause();
            assertNotNull(e.getLastLocalizedMsgString(Locale.ENGLISH, 10), t);
            String envelope = ((XTSBusException) t).getSoapEnvStringBufferCopy().toString();
            assertTrue(envelope, envelope.contains("<faultstring>cm refused</faultstring>"));
        }
    }
}
