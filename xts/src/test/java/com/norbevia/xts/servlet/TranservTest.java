/*
 * Starts the webapp from src/main/webapp in an embedded Jetty server once for the class, then
 * sends HTTP requests through the transerv servlet under /xts. The tests cover GET with query
 * parameters and a session, a form POST routed by path info, SOAP POSTs with success, fault and
 * multiRef bodies, malformed envelopes, and a failing GET. All tests share the static server and
 * base URL set up in start. Each test builds requests with call, reads replies with body, and
 * wraps SOAP payloads with soap.
 */
package com.norbevia.xts.servlet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application in src/main/webapp (web.xml, xts.properties, templates) in Jetty 9.4 on a
 * free 127.0.0.1 port: transerv starts the engine and answers GET, form POST and SOAP POST.
 */
public class TranservTest
{
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which getLocalPort reads back once the server
        // has started.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // A webapp that fails to start makes server.start throw, so the class fails at setup and
        // no test runs against a dead context.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        // The context sits at "/", and every request path is appended to this /xts prefix.
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/xts";
    }

    @AfterClass
    public static void stop() throws Exception
    {
        if (server != null)
            server.stop();
    }

    /** One request (POST when a body is given), redirects not followed. */
    private static HttpURLConnection call(String path, String contentType, String body, String cookie) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Leaving redirects unfollowed lets a test read the 302 status and Location header itself.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setReadTimeout(20000);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        if (body != null)
        {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // Reading the status sends the request and waits for the reply, so the connection is
        // returned finished.
        c.getResponseCode();
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception
    {
        // Statuses of 400 and above come through the error stream, as with the 500 from fail.xts.
        // A missing stream yields an empty string.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null)
            try (InputStream i = in) { i.transferTo(out); }
        return out.toString("UTF-8");
    }

    private static String soap(String bodyXml)
    {
        // The request uses the prefix e, while replies are checked for SOAP-ENV, so the server
        // writes its own envelope.
        return "<e:Envelope xmlns:e=\"" + SOAP_ENV + "\"><e:Body>" + bodyXml + "</e:Body></e:Envelope>";
    }

    @Test
    public void getRunsTheMorphletWithItsStatusHeadersAndSession() throws Exception
    {
        // No leading slash here, while the next call uses /web/hello.xts. Both forms reach the
        // same morphlet.
        HttpURLConnection c = call("?m=web/hello.xts&name=Ann", null, null, null);
        assertEquals(201, c.getResponseCode());
        assertEquals("hello Ann", c.getHeaderField("X-Greeting"));
        assertTrue(c.getContentType(), c.getContentType().startsWith("text/plain"));
        // A fresh session has no earlier name, so nothing follows "before: ".
        assertEquals("Hello Ann; before: ", body(c));
        String session = c.getHeaderField("Set-Cookie");
        assertNotNull("the session value needs a session", session);

        // The next request in that session sees the value the first one set.
        c = call("?m=/web/hello.xts&name=Bob", null, null, session.split(";")[0]);
        assertEquals("Hello Bob; before: Ann", body(c));

        c = call("?m=/web/redirect.xts&to=/elsewhere", null, null, null);
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/elsewhere"));
    }

    @Test
    public void formPostRunsTheInterfaceFoundByPathInfo() throws Exception
    {
        // The morphlet is chosen from the path info /svc, with no m parameter.
        HttpURLConnection c = call("/svc", "application/x-www-form-urlencoded", "name=Ann", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("greeter got Ann by POST", body(c));
    }

    @Test
    public void soapPostAnswersWithTheEnvelopeOrAFault() throws Exception
    {
        HttpURLConnection c = call("/svc", "text/xml; charset=utf-8", soap("<d:greet xmlns:d=\"urn:xts-demo\"><who>Ann</who></d:greet>"), null);
        String reply = body(c);
        assertEquals(reply, 200, c.getResponseCode());
        assertTrue(c.getContentType(), c.getContentType().startsWith("text/xml"));
        assertTrue(reply, reply.contains("Envelope xmlns:SOAP-ENV=\"" + SOAP_ENV + "\""));
        assertTrue(reply, reply.contains("<d:greetResponse xmlns:d=\"urn:xts-demo\">Hello Ann</d:greetResponse>"));

        // The fail operation must produce a SOAP fault with a faultcode, and its text must carry
        // /root/nothing.
        reply = body(call("/svc", "text/xml", soap("<d:fail xmlns:d=\"urn:xts-demo\"/>"), null));
        assertTrue(reply, reply.contains(SOAP_ENV) && reply.contains("Fault>") && reply.contains("<faultcode>"));
        assertTrue(reply, reply.contains("/root/nothing"));
    }

    @Test
    public void soapPostWithAMultiRefThatRefersToItselfIsAnswered() throws Exception
    {
        // who refers to multiRef p, and p holds a child that refers back to p. The test passes
        // only if a reply with Hello Ann comes back.
        HttpURLConnection c = call("/svc", "text/xml", soap("<d:greet xmlns:d=\"urn:xts-demo\"><who href=\"#p\"/></d:greet>"
            + "<e:multiRef id=\"p\"><self href=\"#p\"/>Ann</e:multiRef>"), null);
        String reply = body(c);
        assertEquals(reply, 200, c.getResponseCode());
        assertTrue(reply, reply.contains("Hello Ann"));
    }

    @Test
    public void soapPostWithoutAnEnvelopeOrBodyGetsTheFaultFromTheMessageTable() throws Exception
    {
        // A root that is not an Envelope gets the first message. An Envelope with no Body gets the
        // second.
        String reply = body(call("/svc", "text/xml", "<hello/>", null));
        assertTrue(reply, reply.contains("Fault>") && reply.contains("The SOAP envelope is not valid."));
        reply = body(call("/svc", "text/xml", "<e:Envelope xmlns:e=\"" + SOAP_ENV + "\"/>", null));
        assertTrue(reply, reply.contains("Fault>") && reply.contains("The SOAP body is empty."));
    }

    @Test
    public void failingGetRunsTheErrorMorphlet() throws Exception
    {
        // The error morphlet answers with 500 and a body of "Sorry: " followed by some text.
        HttpURLConnection c = call("?m=/web/fail.xts", null, null, null);
        String reply = body(c);
        assertEquals(reply, 500, c.getResponseCode());
        assertTrue(reply, reply.startsWith("Sorry: "));
        assertTrue(reply, reply.length() > "Sorry: ".length());
    }
}
