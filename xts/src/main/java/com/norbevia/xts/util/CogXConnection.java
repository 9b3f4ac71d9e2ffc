/*
 * Sends one framed request to a bus endpoint over a plain TCP socket and reads back its framed
 * reply. The constructor resolves host, port and encoding from its arguments or from properties
 * keyed by the target name. connect must be called before write or read, which otherwise throw
 * "not connected". write sends a 4-byte marker followed by two length-prefixed XML sections,
 * routing then command. read expects the same layout back and stores the two sections for
 * getRouting and getResult, and disconnect closes the socket.
 */
package com.norbevia.xts.util;

import com.norbevia.xts.properties.PropertiesManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;

/****************
 * Class that encapsulates the properties and socket required to process a
 * requests via COGX
 ****************/
public final class CogXConnection
{
    private static final String PROPERTY_SUFFIX_HOST        = ".host";
    private static final String PROPERTY_SUFFIX_PORT        = ".port";
    private static final String PROPERTY_SUFFIX_ENCODING    = ".encoding";

    /**
     * Marker sent before every request and required at the start of every reply; read compares it
     * byte by byte.
     */
    private static final byte[] m_cogx_header = {'x', '0', '0', '2'};
    private static final String m_XML_START_HEADER =
                              "<?xml version=\"1.0\" encoding=\"";
    private static final String m_XML_END_HEADER = "\" standalone=\"yes\"?>";


    private static final String REQUEST_HREF_COGX = "cogx://";

    private String  m_hostName = null;
    private int     m_portNumber = 0;
    private boolean m_bConnected = false;
    /**
     * The constructor always replaces this with the given encoding or the one from properties, or
     * throws.
     */
    private String  m_sEncoding     = "UTF-8";
    private String  m_sCogxTarget = null;

    private byte[] m_routing;
    private byte[] m_result;

    private Socket m_socket;

    ///////////////
    // Constructor.
    //
    // Host, port and encoding that are not given are looked up in the
    // properties using the target name (the part after "cogx://").
    //
    // @param target   the cogx:// target of the request
    // @param host is the host where the request should be sent
    // @param port is the port where the request should be sent
    // @param encoding is the character encoding for the request.
    ///////////////
    public CogXConnection(String target,
                          String host, String port, String encoding)
           throws MalformedURLException
    {
        if (target == null)
            throw new NullPointerException("No target specified for Cogx request.");
        if (target.length() == 0)
            throw new MalformedURLException("Empty target specified. for Cogx request.");
        if (!target.startsWith(REQUEST_HREF_COGX))
            throw new MalformedURLException("Invalid target for Cogx request: " + target);

        m_sCogxTarget = target.substring(REQUEST_HREF_COGX.length());

        m_hostName = host;
        if (m_hostName == null)
        {
            m_hostName = PropertiesManager.getInstance().getProperty(m_sCogxTarget + PROPERTY_SUFFIX_HOST);
            if (m_hostName == null)
            {
                throw new MalformedURLException("Failed to retrieve host from properties file for target: " + target);
            }
        }

        // A given port string wins over the property; either way it must parse as an int or
        // MalformedURLException is thrown.
        if (port == null)
        {
            port = PropertiesManager.getInstance().getProperty(m_sCogxTarget + PROPERTY_SUFFIX_PORT);
            if (port == null)
            {
                throw new MalformedURLException("Failed to retrieve port number from properties file for target: " + target);
            }
            else
            {
                try
                {
                    m_portNumber = Integer.parseInt(port);
                }
                catch (NumberFormatException nfe)
                {
                    throw new MalformedURLException("Invalid port number in properties file for target: " + target);
                }
            }

        }
        else
        {
            try
            {
                m_portNumber = Integer.parseInt(port);
            }
            catch (NumberFormatException nfe)
            {
                throw new MalformedURLException("Invalid port number in properties file for target: " + target);
            }
        }

        m_sEncoding = encoding;
        if (m_sEncoding == null)
        {
            m_sEncoding = PropertiesManager.getInstance().getProperty(m_sCogxTarget + PROPERTY_SUFFIX_ENCODING);
            if (m_sEncoding == null)
            {
                throw new MalformedURLException("Failed to retrieve encoding from properties file for target: " + target);
            }
        }
    }

    //
    // connect to the bus
    //
    public void connect() throws IOException
    {
        m_socket = new Socket (m_hostName, m_portNumber);
        m_bConnected = true;
    }

    //
    // disconnect from the bus
    //
    public void disconnect()
    {
        // Close errors are ignored, so disconnect never throws.
        if (m_bConnected)
        {
            try
            {
                if(m_socket != null)
                    m_socket.close();
            }
            catch (IOException ioe) {}
        }
    }

    public void write(byte[] routing, byte[] command) throws IOException
    {
        if (m_bConnected)
        {
            // Frame layout: the 4 marker bytes, then for each section a 4-byte big-endian length
            // from writeInt followed by the section bytes; the length is taken after appendHeader,
            // so it counts any added XML declaration.
            DataOutputStream dos = new DataOutputStream(m_socket.getOutputStream());

            dos.write(m_cogx_header);

            routing = appendHeader(routing);
            dos.writeInt(routing.length);
            dos.write(routing);

            command = appendHeader(command);
            dos.writeInt(command.length);
            dos.write(command);

            dos.flush();
        }

        else
        {
            throw new IOException("not connected");
        }
    }

    public void read() throws IOException
    {
        if (m_bConnected)
        {
            // DataInputStream adds no buffering of its own, so reading the marker straight from
            // the socket stream and then the lengths through dis keeps the two in step.
            DataInputStream dis = new DataInputStream(m_socket.getInputStream());

            byte[] cogx_header = new byte[4];
            // If the stream ends before 4 bytes arrive, the unfilled slots stay zero and the
            // marker check below fails.
            read(cogx_header);

            if (headers_match(cogx_header, m_cogx_header))
            {
                // readInt throws EOFException if the stream ends inside the length; each section
                // is a length followed by that many bytes.
                int length = dis.readInt();
                m_routing = readBlock(length);

                length = dis.readInt();
                m_result = readBlock(length);
            }
            else
            {
                throw new IOException("response.malformed.missingmarker: "+m_cogx_header.toString());
            }

        }
        else
        {
            throw new IOException("not connected");
        }
    }

    public byte[] getRouting()
    {
      return m_routing;
    }

    public byte[] getResult()
    {
      return m_result;
    }

    public String getEncoding()
    {
      return m_sEncoding;
    }

    public String getHost()
    {
        return m_hostName;
    }

    public String getPortString()
    {
        return Integer.toString(m_portNumber);
    }

    public String getTarget()
    {
        return m_sCogxTarget;
    }

    private boolean headers_match(byte[] arr1, byte[] arr2)
    {

        int i = 0;

        // Arrays of different length never match; otherwise the loop stops at the first differing
        // byte.
        boolean equal = (arr1.length == arr2.length);

        while (i < arr1.length && equal)
        {
            equal = (arr1[i] == arr2[i]);

            i++;
        }

        return equal;
    }

    private void read(byte[] buffer) throws IOException
    {
        int length = buffer.length;
        int amount_read = 0;
        int bytes_read = 0;

        // Loops because one read may return fewer bytes than asked; it stops once the buffer is
        // full or read returns -1 at end of stream, without signalling the short read.
        while (amount_read < length && bytes_read >= 0)
        {
            bytes_read = m_socket.getInputStream().read(buffer, amount_read, length - amount_read);

            if (bytes_read >= 0)
            {
                amount_read = amount_read + bytes_read;
            }
        }

    }

    private byte[] readBlock(int length) throws IOException
    {
        if (length < 0)
        {
            throw new IOException("response.malformed.invalidlength: " + length);
        }

        // Reads in pieces of at most 8192 bytes; for a length of 20000, successive reads ask for
        // 8192, 8192 and then the 3616 still needed. A length of 0 skips the loop and returns an
        // empty array.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        InputStream in = m_socket.getInputStream();
        int remaining = length;

        while (remaining > 0)
        {
            int bytes_read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // Unlike the marker read, a section that ends early is an error.
            if (bytes_read < 0)
            {
                throw new IOException("response.malformed.truncated");
            }
            bos.write(chunk, 0, bytes_read);
            remaining -= bytes_read;
        }

        return bos.toByteArray();
    }

    private byte[] appendHeader(byte[] xml_section) throws IOException
    {
        byte[] result = xml_section;

        // The section is decoded with the connection's encoding and trimmed. If it does not start
        // with an XML declaration, one naming that encoding is put in front, so "<a/>" with UTF-8
        // becomes <?xml version="1.0" encoding="UTF-8" standalone="yes"?><a/>. Sections that
        // already have one are sent unchanged and untrimmed.
        if (!(new String(xml_section, getEncoding()).trim().startsWith("<?xml")))
        {
            result = new StringBuffer(new String(xml_section, getEncoding()).trim()).insert(0, m_XML_START_HEADER + getEncoding() + m_XML_END_HEADER).toString().getBytes(getEncoding());
        }

        return result;
    }
}
