/*
 * Runs a local TCP peer that reads one frame per connection, a 4-byte marker followed by a
 * length-prefixed routing block and a length-prefixed command, and writes back the marker, the
 * same routing and a UTF-8 result. Tests build COGX calls aimed at the peer's port and check the
 * reply envelope, a failure carrying the peer's message and the encoding of the command. The last
 * test runs XTSCogxRequest.main in a child JVM whose system properties point at the same peer.
 */
package com.norbevia.xts.interpreter.instructions.request;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSTestSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** protocol="COGX" to a local peer speaking the "x002" framing; XTSCogxRequest.main from the command line. */
public class CogxRequestTest
{
    private static final String NS = "http://developer.norbevia.com/schemas/cogx/";
    private static ServerSocket peer;

    /** Answers each frame: routing back, and a result whose code is Failure when the command says "fail"; latin tells whether the command bytes read as ISO-8859-1 hold "crème". */
    @BeforeClass
    public static void start() throws Exception
    {
        XTSTestSupport.start();
        // Port 0 lets the system pick a free port; the peer listens on loopback only, with a
        // backlog of 5.
        peer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // The loop ends once stop closes the socket: accept throws, the catch swallows it, and
            // isClosed then ends the loop.
            while (!peer.isClosed())
            {
                try (Socket s = peer.accept())
                {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] marker = new byte[4];
                    in.readFully(marker);
                    // readInt reads a 4-byte big-endian length, matching the writeInt used for the
                    // reply.
                    byte[] routing = new byte[in.readInt()];
                    in.readFully(routing);
                    byte[] command = new byte[in.readInt()];
                    in.readFully(command);
                    String cmd = new String(command, StandardCharsets.UTF_8);
                    // Any command whose text contains "fail", such as a <fail/> element, gets
                    // resultcode Failure.
                    String code = cmd.contains("fail") ? "Failure" : "Success";
                    // got records the marker and whether the command, read as UTF-8, held a
                    // cogx:command tag; latin reads the same bytes as ISO-8859-1.
                    byte[] result = ("<cogx:result xmlns:cogx='" + NS + "'><cogx:standardresult resultcode='" + code + "'><cogx:message>peer says no</cogx:message>"
                        + "</cogx:standardresult><got marker='" + new String(marker, StandardCharsets.US_ASCII) + "'>" + cmd.contains("<cogx:command") + "</got><latin>" + new String(command, StandardCharsets.ISO_8859_1).contains("cr\u00e8me") + "</latin>"
                        + "<u:Standard_Result xmlns:u='http://developer.norbevia.com/schemas/upfront/' ResultCode='Success'/></cogx:result>").getBytes(StandardCharsets.UTF_8);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.write(marker);
                    out.writeInt(routing.length);
                    out.write(routing);
                    out.writeInt(result.length);
                    out.write(result);
                    out.flush();
                }
                catch (Exception e)
                {
                    // closed, or a broken frame: next connection
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        peer.close();
        XTSTestSupport.stop();
    }

    private static String call(String command) throws Exception
    {
        // Wraps the command in a cogx envelope routed to x; the encoding parameter is UTF-8 unless
        // a test replaces it.
        return "<call protocol='COGX' href='cogx://peer'><param name='host'>127.0.0.1</param><param name='port'>" + peer.getLocalPort()
            + "</param><param name='encoding'>UTF-8</param><body><cogx:envelope xmlns:cogx='" + NS + "'><cogx:routing><to>x</to></cogx:routing><cogx:command>"
            + command + "</cogx:command></cogx:envelope></body></call>";
    }

    @Test
    public void successResultComesInACogxEnvelopeWithTheRouting() throws Exception
    {
        String r = ReqCall.run(call("<ask/>")).valueOf("concat(name(/root/result/*), ' ', /root/result/*/*[local-name()='routing']/to, ' ', //got/@marker, ' ', //got)");
        // The expected "cogx:envelope x x002 true" means the reply root is a cogx envelope, the
        // routing to x came back, and the peer saw marker x002 and a cogx:command tag.
        assertEquals("cogx:envelope x x002 true", r);
    }

    @Test
    public void failingResultCodeFailsWithThePeersMessage() throws Exception
    {
        String f = ReqCall.fault(call("<fail/>"));
        assertTrue(f, f.contains("peer says no"));
    }

    @Test
    public void commandIsSentInTheConnectionsEncoding() throws Exception
    {
        // With windows-1252 the è is sent as a single byte, which reads back as è under
        // ISO-8859-1; under UTF-8 it would take two bytes and latin would be false.
        assertEquals("true", ReqCall.run(call("<say>cr\u00e8me</say>").replace(">UTF-8<", ">windows-1252<")).valueOf("//latin"));
    }

    @Test
    public void mainPrintsThePeersReply() throws Exception
    {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "-Dupfront.host=127.0.0.1", "-Dupfront.port=" + peer.getLocalPort(),
            XTSCogxRequest.class.getName(), "cogx://upfront").redirectErrorStream(true).start();
        // The child must end within 60 seconds, or the assertion fails before the output is read.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("Result:") && out.contains("<got marker=\"x002\">"));
    }
}
