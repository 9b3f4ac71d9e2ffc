/*
 * Reads the reply to a bus request from a ServerConnection and turns it into a SOAP envelope
 * reader, an optional SOAP header reader and, for multipart replies, a stream over the MIME parts
 * that follow. The constructor does all the parsing. It gets the stream and content type, splits
 * off the first MIME part of a multipart reply (by Content-Length, or by scanning to the next
 * boundary), rejects an HTML reply, optionally audit-logs the envelope, and then hands the
 * envelope to SOAPSAXContentHandler. A SOAP fault becomes an XTSBusException. The connection is
 * released on the error paths the constructor handles and whenever no attachments remain;
 * otherwise it stays open until release().
 */
package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.XTSSource;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSAuditLoggerManager;
import com.norbevia.xts.output.XTSOutputSpecUtils;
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
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;

import org.apache.commons.httpclient.Header;

/**
 * The envelope reader can be read only once, so a caller that needs the envelope again must go
 * through writeCopyTo, which swaps in a reader over a buffered copy.
 */
public final class XTSBusResult implements IXTSOutputableInstructionResult
{
	private static final String	MULTIPART = "multipart";
	private static final String	BOUNDARY = "boundary";
	private static final int BUFFER_SIZE = 4096;
	private static final String XML_BASE_CONTENT_TYPE = "text/xml; charset=utf-8";
	
	/**
	 * Built lazily by getDefaultMimeType and cached for later calls.
	 */
	private ContentType			 m_contentType = null;
	private ServerConnection	m_conn = null;
	private Reader				m_soapEnvReader = null;
	private InputStream			m_soapAttIn = null;
	private Reader				m_soapHdrReader = null;
	/**
	 * True only when the connection was kept open for the attachment stream, so release() frees it
	 * once and only in that case.
	 */
	private boolean				m_bConnected = false;
	private String				m_target = null;
	private XTSBusResult() {}
	
	public XTSBusResult(XTSEnvironment env, ServerConnection conn, String target, boolean includeEnvelope, boolean separateSoapHeader) throws XTSInstructionException, XTSBusException
	{
		m_conn = conn;
		m_target = target;
		
		
 		InputStream in = null;
		try
		{
			in = m_conn.getInputStream();
		}
		catch(IOException e)
		{
			// The release must happen before throwing, because the caller never gets an object it
			// could release.
			m_conn.release();
			Object args[] = { m_target };
			throw new XTSInstructionException("protocol.bus.responsefailed", args, e);
		}
		
		String sResponseContentType;
		try
		{
			sResponseContentType = m_conn.getResponseContentType();
		}
		catch(IllegalStateException e)
		{
			// assume there is no content-type, perhaps because
			// there is no content.
			sResponseContentType = null;
		}
		
		ContentType ct = null;
		
		if(sResponseContentType != null)
		{
			try
			{
				ct = new ContentType(sResponseContentType);
			}
			catch(ParseException e)
			{
				m_conn.release();
				Object args[] = { sResponseContentType, m_target };
				throw new XTSInstructionException("protocol.bus.invalidcontenttype", args, e);
			}
		}
		
		InputStream soapEnvIn = null;

		try
		{
			// For example, multipart/related; boundary=abc gives the part delimiter --abc and the
			// closing delimiter --abc--.
			if(ct != null && ct.getPrimaryType().equalsIgnoreCase(MULTIPART))
			{
				// read mime headers
				String boundary = ct.getParameter(BOUNDARY);
				// boundary has always precedent dash dash
				String boundary_start = "--" + boundary;
				String boundary_end = boundary_start + "--";
				// The first non-blank line has to be the opening delimiter; anything else raises
				// invalidboundary.
				String line = message.getFirstNonWhiteSpaceLine(in);
				
				if(line == null)
				{
					throw new XTSInstructionException("protocol.bus.endofstream", new Object[] {m_target});
				}
				
				if(line.equals(boundary_start))
				{
					InternetHeaders hd = null;
					
					try
					{
						// InternetHeaders consumes the part headers up to the blank line, which
						// leaves the stream at the start of the part body.
						hd = new InternetHeaders(in);
					}
					catch(MessagingException e)
					{
						throw new XTSInstructionException("protocol.bus.invalidmimeheaders", new Object[] {m_target}, e);
					}
					
					String bodySize = hd.getHeader("Content-Length", null);
					byte[] buf = null;
					
					// With a length, exactly that many bytes are read. For example, 10000 is read
					// as 4096, 4096 and 1808, or in smaller pieces if read returns fewer; end of
					// stream before the count is reached is an error.
					if(bodySize != null)
					{
						int size;
						try
						{
							size = Integer.parseInt(bodySize);
						}
						catch(NumberFormatException e)
						{
							throw new XTSInstructionException("protocol.bus.invalidmimeheaders", new Object[] {m_target}, e);
						}
						// A negative length is rejected; zero skips the loop and gives an empty
						// envelope.
						if(size < 0)
						{
							throw new XTSInstructionException("protocol.bus.invalidmimeheaders", new Object[] {m_target});
						}
						int sizeRead = 0;
						
						ByteArrayIOStream part = new ByteArrayIOStream(BUFFER_SIZE);
						byte[] chunk = new byte[BUFFER_SIZE];
						
						// try to read the whole body, always check the count returned.
						while(sizeRead < size)
						{
							int count = in.read(chunk, 0, Math.min(BUFFER_SIZE, size-sizeRead));
							if(count == -1)
							{
								throw new XTSInstructionException("protocol.bus.endofstream", new Object[] {m_target});
							}
							part.write(chunk, 0, count);
							sizeRead += count;
						}
						
						soapEnvIn = part.convert();
						
						// skip whatever trails the body up to the next boundary
						do 
						{
							// Trailing lines are decoded and trimmed only to compare them. The
							// loop stops at either delimiter, and end of stream before a delimiter
							// is an error.
							buf = message.readLine(in);
							if(buf != null)
							{
								line = new String(buf, "UTF-8");
								line = line.trim();
							}
							else
							{
								throw new XTSInstructionException("protocol.bus.endofstream", new Object[] {m_target});
							}
						} while(!line.equals(boundary_start) && !line.equals(boundary_end));
					}
					else
					{
						ByteArrayIOStream out = new ByteArrayIOStream(BUFFER_SIZE);
						// need to read up to the next mime header
						// can't terminate on a single crnl
						for(;;)
						{
							buf = message.readLine(in);
							
							if(buf != null)
							{
								line = new String(buf, "UTF-8");
								line = line.trim();
								
								if(line.equals(boundary_start) || line.equals(boundary_end))
								{
									soapEnvIn = out.convert();
									break;
								}
								else
								{
									// we only trim the crnl/lf for comparison purposes
									// always write the full line to the pipe
									out.write(buf);
								}
							}
							else
							{
								throw new XTSInstructionException("protocol.bus.endofstream", new Object[] {m_target});
							}
						}
					}
					
					// Here line holds the delimiter that ended the first part. If it is the
					// closing one, m_soapAttIn stays null and the connection is released later;
					// otherwise the raw stream, now positioned after the delimiter, becomes the
					// attachment source.
					if(!line.equals(boundary_end))
					{
						// there are more mime parts
						m_soapAttIn = in;						
					}
				}
				else
				{
					throw new XTSInstructionException("protocol.bus.invalidboundary", new Object[] {m_target});
				}
			}
			else
			{
				// response is an html page: report its content as the cause
				if(ct != null && ct.getPrimaryType().equalsIgnoreCase("text") && ct.getSubType().equalsIgnoreCase("html"))
				{
					Object args[] = { m_target };
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
									
					// The whole HTML body is read byte by byte and becomes the cause's message,
					// decoded with the platform default charset by
					// ByteArrayOutputStream.toString().
					while (true) {
			            int b = in.read();
			            if (b == -1) {
			            	Exception e = new Exception(bos.toString());
			            	throw new XTSInstructionException("protocol.bus.expectxmlresponse", args, e);
			            }
			         
			            bos.write(b);
					}
				}
					
				// Any other content type, or none, is parsed directly from the connection stream
				// without buffering.
				soapEnvIn = in;
			}
				
		}
		catch(IOException e)
		{
			m_conn.release();
			Object args[] = {m_target};
			throw new XTSInstructionException("protocol.bus.responsefailed", args, e);
		}
		catch(XTSInstructionException e)
		{
			// Errors raised inside the multipart parsing land here, so the connection is not left
			// held.
			m_conn.release();
			throw e;
		}
		
		// copyInputStream drains the envelope into buf and returns a replacement stream, so the
		// parser still sees every byte after logging.
		if (XTSAuditLoggerManager.getInstance().isEnabled[3][1])
		{
			StringBuffer buf = new StringBuffer();
			
			try
			{
				soapEnvIn = UXTSInstructionUtils.copyInputStream(soapEnvIn, buf);
				
				IXTSLogger logger = XTSAuditLoggerManager.getInstance().getLogger(3, 1);
				// A null logger means nothing is logged, but the stream has still been replaced.
				if (logger != null)
				{
					logger.log(env, 3, buf.toString(), null, null);
				}
			}
			catch (IOException e)
			{
				m_conn.release();
				throw new XTSInstructionException("instruction.failedtocopyreader", e);
			}
		}
		
		SOAPSAXContentHandler soapParser = new SOAPSAXContentHandler(env, includeEnvelope, separateSoapHeader);
		boolean bParsed = false;
		try
		{
			m_soapEnvReader = soapParser.processEnvelope(soapEnvIn);
			m_soapHdrReader = soapParser.getSoapHeader();
			bParsed = true;
		}
		finally
		{
			// The flag releases the connection on any exception from parsing, including runtime
			// ones, without catching it.
			if(!bParsed)
			{
				m_conn.release();
			}
		}
		
		// The header reader is copied into a buffer: m_soapHdrReader is replaced by copyReader's
		// return and the exception gets its own StringReader, so each holds the full header.
		if(soapParser.hasSoapFault())
		{
			m_conn.release();
			Reader hdrReader = null;
			
			if (m_soapHdrReader != null)
			{
				StringBuffer buf = new StringBuffer();
				
				try
				{
					m_soapHdrReader = UXTSInstructionUtils.copyReader(m_soapHdrReader, buf);
					hdrReader = new StringReader(buf.toString());
				}
				catch (IOException e)
				{
					throw new XTSInstructionException("instruction.failedtocopyreader", e);
				}
			}
			
			throw new XTSBusException("request.soapfault", m_soapEnvReader, hdrReader, soapParser.getSoapVersion(), includeEnvelope);
		}
		
		// A non-null m_soapAttIn is set only in the multipart branch, so ct is non-null below, and
		// the remaining parts are split on the same boundary.
		if (m_soapAttIn == null)
		{
			m_conn.release();
		}
		else
		{
			try
			{
				m_soapAttIn = new MultipartMimeInputStream(m_soapAttIn, ct.getParameter(BOUNDARY), true);
			}
			catch(UnsupportedEncodingException e) {
				m_conn.release();
				String[] args = {"BUS"};
				throw new XTSInstructionException("protocol.unsupportedencodingexception", args, e);
			}
			catch(IOException e)
			{
				m_conn.release();
				throw new XTSInstructionException("protocol.ioexception", e);
			}
			m_bConnected = true;
		}
	}
 
	/**
	 *  Writes the SOAP envelope to the stream and keeps a copy for later reads.
	 */
	public void writeCopyTo(OutputStream out) throws XTSInstructionException
	{
		try
		{
			// The envelope reader is drained, re-encoded as UTF-8 into bio and written to out;
			// m_soapEnvReader is then replaced by a reader over the same bytes so getResult still
			// sees the envelope. Anything already read from the reader before this call is missing
			// from both.
			ByteArrayIOStream bio = new ByteArrayIOStream();
			Writer writer = new BufferedWriter(new OutputStreamWriter(bio, "UTF-8"));
			char[] buf = new char[BUFFER_SIZE];
			int i = m_soapEnvReader.read(buf, 0, BUFFER_SIZE);
			while (i != -1)
			{
				writer.write(buf, 0, i);
				i = m_soapEnvReader.read(buf, 0, BUFFER_SIZE);
			}
			// Without the flush, text held in the BufferedWriter would not reach bio before
			// writeTo.
			writer.flush();
			bio.writeTo(out);
			m_soapEnvReader = new BufferedReader(new InputStreamReader(bio.convert(), "UTF-8"));
		}
		catch (IOException e)
		{
			String[] args = { this.getClass().getName() };
			throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);
		}	 	
	 }
 	 
	 /**
	  * The current reader is wrapped rather than copied, so reading the result consumes the
	  * envelope unless writeCopyTo runs afterwards.
	  */
	 public XTSSource getResult() throws XTSInstructionException
	 {
  	  return new XTSSource(m_soapEnvReader);
	 }
 
	 /**
	  * Each field is nulled after it is closed, so a second call does nothing. If a close throws,
	  * the streams after it stay open.
	  */
	 public void release() throws XTSInstructionException
	 {
		 if(m_bConnected)
		 {
			 m_conn.release();
			 m_bConnected = false;
		 }
		 
		 try
		 {
			 if(m_soapEnvReader != null)
			 {
				 m_soapEnvReader.close();
				 m_soapEnvReader = null;
			 }
			 
			 if(m_soapAttIn != null)
			 {
				 m_soapAttIn.close();
				 m_soapAttIn = null;
			 }
			 if (m_soapHdrReader != null)
			 {
				 m_soapHdrReader.close();
				 m_soapHdrReader = null;
			 }
		 }
		 catch(IOException e)
		 {
			 throw new XTSInstructionException("protocol.ioexception", e);
		 }
	 }
	 
	 /**
	  * Returns the SOAP header Reader if one exists.
	  * 
	  * @return SOAP header if exists, <code>null</code> if otherwise.
	  */
	 public Reader getSOAPHeader()
	 {
		 return m_soapHdrReader;
	 }
 
	 public boolean attachmentsSupported()
	 {
		 return true;
	 }
	 
	 public boolean protocolHeaderSupported()
	 {
		 return true;
	 }
	 
	public boolean statusHeaderSupported()
	{
		return false;
	}

	 public int getSupportedOptionsBitMap()
	 {
		 return 31;
	 }
	
	 /**
	  * Null when the reply had no MIME parts after the first.
	  */
	 public InputStream getAttachmentInputStream() throws XTSInstructionException
	 {
		 return m_soapAttIn;
	 }

	 public InternetHeaders getStatusHeaders() throws XTSInstructionException
	 {
		 return null;
	 }

	 /**
	  * A new object is built on each call from the HTTP response headers, leaving out those
	  * XTSOutputSpecUtils.isMimeHeader reports as MIME headers.
	  */
	 public InternetHeaders getProtocolHeaders()
	 	throws XTSInstructionException
	 {
		 InternetHeaders iHdrs = new InternetHeaders();
		 Header[] hdrs = m_conn.getResponseHeaders();
		 Header hdr = null;
		 
		 String hdrName;
		 
		 for(int i = 0; i < hdrs.length; i++)
		 {
			 hdr = hdrs[i];
			 hdrName = hdr.getName();
			 // want to exclude mime headers
			 if(!XTSOutputSpecUtils.isMimeHeader(hdrName))
			 {
				 iHdrs.addHeader(hdrName, hdr.getValue());
			 }
		 }
		 return iHdrs;
	 }
	 
	/**
	 * Gets the default mime type returned.
	 * 
	 * @return The default mime type
	 * @throws XTSInstructionException The default content type could not be parsed
	 */
	public ContentType getDefaultMimeType()
		throws XTSInstructionException
	{
		// Parsed once on first use; later calls return the cached ContentType.
		if(m_contentType == null)
		{
			try
			{
				m_contentType = new ContentType(XML_BASE_CONTENT_TYPE);
			}
			catch(ParseException e)
			{
				throw new XTSInstructionException("protocol.invalidcontenttype", 
												  new Object[] {XML_BASE_CONTENT_TYPE}, 
												  e);
			}
		}
		
		return m_contentType;
	}
}
