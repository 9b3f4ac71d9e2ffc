package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.output.XTSOutputSpecUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.mail.internet.InternetHeaders;

/**
 * Result class for processing SOAP replies read from an HTTP connection.
 */
public final class XTSSoapResult extends AXTSSoapResult
{
    // ==== private fields of the class ====
    
    // HTTP protocol specific connection object
    private HttpURLConnection m_conn = null;


    /**
     * Reads the reply from the connection, falling back to the error stream.
     */
    public XTSSoapResult(XTSEnvironment env, HttpURLConnection conn, boolean includeEnvelope) throws XTSInstructionException, XTSSoapFaultException
    {
        m_conn = conn;

        InputStream in = null;

        // HttpURLConnection throws from getInputStream when the reply has an error status. The
        // reply body, such as a SOAP fault, can then only be read from the error stream.
        try 
        {
            in = m_conn.getInputStream();
        }
        catch (IOException e)
        {
            in = m_conn.getErrorStream();

            // There is no error stream when the server sent no body, so there is nothing to parse
            // and the original IOException is reported.
            if (in == null)
            {
                m_conn.disconnect();
                throw new XTSInstructionException("protocol.ioexception", e);
            }
        }

        String contentType = m_conn.getContentType();

        process(env, includeEnvelope, in, contentType);
    }

    /**
     * disconnect from the connection. 
     */
    protected void disconnect()
    {
        m_conn.disconnect();
    }

    /**
     * Get the protocol headers. 
     * 
     * @return InternetHeaders - the protocol headers. 
     * @throws XTSInstructionException
     */
    public InternetHeaders getProtocolHeaders() throws XTSInstructionException
    {
        InternetHeaders iHdrs = new InternetHeaders();

        // Get protocol specific headers (e.g. HTTP response headers). 
        int i = 0;

        // Index 0 holds the status line, whose key is null. The loop therefore ends only when both
        // key and value are null, not when the key alone is null.
        String key = m_conn.getHeaderFieldKey(i);
        String keyValue = m_conn.getHeaderField(i);

        while (key != null || keyValue != null)
        {
            if (key != null)
            {
                if (!XTSOutputSpecUtils.isMimeHeader(key))
                {
                    iHdrs.addHeader(key, keyValue);
                }
            }

            // The value and the key are always read with the same index.
            keyValue = m_conn.getHeaderField(++i);
            key = m_conn.getHeaderFieldKey(i);
        }

        return iHdrs;
    }
}
