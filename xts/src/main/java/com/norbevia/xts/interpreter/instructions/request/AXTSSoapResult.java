/*
 * Parses a SOAP response stream into an envelope Reader and, for MIME multipart responses, a
 * stream over the attachment parts that follow the envelope. A subclass calls process with the
 * response stream and its content type, and implements disconnect to drop the underlying
 * connection. process isolates the envelope bytes and hands them to SOAPSAXContentHandler. It
 * keeps the connection open (m_bConnected) only when attachments follow and no fault was found,
 * and throws XTSSoapFaultException on a fault. release later disconnects and closes whatever is
 * still held; writeCopyTo drains the envelope and rebuilds it so getResult still works afterwards.
 */
package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.XTSSource;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.MultipartMimeInputStream;
import com.norbevia.xts.util.message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;

public abstract class AXTSSoapResult implements IXTSOutputableInstructionResult
{
    private static final String MULTIPART = "multipart";
    private static final String BOUNDARY = "boundary";
    private static final int BUFFER_SIZE = 4096;
    private static final String XML_BASE_CONTENT_TYPE = "text/xml; charset=utf-8";

    /**
     * Built lazily by getDefaultMimeType and then reused, so the fixed XML type is parsed at most
     * once per instance.
     */
    private ContentType m_contentType = null;
    /**
     * Set by process to the parsed envelope and replaced by writeCopyTo after it drains the old
     * reader; release closes it and sets it back to null.
     */
    private Reader m_soapEnvReader = null;
    /**
     * Stays null unless a multipart response has parts after the envelope; process then wraps it
     * in a MultipartMimeInputStream.
     */
    private InputStream m_soapAttIn = null;
    /**
     * True only while the attachment stream is held open, so release disconnects only in that
     * case; every other outcome of process has already called disconnect.
     */
    private boolean m_bConnected = false;

    
    /**
     * A null contentType skips parsing and the whole stream is read as the envelope. On any
     * failure the stream is closed and disconnect is called before throwing, so callers have
     * nothing to clean up.
     */
    protected void process(XTSEnvironment env, boolean includeEnvelope, InputStream in, String contentType)
        throws XTSInstructionException, XTSSoapFaultException
	{        
        ContentType ct = null;
        if(contentType != null)
        {
            try
            {
                ct = new ContentType(contentType);
            }
            catch (ParseException e)
            {
                closeQuietly(in);
                disconnect();
                Object[] args = { contentType };
                throw new XTSInstructionException("soap.invalidcontenttype",
                                                  args, e);
            }
        }
        
        InputStream soapEnvIn = null;

        try
        {
            // handle MIME Multipart soap envelope.
            if (ct != null && ct.getPrimaryType().equalsIgnoreCase(MULTIPART))
            {
                // For a boundary parameter of abc, the opening delimiter line is --abc and the
                // closing one is --abc--.
                String boundary = ct.getParameter(BOUNDARY);
                String boundary_start = "--" + boundary;
                String boundary_end = boundary_start + "--";
                
                // read the mime boundary, and check if this response contains
                // attchements
                String line = message.getFirstNonWhiteSpaceLine(in);
                if (line == null)
                {
                    throw new XTSInstructionException("soap.endofstream");                    
                }
                
                // The first non-blank line must be the opening delimiter itself; a part preamble
                // or any other text is rejected.
                if (!line.equals(boundary_start))
                {
                    throw new XTSInstructionException("soap.invalidboundary");
                }                
                // read the mime multipart header.
                InternetHeaders hd = null;
                try
                {
                    hd = new InternetHeaders(in);
                }
                catch (MessagingException e)
                {
                    throw new XTSInstructionException("soap.invalidmimeheaders",e);
                }

                // The envelope part's own Content-Length header decides how its body is read: an
                // exact byte count, or a line scan up to the next boundary.
                String bodySize = hd.getHeader("Content-Length", null);
                
                byte[] buf = null;                                    
                if (bodySize != null)
                {                
                    // create a new input stream containing the soap envelope.
                    int size = Integer.parseInt(bodySize);
                    if (size < 0)
                    {
                        throw new XTSInstructionException("soap.invalidmimeheaders");
                    }
                    // The initial capacity is capped, so a declared length of 100000 starts with
                    // 4096 bytes and grows only as data actually arrives.
                    ByteArrayOutputStream envBytes = new ByteArrayOutputStream(Math.min(size, BUFFER_SIZE));
                    buf = new byte[BUFFER_SIZE];
                    int offset = 0;
                    while (offset < size)
                    {
                        // Never reads past the declared length: with size 5000 the first read asks
                        // for up to 4096 bytes and the next for up to 904.
                        int count = in.read(buf, 0, Math.min(buf.length, size - offset));
                        // A stream that ends early stops the copy, and the envelope keeps only the
                        // bytes read so far.
                        if (count == -1)
                        {
                            break;
                        }
                        envBytes.write(buf, 0, count);
                        offset += count;
                    }
                    soapEnvIn = new ByteArrayInputStream(envBytes.toByteArray());
                    
                    // skip ahead to the next boundary.
                    do 
                    {
                        // Discards the rest of the part, such as the line break before the
                        // delimiter, until either boundary appears; trimming lets the comparison
                        // ignore line-ending characters.
                        buf = message.readLine(in);
                        if (buf == null)
                        {
                            throw new XTSInstructionException("soap.endofstream");                                                    
                        }

//                      trim the end of line characters.
                        line = new String(buf,"UTF-8");
                        line = line.trim();
                    } while (!line.equals(boundary_start) && ! line.equals(boundary_end));
                }
                else
                {
                    // can not get the content length, just read line by line until
                    // finding a boundary.
                    ByteArrayIOStream out = new ByteArrayIOStream(BUFFER_SIZE);
                    while(true)
                    {
                        buf = message.readLine(in);
                        if (buf == null)
                        {
                            throw new XTSInstructionException("soap.endofstream");                                                                                
                        }

                        line = new String(buf,"UTF-8");
                        line = line.trim();
                        if (line.equals(boundary_start) ||  line.equals(boundary_end))
                        {
                            soapEnvIn = out.convert();
                            break;
                        }

                        out.write(buf);
                    }                    
                }
                                    
                // line now holds the delimiter that ended the envelope: the opening form means
                // more parts follow and the stream must stay open, the closing form means nothing
                // follows.
                if ( !line.equals(boundary_end))
                {
                    // the attachment are the rest of the input stream, set the
                    // input stream to the soap with attachments.
                    m_soapAttIn = in;               
                }
                else
                {
                    in.close();                    
                }
            }
            else if (ct != null && ct.getPrimaryType().equalsIgnoreCase("text") && ct.getSubType().equalsIgnoreCase("html"))
            {
                // An HTML response is an error; pass its content on in the exception
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Reads the whole HTML body into the exception message; the loop only exits
                // through the throw at end of stream.
                while (true)
                {
                    int b = in.read();
                    if (b == -1)
                    {
                        Exception e = new Exception(bos.toString());
                        throw new XTSInstructionException("soap.expectxmlresponse", e);
                    }
                    bos.write(b);
                }
            }
            else
            {
                 // Any other content type, or none, means the entire stream is the envelope and
                 // m_soapAttIn stays null.
                 soapEnvIn = in;                
            }
        }
        catch (XTSInstructionException e)
        {
            closeQuietly(in);
            disconnect();
            throw e;
        }
        catch (IOException e)
        {
            closeQuietly(in);
            disconnect();
            throw new XTSInstructionException("protocol.bibusrequestfailed",e);                                            
        }             
        
        
        SOAPSAXContentHandler soapParser = new SOAPSAXContentHandler(env,includeEnvelope, false);
        try
        {
            // Parsing failures still close the raw stream and disconnect, as in the extraction
            // step above.
            m_soapEnvReader = soapParser.processEnvelope(soapEnvIn);
        }
        catch (XTSInstructionException e)
        {
            closeQuietly(in);
            disconnect();
            throw e;
        }

        // A fault discards the attachments: the connection is dropped in the else branch below.
        if ((m_soapAttIn != null) && (!soapParser.hasSoapFault()))
        {   
            if (m_soapAttIn != null)
            {
                m_bConnected = true;
                try
                {
                    // ct is non-null here because m_soapAttIn is only set in the multipart branch;
                    // the same boundary is passed on so the wrapper can split the remaining parts.
                    m_soapAttIn = new MultipartMimeInputStream(m_soapAttIn,ct.getParameter(BOUNDARY),true);                    
                }
                catch (UnsupportedEncodingException e)
                {
                    String[] args = { "soap" };
                    throw new XTSInstructionException("protocol.unsupportedencodingexception",args,e);                                        
                }
                catch (IOException e)
                {
                    throw new XTSInstructionException("protocol.ioexception",e);                                        
                }
            }
            else
            {
                // streaming attachments.
                m_bConnected = true;                
            }
        }
        else
        {
            // Reached when there are no attachments or a fault was found; the envelope has already
            // been handed to the parser, so the connection is dropped now.
            disconnect();            
        }

        // If we get a soap fault raise an exception.
        if (soapParser.hasSoapFault())
        {
            Reader hdrReader = soapParser.getSoapHeader();
            // m_soapEnvReader stays assigned while the fault is thrown, so a later release still
            // closes it.
            throw new XTSSoapFaultException("request.soapfault", m_soapEnvReader,
                                            hdrReader, soapParser.getSoapVersion(),
                                            includeEnvelope
                                           );
        }        
	}
    
    
    /**
     * Called by process on every failure and whenever no attachment stream is kept, and by release
     * while attachments are still held.
     */
    protected abstract void disconnect();

    /**
     * Close errors are ignored so that the exception already being thrown is the one the caller
     * sees.
     */
    private static void closeQuietly(InputStream in)
    {
        try
        {
            if (in != null)
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            // the original failure is the one reported
        }
    }
    
    public XTSSource getResult() 
    {
        return new XTSSource(m_soapEnvReader);
    }

    /**
     * Each field is set to null after it is closed, so a repeated call does nothing more; if a
     * close throws, the fields not yet reached keep their values.
     */
    public void release() throws XTSInstructionException 
    {
        if (m_bConnected)
        {
        	disconnect();
        	m_bConnected = false;
        }
        
        try
        {                        
            if (m_soapEnvReader != null)
            {
                m_soapEnvReader.close();
                m_soapEnvReader = null;
            }
            
            if (m_soapAttIn != null)
            {
                m_soapAttIn.close();
                m_soapAttIn = null;                
            }
        }
        catch (IOException e)
        {
           throw new XTSInstructionException("protocol.ioexception",e);
        }
    }

    /**
     * Dump the input stream to the given output stream.
     */
    public void writeCopyTo(OutputStream out)
        throws XTSInstructionException
    {
        try
        {
            // Requires a successful process. The whole envelope is buffered in memory as UTF-8 and
            // copied to out, and the reader is rebuilt from the same bytes because reading it
            // consumed it.
            ByteArrayIOStream bio = new ByteArrayIOStream();
            Writer writer = new BufferedWriter(new OutputStreamWriter(bio, "UTF-8"));
    
            char[] buf = new char[BUFFER_SIZE];
            int bytesRead = m_soapEnvReader.read(buf, 0, buf.length);
            while (bytesRead != -1)
            {
                writer.write(buf, 0, bytesRead);
                bytesRead = m_soapEnvReader.read(buf, 0, buf.length);
            }
            writer.flush();

            bio.writeTo(out);

            // Need to resurrect the reader
            m_soapEnvReader = new BufferedReader(new InputStreamReader(bio.convert(), "UTF-8"));
        }
        catch (IOException e)
        {
            String[] args = { this.getClass().getName() };
            throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);
        }
    }

    // SOAP Instructions supports attachement
    public boolean attachmentsSupported()
       {
           return true;
       }
       
       public int getSupportedOptionsBitMap()
       {
           return 31;
       }

       public boolean statusHeaderSupported()
       {
           return false; // soap has no HTTP status
       }

       public boolean protocolHeaderSupported()
       {
           return true;
       }

       /**
        * Null when the response had no attachment parts or a fault was found, and null again after
        * release.
        */
       public InputStream getAttachmentInputStream() throws XTSInstructionException
       {
           return m_soapAttIn;
       }

       public InternetHeaders getStatusHeaders() throws XTSInstructionException
       {
           return null; // soap has no status headers
       }

       public abstract InternetHeaders getProtocolHeaders() throws XTSInstructionException;
       
       /**
        * The same cached ContentType instance is returned on every later call.
        */
       public ContentType getDefaultMimeType() throws XTSInstructionException
       {
           if(null == m_contentType)
           {
               try
               {
                   m_contentType = new ContentType(XML_BASE_CONTENT_TYPE);
               }
               catch(ParseException e)
               {
                   Object[] args = { XML_BASE_CONTENT_TYPE };
                   throw new XTSInstructionException("protocol.invalidcontenttype", args, e);
               }
           }
           return m_contentType;
       }    
}
