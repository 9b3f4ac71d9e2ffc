package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.compiler.logicsheet.XTSLogicsheetTransfomer;
import com.norbevia.xts.compiler.message.XTSMessageTransformer;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.resource.XTSResourceManager;
import com.norbevia.xts.util.LocaleUtils;
import com.norbevia.xts.util.XMLInputStreamToReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Transformer using XLST logic sheets.
 * 
 */
public final class XMLTransform extends AXTSInstruction implements IXTSTransformInstruction
{

	// Private constants
	private static final int STRING_BUFFER_SIZE = 1024;
	/**
	 * Chunk size for copying the prepared source into m_sSourceBuffer.
	 */
	private static final int CHAR_BUFFER_SIZE  = 4096;
	
	// Attributes
	private String  m_sIdentifier     = null;
    /**
     * Holds the fully prepared document, read once in initialize. Each execute serves a fresh copy
     * of it, so the source is never read again.
     */
    private StringBuffer m_sSourceBuffer = null;
    private URIResolver m_uriResolver = null;
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#getIdentifier()
	 */
	public String getIdentifier()
	{
		return m_sIdentifier;
	}

	/**
	 * Initialize the XSL (XMLTransform) instruction based on the provided parameters.
	 * 
	 * @param env           the environment
	 * @param identifier    an identifier for this instruction
	 * @param instAtts      instructions attributes
	 * @param instParams    instructions parameters different from 'from'
	 * @exception XTSInstructionException if the instruction can't be initialised.
	 */
	public void initialize(XTSEnvironment env, String identifier, Map instAtts, Map instParams) throws XTSInstructionException
	{
		m_sIdentifier = identifier;

		// systemId is required even when src supplies the content. In that case it becomes the
		// system id of the inline source.
		String systemId = UXTSInstructionUtils.getParameter(XTSConstants.ATT_VL_SYSTEMID, instParams);
		if (systemId == null)
		{
			String[] args = {m_sIdentifier, XTSConstants.ATT_VL_SYSTEMID};
			throw new XTSInstructionException("transformer.missingparam", args);
		}
        
         // Retrieve uriResolver.
        m_uriResolver = (URIResolver) instParams.get(XTSConstants.ATT_VL_URIRESOLVER);
        
		Source source = null;
		// Is there a source provided via a parameter?
		String src = UXTSInstructionUtils.getParameter(XTSConstants.ATT_VL_SRC, instParams);
		// An inline src takes priority over loading by systemId.
		if (src != null)
		{
			// Transform the string into a Source
			source = new StreamSource(new StringReader(src), systemId);
		}
		
		try 
		{
			if (source == null)
			{
				// Source is the following XSL logicsheet --> src doesn't contain a value.
				// systemId is either 
				// - a relative path to the template or
				// - an absolute path with protocol
				if (systemId.indexOf(':') == -1)
				{
					// Add the relative path to the template
					String sTemplateRoot = PropertiesManager.getInstance().getProperty("template.root");
					// A systemId with no ':' is taken as a relative resource path. One containing
					// ':' is opened as a URL below.
					try 
					{
						String name = PathUtils.buildPath(systemId);
						InputStream is = null;
						try
						{
							is = XTSResourceManager.getInstance().getResource(name);
						}
						catch(XTSException e)
						{
							String[] args = {m_sIdentifier, sTemplateRoot, systemId};						
							throw new XTSInstructionException("instruction.buildfullpathfailed", args, e);
						}
						// A missing resource reports the same error as a failed lookup.
						if (is == null)
						{
							String[] args = {m_sIdentifier, sTemplateRoot, systemId};						
							throw new XTSInstructionException("instruction.buildfullpathfailed", args);						
						}
						// The built path becomes the system id of the loaded source.
						source = new StreamSource(is);
						((StreamSource)source).setSystemId(name);  
					}
					catch(IOException e)
					{
						String[] args = {m_sIdentifier, sTemplateRoot, systemId};						
						throw new XTSInstructionException("instruction.buildfullpathfailed", args, e);
					}
				}
				else
                {
					source = new StreamSource(systemId);
                }
			}
			
			String[] messageBaseLocalesStr = (String [])instParams.get(XTSConstants.PARAM_VL_MESSAGEBASELOCALE);
			List messageBaseLocales = null;
			if (messageBaseLocalesStr != null)
			{
				messageBaseLocales = new ArrayList();
				Locale messageBaseLocale = null;
				for (int i = 0; i < messageBaseLocalesStr.length; i++)
				{
					// Locale strings that do not map to a locale are dropped. If none map, the
					// list stays empty but non-null.
					messageBaseLocale = LocaleUtils.toLocale(LocaleUtils.toNormalizedString(messageBaseLocalesStr[i]));
					if (messageBaseLocale != null)
					{
						messageBaseLocales.add(messageBaseLocale);
					}
				}
			}
			
			// Apply messageBase
			String[] messageBases = (String[])instParams.get(XTSConstants.PARAM_VL_MESSAGEBASE);
			if (messageBases != null)
			{
				// Message bases are applied before logicsheets. Swapping the order changes which
				// source each step receives.
				ArrayList msgFiles = new ArrayList();
				for (int i=0; i<messageBases.length; i++)
				{
					msgFiles.add(messageBases[i].trim());
				}
				source = XTSMessageTransformer.applyMessage(env, source, msgFiles, messageBaseLocales);
			}
			
			// Apply the logicsheets
			String[] logicSheets = (String[])instParams.get(XTSConstants.PARAM_VL_LOGICSHEET);
			if (logicSheets != null)
			{
				List lsList = new ArrayList();
				for (int i=0; i < logicSheets.length; i++)
				{
					lsList.add(logicSheets[i]);
				}
				
				source = XTSLogicsheetTransfomer.applyLogicsheets(env, source, lsList, m_uriResolver);
			}
			
			Reader reader = null;
			// Only a StreamSource can be buffered. Any other type returned by the previous steps
			// ends initialization with an error.
			if (source instanceof StreamSource)
            {
				reader = ((StreamSource)source).getReader();
				if (reader == null)
				{
					try
					{
						InputStream in = ((StreamSource)source).getInputStream();
						if (in != null)
                        {
							reader = XMLInputStreamToReader.convert(in);
                        }
						else
                        {
							// With neither a reader nor a stream, the system id must be a full
							// URL. Any failure here is reported as a conversion failure.
							URL url = new URL(((StreamSource)source).getSystemId());
							reader = XMLInputStreamToReader.convert(url.openStream());
                        }
					}
					catch (Exception e)
					{
						String[] args = {m_sIdentifier};						
						throw new XTSInstructionException("instruction.convertxmlinputstreamtoreaderfailed", args, e);
					}
				}
            }
			else
			{
				String[] args = {m_sIdentifier, source.getClass().getName()};						
				// This XTSException is caught below and rewrapped as a compile error.
				throw new XTSException("instruction.transform.xml.unsupportedobjecttype", args);
			}
 
			// Let save the content into an internal buffer, so that we can apply multiple times
            m_sSourceBuffer = new StringBuffer(STRING_BUFFER_SIZE);
            char[] buf = new char[CHAR_BUFFER_SIZE];
            // Reads until end of stream, so the whole document is held in memory.
            try
            {
                int bytesRead = reader.read(buf, 0, CHAR_BUFFER_SIZE);
                while (bytesRead != -1)
                {
                    m_sSourceBuffer.append(buf, 0, bytesRead);
                    bytesRead = reader.read(buf, 0, CHAR_BUFFER_SIZE);
                }
            }
            finally
            {
                reader.close();
            }
		} 
		catch (IOException e) 
		{
			String[] args = {m_sIdentifier, systemId};
			throw new XTSInstructionException("transformer.compileerror", args, e);
		} 
		catch (XTSException e) 
		{
			String[] args = {m_sIdentifier, systemId};
			throw new XTSInstructionException("transformer.compileerror", args, e);
		}
	}

	/**
	 * Clean the instruction.
	 */
	public void terminate()
	{
		// Only the identifier is cleared; the buffered source stays.
		m_sIdentifier = null;
	}

	/**
	 * This method returns true if the instruction is fully initialized
	 * and ready to be executed.
	 * 
	 * @return true if the instruction is fully initialized
	 */
	public boolean isInitialized()
	{
		return m_sIdentifier != null;
	}

	/**
	 * Execute the instruction using the given parameters
	 * which came given the in the from/params elements.
	 * 
	 * @param env       the environment
	 * @param instAtts  instructions attributes
	 * @param instParams    instructions parameters
     * @param body      contains the data to transform
	 * @return the result as an IXTSInstructionResult or a subclass
	 * @exception XTSInstructionException if the instruction can't be executed.
	 */
	public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts, Map instParams, Reader body) throws XTSInstructionException
    {
		// The variable message base and logicsheets have already been processed in the
		// initialize method, do perform the call once for all.
		IXTSInstructionResult result = null;
		String option = (instAtts == null) ? null : (String)instAtts.get("option");
		// "part" and "content" return bytes in the requested encoding with an explicit content
		// type. Any other option, or none, returns characters with the default content type.
		if (option != null && (option.equals("part") || option.equals("content")))
		{
			// Get the encoding and the media type used for the result 
			String encoding = UXTSInstructionUtils.getParameter(XTSConstants.PARAM_VL_ENCODING, instParams);
			if (encoding == null)
            {
				encoding = XTSConstants.DEFAULT_ENCODING;
            }
			
			String mediaType = UXTSInstructionUtils.getParameter(XTSConstants.PARAM_VL_MEDIATYPE, instParams);
			if (mediaType == null)
            {
				mediaType = XTSConstants.DEFAULT_MEDIATYPE;
            }
			
            // With both defaults this gives "text/xml; charset=UTF-8".
            StringBuffer defaultContentType = new StringBuffer(mediaType);
            defaultContentType.append("; ");
			defaultContentType.append(XTSConstants.HTTP_CHARSET_IDENTIFIER);
			defaultContentType.append("=");
			defaultContentType.append(encoding);      
            
			try
            {
				// The encoding is applied on every call, so an unsupported encoding is reported at
				// execute time, not at initialize.
				result = new XTSTransformResult(this, new ByteArrayInputStream(m_sSourceBuffer.toString().getBytes(encoding)), defaultContentType.toString());
            }
			catch(UnsupportedEncodingException e)
			{
				String[] args = {m_sIdentifier, encoding};
				throw new XTSInstructionException("instruction.transform.unsupportedencoding", args, e);
			}
		}
		else
        {
			result = new XTSTransformResult(this, new StringReader(m_sSourceBuffer.toString())); 
        }
		
		// Assemble the list of XSL results (i.e. tranform XML) --> next instruction
		return result;
	}	
}
