/*
 * Wraps an outputable instruction result and, in the constructor, decides how it appears in the
 * output from the bits shared by the result's supported-options bitmap and the output context's
 * option. Inline output (1) passes the result through, re-wrapping a stream with a charset or
 * detected encoding. Content (2), part (4), attachment-with-result (8) and attachment (16) output
 * register the result with the environment via setContentStream and emit XML that refers to it by
 * the returned id. After that, a protocol header element may be added, either into elements
 * selected from the input document or appended after the source. getResult returns the built
 * source; writeCopyTo copies it to a stream and replaces it with a buffered copy so it can be read
 * again.
 */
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

public class XTSFilterOutputableInstructionResult implements IXTSFilterInstructionResult
{
    protected XTSOutputContext m_instrOutputContext = null;
    protected IXTSOutputableInstructionResult m_instrResult = null;

    protected XTSEnvironment m_env = null;
    protected XTSSource m_source = null;
    /**
     * Cleared only in the inline case, where the result is not passed to setContentStream, so
     * release then releases the wrapped result itself.
     */
    protected boolean m_bReleaseByEnv = true;
    protected String m_instrQName = null;

    public XTSFilterOutputableInstructionResult(
        XTSEnvironment env,
        Document inputDoc,
        IXTSOutputableInstructionResult instrResult,
        XTSOutputContext instrOutputContext,
        String instrQName,
        List childInstResultList)
        throws XTSInstructionException
    {
        m_env = env;
        m_instrOutputContext = instrOutputContext;
        m_instrResult = instrResult;
        m_instrQName = instrQName;

        int supportedOptionsBitMap =
            m_instrResult.getSupportedOptionsBitMap();
        int instructionOption = m_instrOutputContext.getOption();

        // The masked value must equal exactly one of 1, 2, 4, 8 or 16; e.g. supported 6 and option
        // 2 give 2 (content case), while supported 6 and option 6 give 6, match no branch and
        // throw optionnotsupported.
        if ((supportedOptionsBitMap & instructionOption)
            == 1)
        {
            XTSSource resultSource = m_instrResult.getResult();
            // Only a stream without a known encoding is re-wrapped; a charset parameter on the
            // default MIME type wins, uppercased, over the detected encoding.
            if (resultSource.getInputStream() != null
                && resultSource.getEncoding() == null)
            {
                ContentType contentType =
                    m_instrResult.getDefaultMimeType();
                String charset = contentType.getParameter("charset");
                String encoding = resultSource.detectEncoding();
                if (charset != null)
                    m_source =
                        new XTSSource(
                            resultSource.getInputStream(),
                            charset.toUpperCase());
                else if (encoding != null)
                    m_source =
                        new XTSSource(
                            resultSource.getInputStream(),
                            encoding);
            }
            // Falls back to the original result when neither a charset nor a detected encoding was
            // found.
            if (m_source == null)
                m_source = m_instrResult.getResult();
            m_bReleaseByEnv = false;

        } else if (
            (supportedOptionsBitMap & instructionOption)
                == 2)
        {
            // The returned id links the content element to the stream registered in the
            // environment.
            String refId =
                m_env.setContentStream(
                    new XTSOutputObject(m_instrResult, childInstResultList));
            String contentXML =
                XTSOutputSpecUtils
                    .createContentElement(m_instrOutputContext, refId)
                    .asXML();
            m_source = new XTSSource(new StringReader(contentXML));
        } else if (
            (supportedOptionsBitMap & instructionOption)
                == 4)
        {
            // Multi-Part output without attached files.
            String refId =
                m_env.setContentStream(
                    new XTSOutputObject(m_instrResult, childInstResultList));
            InternetHeaders hdrs = m_instrResult.getProtocolHeaders();
            if (hdrs == null)
                hdrs = new InternetHeaders();

            // When the context gives its own MIME type, any Content-Type from the protocol headers
            // is removed; otherwise the result's default MIME type is added.
            if (m_instrOutputContext.getMimeType() == null)
                hdrs.addHeader(
                    "Content-Type",
                    m_instrResult.getDefaultMimeType().toString());
            else
                hdrs.removeHeader("Content-Type");

            StringBuffer buf = new StringBuffer(256);
            XTSOutputSpecUtils
                .createPartElementAsString(
                    m_instrOutputContext,
                    hdrs,
                    refId,
                    buf);
            m_source = new XTSSource(new StringReader(buf.toString()));
        } else if (
            (supportedOptionsBitMap & instructionOption)
                == 8)
        {
            String refId =
                m_env.setContentStream(
                    new XTSOutputObject(m_instrResult,childInstResultList));
            InputStream attachmentIS =
                m_instrResult.getAttachmentInputStream();
            // In this mode the attachment is optional; without one, only the result's reader is
            // emitted.
            if (attachmentIS != null)
            {
                InternetHeaders hdrs = null;
                try
                {
                    // InternetHeaders reads header lines from the attachment stream up to the
                    // blank line that ends them.
                    hdrs = new InternetHeaders(attachmentIS);
                } catch (MessagingException e)
                {
                    throw new XTSInstructionException(
                        "soap.invalidmimeheaders",
                        e);
                }
                String partXML =
                    XTSOutputSpecUtils
                        .createPartElement(m_instrOutputContext, hdrs, refId)
                        .asXML();
                // The part element follows the result's own text in one concatenated reader.
                m_source =
                    new XTSSource(
                        new SequenceReader(
                            m_instrResult.getResult().getReader(),
                            new StringReader(partXML)));
            } else
            {
                m_source =
                    new XTSSource(m_instrResult.getResult().getReader());
            }
        } else if (
            (supportedOptionsBitMap & instructionOption)
                == 16)
        {
            String refId =
                m_env.setContentStream(
                    new XTSOutputObject(m_instrResult, childInstResultList));
            InputStream attachmentIS =
                m_instrResult.getAttachmentInputStream();
            // Unlike option 8, this mode requires an attachment and fails, naming the option, when
            // none is returned.
            if (attachmentIS == null)
                throw new XTSInstructionException(
                    "output.noattachmentreturned",
                    new Object[] { instrOutputContext.getOptionString()});
            InternetHeaders hdrs = null;
            try
            {
                hdrs = new InternetHeaders(attachmentIS);
            } catch (MessagingException e)
            {
                throw new XTSInstructionException(
                    "soap.invalidmimeheaders",
                    e);
            }
            String partXML =
                XTSOutputSpecUtils
                    .createPartElement(m_instrOutputContext, hdrs, refId)
                    .asXML();
            m_source = new XTSSource(new StringReader(partXML));
        } else
        {
            throw new XTSInstructionException(
                "instruction.output.optionnotsupported",
                new Object[] { m_instrOutputContext.getOptionString()});
        }

        if(m_instrResult.protocolHeaderSupported() && m_instrOutputContext.isProtocolHeader())
        {
            Element protocolHeaderElem = XTSOutputSpecUtils.createProtocolHeaderElement(
                    m_instrResult.getProtocolHeaders());
            if(m_instrOutputContext.getProtocolHeaderSelect() != null)
            {
                // With a select expression the header goes into the input document and m_source is
                // left unchanged.
                List appendlist = inputDoc.selectNodes(m_instrOutputContext.getProtocolHeaderSelect());
                Object obj = null;
                for(int i=0;i<appendlist.size();i++)
                {
                    obj = appendlist.get(i);
                    if(obj instanceof Element)
                    {
                        ((Element)obj).add(protocolHeaderElem.createCopy());
                    }
                    else
                    {
                        // A selected attribute or text node aborts the loop; elements earlier in
                        // the list already hold their copy.
                        throw new XTSInstructionException(
                                "instruction.output.protocolheadernonelementselect",
                                new Object[]{"protocolHeaderSelect",m_instrOutputContext.getProtocolHeaderSelect()});
                    }
                }
            }
            else
            {
                String protocolHeaderXML = protocolHeaderElem.asXML();
                if(m_source == null)
                {
                    m_source = new XTSSource(new StringReader(protocolHeaderXML));
                }
                else
                {
                    if (m_source.getReader() != null)
                    {
                        m_source = new XTSSource(new SequenceReader(m_source.getReader(), new StringReader(protocolHeaderXML)));
                    }
                    else
                    {
                        //append protocol header to the inputstream
                        try
                        {
                            // A stream-backed source is turned into a reader so the header XML can
                            // be concatenated after it.
                            m_source = new XTSSource(new SequenceReader(XMLInputStreamToReader.convert(m_source.getInputStream()), new StringReader(protocolHeaderXML)));
                        }
                        catch(Exception e)
                        {
                            throw new XTSInstructionException("instruction.convertxmlinputstreamtoreaderfailed",
                                    new Object[]{m_instrQName}, e);
                        }                            
                    }
                }
            }
        }
        else if(!m_instrResult.protocolHeaderSupported() && m_instrOutputContext.isProtocolHeader())
        {
            // A protocol header requested from a result that cannot supply one is an error, not
            // silently skipped.
            throw new XTSInstructionException(
                    "instruction.output.protocolheadernotsupported",
                    new Object[] { m_instrOutputContext.getOptionString()});
        }
    }

    public XTSSource getResult() throws XTSInstructionException
    {
        return m_source;
    }

    public void release() throws XTSInstructionException
    {
        if (!m_bReleaseByEnv)
            m_instrResult.release();
    }

    /**
     * Drains the source into memory, writes it to out, then rebuilds m_source from the buffered
     * bytes so getResult still yields the full content; any failure is wrapped with this class
     * name.
     */
    public void writeCopyTo(OutputStream out)
        throws XTSInstructionException
    {
        try
        {
            Reader reader = m_source.getReader();

            if (reader == null)
            {
                InputStream stream = m_source.getInputStream();
                ByteArrayIOStream bio = new ByteArrayIOStream();
                byte[] buf = new byte[4096];
                int cb = stream.read(buf, 0, buf.length);
                while (cb != -1)
                {
                    bio.write(buf, 0, cb);
                    cb = stream.read(buf, 0, buf.length);
                }
                bio.writeTo(out);
                // Bytes are kept as read, so the new source keeps the original encoding.
                m_source = new XTSSource(bio.convert(), m_source.getEncoding());
            } else
            {

                ByteArrayIOStream bio = new ByteArrayIOStream();
                // Reader content is encoded as UTF-8, and the rebuilt source decodes it with the
                // same charset.
                Writer writer =
                    new BufferedWriter(
                        new OutputStreamWriter(bio, "UTF-8"));
                char[] buf = new char[4096];
                int cb = reader.read(buf, 0, buf.length);
                while (cb != -1)
                {
                    writer.write(buf, 0, cb);
                    cb = reader.read(buf, 0, buf.length);
                }
                // BufferedWriter keeps characters until flushed; without this the buffered tail
                // would be missing from bio and from out.
                writer.flush();
                bio.writeTo(out);
                m_source =
                    new XTSSource(
                        new BufferedReader(
                            new InputStreamReader(
                                bio.convert(),
                                "UTF-8")));
            }
        } catch (Exception ex)
        {
            throw new XTSInstructionException(
                "instruction.writetooutputstreamfailed",
                new Object[] { this.getClass().getName()},
                ex);
        }
    }
}
