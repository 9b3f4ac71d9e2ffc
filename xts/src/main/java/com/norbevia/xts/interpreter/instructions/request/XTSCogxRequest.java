/*
 * Parses the request body as XML, checks that its root is the cogx envelope in the cogx namespace,
 * and sends the routing and command children over a CogXConnection built from the target attribute
 * and the host, port and encoding parameters. execute reads the body with a pooled SAXReader,
 * validates the root, creates the connection and calls sendRequest to encode, connect and write,
 * then returns an XTSCogxResult that reads the reply. initialize only stores the identifier, which
 * isInitialized tests. main runs one fixed request against a target given on the command line and
 * prints the reply.
 */
package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.CogXConnection;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * XTSCogxRequest instructions are used to make requests to cogx targets,
 * processing parameters and returning results.
 */
public final class XTSCogxRequest extends AXTSInstruction implements IXTSRequestInstruction {
    /**
     * Keys looked up in instParams and passed to CogXConnection.
     */
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String ENCODING = "encoding";
    public static final String COGX_NAMESPACE_URI = "http://developer.norbevia.com/schemas/cogx/"; //$NON-NLS-1$
    public static final String COGX_NAMESPACE_PREFIX = "cogx"; //$NON-NLS-1$
    public static final String COGX_ENVELOPE = "envelope"; //$NON-NLS-1$
    public static final String COGX_ATTRIB_ENCODING = "encoding"; //$NON-NLS-1$
    public static final String COGX_ROUTING = "routing"; //$NON-NLS-1$
    public static final String COGX_COMMAND = "command"; //$NON-NLS-1$
    public static final String COGX_RESULT = "result"; //$NON-NLS-1$
    /**
     * Matching uses the local name and namespace URI, so the prefix used in a request document
     * does not matter.
     */
    public static final Namespace COGX_NAMESPACE = new Namespace(COGX_NAMESPACE_PREFIX,COGX_NAMESPACE_URI);
    public static final QName COGX_ENVELOPE_QNAME = new QName(COGX_ENVELOPE, COGX_NAMESPACE);
    private static final QName COGX_ROUTING_QNAME = new QName(COGX_ROUTING, COGX_NAMESPACE);
    private static final QName COGX_COMMAND_QNAME = new QName(COGX_COMMAND, COGX_NAMESPACE);
    /**
     * Stays null until initialize runs, which is what isInitialized checks.
     */
    private String              m_sIdentifier           = null;

    /**
     * Returns the identifier for the request type.
     * 
     * @return the identifier set at initialization
     */
    public String getIdentifier() {
        return m_sIdentifier;
    }

    /**
     * Initializes the instruction.
     */
    public void initialize(XTSEnvironment env, String identifier, Map instAtts, Map instParams)
                                                                                                throws XTSInstructionException {
        // The attribute and parameter maps are not kept; execute reads them fresh on every call.
        m_sIdentifier = identifier;
    }

    /**
     * Terminates the instruction.
     */
    public void terminate() throws XTSInstructionException {
    // nothing to do here
    }

    /**
     * Returns whether or not the instruction is initialized.
     * 
     * @return <code>true</code> if the instruction is initialized, <code>false</code> if not.
     */
    public boolean isInitialized() {
        return (m_sIdentifier != null);
    }

    /**
     * Executes the request.
     */
    public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts, Map instParams, Reader body)
                                                                                                       throws XTSInstructionException {
        // the target attribute must be passed in
        //
        String target = (String) instAtts.get("target");
        // An empty target is rejected the same way as a missing one.
        if ((target == null) || (target.length() == 0)) {
            throw new XTSInstructionException("protocol.missingtarget");
        }

        // get cogx request document element
        //
        Element request_elem;
        XTSSAXReaderPool pool = null;
        AXTSPoolObject reader = null;
        try {
            pool = XTSSAXReaderPool.getInstance();
            reader = pool.acquire();
        } catch (XTSException e) {
            // A failure to get a pooled reader is reported as an invalid request document.
            throw new XTSInstructionException("request.invalidrequestdocument", e);
        }
        try {      
            // The finally returns the reader to the pool whether or not parsing succeeds; pool is
            // non-null here because acquire already succeeded.
            request_elem = ((SAXReader) reader.get()).read(new InputSource(body)).getRootElement();
        } catch (DocumentException e) {
            throw new XTSInstructionException("request.invalidrequestdocument", e);
        } finally {
            pool.put(reader);
        }

        // For example, an envelope root with the cogx URI as its default namespace passes, as does
        // cogx:envelope bound to that URI, but an envelope root with no namespace fails.
        if (!request_elem.getName().equals(COGX_ENVELOPE_QNAME.getName())
            || !request_elem.getNamespaceURI().equals(COGX_ENVELOPE_QNAME.getNamespaceURI())) {
            Object[] args = { COGX_ENVELOPE_QNAME.getQualifiedName() };
            throw new XTSInstructionException("request.requestdocumentelementmissing", args);
        }

        // The three values go to CogXConnection unchanged; a target it cannot parse raises
        // request.targetparseerror.
        String sHost = UXTSInstructionUtils.getParameter(HOST, instParams);
        String sPort = UXTSInstructionUtils.getParameter(PORT, instParams);
        String sEncoding = UXTSInstructionUtils.getParameter(ENCODING, instParams);

        CogXConnection conn = null;
        try {
            conn = new CogXConnection(target, sHost, sPort, sEncoding);
        } catch (MalformedURLException e) {
            Object[] args = { target };
            throw new XTSInstructionException("request.targetparseerror", args, e);
        }

        // send the request
        //
        sendRequest(env, conn, request_elem);

        // The reply is read through the same connection; baseDebugDir is passed on as found,
        // possibly null.
        return new XTSCogxResult(env, conn, (String) instAtts.get("baseDebugDir"));
    }

    /**
     * Both elements are checked and encoded before connect(), so a malformed document or an
     * unknown encoding never opens a connection.
     */
    private void sendRequest(XTSEnvironment env, CogXConnection conn, Element cogx_elem) throws XTSInstructionException {
        // get the 'routing' element from cogx document
        //
        Element routing_elem = cogx_elem.element(COGX_ROUTING_QNAME);
        if (routing_elem == null) {
            Object args[] = { COGX_ROUTING_QNAME.getQualifiedName() };
            throw new XTSInstructionException("request.malformed", args);
        }

        // get the 'command' element from cogx document
        //
        Element command_elem = cogx_elem.element(COGX_COMMAND_QNAME);
        if (command_elem == null) {
            Object args[] = { COGX_COMMAND_QNAME.getQualifiedName() };
            throw new XTSInstructionException("request.malformed", args);
        }

        byte[] routingArr = null;
        byte[] commandArr = null;

        try {
            // convert to encoded bytes
            //
            routingArr = routing_elem.asXML().getBytes(conn.getEncoding());
            commandArr = command_elem.asXML().getBytes(conn.getEncoding());
        } catch (Exception ex) {
            // traditional character encoding may fail
            Object[] args = { ex.getMessage() };
            throw new XTSInstructionException("request.serialize", args);
        }


        // establish connection
        try {
            conn.connect();
        } catch (IOException io) {
            Object args[] = { conn.getTarget(), conn.getHost(), conn.getPortString() };
            throw new XTSInstructionException("request.connecterror", args);
        }

        // send message
        try {
            // Routing and command go as two separate byte arrays; CogXConnection decides how they
            // are framed on the wire.
            conn.write(routingArr, commandArr);
        } catch (IOException io) {
            Object args[] = { conn.getTarget(), conn.getHost(), conn.getPortString() };
            throw new XTSInstructionException("request.sendcommanderror", args, io);
        }
    }

    /**
     * Command-line check that takes one target, sends a fixed envelope to it and prints the result
     * in chunks of up to 4096 characters. Host, port and encoding come from the system properties
     * name.host, name.port and name.encoding (for example -Dupfront.port=8030), over the defaults.
     */
    static public void main(String args[]) {

        // Exactly one argument, the target, is accepted.
        if (args.length != 1) {
            System.out.println("Usage: " + XTSCogxRequest.class.getName() + " target");
            System.exit(0);
        }

        IXTSRequestInstruction inst = new XTSCogxRequest();

        String routing = "<routing><apiversion>2.0</apiversion><dispatcher did=\"\"><server sid=\"\"></server></dispatcher><target/></routing>";
        String command = "<command><apiversion>3.0</apiversion><sender component=\"Upfront\" msgversion=\"1.1\" version=\"7.0 Build 182 - Not for Resale\"/><messageattribute><ticket>XXX</ticket><locale>en-us</locale><utcoffset>0</utcoffset><language>en</language><theme>standard70</theme></messageattribute><message><actionnotify xmlns=\"http://developer.norbevia.com/schemas/upfront/\"><DescribeProviderNewsItem><id>0A421E6D92A0C6AD00E8BFAEF8208004</id><contentname/></DescribeProviderNewsItem></actionnotify></message></command>";
        // The envelope uses the cogx namespace as its default, so the root check in execute
        // passes.
        String body = "<envelope xmlns=\"http://developer.norbevia.com/schemas/cogx/\">" + routing + command + "</envelope>";
        IXTSInstructionResult result = null;
        XTSEnvironment env = new XTSEnvironment("TEST");
        env.setLocale(Locale.getDefault());
        Map instAtts = new HashMap();
        instAtts.put("target", args[0]);
        Map instParams = new HashMap();
        try {
            // Configuration and properties are initialized before execute, with the properties
            // built from the JVM system properties.
            XTSConfigManager.getInstance().initialize(null);
            PropertiesManager.getInstance().initialize(null, System.getProperties());
            System.out.println("\nSending request to: " + args[0]);
            result = inst.execute(env, instAtts, instParams, new StringReader(body));
            System.out.println("Result:");
            Reader resultReader = result.getResult().getReader();
            char[] buf = new char[4096];
            int i = 0;
            try {
                // Each chunk of up to 4096 characters is printed on its own line, so long output
                // may be split mid-line.
                i = resultReader.read(buf, 0, 4096);
                while (i != -1) {
                    System.out.println(new String(buf, 0, i));
                    i = resultReader.read(buf, 0, 4096);
                }
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // result is still null if execute failed, and then only the environment is cleaned up.
            if (result != null) {
                try {
                    result.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            env.cleanup();
        }
    }
}
