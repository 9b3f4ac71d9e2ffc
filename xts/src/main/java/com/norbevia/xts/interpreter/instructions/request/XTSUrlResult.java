package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.XTSSource;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.output.XTSOutputSpecUtils;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.SizeLimitedInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.HeadMethod;

/**
 * Result class for processing HTTP Protocol.
 * This implements IXTSOutputableInstructionResult interface.
 */
public class XTSUrlResult implements IXTSOutputableInstructionResult
{
    // ====  constants ==== 
    private static final String XML_BASE_CONTENT_TYPE = "text/xml; charset=utf-8";
    private static final String ATT_VL_PARAM_STATUSCODE = "statusCode";
    private static final String ATT_VL_PARAM_STATUSTEXT = "statusText";
    private static final String ATT_VL_PARAM_HTTPVERSION = "httpVersion"; 

    // ====  private members ====
    private HttpMethod m_connMethod = null;
    private InputStream m_stream = null;
    private ContentType m_contentType = null;
    private int m_statusCode = 0;

    /**
     * Ctor for Result class for processing HTTP Protocol.
     * 
     * @param env - XTSEnvironment to use for this processing.
     * @param connMethod - HttpMethod - the result of the HTTP request.
     * @param sizeLimitValue - Size limit to enforce
     * @throws XTSInstructionException if result is HTTP error.
     */
    public XTSUrlResult(XTSEnvironment env, HttpMethod connMethod, long sizeLimitValue) throws XTSInstructionException
    {
        m_connMethod = connMethod;
        String contentType = null;

        try
        {
            m_statusCode = connMethod.getStatusCode();
       
            // Any status of 400 or above ends construction. The body and headers are captured, the
            // connection is released, and an XTSHttpResponseException is thrown, so no usable
            // result object is returned.
            if (m_statusCode >= 400)
            {
                // The trace message is built only when this trace channel is enabled, so
                // successful calls do not pay for the string building.
                if (XTSTraceLoggerManager.getInstance().isEnabled[2][0])
		        {
		            StringBuffer msg = new StringBuffer();
		            msg.append("URL request ... ").append(connMethod.getURI()).append("  \n");
		            msg.append("URL response status = ").append(m_statusCode).append(" - ").append(connMethod.getStatusText()).append("\n");

		            IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(2, 0);
		            if (logger != null)
		            {
		                logger.log(env, 8, msg.toString(), null, null);
		            }
		        }

       			String responseMessage = connMethod.getStatusText();
        
                m_stream = m_connMethod.getResponseBodyAsStream();
                // The map is keyed by header name, so a header that appears more than once keeps
                // only its last value.
                Map responseHeaders = new HashMap();
                
                Header[] headers = m_connMethod.getResponseHeaders();
                for (int i = 0; i < headers.length; i++)
                {
                    String key = headers[i].getName();
                    String keyValue = headers[i].getValue();

                    responseHeaders.put(key, keyValue);
                }
                                
                // The whole error body must be read into memory here because release() below
                // closes the stream. Bytes are turned into text with the platform default charset.
                StringBuffer payLoad  = new StringBuffer();
                if (m_stream != null)
                {
                    ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int bytesRead = m_stream.read(buf, 0, buf.length);
                    while (bytesRead != -1)
                    {
                        bodyBytes.write(buf, 0, bytesRead);
                        bytesRead = m_stream.read(buf, 0, buf.length);
                    }
                    payLoad.append(bodyBytes.toString());
                }

                contentType = getContentType(m_connMethod);
        
                if (contentType != null)
                {
                    m_contentType = new ContentType(contentType);
                }
                
                // The exception only treats the payload as XML when the base type is exactly
                // text/xml. A null or different Content-Type leaves the payload as plain text.
                boolean parseResponseBody = (m_contentType != null && m_contentType.getBaseType().equals("text/xml"))? true : false;
                
                // release connection resources before reporting the error
                release();
                
                throw new XTSHttpResponseException("protocol.url.httpresponseerror", m_statusCode, responseMessage, payLoad.toString(), parseResponseBody, responseHeaders); 
            }
        
            if (XTSTraceLoggerManager.getInstance().isEnabled[3][0])
            {
	            StringBuffer msg = new StringBuffer();
	            msg.append("URL request ... ").append(connMethod.getURI()).append("  \n");
	            msg.append("URL response status = ").append(m_statusCode).append(" - ").append(connMethod.getStatusText()).append("\n");

	            IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
	            
	            if (logger != null)
	            {
	                logger.log(env, 8, msg.toString(), null, null);
	            }
            }          
            
            contentType = getContentType(m_connMethod);
            
            if (contentType != null)
            {
                m_contentType = new ContentType(contentType);
            }
            
            m_stream = m_connMethod.getResponseBodyAsStream();

            // Without this, a reply with no body, such as 204 No Content or a HEAD request, would
            // leave m_stream null. Other results below 400 keep whatever getResponseBodyAsStream
            // returned.
            if (m_stream == null && (m_statusCode > 200 || 
            		(m_statusCode == 200 && m_connMethod instanceof HeadMethod)))
            {
                // Only for additional success codes (i.e. everything other than 200)
                // and successful 200 HEAD requests we provide a default empty stream.
                byte[] buf = new byte[0];
                m_stream = new ByteArrayInputStream(buf);   
            }

            m_stream = new BufferedInputStream(m_stream);
            
            // The declared length allows an early rejection before any body is read. For example,
            // with a limit of 1000 and a Content-Length of 1500, the constructor throws at once. A
            // missing or unparsable length, including one too large for an int, stays -1 and
            // passes this check.
            String contentLengthText = getHeaderValue(m_connMethod, "Content-Length");
            int contentLength = -1;
            
            if (contentLengthText != null)
            {
            	try
            	{
                   contentLength = Integer.parseInt(contentLengthText);
            	} 
            	catch (NumberFormatException e)
            	{
            		contentLength = -1;
            	}
            }
            
            // A limit of zero or less disables both the early check and the wrapping stream.
            if (sizeLimitValue > 0)
            {          
               if (contentLength > sizeLimitValue)
               {
                   releaseQuietly();
            	   throw new XTSInstructionException("util.streamsizelimit");
               }
            
               // The wrapper also covers replies whose Content-Length was missing or understated,
               // so the limit is applied to the bytes actually read.
               m_stream = new SizeLimitedInputStream(m_stream, sizeLimitValue);
            }
        }
        catch (ParseException e)
        {
            // contentType holds the last value passed to new ContentType, so the error names the
            // header that failed to parse.
            Object[] args = {contentType};
            releaseQuietly();
            throw new XTSInstructionException("protocol.invalidcontenttype", args, e);
        }
        catch (IOException e)
        {
            releaseQuietly();
            throw new XTSInstructionException("protocol.ioexception", e);
        }
    }

    /**
     * Get the result of the processing as XTSSource. 
     *  
     * @return XTSSource a stream reference object to get the service reply message
     * @throws XTSInstructionException
     */
    public XTSSource getResult() throws XTSInstructionException
    {
        // The source wraps whatever m_stream currently is. After writeCopyTo this is the in-memory
        // copy, and after release() it is null.
        return new XTSSource(m_stream);
    }

    /**
     * Release/cleanup the previously aquired resourses during processing. 
     *  
     * @throws XTSInstructionException
     */
    public void release() throws XTSInstructionException
    {
        // The connection is released on every call. The stream is closed only once, because it is
        // set to null afterwards. The constructor's error path calls this too.
        m_connMethod.releaseConnection();
        
        try 
        {
            if (m_stream != null)
            {
                m_stream.close();
                m_stream = null;
           }
        }
        catch (IOException e)     
        {
            throw new XTSInstructionException("protocol.ioexception", e);            
        }
    }

    /**
     * Write a copy of the original content to the output stream. The result of many operations 
     * can only be read once. Therefore to make a copy this operation should be called. 
     * 
     * @param out - OutputStream to write the copy to
     * @throws XTSInstructionException
     */
    public void writeCopyTo(OutputStream out) throws XTSInstructionException
    {
        // The reply stream can be read only once, so it is drained into memory, written to out,
        // and then replaced by a stream over the same bytes. The full reply is held in memory
        // while this runs.
        ByteArrayIOStream bio = null;

        try
        {
            bio = new ByteArrayIOStream();           
            byte[] buf = new byte[4096];

            int bytesRead = m_stream.read(buf, 0, buf.length);

            while (bytesRead != -1)
            {
                bio.write(buf, 0, bytesRead);
                bytesRead = m_stream.read(buf, 0, buf.length);
            }

            bio.writeTo(out);

            // swap m_stream
            m_stream = bio.convert();
        }
        catch (Exception e)
        {
            // On failure, the bytes read so far become the new m_stream, so data already taken
            // from the original stream is not lost to later readers.
            if (bio != null)
            {
                m_stream = bio.convert();
            }

            String[] args = {this.getClass().getName()};
            throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);
        }
    }


    /**
     * Release resources while another error is being reported.
     */
    private void releaseQuietly()
    {
        try
        {
            release();
        }
        catch (XTSInstructionException e)
        {
            // the original error is reported instead
        }
    }

    /**
     * Tells caller if MIME multipart/attachments is supported. this value will
     * be used to determine what options to allow in <protocolheader>.
     * 
     * Default is not supported therefore we return false.
     */
    public boolean attachmentsSupported()
    {
        return false;
    }

    /**
     * Get the options (bitmap) acceptable by this subclass of IXTSOutputableInstructionResult. 
     * 
     * @return int
     */
    public int getSupportedOptionsBitMap()
    {
        // Default to non-MIME + Status Header + Protocol Header. 
        return 7;
    }

    /**
     * Flag to indicate if status headers are supported.
     */
    public boolean statusHeaderSupported()
    {
        return true;
    }

    /**
     * Flag to indicate if protocolheader headers are supported.
     */
    public boolean protocolHeaderSupported()
    {
        return true;
    }
    
    /**
     * Get the attachments form the service response message. 
     * 
     * @return InputStream 
     * @throws XTSInstructionException
     */
    public InputStream getAttachmentInputStream() throws XTSInstructionException
    {
        // We simply do not have any attachments with this protocol.
        return null;
    }

    /**
     * Get the status headers. 
     * 
     * @return InternetHeaders - return the status headers. 
     * @throws XTSInstructionException
     */
    public InternetHeaders getStatusHeaders() throws XTSInstructionException
    {
        InternetHeaders iHdrs = new InternetHeaders();

        // m_connMethod is assigned in the constructor, so it is null here only if the constructor
        // was given null.
        if (m_connMethod != null)
        {
            iHdrs.addHeader(ATT_VL_PARAM_STATUSCODE, Integer.toString(m_statusCode));
            iHdrs.addHeader(ATT_VL_PARAM_STATUSTEXT, m_connMethod.getStatusText());
            
            // The HTTP version is added only when a status line is available. Status code and
            // status text are always present.
            StatusLine stat = m_connMethod.getStatusLine();
            if (stat != null)
            {
                iHdrs.addHeader(ATT_VL_PARAM_HTTPVERSION, stat.getHttpVersion());
            }
        }

        return iHdrs;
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
        Header[] headers = m_connMethod.getResponseHeaders();

        for (int i = 0; i < headers.length; i++)
        {
            String key = headers[i].getName();
            String keyValue = headers[i].getValue();

            // Headers that XTSOutputSpecUtils.isMimeHeader accepts are left out, so only
            // protocol-level headers are returned.
            if (key != null && !XTSOutputSpecUtils.isMimeHeader(key))
            {
                iHdrs.addHeader(key, keyValue);
            }
        }

        return iHdrs;
    }

    /**
     * Get the default mime type of the reply. This is the mimetype that is returned
     * if the user did not specify a mimetype when writing the output to a file.
     * It is typically derived from the service result's Content-Type header.
     *
     * @return ContentType
     * @throws XTSInstructionException
     */
    public ContentType getDefaultMimeType() throws XTSInstructionException
    {                   
        // This is the Content-Type from the HTTP response header.
        if (m_contentType == null)
        {
            try
            {
                // No Content-Type was given therefore default to XML in UTF-8.
                m_contentType = new ContentType(XML_BASE_CONTENT_TYPE);
            }
            catch (ParseException e)
            {
                Object[] args = {XML_BASE_CONTENT_TYPE};
                throw new XTSInstructionException("protocol.invalidcontenttype", args, e);
            }   
        }
        
        return m_contentType;
    }
    
    /**
     * Get the header value given the name.
     * 
     * @param connMethod - This connection to get the header value from.
     * @param headerName - This name of the header value to fetch.
     * 
     * @return String - The value of the header. If the headerName does not exist
     * then null is returned.
     */
    private String getHeaderValue(HttpMethod connMethod, String headerName)
    {
        Header header = connMethod.getResponseHeader(headerName);

        if (header == null)
        {
            return null;
        }
        else
        {
            // The value is trimmed, so a Content-Length of " 42 " still parses in the constructor.
            return header.getValue().trim();
        }        
    }
    
    /**
     * Get the Content-Type header value. When the header parses into more than one
     * element, it is rebuilt from the first element and its parameters.
     * 
     * @param connMethod - This connection to get the Content-Type header value from.
     * 
     * @return String - The value of the Content-Type. If the Content-Type does not exist
     * then null is returned.
     */  
    private String getContentType(HttpMethod connMethod)
    {
        // A value that parses into one element is returned unchanged. Only a value with several
        // comma-separated elements is rebuilt. For example, "text/xml; charset=utf-8, text/plain"
        // becomes "text/xml;charset=utf-8", keeping only the first element.
        String contentType = getHeaderValue(connMethod, "Content-Type");

        // Parameters without a value are written back by name only.
        try
        {
            HeaderElement[] values = HeaderElement.parse(contentType); 

            if (values != null && values.length > 1)
            {
                NameValuePair[] parameters = values[0].getParameters();
                StringBuffer parsedContentType = new StringBuffer();
    
                parsedContentType.append(values[0].getName());
                
                for (int i = 0; i < parameters.length; i++)
                {
                    // Parameters are joined with ";" and no spaces. Their order is the order in
                    // which they were parsed.
                    parsedContentType.append(";").append(parameters[i].getName());

                    String paramValue = parameters[i].getValue(); 
                    if (paramValue != null)
                    {
                        parsedContentType.append("=").append(paramValue);
                    }
                }
    
               return parsedContentType.toString();
            }
        }
        catch (HttpException e)
        {
            // fall back to the raw header value
        }

        return contentType;
    }     
}
