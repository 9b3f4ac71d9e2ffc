package com.norbevia.xts.interpreter.instructions;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.output.XTSOutputContext;
import com.norbevia.xts.output.XTSOutputObject;
import com.norbevia.xts.output.XTSOutputSpecUtils;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.SequenceReader;
import com.norbevia.xts.util.XMLInputStreamToReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class implements <code>IXTSInstructionResult</code>.
 * 
 * This is a special version of <code>IXTSInstructionResult</code> which can hold 
 * result of the instructions for which 'output' attribute is specified.
 * 
 */
public class XTSOutputableInstructionResult implements IXTSInstructionResult
{
  protected XTSOutputContext               m_instrOutputContext    = null;
  protected IXTSOutputableInstructionResult m_instrResult          = null;
  protected XTSEnvironment                 m_env                   = null;
  protected XTSSource                      m_source                = null;
  
  /**
   * Stays true when the result has been handed to the environment by setContentStream, which then
   * owns it. Only the direct-content branch clears it, so that release() frees the wrapped result
   * here.
   */
  protected boolean                        m_bReleaseByEnv         = true;
  
  // instruction QNAme is used for error reporting.
  protected String                         m_instrQName            = null;
        
  /**
   * Assume context and the instruction result are valid.
   * @param env
   * @param inputDoc
   * @param instrResult
   * @param instrOutputContext
   * @param instrQName
   * @throws XTSInstructionException
   */
  public XTSOutputableInstructionResult(XTSEnvironment env, Document inputDoc, IXTSOutputableInstructionResult instrResult, XTSOutputContext instrOutputContext, String instrQName) throws XTSInstructionException
  {
    m_env           = env;
    m_instrOutputContext = instrOutputContext;
    m_instrResult    = instrResult;
    m_instrQName     = instrQName;
    
    // construct the source based on the output option.
    // If part option is specified, we need to create a part element and return it. Otherwise the content is just returned.
    int supportedOption = m_instrResult.getSupportedOptionsBitMap();
    int outputOption = m_instrOutputContext.getOption();

    // The requested option masked by the supported bitmap must equal exactly one of 1, 2, 4, 8 or
    // 16. For example, a bitmap of 6 with option 4 gives 4 and takes the part branch. Anything
    // else, including 0, reaches the final else and throws.
    if ((supportedOption & outputOption) == 1)
    {      
        XTSSource resultSource = m_instrResult.getResult();

        // Only a stream result with no declared encoding is given one here. The charset parameter
        // of the default MIME type wins over detection.
        if (resultSource.getInputStream() != null && resultSource.getEncoding() == null)
        {
            ContentType contentType = m_instrResult.getDefaultMimeType();
            String charset = contentType.getParameter("charset");
            
            // This runs even when the charset is used. It also skips a leading byte-order mark on
            // the stream that the new source wraps. It returns null only when reading the header
            // fails.
            String encoding = resultSource.detectEncoding();

            if (charset != null)
            {
                /* Use encoding from mime type */
                m_source = new XTSSource(resultSource.getInputStream(), charset.toUpperCase());
            }
            else if (encoding != null)
            {
                /* Use detected encoding */
                m_source = new XTSSource(resultSource.getInputStream(), encoding);
            }
        }

        // Reached when the result already had an encoding, carried a reader, or detection failed;
        // the result is then used as is.
        if (m_source == null)
        {
            /* No detected encoding */
            m_source = m_instrResult.getResult();
        }

        m_bReleaseByEnv = false;          
    }
    else if ((supportedOption & outputOption) == 2)
    {
      // The environment keeps the result under contentId, and the output carries only a content
      // element naming that id.
      String contentId = m_env.setContentStream(new XTSOutputObject(m_instrResult));     
      String contentXML = XTSOutputSpecUtils.createContentElement(m_instrOutputContext, contentId).asXML();    
      m_source = new XTSSource(new StringReader(contentXML));
    }
    else if ((supportedOption & outputOption) == 4)
    {    
      String contentId = m_env.setContentStream(new XTSOutputObject(m_instrResult));      
      InternetHeaders mimeHeaders = m_instrResult.getProtocolHeaders();
      if (mimeHeaders == null) {
          mimeHeaders = new InternetHeaders();
      }
      // A MIME type on the output context takes precedence, so the result's own Content-Type
      // header is removed. Without one, the result's default type is added.
      if (m_instrOutputContext.getMimeType() == null) {
          mimeHeaders.addHeader("Content-Type", m_instrResult.getDefaultMimeType().toString());
      }
      else {
          mimeHeaders.removeHeader("Content-Type");
      }
      StringBuffer contentXML = new StringBuffer(256);
      XTSOutputSpecUtils.createPartElementAsString(m_instrOutputContext, mimeHeaders, contentId, contentXML);      
      m_source = new XTSSource(new StringReader(contentXML.toString()));
    }
    else if ((supportedOption & outputOption) == 8)
    {
      String contentId = m_env.setContentStream(new XTSOutputObject(m_instrResult));
            
      // The attachment stream is read for its MIME header block. A malformed block is reported as
      // invalid MIME headers.
      InputStream attachmentIS = m_instrResult.getAttachmentInputStream();
      
      // if attachment input stream exists, add part element into the result.
      // otherwise, just return the result.
      if (attachmentIS != null)
      {
        // mime headers.
        InternetHeaders mimeHeaders = null;
        try
        {
              mimeHeaders = new InternetHeaders(attachmentIS);
        }
        catch (MessagingException me)
        {
          throw new XTSInstructionException("soap.invalidmimeheaders", me);
        }
        
        String contentXML = XTSOutputSpecUtils.createPartElement(m_instrOutputContext, mimeHeaders, contentId).asXML();    
        // The result text comes first and the part element is appended after it.
        m_source = new XTSSource( new SequenceReader(m_instrResult.getResult().getReader(), new StringReader(contentXML)));
      }
      else
      {
        // Without an attachment the result text is returned alone, though it is still registered
        // with the environment above.
        m_source = new XTSSource(m_instrResult.getResult().getReader());
      }
      
    }
    else if ((supportedOption & outputOption) == 16)
    {
      String contentId = m_env.setContentStream(new XTSOutputObject(m_instrResult));
            
      // Here an attachment is required. Unlike option 8, only the part element is returned,
      // without the result text.
      InputStream attachmentIS = m_instrResult.getAttachmentInputStream();
      
      // if no attachment input stream exists, throw exception.
      if (attachmentIS == null)
      {
        String[] params = {instrOutputContext.getOptionString()};
        throw new XTSInstructionException("output.noattachmentreturned", params);
      }
        
      // mime headers.
      InternetHeaders mimeHeaders = null;
      try
      {
            mimeHeaders = new InternetHeaders(attachmentIS);
      }
      catch (MessagingException me)
      {
        throw new XTSInstructionException("soap.invalidmimeheaders", me);
      }
      
      String contentXML = XTSOutputSpecUtils.createPartElement(m_instrOutputContext, mimeHeaders, contentId).asXML();    
      m_source = new XTSSource(new StringReader(contentXML));
    }
    else
    {
      Object[] params = {m_instrOutputContext.getOptionString()};
      throw new XTSInstructionException("instruction.output.optionnotsupported", params);
    }
    
    // protocol headers.
    if (m_instrResult.protocolHeaderSupported() && m_instrOutputContext.isProtocolHeader())
    {
      // check the status headers.
      Element statusHeadersElem = null;
      // Protocol headers are added only when the result supports them and the context asks for
      // them. Asking when they are unsupported throws below, and not asking adds nothing.
      if (m_instrResult.statusHeaderSupported())
      {
	      // create status header element
	      statusHeadersElem = XTSOutputSpecUtils.createStatusHeaderElement(m_instrResult.getStatusHeaders());
      }

      // create protocol headers element 
      InternetHeaders headerList = m_instrResult.getProtocolHeaders();
      Element protocolHeadersElem = XTSOutputSpecUtils.createProtocolHeaderElement(headerList);
      
      // With a select expression, the headers go into every selected element of the input document
      // and the result is left unchanged. Each target gets its own copy because a dom4j node can
      // have only one parent. An empty selection adds nothing; a selected non-element node throws.
      if (m_instrOutputContext.getProtocolHeaderSelect() != null)
      {
        // append the protocol headers to the selected node.
        List appendlist = inputDoc.selectNodes(m_instrOutputContext.getProtocolHeaderSelect());
        Object obj = null;
        for (int i=0; i<appendlist.size(); i++)
        {
          obj = appendlist.get(i);
          if (!(obj instanceof Element))
          {
            String[] params = {"protocolHeaderSelect", m_instrOutputContext.getProtocolHeaderSelect()};
            throw new XTSInstructionException("instruction.output.protocolheadernonelementselect", params);
          }
          if (statusHeadersElem != null) {
              ((Element)obj).add(statusHeadersElem.createCopy());
          }
          ((Element)obj).add(protocolHeadersElem.createCopy());
        }
      }
      else
      {
        // create element by wrapping protocol header elements and the original result. 
        String statusXml = (statusHeadersElem == null) ? "" : statusHeadersElem.asXML(); // no valid status code
        // Status headers, when present, come before the protocol headers in the appended text.
        String protocolXml = protocolHeadersElem.asXML();                                
    	  if (m_source == null)// original result is empty.
        {
        	m_source = new XTSSource(new StringReader(statusXml + protocolXml));
        }
        else if (m_source.getReader() != null)  // original result is reader.
        {
            m_source = new XTSSource(
                           new SequenceReader(
                                 m_source.getReader(), 
                                 new StringReader(statusXml + protocolXml )));
        }
        else  // original result is stream.
        {
          // A stream with bytes available is converted to a reader and followed by the header XML.
          // A stream reporting nothing available is dropped, leaving only the header XML. Any
          // failure here, including from available(), is reported against the instruction name.
          try
          {
            // this means a binary document was returned. (e.g. pdf). 
            if (m_source.getInputStream() != null && m_source.getInputStream().available() > 0)
            {
              m_source = new XTSSource( 
                            new SequenceReader( 
                                  XMLInputStreamToReader.convert(m_source.getInputStream()), 
                                  new StringReader(statusXml + protocolXml )));
            }
            else
            {
              // this means a non-binary document was returned. (e.g. xml).
              m_source = new XTSSource( 
                            new StringReader(statusXml + protocolXml ));
            }
          }
          catch (Exception e)
          {
            String[] args = {m_instrQName};
            throw new XTSInstructionException("instruction.convertxmlinputstreamtoreaderfailed", args, e);
          }
        }
      }
    }
    else if (!m_instrResult.protocolHeaderSupported() && m_instrOutputContext.isProtocolHeader())
    {
      Object[] params = {m_instrOutputContext.getOptionString()};
      throw new XTSInstructionException("instruction.output.protocolheadernotsupported", params);
    }   
  }
  
  /**
   * Return the source. 
   * @see com.norbevia.xts.interpreter.instructions.IXTSInstructionResult#getResult()
   */
  public XTSSource getResult() throws XTSInstructionException
  {
    return m_source;
  }

  /**
   * Release resources in the result. 
   * @see com.norbevia.xts.interpreter.instructions.IXTSInstructionResult#release()
   */
  public void release() throws XTSInstructionException
  {
    // if the result is stored in the env, don't release it. It will be used later.
    if (!m_bReleaseByEnv)
      m_instrResult.release();
  }
  
  /**
   * This method write a copy of the source to the specified output stream.
   * 
   * @see com.norbevia.xts.interpreter.instructions.IXTSInstructionResult#writeCopyTo(java.io.OutputStream)
   */
  public void writeCopyTo(OutputStream out) throws XTSInstructionException
  {
    // Reading consumes the source, so it is replaced by an in-memory copy with the same content,
    // and later getResult() calls still see all of it. The whole content is held in memory.
    try
    {
      Reader reader = m_source.getReader();
      
      if (reader == null)
      {
        // make a copy and write to out.
        InputStream stream = m_source.getInputStream();
        
        ByteArrayIOStream bio = new ByteArrayIOStream();
        byte [] bytes = new byte[4096];
        int bytesRead = stream.read(bytes, 0, bytes.length);
        while (bytesRead != -1)
        {
          bio.write(bytes, 0, bytesRead);
          bytesRead = stream.read(bytes, 0, bytes.length);
        }
        bio.writeTo(out);
        // The copy keeps the bytes unchanged and the encoding set in the constructor.
        m_source = new XTSSource(bio.convert(), m_source.getEncoding());
      }
      else
      {
        // make a copy and write to out.
        ByteArrayIOStream bio = new ByteArrayIOStream();
        // Characters are written as UTF-8 and the replacement reader decodes UTF-8, so the copy
        // reads back the same text.
        Writer writer = new BufferedWriter(new OutputStreamWriter(bio, "UTF-8"));
        char [] chars = new char[4096];
        int charsRead = reader.read(chars, 0, chars.length);
        while (charsRead != -1)
        {
          writer.write(chars, 0, charsRead);
          charsRead = reader.read(chars, 0, chars.length);
        }
        // Without the flush, characters still held by the BufferedWriter would be missing from
        // both out and the copy.
        writer.flush();
        bio.writeTo(out);
        m_source = new XTSSource(new BufferedReader(new InputStreamReader(bio.convert(), "UTF-8")));
      }
    }
    catch (Exception e)
    {
      String[] args = {this.getClass().getName()};
      throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);
    }
    
  }

}
