package com.norbevia.xts.blockprocessor;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;
import com.norbevia.xts.util.SequenceReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * <code>XMLBlockProcessor</code> is a class to process ibmxts:xml element.
 * 
 */
public final class XMLBlockProcessor implements IXTSBlockProcessor
{
    /**
     * sax feature namespace
     */
    private static final String NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";

    /**
     * sax feature namespace-prefixes
     */
    private static final String NAMESPACE_PREFIXES_FEATURE = "http://xml.org/sax/features/namespace-prefixes";

    /**
     * sax property lexical-handler
     */
    private static final String LEXICALHANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";

	/**
	 * serialized XML content of the block, without namespace nodes.
	 */
	private String m_sBlkXML = null;

    /**
     * identifier.
     */
    private String m_sIdentifier = null;

	/**
	 * Constructor.
	 */
	public XMLBlockProcessor()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void initialize(String identifier) throws XTSBlockProcessorException
	{
        m_sIdentifier = identifier;
		m_sBlkXML = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void compile(XTSEnvironment env, Element block, URIResolver uriResolver, String blkId) throws XTSBlockProcessorException
	{
		// The children are serialized one after another, so the result may hold several top-level
		// elements or bare text and need not be a well-formed document on its own.
		StringBuffer blockContent = new StringBuffer();
		List nodelist = block.content();
		Node node = null;
		for (int i = 0; i < nodelist.size(); i++)
		{
			node = (Node) nodelist.get(i);
			// Namespace nodes are left out of the stored XML.
			if (node instanceof Namespace)
			{
				continue;
			}

			blockContent.append(node.asXML());
		}

		m_sBlkXML = blockContent.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public void process(XTSEnvironment env, Source source, Result result, boolean output, String blkId) throws XTSBlockProcessorException
	{
		//
		// we do not care output even if output is true or not. Just simply output it based on the result type.
		//
        if (result instanceof StreamResult)
		{
			try
			{
				// An OutputStream takes precedence and gets UTF-8 bytes; otherwise the Writer gets
				// the characters. Neither is flushed or closed here. Without either, the system id
				// names a file that is written in UTF-8 and closed here.
				Object out = ((StreamResult) result).getOutputStream();
				if (out != null)
				{
					((OutputStream) out).write(m_sBlkXML.getBytes("UTF-8"));
				}
				else
				{
					out = ((StreamResult) result).getWriter();
					if (out != null)
					{
						((Writer) out).write(m_sBlkXML.toCharArray());
					}
					else
					{
						String systemId = result.getSystemId();
						File file = systemId.startsWith("file:") ? new File(java.net.URI.create(systemId)) : new File(systemId);
						OutputStream fos = new FileOutputStream(file);
						try
						{
							fos.write(m_sBlkXML.getBytes("UTF-8"));
						}
						finally
						{
							fos.close();
						}
					}
				}
			}
			catch (IOException e)
			{
				String[] args = { blkId, e.getMessage() };
				throw new XTSBlockProcessorException("blkprocessor.processerror", args, e);
			}
		}
		else if (result instanceof SAXResult)
		{
	        try 
	        {
	            java.io.Reader sr;
	            // Wrapping the fragment in <content>...</content> gives the parser a single root,
	            // so several top-level nodes or bare text still parse. The handler also receives
	            // events for this wrapper element.
	            sr = new SequenceReader(new StringReader("<content>"), new SequenceReader(new StringReader(m_sBlkXML), new StringReader("</content>")));
	                    
	            AXTSPoolObject parser = XTSSAXParserPool.getInstance().acquire();
	            try {
	                XMLReader reader = ((SAXParser) parser.get()).getXMLReader();
	                reader.setContentHandler(((SAXResult) result).getHandler());
	                // Lexical events such as comments and CDATA go to the result's lexical handler,
	                // or to the content handler when it also handles lexical events.
	                LexicalHandler lexicalHandler = ((SAXResult) result).getLexicalHandler();
	                if (lexicalHandler == null && ((SAXResult) result).getHandler() instanceof LexicalHandler)
	                {
	                    lexicalHandler = (LexicalHandler) ((SAXResult) result).getHandler();
	                }
	                reader.setProperty(LEXICALHANDLER_PROPERTY, lexicalHandler);
	                reader.parse(new InputSource(new BufferedReader(sr)));
	            } finally {
	                // The parser goes back to the pool even when parsing throws.
	                XTSSAXParserPool.getInstance().put(parser);
	            }
	        }
	        catch (SAXException e)
	        {
                String[] args = { blkId, e.getMessage() };
                throw new XTSBlockProcessorException("blkprocessor.processerror", args, e);
	        }
	        catch (IOException e) 
	        {
                String[] args = { blkId, e.getMessage() };
                throw new XTSBlockProcessorException("blkprocessor.processerror", args, e);
	        }
	        catch (XTSException e) {
                String[] args = { blkId, e.getMessage() };
                throw new XTSBlockProcessorException("blkprocessor.processerror", args, e);
	        }
		}
        else
        {
            // Any other Result type, such as a DOMResult, is rejected.
            Object[] args = { m_sIdentifier, result.getClass().getName()};
            throw new XTSBlockProcessorException("blkprocessor.unsupportedresulttype", args);
        }
	}

	/**
	 * {@inheritDoc}
	 */
	public void terminate() throws XTSBlockProcessorException
	{
		m_sIdentifier = null;
		m_sBlkXML = null;
	}

    /**
     * {@inheritDoc}
     */
    public String getIdentifier()
    {
        return m_sIdentifier;
    }

    /**
     * {@inheritDoc}
     */
    public String getSource()
    {
        return m_sBlkXML;
    }

}
