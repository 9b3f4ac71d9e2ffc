package com.norbevia.xts.request;

import com.norbevia.xts.UXTSExceptionUtils;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSProcessor;
import com.norbevia.xts.application.XTSApplicationManager;
import com.norbevia.xts.application.XTSInterface;
import com.norbevia.xts.application.XTSInterfaceInfo;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.util.Dereferencer;
import com.norbevia.xts.util.soaputil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The HTTP request using the SOAP format
 */
public class XTSSoapOverHttpRequest extends AXTSHttpServletRequest implements IXTSHttpServletRequest
{
	/**
	 * Set by createSoapEnvelope while createSoapRootDocument runs, so execute reads it only after
	 * the root document has been built.
	 */
	private Element m_command = null;
	
	/**
	 * Common initialization code
	 * 
	 * @param httpServletRequest the HttpServletRequest
	 * @param httpServletResponse the HttpServletResponse
	 * @param callerID the caller ID to the protocol.
	 */
	public void initialize(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String callerID)
	{
		super.initialize(httpServletRequest, httpServletResponse, callerID);
	}
	
	// protected
	
	/**
	 * Create the root document adding the input element
	 * 
	 * @return the created Document object
	 * 
	 * @throws XTSException if document cannot be created
	 */
	protected Document createSoapRootDocument() throws XTSException
	{
		// Building the document reads the request body, which also sets m_command as a side
		// effect.
		Document doc = createHttpRootDocument();
		
		doc.getRootElement().add(createEnvelopeElement());
		
		return doc;
	}

	// private
	
	private int getRequestMode()
	{
		// Mode is a bit set: test = 1, debug = 2, restart = 4, so "test,debug" gives 3. Unknown
		// tokens are ignored, and repeats change nothing because the flags are ORed.
		int xtsMode = 0;
		
		String mode = httpServletRequest().getParameter("mode");
		if (mode != null)
		{
			// Tokens are matched case-insensitively but are not trimmed, so " debug" with a
			// leading space matches nothing.
			StringTokenizer st = new StringTokenizer(mode,",");
			while(st.hasMoreTokens())
			{
				String token = st.nextToken();
				if(token.equalsIgnoreCase("test"))
					xtsMode |= 1; // test mode
				else if(token.equalsIgnoreCase("debug"))
					xtsMode |= 2; // debug mode
				else if(token.equalsIgnoreCase("restart"))
					xtsMode |= 4; // restart mode
			}
		}
		
		Cookie[] cookies = httpServletRequest().getCookies();
		if (cookies != null)
		{
			for (int i = 0; i < cookies.length; i++)
			{
				// Name and value are compared case-sensitively, and only the exact value "true"
				// turns on debug mode, in addition to any mode parameter.
				if (cookies[i].getName().equals("XTS_DEBUG") && cookies[i].getValue().equals("true"))
				{
					xtsMode |= 2; // debug mode
				}
			}
		}		
		
		return xtsMode;
	}	
	
	/**
	 * Process the request
	 * 
	 * @throws XTSHttpServletRequestException if a severe 
	 * error occurs while processing the request
	 */
	public void execute() throws XTSHttpServletRequestException
	{
		// Determine the locale and the lookup list (will be stored in the environment)
		Object[] localeAndLookup = XTSRequestUtil.getRequestLocaleAndLookupList(httpServletRequest());
		Locale userLocale = (Locale) localeAndLookup[0];
		ArrayList lookupList = (ArrayList) localeAndLookup[1];
		
		// Create the environment
		XTSEnvironment env = new XTSEnvironment(getCallerID());
		env.setLocale(userLocale);
		env.setLookupList(lookupList);
		env.setMode( getRequestMode() );

		try
		{

            IXTSLogger requestLogger = null;
            // The logger is fetched only when tracing is enabled. Otherwise requestLogger stays
            // null and the closing trace entry is skipped as well.
            if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
            {
                requestLogger =  XTSTraceLoggerManager.getInstance().getLogger(
                    4, 
                    0);
                if(requestLogger != null)
                    requestLogger.log(env, //IXTSEnvironment env, 
                                         4, //int level, 
                                         "XTSSoapOverHttpRequest", //String message, 
                                         null,  // String miscInfo1, 
                                         null); // String miscInfo2);
            }

			// Create the root document (that 'carries' the input and output,
			// and the <system.options>, <processing.options>, and the 
			// <interface> elements.
			Document rootDoc = null;
			try 
			{
				// A parse or envelope failure is answered with a SOAP fault and the request ends.
				// The finally block still cleans up the environment.
				rootDoc = createSoapRootDocument();
			} 
			catch (XTSException e) 
			{
				sendSoapFault(env, e);
				return;
			}	
			
			// determine the interface to be used
			String pathInfo = httpServletRequest().getPathInfo();
			// A missing path becomes "/", so the interface lookup always receives a path.
			if (pathInfo == null)
			{
				pathInfo = "/";
			}
			else
			{
				if (!pathInfo.startsWith("/"))
				{
					pathInfo = "/" + pathInfo;
				}
				if (!pathInfo.endsWith("/"))
				{
					pathInfo = pathInfo + "/";
				}
			}
			String ns = m_command.getNamespaceURI();
			String op = m_command.getName();
			
			// Lookup uses the path together with the namespace and name of the first element in
			// the SOAP body.
			XTSInterfaceInfo iInfo = XTSInterfaceInfo.searchInterfaceInfo(pathInfo, ns, op);
			if (iInfo == null)
			{
				// the interface has not been found!
				String[] params = {pathInfo, ns};
				sendSoapFault(env, new XTSHttpServletRequestException("request.invalidinterface", params));
				return;
			}
			String morphlet = iInfo.getMorphlet();
			// A null morphlet means the interface matched but the operation has no mapping, so it
			// gets a separate fault.
			if (morphlet == null)
			{
				// the operation has not been found!
				String[] params = {pathInfo, m_command.getNamespaceURI(), m_command.getName()};
				sendSoapFault(env, new XTSHttpServletRequestException("request.invalidoperation", params));
				return;
			}
			
			Element systemElement = XTSApplicationManager.getInstance().searchSystemOptions(morphlet);
			XTSInterface iface = iInfo.getXTSInterface();
			
			Element processingElement = iface.getProcessingOptions(); 
			
			// Add the <interface> element to the root document
			Element ifaceRootElem = rootDoc.getRootElement().addElement("interfaces");
			ifaceRootElem.add(iInfo.toElement());
			
			// Add the <system.options> element to the root document
			if(systemElement != null)
				rootDoc.getRootElement().add(systemElement);
	
			// Add the <processing.options> element to the root document
			if(processingElement != null)
				rootDoc.getRootElement().add(processingElement);
	
			rootDoc.getRootElement().add(XTSRequestUtil.createCommandFromOperation(m_command));
			
			try
			{
	
				// Execute
                IXTSLogger executeLogger = null;
                
                if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
                {
                    executeLogger =  XTSTraceLoggerManager.getInstance().getLogger(
                        4, 
                        0);
                    if(executeLogger != null)
                        executeLogger.log(env, //IXTSEnvironment env, 
                                             2, //int level, 
                                             "XTSProcessor - execute", //String message, 
                                             null,  // String miscInfo1, 
                                             null); // String miscInfo2);
                }

                env.setMorphletName(morphlet);
                
                IXTSLogger morphletLogger = null;
                if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
                {
                    morphletLogger =  XTSTraceLoggerManager.getInstance().getLogger(
                        4, 
                        0);
                    if(morphletLogger != null)
                      {
                        morphletLogger.log(env, //IXTSEnvironment env, 
                                                 8, //int level, 
                                                 "execute morphlet name: " + morphlet, //String message, 
                                                 null,  // String miscInfo1, 
                                                 null); // String miscInfo2);
                        // The whole document is serialized only inside the enabled check, so this
                        // cost applies only when tracing is on.
                        morphletLogger.log(env, //IXTSEnvironment env, 
                                                 8, //int level, 
                                                 "input document: " + rootDoc.asXML(), //String message, 
                                                 null,  // String miscInfo1, 
                                                 null); // String miscInfo2);
                    
                	  }                
                }

                // The processor works on rootDoc in place, and the response is taken from its root
                // "output" element afterwards.
                XTSProcessor.getInstance(getCallerID()).execute(morphlet, rootDoc, env);
                
                // morphletLogger can be null here because it is created only when tracing was
                // enabled before execution.
                if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
                {
                    if(morphletLogger != null)
                        morphletLogger.log(env, //IXTSEnvironment env, 
                                                 8, //int level, 
                                                 "return document: " + rootDoc.asXML(), //String message, 
                                                 null,  // String miscInfo1, 
                                                 null); // String miscInfo2);
                }

                if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
                {
                    if(executeLogger != null)
                        executeLogger.log(env, //IXTSEnvironment env, 
                                             3, //int level, 
                                             "XTSProcessor - execute", //String message, 
                                             null,  // String miscInfo1, 
                                             null); // String miscInfo2);
                }
				// Add the content as described in <output>
				// to the servletOutputStream
				
				Element outputElement = rootDoc.getRootElement().element("output");
				sendOutput(env, outputElement);			
	
			} catch (XTSException e)
			{
				// Starts as the original failure. It is replaced if the error morphlet also fails,
				// so the fault reports the last failure.
				XTSException ex = e;
				boolean handledByErrorMorphlet = false;
				String errorMorphlet = null;
	
				// The error morphlet comes only from processing options. The first param named
				// "errorMorphlet" wins, its text is trimmed, and an empty value counts as none.
				if(processingElement != null)
				{
					//look for <param name="errorMorphlet">
					List paramList = processingElement.elements("param");
					Element paramEle = null;
					for(int i=0;i<paramList.size(); i++)
					{
						paramEle = (Element) paramList.get(i);
						String att = paramEle.attributeValue("name");
						if(att != null && att.equals("errorMorphlet"))
						{
							//we found the errorMorphlet parameter
							errorMorphlet = paramEle.getTextTrim();
							break;
						}
					}
				}
				
                IXTSLogger morphletLogger = null;
                
                if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
                {
                    morphletLogger =  XTSTraceLoggerManager.getInstance().getLogger(
                        4, 
                        0);
                    if(morphletLogger != null)
                        morphletLogger.log(env, //IXTSEnvironment env, 
                                                 8, //int level, 
                                                 "error morphlet name: " + errorMorphlet, //String message, 
                                                 null,  // String miscInfo1, 
                                                 null); // String miscInfo2);
                }

				if(errorMorphlet != null && errorMorphlet.length() > 0)
				{
					// ErrorMorphlet
					try
					{
						//Get <error> element
						Element errorEle = UXTSExceptionUtils.generateErrorXML(e, env.getLocale());

						//add <error>...</error> to the root of the input document
						rootDoc.getRootElement().add(errorEle);

						//clear the <output> element					
						Element outputElement = rootDoc.getRootElement().element("output");
						// The children of the existing output are removed so the error morphlet
						// starts from an empty output element.
						if(outputElement != null)
						{
							List outputContentList = outputElement.elements();
							Element outputContent = null;
							int outputContentListSize = outputContentList.size();

							for(int i=0; i< outputContentListSize;i++)
							{
								outputContent = (Element)outputContentList.get(i);
								outputContent.detach();
							}
						}

						// The environment is switched to the error morphlet before it runs on the
						// same document.
						env.setMorphletName(errorMorphlet);
                        
                        if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
                        {
                            if(morphletLogger != null)
                              {
                                morphletLogger.log(env, //IXTSEnvironment env, 
                                                         8, //int level, 
                                                         "input document: " + rootDoc.asXML(), //String message, 
                                                         null,  // String miscInfo1, 
                                                         null); // String miscInfo2);
                              }
                        }

						//error morphlet - rerun
						XTSProcessor.getInstance(getCallerID()).execute(errorMorphlet, rootDoc, env);

                        if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
                        {
                            if(morphletLogger != null)
                                  morphletLogger.log(env, //IXTSEnvironment env, 
                                                     8, //int level, 
                                                     "return document: " + rootDoc.asXML(), //String message, 
                                                     null,  // String miscInfo1, 
                                                     null); // String miscInfo2);
                        }


						// Add the content as described in <output>
						// to the servletOutputStream
						outputElement = rootDoc.getRootElement().element("output");
						sendOutput(env, outputElement);			

						// Set only after sendOutput returns. An XTSException from the error
						// morphlet or from sending still ends in a SOAP fault.
						handledByErrorMorphlet = true;
					} catch (XTSException errorMorphletEx)
					{
						//errorMorphlet failed
						ex = errorMorphletEx;
					}
				}
				
				if(!handledByErrorMorphlet)
				{
					// No Error Morphlet. Send the fault
						sendSoapFault(env, ex);
				}
	
			}
            if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
            {
                if(requestLogger != null)
                    requestLogger.log(env, //IXTSEnvironment env, 
                                         5, //int level, 
                                         "XTSSoapOverHttpRequest", //String message, 
                                         null,  // String miscInfo1, 
                                         null); // String miscInfo2);
            }

		}
		finally
		{
			// Runs on every path, including the early returns after a fault.
			env.cleanup();
		}
	}

	/**
	 * Wraps the parsed SOAP Envelope in a plain "envelope" element so it can sit under the root
	 * document.
	 */
	private Element createEnvelopeElement()
            throws XTSHttpServletRequestException
	{
		Element envelopeElement = DocumentHelper.createElement("envelope");
		
		envelopeElement.add(createSoapEnvelope());
		
		return envelopeElement;
	}
	
	private Element createSoapEnvelope()
	    throws XTSHttpServletRequestException
	{
	    ServletInputStream inputStream = null;
	    Document soapDoc = null;
	    AXTSPoolObject poolObject = null;
	    
	    try
	    {
	        inputStream = httpServletRequest().getInputStream();
	    }
	    catch (IOException e)
	    {
	        throw new XTSHttpServletRequestException("soap.invalidservletinputstream", e);
	    }
	    
	    try
	    {
	        // The reader is borrowed from a pool. The finally block below returns it whether
	        // parsing succeeds or fails.
	        poolObject =  XTSSAXReaderPool.getInstance().acquire();
	    }
	    catch (XTSException e)
	    {
	        throw new XTSHttpServletRequestException("soap.documentparseerror1", e);
	    }
	    
	    try
	    {
	        Dereferencer deref = new Dereferencer();
	        // The parsed document is passed through Dereferencer, and its result is what gets
	        // checked and used.
	        soapDoc = deref.dereference(((SAXReader)poolObject.get()).read(inputStream));
	    }
	    catch (DocumentException e)
	    {
	        throw new XTSHttpServletRequestException("soap.documentparseerror1", e);
	    }
	    finally
	    {
	        XTSSAXReaderPool.getInstance().put(poolObject);
	    }
	    
	    // A null result after dereferencing is reported with its own message key, separate from
	    // parse errors.
	    if (soapDoc == null)
	    {
	        throw new XTSHttpServletRequestException("soap.documentparseerror2");
	    }
	    
	    Element soapEnv = soapDoc.getRootElement();
	    // The root must be named "Envelope", and its namespace must map to a known SOAP version,
	    // with -1 meaning not recognized.
	    if (soapEnv.getName().equals("Envelope") == false)
	    {
	        throw new XTSHttpServletRequestException("soap.invalidenvelope");
	    }
	    
	    int version = soaputil.getSOAPVersion(soapEnv.getNamespaceURI());
	    if (version == -1)
	    {
	        throw new XTSHttpServletRequestException("soap.invalidenvelope");
	    }
	    
	    // Take the first command contained in the body
	    Element soapBody = soapEnv.element(soaputil.getSOAPBodyQName(version));
	    // An envelope without a Body, or with an empty one, has no command.
	    Iterator it = (soapBody == null) ? null : soapBody.elementIterator();
	    if (it == null || it.hasNext() == false)
	    {
	        // Bad format of the envelope.
	        throw new XTSHttpServletRequestException("soap.emptysoapbody");
	    }
	    m_command = (Element)it.next();
	    
	    // Detach the soap envelope from the extracted document
	    soapEnv.detach();
	    
	    // Return the extracted and dereferenced soap envelope element
	    return soapEnv;
	}

	/**
	 * Only I/O failures while writing escape, and they are wrapped as "soap.faultmsgfailed".
	 */
	private void sendSoapFault(XTSEnvironment env, XTSException xtsException) throws XTSHttpServletRequestException
	{
		ServletOutputStream soStream;

		try {
		    // The fault is localized with the request locale.
		    Element soapEnvelope = UXTSExceptionUtils.convertXTSExceptionToSoapEnvelope(xtsException, 11, env.getLocale());
		    
		    // Convert the xml document to a bytes and write it out to the
		    // servlet stream.
		    String xml = soapEnvelope.asXML();
		    
			// The content type declares UTF-8 to match the encoding used for the bytes written
			// below.
			httpServletResponse().setContentType("text/xml; charset=utf-8");
			
			// Get the output stream from the response
			soStream = httpServletResponse().getOutputStream();
			
			soStream.write( xml.getBytes("UTF-8") );
			soStream.flush();
			// The stream is closed after the fault, so nothing more can be written to this
			// response.
			soStream.close();
		}
		catch (IOException e) {
			throw new XTSHttpServletRequestException("soap.faultmsgfailed", e);
		}
	}
}
