/*
 * Starts one PogoHost per dispatcher handler class, each on its own port, all reading the settings
 * file named by cclcfg.file. Tests post bus envelopes to them with the JDK HttpClient: envelope
 * builds a request whose biBusHeader carries REMOTE_ADDR, form fields and a cookie, post sends it,
 * and xml parses the reply and binds the SOAP-ENV prefix for XPath. The assertions cover multipart
 * replies, fault bodies, the hdrSession echoed back, and two set-cookie parsing cases called
 * directly. Every host started is stopped after the class.
 */
package com.norbevia.xts.request;

import static org.junit.Assert.*;

import com.norbevia.pogo.host.PogoHost;
import com.norbevia.xts.ext.Validator;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dispatcher handlers served by the stand-in pogo host on 127.0.0.1, over the shipped example
 * (examples/dispatcher: settings file and templates), as the README starts them.
 */
public class DispatcherHandlerTest
{
    /**
     * The path is resolved against the working directory, so the tests must run from a directory
     * beside examples.
     */
    static final File SETTINGS = new File("../examples/dispatcher/settings.properties").getAbsoluteFile();
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String GREETING = "\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n<greeting>Ada|10.0.0.7|mint</greeting>";
    /**
     * One client is shared by all tests. It has a 10 s connect timeout, and each request in post
     * allows 60 s.
     */
    static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Collects every host started, including those started inside tests, so stop shuts down all of
     * them.
     */
    static final List<PogoHost> HOSTS = new ArrayList<PogoHost>();
    /**
     * Each field holds the port returned by start for its handler, which post uses as the target.
     */
    static int request, nonBus, fault, diagnostic, validation;

    @BeforeClass
    public static void start() throws Exception
    {
        // Set before any host starts so that every handler reads the example settings.
        System.setProperty("cclcfg.file", SETTINGS.getPath());
        request = start("com.norbevia.xts.request.XTSDispatcherRequestHandler");
        nonBus = start("com.norbevia.xts.request.XTSNonBusDispatcherRequestHandler");
        fault = start("com.norbevia.xts.request.XTSFaultHandler", "service_name", "xts");
        diagnostic = start("com.norbevia.xts.request.XTSDiagnosticHandler");
        validation = start("com.norbevia.xts.baltic.validation.XTSValidationHandler");
    }

    @AfterClass
    public static void stop()
    {
        for (PogoHost host : HOSTS)
            host.stop();
    }

    static int start(String handler, String... attr) throws Exception
    {
        PogoHost host = new PogoHost();
        HOSTS.add(host);
        // attr is read as a single key/value pair, and further pairs are ignored. With no
        // attributes, null is passed.
        return host.start(handler, attr.length == 0 ? null : Map.of(attr[0], attr[1]), null);
    }

    /** A bus request: biBusHeader with an environment var, form fields who=Ada (and more), a cookie. */
    static String envelope(String body, String... formFields)
    {
        StringBuilder fields = new StringBuilder("<item><name>who</name><value>Ada</value></item>");
        // The i + 1 < length bound consumes whole pairs and drops an odd trailing name. For
        // example, ("m", "disp/greet.xts") adds one item after who=Ada.
        for (int i = 0; i + 1 < formFields.length; i += 2)
            fields.append("<item><name>").append(formFields[i]).append("</name><value>").append(formFields[i + 1]).append("</value></item>");
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV='" + SOAP + "' xmlns:bus='http://developer.norbevia.com/schemas/bibus/3/'>"
            + "<SOAP-ENV:Header><bus:biBusHeader><hdrSession>"
            + "<environmentVars><item><name>REMOTE_ADDR</name><value>10.0.0.7</value></item></environmentVars>"
            + "<formFieldVars>" + fields + "</formFieldVars>"
            + "<cookieVars><item><name>flavour</name><value>mint</value></item></cookieVars>"
            + "</hdrSession></bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    static HttpResponse<String> post(int port, String path, String envelope) throws Exception
    {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).timeout(Duration.ofSeconds(60))
            .header("Content-Type", "text/xml; charset=utf-8").POST(HttpRequest.BodyPublishers.ofString(envelope)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    static Document xml(HttpResponse<String> r) throws Exception
    {
        Document doc = DocumentHelper.parseText(r.body());
        // Declares SOAP-ENV on the root so the prefix resolves in valueOf XPaths on the returned
        // document.
        doc.getRootElement().addNamespace("SOAP-ENV", SOAP);
        return doc;
    }

    @Test
    public void requestHandlerRunsTheMorphletChosenByRunInterfaceOrFormField() throws Exception
    {
        // Three routes to the same morphlet: an xts:run body naming it, an operation element
        // posted to /disp, and a form field m with an empty body.
        String[][] calls = {
            { "/", "<xts:run xmlns:xts='http://developer.norbevia.com/schemas/xts/'><obj>/disp/greet.xts</obj></xts:run>" },
            { "/disp", "<d:greet xmlns:d='urn:xts-disp'/>" },
            { "/", "", "m", "disp/greet.xts" } };
        for (String[] call : calls)
        {
            // Rows with four entries carry a form field name and value, passed to envelope as
            // extra fields.
            HttpResponse<String> r = post(request, call[0], call.length > 2 ? envelope(call[1], call[2], call[3]) : envelope(call[1]));
            assertEquals(r.body(), 200, r.statusCode());
            String boundary = "--" + AXTSDispatcherHandler.DEFAULT_MIME_BOUNDARY;
            assertTrue(r.headers().firstValue("Content-Type").orElse(""), r.headers().firstValue("Content-Type").orElse("").contains(AXTSDispatcherHandler.DEFAULT_MIME_BOUNDARY));
            // envelope first: the request's header with what the morphlet added, an empty body
            String envelopePart = r.body().substring(0, r.body().indexOf(boundary, boundary.length()));
            assertTrue(envelopePart, envelopePart.contains("<d:greeted xmlns:d=\"urn:xts-disp\"") && envelopePart.contains("<SOAP-ENV:Body/>")
                && envelopePart.contains("<name>REMOTE_ADDR</name>"));
            // the part as an attachment, made from the form field, environment var and cookie
            assertTrue(r.body(), r.body().contains(boundary + GREETING + "\r\n" + boundary + "--"));
        }
    }

    @Test
    public void nonBusHandlerRepliesWithTheFirstPartAndItsSetCookieInHdrSession() throws Exception
    {
        HttpResponse<String> r = post(nonBus, "/", envelope("", "m", "/disp/envelope.xts"));
        assertEquals(r.body(), 200, r.statusCode());
        Document doc = xml(r);
        assertEquals("Hello Ada", doc.valueOf("/SOAP-ENV:Envelope/SOAP-ENV:Body/*[local-name()='greetResponse']"));
        // A cookie set by the morphlet comes back as a setCookieVars item in hdrSession.
        assertEquals("lemon", doc.valueOf("/SOAP-ENV:Envelope/SOAP-ENV:Header/*/hdrSession/setCookieVars/item[name='flavour']/value"));
        // a request it cannot place gives a fault that keeps the request's header
        doc = xml(post(nonBus, "/disp", envelope("<d:nosuch xmlns:d='urn:xts-disp'/>")));
        assertEquals("request.invalidoperation", doc.valueOf("/SOAP-ENV:Envelope/SOAP-ENV:Body/SOAP-ENV:Fault/faultcode"));
        assertEquals("Ada", doc.valueOf("/SOAP-ENV:Envelope/SOAP-ENV:Header/*/hdrSession/formFieldVars/item[name='who']/value"));
    }

    @Test
    public void nonBusHandlerPutsTheSetCookieOfAMorphletWithoutAPartInHdrSession() throws Exception
    {
        HttpResponse<String> r = post(nonBus, "/", envelope("", "m", "/disp/cookie.xts"));
        assertEquals(r.body(), 200, r.statusCode());
        assertEquals("lemon", xml(r).valueOf("/SOAP-ENV:Envelope/SOAP-ENV:Header/*/hdrSession/setCookieVars/item[name='flavour']/value"));
    }

    @Test
    public void setCookieVarsKeepACookieWhoseValueEndsInADayName() throws Exception
    {
        // The string has two cookies separated by a comma, then an Expires date that contains a
        // comma of its own. Exactly two items, day and flavour, must result, with flavour's value
        // cut at the semicolon.
        org.dom4j.Element vars = XTSBusRequestUtil.createBusSetCookieElement("day=Sun,flavour=lemon; Expires=Wed, 10-Jan-2001 00:00:00 GMT");
        assertEquals(vars.asXML(), 2, vars.elements("item").size());
        assertEquals(vars.asXML(), "lemon", vars.valueOf("item[name='flavour']/value"));
    }

    @Test
    public void setCookieVarsTakeACookieWhoseQuoteIsNotClosed() throws Exception
    {
        // An opening quote with no closing quote is kept as part of the value instead of dropping
        // the cookie.
        org.dom4j.Element vars = XTSBusRequestUtil.createBusSetCookieElement("day=1,flavour=\"lemon");
        assertEquals(vars.asXML(), "\"lemon", vars.valueOf("item[name='flavour']/value"));
    }

    @Test
    public void requestHandlerRunsInTheLanguageOfTheAcceptLanguageEnvironmentVar() throws Exception
    {
        String lang = "<item><name>HTTP_ACCEPT_LANGUAGE</name><value>fr</value></item></environmentVars>";
        // The language item is added by replacing the closing environmentVars tag, so it joins
        // REMOTE_ADDR in the same list. The reply is then expected to contain French text.
        HttpResponse<String> r = post(request, "/", envelope("", "m", "/disp/lang.xts").replace("</environmentVars>", lang));
        assertTrue(r.body(), r.body().contains("<language>anglais"));
    }

    @Test
    public void faultHandlerAnswersAsTheRequestHandler() throws Exception
    {
        String greet = envelope("<d:greet xmlns:d='urn:xts-disp'/>");
        HttpResponse<String> r = post(fault, "/disp", greet);
        assertEquals(r.body(), 200, r.statusCode());
        assertTrue(r.body(), r.body().contains(GREETING));
        // For the same envelope, the body must equal the request handler's reply exactly, which
        // works because both use the fixed default MIME boundary.
        assertEquals(post(request, "/disp", greet).body(), r.body());
    }

    @Test
    public void diagnosticHandlerGivesVersionTemplateRootAndParserClasses() throws Exception
    {
        String page = post(diagnostic, "/", envelope("")).body();
        assertTrue(page, page.contains("Content-Type: text/html; charset=utf-8\r\n\r\n<html>"));
        // The expected class names come from the JAXP factories found in this JVM, so the check
        // follows whatever implementations are on the class path.
        for (String s : new String[] { "<b>version</b></td><td width=\"60%\">0.", "<b>template</b></td><td width=\"60%\">templates<",
            SAXParserFactory.newInstance().getClass().getName(), TransformerFactory.newInstance().getClass().getName(),
            TransformerFactory.newInstance().newTransformer().getClass().getName() })
            assertTrue(s + " in " + page, page.contains(s));
    }

    @Test
    public void validationHandlerPassesAPreparedCpstargetAndRejectsAChangedOne() throws Exception
    {
        // Sending the prepared value unchanged gives 200, while replacing the path inside it gives
        // 500 with CAFExtRuntimeException.
        String prepared = Validator.prepare("cpstarget", "/p2pd/servlet");
        assertEquals(200, post(validation, "/", envelope("", "cpstarget", prepared)).statusCode());
        HttpResponse<String> r = post(validation, "/", envelope("", "cpstarget", prepared.replace("/p2pd/servlet", "/evil")));
        assertEquals(500, r.statusCode());
        assertTrue(r.body(), r.body().contains("CAFExtRuntimeException"));
    }

    @Test
    public void validationHandlerReadsTheEnvelopeOfItsRequestRootName() throws Exception
    {
        // A separate host configured with request_root_name=rq must still reject the changed value
        // in the same envelope.
        int port = start("com.norbevia.xts.baltic.validation.XTSValidationHandler", "request_root_name", "rq");
        String changed = Validator.prepare("cpstarget", "/p2pd/servlet").replace("/p2pd/servlet", "/evil");
        HttpResponse<String> r = post(port, "/", envelope("", "cpstarget", changed));
        assertTrue(r.body(), r.body().contains("CAFExtRuntimeException"));
    }

    @Test
    public void failingMorphletOrUnknownOperationGivesABusFault() throws Exception
    {
        HttpResponse<String> r = post(request, "/disp", envelope("<d:fail xmlns:d='urn:xts-disp'/>"));
        assertEquals(500, r.statusCode());
        Document doc = xml(r);
        String fault = "/SOAP-ENV:Envelope/SOAP-ENV:Body/SOAP-ENV:Fault/";
        assertEquals("nodeoperation.mandatoryfailed", doc.valueOf(fault + "faultcode"));
        assertEquals("error", doc.valueOf(fault + "detail/*[local-name()='exception']/severity"));
        assertEquals("XTS-NOP", doc.valueOf(fault + "detail/*[local-name()='exception']/errorCode"));
        // The faultstring is XTS-NOP with a four-digit number, then the message, and the same text
        // is repeated as the detail's messageString.
        assertTrue(doc.valueOf(fault + "faultstring"), doc.valueOf(fault + "faultstring").matches("XTS-NOP-\\d{4} The selection .* found no node, .*"));
        assertEquals(doc.valueOf(fault + "faultstring"), doc.valueOf(fault + "detail/*/*[local-name()='message']/messageString"));
        // The fault keeps the request's hdrSession, shown by the form field who=Ada.
        assertEquals("Ada", doc.valueOf("//hdrSession/formFieldVars/item[name='who']/value"));

        doc = xml(post(request, "/disp", envelope("<d:nosuch xmlns:d='urn:xts-disp'/>")));
        // For an unknown operation, the faultstring names the operation, its namespace and the
        // path it was posted to.
        assertTrue(doc.valueOf(fault + "faultstring"), doc.valueOf(fault + "faultstring").contains("operation nosuch in namespace urn:xts-disp is not valid for the path /disp."));
    }
}
