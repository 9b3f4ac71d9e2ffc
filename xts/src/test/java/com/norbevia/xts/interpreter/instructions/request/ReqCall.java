package com.norbevia.xts.interpreter.instructions.request;

import static org.junit.Assert.fail;

import com.norbevia.xts.UXTSExceptionUtils;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSTestSupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * Runs one xts:request through the morphlet /req/call.xts, which builds the instruction from
 * <code>&lt;call attr=…&gt;&lt;param name=…&gt;v&lt;/param&gt;&lt;body&gt;…&lt;/body&gt;&lt;/call&gt;</code> (so servers on free ports
 * can be named), and starts local HTTP servers.
 */
final class ReqCall
{
    private ReqCall() {}

    /** The text of the output parts of the last run. */
    static String output;

    /** Runs the call and returns the document; the request's result is /root/result. */
    static Document run(String callXml) throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        doc.getRootElement().add(DocumentHelper.parseText(callXml).getRootElement().detach());
        output = XTSTestSupport.run("/req/call.xts", doc);
        return doc;
    }

    /** The request's result as XML text. */
    static String result(String callXml) throws Exception
    {
        Element r = run(callXml).getRootElement().element("result");
        StringBuilder sb = new StringBuilder();
        for (Object n : r.content())
            if (!(n instanceof Namespace))
                sb.append(((Node) n).asXML());
        return sb.toString();
    }

    /** Runs a call that must fail and returns the fault XML of the whole exception chain. */
    static String fault(String callXml) throws Exception
    {
        try
        {
            run(callXml);
        }
        catch (XTSException e)
        {
            return UXTSExceptionUtils.generateFaultXML(e, Locale.ENGLISH, false).asXML();
        }
        fail("no fault");
        return null;
    }

    /** An HTTP server on 127.0.0.1, a free port, a thread per exchange. */
    static HttpServer http(HttpHandler handler) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String base(HttpServer server)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void reply(HttpExchange ex, int code, String contentType, String body) throws IOException
    {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null)
            ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(b);
        }
    }
}
