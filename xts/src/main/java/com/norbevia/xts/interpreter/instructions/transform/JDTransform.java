package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSSAXWriter;
import com.norbevia.xts.compiler.logicsheet.XTSLogicsheetTransfomer;
import com.norbevia.xts.compiler.message.XTSMessageTransformer;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.resource.XTSResourceManager;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.CharArrayReaderWriter;
import com.norbevia.xts.util.LocaleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.io.DocumentSource;

/**
 * This class represents the JD XSLT transformer. It implements
 * the IXTSTransformInstruction2 interface. 
 */	
public final class JDTransform extends AXTSInstruction implements IXTSTransformInstruction2
{	
	//JD TransFormerFactory class name to use
	private static final String XSLT_CLASS_NAME= "jd.xml.xslt.trax.TransformerFactoryImpl";
	
	//Initial output buffer size
	private static final int OUTPUT_BUFFER_SIZE = 8*1024;
	
	//Initial character buffer size
	private static final int CHAR_BUFFER_SIZE = 4*1024;
	
	//The instruction's name
	private String m_sIdentifier = null;
	
	//Cached compiled version of the XSLT style sheet.
	private Templates m_cachedTemplate = null;
	/**
	 * Kept from initialize for execute: the resolver is reapplied to each Transformer.
	 */
	private URIResolver m_uriResolver = null;
	/**
	 * Also reported in every compile and process error.
	 */
	private String m_systemId = null;
	


	//================================================================
	//== I X % S I N S T R U C T I O N  
	//================================================================
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#getIdentifier()
	 */
	public String getIdentifier() 
	{
		return m_sIdentifier;
	}

	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#initialize(com.norbevia.xts.XTSEnvironment, java.lang.String, java.util.Map, java.util.Map)
	 */
	public void initialize(
		XTSEnvironment env,
		String identifier,
		Map instAtts,
		Map instParams)
		throws XTSInstructionException 
	{
		//keep the friendly name of the instruction
		m_sIdentifier = identifier;	
				
		//Compile the stylesheet and keep a reference to compiled version
		
		m_systemId = UXTSInstructionUtils.getParameter("systemId", instParams);
		// Required even when "src" is given, because it becomes the base system id of the inline
		// stylesheet.
		if (m_systemId == null) {
			String[] args = { m_sIdentifier, "systemId" };
			throw new XTSInstructionException("transformer.missingparam", args);
		}
			
		m_uriResolver = (URIResolver)instParams.get("uriResolver");
		
		Source stylesheetSource = null;
		String src = UXTSInstructionUtils.getParameter("src", instParams);
			
		// Inline source takes precedence; systemId then serves only as its base.
		if (src != null)
			stylesheetSource = new StreamSource(new StringReader(src), m_systemId);								
		
		InputStream is = null;
		
		try 
		{			
			// With no inline source, a systemId without ':' is a template-relative path loaded
			// through the resource manager. Anything with a colon is passed straight to
			// StreamSource as a URL.
			if (stylesheetSource == null)
			{
				//-----------------------------------------------------------
				//Set System identifier from template root and systeme id
				//-----------------------------------------------------------
				if ( m_systemId.indexOf(':') == -1) 
				{
					// Only used in error messages.
					String sTemplateRoot = PropertiesManager.getInstance().getProperty("template.root");
					
					try 
					{
						String name = PathUtils.buildPath(m_systemId);
						
						try 
						{ 
							is = XTSResourceManager.getInstance().getResource(name);
						} 
						catch (XTSException e) 
						{ 
							String[] args = { m_sIdentifier, sTemplateRoot, m_systemId };
							throw new XTSInstructionException("instruction.buildfullpathfailed", args, e);
						}						
						
						// A null stream means the resource was not found, which is treated the
						// same as a lookup error.
						if (is == null)
						{ 
							String[] args = { m_sIdentifier, sTemplateRoot, m_systemId };
							throw new XTSInstructionException("instruction.buildfullpathfailed", args);
						}							
						
						// Setting the system id to the built path lets relative imports and
						// includes in the stylesheet resolve.
						stylesheetSource = new StreamSource(is);
						((StreamSource)stylesheetSource).setSystemId(name);
					} 
					catch (IOException e) 
					{
						String[] args = { m_sIdentifier, sTemplateRoot, m_systemId };
						throw new XTSInstructionException("instruction.buildfullpathfailed", args, e);
					}
				}
				else
				{
					stylesheetSource = new StreamSource(m_systemId);
				}
			}
			
			//-----------------------------------------------------------
			//Process logic sheets configured for this module
			//-----------------------------------------------------------
			String[] logicSheets = (String[])instParams.get("logicsheet");
			// Logicsheets are applied before message bases, so the message step sees the
			// logicsheet output.
			if (logicSheets != null)
			{
				List lsList = new ArrayList();
				for (int i=0; i<logicSheets.length; ++i)
					lsList.add(logicSheets[i]);
				
				//pass logicsheet modules to be applied to the xsl/xslt tranform sheet. (translation)				
				stylesheetSource = XTSLogicsheetTransfomer.applyLogicsheets(env, stylesheetSource, lsList, m_uriResolver);
			}
			
			//-----------------------------------------------------------
			//Process resource file configured for this module
			//-----------------------------------------------------------
			String[] messageBaseLocalesStr = (String[])instParams.get("messageBaseLocale");			
			List messageBaseLocales = null;			
			// Locales that do not normalize to a Locale are dropped. Without the parameter the
			// list stays null and null is passed on.
			if ( messageBaseLocalesStr != null ) 
			{	
				messageBaseLocales = new ArrayList();
				Locale messageBaseLocale = null;				
				for (int i=0; i<messageBaseLocalesStr.length; i++) 
				{					
					messageBaseLocale =LocaleUtils.toLocale(LocaleUtils.toNormalizedString(messageBaseLocalesStr[i]));					
					if (messageBaseLocale != null)						
						messageBaseLocales.add(messageBaseLocale);						
			    }							
			}
			
			String[] messageBases = (String[])instParams.get("messageBase");
			if (messageBases != null)
			{
				// Message base names are trimmed; logicsheet names above are not.
				ArrayList msgFiles = new ArrayList();
				for (int i=0; i<messageBases.length; ++i)
					msgFiles.add(messageBases[i].trim());
				
				//pass message modules to be searched and applied to the xsl/xslt tranform sheet. (translation)				
				stylesheetSource = XTSMessageTransformer.applyMessage(env, stylesheetSource, msgFiles, messageBaseLocales);
			}

			// Instantiate the transformer factory.
			TransformerFactory factory = (TransformerFactory) Class.forName(XSLT_CLASS_NAME).newInstance();
			// Used while compiling, for xsl:import and xsl:include.
			factory.setURIResolver(m_uriResolver);
			// Compiled once here and reused by every execute call. Success here is what makes
			// isInitialized true.
			m_cachedTemplate = factory.newTemplates(stylesheetSource);
		} 
		catch (TransformerException e) 
		{
			// Compile errors and errors from the logicsheet and message steps share one key. Any
			// other exception, including failure to load or instantiate the factory class, is
			// reported as an instantiation error.
			String[] args = { m_sIdentifier, m_systemId };
			throw new XTSInstructionException("transformer.compileerror", args, e);			
		}
		catch (com.norbevia.xts.XTSException e)
		{
			//relay error located in pre processing phase of XSL/XSLT tranform sheet ie(message)
			String[] args = {m_sIdentifier, m_systemId};
			throw new com.norbevia.xts.interpreter.instructions.XTSInstructionException("transformer.compileerror", args, e);			
		}
		catch (Exception e) {
			String[] args = { XSLT_CLASS_NAME };
			throw new XTSInstructionException("transformer.instantiationerror", args, e);
		}
		finally
		{
			if (is != null)
			{
				try { is.close(); } catch (IOException e) { }
			}
		}
	}
	
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#terminate()
	 */
	public void terminate()
	{
		//Remove any resources
		m_sIdentifier = null;
		// m_systemId is left as is; only the template decides isInitialized.
		m_cachedTemplate = null;
		m_uriResolver = null;
	}
	
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#isInitialized()
	 */
	public boolean isInitialized()
	{
		return m_cachedTemplate != null;
	}
	
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#execute(com.norbevia.xts.XTSEnvironment, java.util.Map, java.util.Map, java.io.Reader)
	 */
	public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts, Map instParams, Reader body)
		throws XTSInstructionException	
	{
		// Execute the instuction's body.
		StreamSource source = new StreamSource(body);		
		return executeBody(instAtts, instParams, source);
	}
	
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.transform.IXTSTransformInstruction2#execute(XTSEnvironment env, org.dom4j.Document, java.util.Map, java.util.Map, java.io.Reader)
	 */
	public IXTSInstructionResult execute(XTSEnvironment env, Document doc, Map instAtts, Map instParams, Reader body) throws XTSInstructionException	
	{		
		IXTSInstructionResult result = null;
		// Comma-separated names, each trimmed. StringTokenizer skips empty tokens, so "a,,b"
		// yields a and b. Map values stay null; only the keys are filled here.
		String sAttValue = (String) instAtts.get("nodelist");
		if(sAttValue != null)
		{
			// if the instruction is configured to handle a "nodelist" build
			// a map so a XTSSAXWriter can be initialized
			HashMap nodemap = new HashMap();
			StringTokenizer st = new StringTokenizer(sAttValue, ",");
			while (st.hasMoreTokens())
			{
				nodemap.put(st.nextToken().trim(), null);		
			}
			
			// With a nodelist, the input is the in-memory document read through XTSSAXWriter, and
			// the body is ignored.
			DocumentSource docsrc = new DocumentSource(doc);
			XTSSAXWriter writer = new XTSSAXWriter(nodemap);
			docsrc.setXMLReader(writer);
			result = executeBody(instAtts, instParams, docsrc);
		}
		else
		{ 
			// Execute but use the body instead of applying the nodelist
			StreamSource source = new StreamSource(body);		
			result = executeBody(instAtts, instParams, source);
		}
		return result;
	}

	
	/**
	 * Executes the body of an instruction.
	 * @param instAtts
	 * @param instParams
	 * @param source
	 * @return IXTSInstructionResult
	 * @throws XTSInstructionException
	 */
	private IXTSInstructionResult executeBody(Map instAtts, Map instParams, Source source) throws XTSInstructionException
	{			
		IXTSInstructionResult result = null;
		try 
		{				
			// A new Transformer per call: Templates can be shared, but a Transformer keeps per-run
			// state.
			Transformer transformer = m_cachedTemplate.newTransformer();
			transformer.setURIResolver(m_uriResolver);
	
			// process the encoding parameter
			String encoding = UXTSInstructionUtils.getParameter("encoding", instParams); 
			if(encoding != null)
			{
				transformer.setOutputProperty("encoding", encoding);
			}
	
			// process the media type parameter
			String mediaType = UXTSInstructionUtils.getParameter("mediaType", instParams); 
			if(mediaType != null)
			{
				transformer.setOutputProperty("media-type", mediaType);
			}
			
			// process the parameter list
			String[] parameters = (String[]) instParams.get("parameter");

			if (parameters != null) 
			{
				for (int i = 0; i < parameters.length; ++i)
				{
					// Split at the first '=' only, so "a=b=c" sets a to "b=c". Entries without '='
					// are skipped silently.
					int pos = parameters[i].indexOf("=");
					if (pos != -1) 
					{
						transformer.setParameter(parameters[i].substring(0, pos), parameters[i].substring(pos + 1));
						
					}
				}
			}			
	
			//Determine if we are storing the result as an MIME/media part
			String option = instAtts == null? null: (String) instAtts.get("option");
			// "part" and "content" produce bytes plus a content type. Every other option, or none,
			// produces characters.
			if (option != null && (option.equals("part") || option.equals("content")))
			{					
				ByteArrayIOStream bio = new ByteArrayIOStream(OUTPUT_BUFFER_SIZE);
	
				transformer.transform(source, new StreamResult(bio));
	
				// default the mediatype and charset to their output properties
				StringBuffer defaultContentType = new StringBuffer(transformer.getOutputProperty("media-type"));
	
				// Builds "<media-type>; charset=<encoding>", e.g. "text/html; charset=UTF-8", from
				// output properties that already reflect any mediaType or encoding parameter.
				defaultContentType.append("; ");
	
				defaultContentType.append("charset");
				defaultContentType.append("=");
				defaultContentType.append(transformer.getOutputProperty("encoding"));
	
				result = new XTSTransformResult(this, bio.convert(), defaultContentType.toString());	
			}
			else
			{
				// Output goes to characters here, so the encoding property does not change the
				// characters produced.
				CharArrayReaderWriter rw = new CharArrayReaderWriter(CHAR_BUFFER_SIZE);
				transformer.transform(source, new StreamResult(rw));
				result = new XTSTransformResult(this, rw.convert());
			}
		}
		catch (TransformerConfigurationException e) 
		{
			// Both exception types map to the same message key.
			String[] args = { m_sIdentifier, m_systemId };
			throw new XTSInstructionException("transformer.processerror", args, e);
		}
		catch (TransformerException e) 
		{
			String[] args = { m_sIdentifier, m_systemId };
			throw new XTSInstructionException("transformer.processerror", args, e);
		}
		
		return result;
	}
}
