/*
 * Tests the HTTP verb protocols against a local server, recording each request's method in
 * lastMethod. /slow sleeps two seconds, and /fail, /wide and /none answer with error statuses.
 * /big returns a 5011-character body and HEAD gets an empty body. Any other request gets an echo
 * element whose attributes hold the method, raw query, Content-Type and X-T header, with the
 * request body as its text. Tests read lastMethod after a call, and the timeout tests rely on
 * /slow's delay being longer than 300 ms.
 */
package com.norbevia.xts.interpreter.instructions.request;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSTestSupport;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GET, HEAD, DELETE, POST, PUT through a morphlet against a local HTTP server. */
public class UrlRequestTest
{
    private static HttpServer server;
    /**
     * Volatile because the handler writes it on a server pool thread while the test thread reads
     * it afterwards.
     */
    private static volatile String lastMethod;

    @BeforeClass
    public static void start() throws Exception
    {
        XTSTestSupport.start();
        server = ReqCall.http(ex -> {
            String path = ex.getRequestURI().getPath();
            lastMethod = ex.getRequestMethod();
            // After the sleep, control falls through to the other branches, so a GET to /slow
            // finally gets the echo reply.
            if (path.equals("/slow"))
                try { Thread.sleep(2000); } catch (InterruptedException e) { }
            if (path.equals("/fail"))
                ReqCall.reply(ex, 503, "text/xml", "<oops>down</oops>");
            else if (path.equals("/wide"))
                ReqCall.reply(ex, 500, "text/plain; charset=utf-8", "\u20ac".repeat(3000));
            else if (path.equals("/none"))
                ReqCall.reply(ex, 404, "text/plain", "no such page");
            else if (path.equals("/big"))
                ReqCall.reply(ex, 200, "text/xml", "<big>" + "x".repeat(5000) + "</big>");
            else if (lastMethod.equals("HEAD"))
                ReqCall.reply(ex, 200, "text/xml", "");
            else
            {
                // The body is read before replying. For GET it is empty, so the echo has no text
                // and serializes as an empty element.
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                ReqCall.reply(ex, 200, "text/xml; charset=utf-8", "<echo m=\"" + lastMethod + "\" q=\"" + esc(ex.getRequestURI().getRawQuery())
                    + "\" ct=\"" + esc(ct) + "\" h=\"" + esc(ex.getRequestHeaders().getFirst("X-T")) + "\">" + esc(body) + "</echo>");
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop(0);
        XTSTestSupport.stop();
    }

    private static String esc(String s)
    {
        // Escapes only &, < and the double quote, which is enough for double-quoted attributes and
        // element text. A null becomes "", so an absent header shows as an empty attribute.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String call(String protocol, String path, String inner) throws Exception
    {
        // The path may carry a query. Inside the XML attribute an & has to be written &amp;, and
        // the engine sees it as a plain &.
        return ReqCall.result("<call protocol='" + protocol + "' href='" + ReqCall.base(server) + path + "'>" + inner + "</call>");
    }

    @Test
    public void getSendsQueryAndHeader() throws Exception
    {
        // The header param splits at the first '=', so X-T=v=w sends a header X-T with the value
        // v=w.
        String r = call("GET", "/echo?a=1&amp;b=2", "<param name='header'>X-T=v=w</param>");
        assertEquals("<echo m=\"GET\" q=\"a=1&amp;b=2\" ct=\"\" h=\"v=w\"/>", r);
    }

    @Test
    public void headAndDeleteUseTheirMethods() throws Exception
    {
        // reply sends length -1 for an empty body, so HEAD yields an empty result, and only
        // lastMethod shows that the method arrived.
        assertEquals("", call("HEAD", "/echo", "").trim());
        assertEquals("HEAD", lastMethod);
        assertTrue(call("DELETE", "/echo?id=7", "").startsWith("<echo m=\"DELETE\" q=\"id=7\""));
    }

    @Test
    public void postSendsQueryAsFormOrXmlBody() throws Exception
    {
        // With no body, POST moves the href's query into a form-encoded request body, and the URL
        // reaches the server with no query.
        assertEquals("<echo m=\"POST\" q=\"\" ct=\"application/x-www-form-urlencoded\" h=\"\">a=1&amp;b=2</echo>",
            call("POST", "/echo?a=1&amp;b=2", ""));
        // Once a body is given, the query stays on the URL and the serialized body goes out with
        // the given Content-Type. The é must come back intact through UTF-8.
        String r = call("POST", "/echo?a=1", "<param name='header'>Content-Type=text/xml; charset=utf-8</param><body><doc>\u00e9</doc></body>");
        assertTrue(r, r.startsWith("<echo m=\"POST\" q=\"a=1\" ct=\"text/xml; charset=utf-8\" h=\"\">&lt;doc ") && r.endsWith("&gt;\u00e9&lt;/doc&gt;</echo>"));
    }

    @Test
    public void putSendsXmlBodyWithHeaders() throws Exception
    {
        String r = call("PUT", "/echo", "<param name='header'>Content-Type=application/atom+xml</param><param name='header'>X-T=1</param><body><entry/></body>");
        assertTrue(r, r.startsWith("<echo m=\"PUT\" q=\"\" ct=\"application/atom+xml\" h=\"1\">&lt;entry "));
    }

    @Test
    public void sizeLimitAndTimeoutStopTheRequest() throws Exception
    {
        // A limit of 6000 admits the 5011-character reply ("<big>" is 5, the x run 5000, "</big>"
        // 6). A limit of 100 fails with util.streamsizelimit.
        assertTrue(call("GET", "/big", "<param name='sizeLimit'>6000</param>").startsWith("<big>"));
        assertTrue(ReqCall.fault("<call protocol='GET' href='" + ReqCall.base(server) + "/big'><param name='sizeLimit'>100</param></call>")
            .contains("util.streamsizelimit"));
        // A 300 ms timeout fails the call with protocol.urlsubmiterror. The elapsed time staying
        // under 1800 ms shows the call did not wait out the 2000 ms sleep.
        long t = System.currentTimeMillis();
        String f = ReqCall.fault("<call protocol='GET' href='" + ReqCall.base(server) + "/slow'><param name='timeout'>300</param></call>");
        assertTrue(f, f.contains("protocol.urlsubmiterror"));
        assertTrue(System.currentTimeMillis() - t < 1800);
    }

    /** Sixty runs with timeout=300 and sixty without, at once, to the slow page: each request keeps its own timeout. */
    @Test
    public void timeoutStaysWithItsOwnRequest() throws Exception
    {
        List<Callable<Boolean>> runs = new ArrayList<Callable<Boolean>>();
        // Even i gets a 300 ms timeout and must fail, while odd i has none and must succeed after
        // the sleep: 60 of each.
        for (int i = 0; i < 120; i++)
        {
            String param = i % 2 == 0 ? "<param name='timeout'>300</param>" : "";
            runs.add(() -> {
                try
                {
                    ReqCall.run("<call protocol='GET' href='" + ReqCall.base(server) + "/slow'>" + param + "</call>");
                    // Success is the right outcome only when no timeout was given. In the catch,
                    // failure is right only when one was.
                    return param.isEmpty();
                }
                catch (XTSException e)
                {
                    return !param.isEmpty();
                }
            });
        }
        // One thread per run puts all 120 requests in flight at once, and the server's cached pool
        // serves them in parallel too.
        ExecutorService pool = Executors.newFixedThreadPool(runs.size());
        int wrong = 0;
        // f.get rethrows anything not caught inside the callable, which fails the test. Each false
        // counts as one wrong outcome.
        for (Future<Boolean> f : pool.invokeAll(runs))
            wrong += f.get() ? 0 : 1;
        pool.shutdown();
        assertEquals(0, wrong);
    }

    @Test
    public void errorReplyBecomesHttpResponseFault() throws Exception
    {
        String f = ReqCall.fault("<call protocol='GET' href='" + ReqCall.base(server) + "/fail'/>");
        // A non-2xx reply becomes a fault holding an httpResponse with the status code and body.
        // The text/xml body is embedded as XML, and the text/plain one below as text.
        assertTrue(f, f.contains("<httpResponse><code>503</code>"));
        assertTrue(f, f.contains("<body><oops>down</oops></body>"));
        f = ReqCall.fault("<call protocol='GET' href='" + ReqCall.base(server) + "/none'/>");
        assertTrue(f, f.contains("<code>404</code>") && f.contains("<body>no such page</body>"));
    }

    @Test
    public void longErrorReplyKeepsItsCharacters() throws Exception
    {
        String f = ReqCall.fault("<call protocol='GET' href='" + ReqCall.base(server) + "/wide'/>");
        // 3000 euro signs, 9000 bytes in UTF-8, must all come back decoded in the fault body.
        assertTrue(f.contains("<body>" + "\u20ac".repeat(3000) + "</body>"));
    }

    @Test
    public void internalRequestUsesTheSecurityProvidersClient() throws Exception
    {
        // With internalRequest=true, the request must still reach this server and return the echo
        // with its query.
        String r = call("GET", "/echo?a=1", "<param name='internalRequest'>true</param>");
        assertTrue(r, r.startsWith("<echo m=\"GET\" q=\"a=1\""));
    }
}
