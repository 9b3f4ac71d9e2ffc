package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSProcessor;
import com.norbevia.xts.application.XTSApplicationManager;
import com.norbevia.xts.application.XTSInterface;
import com.norbevia.xts.application.XTSInterfaceInfo;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.soaputil;
import com.norbevia.xts.util.xmlutil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
*
* The class <code>XTSSoapRequest</code> contains the logic for sending a SOAP Request to an 
* external Interface or to an internal Interface, and returning the associated result.
*
* External Interfaces are invoked similarly to HTTP Request, expect that a 
* <code>SOAPAction</code> header attribute is always included in the Request.
*
* Internal Interfaces are invoked by calling the XTS Interface and passing in 
* the request directly as an Input Document, rather than creating a socket connection.
*
**/

public final class XTSSoapRequest extends AXTSInstruction 
implements IXTSRequestInstruction
{

    /**
     * Targets with these prefixes go to an XTS interface in this process or to the local
     * dispatcher. Any other target is treated as an external URL.
     */
    final private static String   INTERFACE_IDENTIFIER = "interface://";
    final private static String   BUS_IDENTIFIER = "bus://";
    
	final private static String   HEADER_IDENTIFIER = "header";
    /**
     * The external path buffers the whole envelope before sending, starting with this capacity.
     * ENVELOPE_READ_SIZE is the char chunk size used when copying an envelope reader.
     */
    final private static int      ENVELOPE_BUFFER_SIZE  = 4096;
    final private static int      ENVELOPE_READ_SIZE = 1024;
    private String                m_sIdentifier = null;

	private final static String BIBUS_DISPATCHER = "dispatcher"; //$NON-NLS-1$
	private String m_dispatcherURL = null;
    
	/**
	 * @see com.norbevia.xts.interpreter.instructions.AXTSInstruction#getIdentifier()
	 */
	public String getIdentifier(){
	    return m_sIdentifier;
	}
	
	/**
	 * prepares the instruction object for execution
	 */
	public void initialize(XTSEnvironment env, String identifier, Map instAtts, Map instParams) throws XTSInstructionException{
        
		// isInitialized depends only on this identifier being set. The dispatcher URL is read once
		// here and reused by every execute.
		m_sIdentifier = identifier; // assign the identifier
        // get the bi-bus dispatcher
        m_dispatcherURL = PropertiesManager.getInstance().getProperty("dispatcher.url"); //$NON-NLS-1$
        
	}
	
	/**
	 * cleans up any container-specific variables
	 */
	public void terminate() throws XTSInstructionException{
	}
	
	/**
	 * determines if the instruction has been initalized or not
	 * @return boolean variable on whether it has been initialized or not.
	 */
	public boolean isInitialized(){
	    return m_sIdentifier != null;
	}
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#execute(
	 * com.norbevia.xts.XTSEnvironment, java.util.Map, java.util.Map, java.io.Reader)
	 */
	public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts, Map instParams, Reader body) 
        throws XTSInstructionException{
		
		IXTSInstructionResult result = null;
		String target = (String)instAtts.get("target");
		if (target == null || target.length() == 0){
			throw new XTSInstructionException("protocol.missingtarget");
		}

	    boolean includeEnvelope = false;
	    String responseEnvelope = UXTSInstructionUtils.getParameter("responseEnvelope", instParams);
	    // Only the exact lower-case value "true" turns on includeEnvelope. Values such as "TRUE"
	    // or "yes" leave it off.
	    if (responseEnvelope != null && responseEnvelope.equals("true"))
	    {
	        includeEnvelope = true;
	    }
		
	    if (target.startsWith(INTERFACE_IDENTIFIER)){
			result = sendInternalEnvelope(env, body, target, instParams, includeEnvelope);
		}
		else if (target.startsWith(BUS_IDENTIFIER)){
            // replace bus identifier scheme with a dispatcher url and a path
        	target = m_dispatcherURL + "/" + target.substring(BUS_IDENTIFIER.length());
			result = sendInternalBusEnvelope(env, body, target, instParams, includeEnvelope);
		}
		else{
			result = sendExternalEnvelope(env, body, target, instParams, includeEnvelope);
		}
		
		return result;
	}
	
	/**
	 * sendInternalBusEnvelope
	 * @param env
	 * @param envelope
	 * @param target
	 * @param instParams
	 * @param includeEnvelope
	 * @return
	 * @throws XTSInstructionException
	 */
	private IXTSInstructionResult sendInternalBusEnvelope(XTSEnvironment env, final Reader envelope, String target, Map instParams, boolean includeEnvelope)
		throws XTSInstructionException {
		
		try {
					
			// get the SOAPAction value
			String soapAction = UXTSInstructionUtils.getParameter("soapAction", instParams);
			// A missing soapAction is sent as an empty SOAPAction header; the header is never
			// omitted.
			if (soapAction == null){
				soapAction = "";
			}
	
			// request local PoGO connection
			ServerConnection conn = DispatcherConnectionManager.getLocalDispatcherConnection();
			conn.setRequestHeader("Content-Type", "text/xml; charset=utf-8");
			conn.addRequestHeader("Connection", "Keep-Alive");
			conn.addRequestHeader("SOAPAction", soapAction);
	        
	        // add cookies in if there were any
	        String cookieHeader = UXTSInstructionUtils.getParameter("Cookie", instParams);
	        if (cookieHeader != null){
	          conn.addRequestHeader("Cookie", cookieHeader);
	        }
	        
	        // add the standard headers
	        String name = null;
				String[] values = null;
				Map.Entry pair = null;
				String headerValue = null;
		    Set set = instParams.entrySet();
		    Iterator it = set.iterator();
		    // Only the parameter named "header" is used. Each value is "name=value", split at the
		    // first '=', so "X-A=b=c" gives header X-A with value b=c. A value with no '=' aborts
		    // the whole request. Parameter values must be String arrays, or the cast fails.
		    while(it.hasNext()){
					
		    		// get name and values from the input reader
		    		pair = (Map.Entry)it.next();
			    name = (String)pair.getKey();
			    values = (String[])(String[])pair.getValue();
					
			    // validate the values
			    if (!name.equals(HEADER_IDENTIFIER) || values == null){
			    	continue;
			    }
					
			    // cycle through values adding them if they are valid
			    for (int i = 0; i < values.length; i++) {
						
			    	headerValue = values[i];
						
			    	// check the syntax
			    	int equalpos = headerValue.indexOf("=");
			    	if (equalpos == -1){
			    		String[] args = {getIdentifier()};
                        throw new XTSInstructionException(
                                "protocol.url.invalidheadersyntax", args);
			    	}
						
			    	// add the header/value pair
			    	conn.addRequestHeader(headerValue.substring(0, equalpos), headerValue.substring(equalpos + 1));
		    }
		    }
		    
		    // set the content generator and send the request
		    conn.setRequestBodySource(new MsgBodyGenerator(){
		        // The body is streamed once from the caller's reader and cannot be replayed, so
		        // the connection is told it cannot rewind and resend it.
		        public boolean rewind(){
		            return false;
		        }
		        
		        public void writeBody(OutputStream os) throws IOException{
		            
		            // write the text declaration
		            os.write(xmlutil.m_defaultXMLHeaderByte);
		            // The declaration bytes are flushed before the writer wraps the stream, so
		            // they are sent ahead of the body.
		            os.flush();
		            
		            // copy the XML body
		            BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));		
		            char[] buf = new char[ENVELOPE_READ_SIZE];
		            int bytesRead = envelope.read(buf, 0, ENVELOPE_READ_SIZE);
		            while(bytesRead != -1){
		            	bufWriter.write(buf, 0, bytesRead);
		            	bytesRead = envelope.read(buf, 0, ENVELOPE_READ_SIZE);
		            }
		            // Flushes the buffered chars without closing the writer, which leaves the
		            // stream open for the connection.
		            bufWriter.flush();       
		        }
		    });
			
		    // Send the request to the dispatcher servlet
		    conn.sendRequest(target);
			
			// return the HTTP client handler
			return new XTSHttpClientSoapResult(env, conn, includeEnvelope);
		}
		catch (IOException e) {
		    throw new XTSInstructionException("protocol.bibusrequestfailed", e);
		}
	}
	
	/**
	 * sendExternalEnvelope
	 * @param env
	 * @param envelope
	 * @param target
	 * @param instParams
	 * @param includeEnvelope
	 * @return IXTSInstructionResult
	 * @throws XTSInstructionException
	 */
	private IXTSInstructionResult sendExternalEnvelope(XTSEnvironment env, Reader envelope, String target, Map instParams, boolean includeEnvelope)
		throws XTSInstructionException{
		
		try 
			{
			URL url = new URL(target);
			// The envelope is fully buffered as UTF-8 first, so that Content-Length can be given
			// in bytes before anything is sent.
			ByteArrayIOStream bio = new ByteArrayIOStream(ENVELOPE_BUFFER_SIZE);
			BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(bio, "UTF-8"));
			char[] buf = new char[ENVELOPE_READ_SIZE];
				
				try {
				int bytesRead = envelope.read(buf, 0, ENVELOPE_READ_SIZE);
				while(bytesRead != -1){
					bufWriter.write(buf, 0, bytesRead);
					bytesRead = envelope.read(buf, 0, ENVELOPE_READ_SIZE);
				}
				bufWriter.flush();
				}
				catch (IOException e){
				// Failures while reading the envelope are reported here, before any connection is
				// opened. Later I/O failures map to protocol.bibusrequestfailed.
				throw new XTSInstructionException("soap.ioexception", e);
				}
			
			byte[] msghdr = xmlutil.m_defaultXMLHeaderByte;
			byte[] msg = bio.toByteArray();
			// Content-Length counts the declaration bytes plus the encoded body. For example, a
			// 500-byte body gives 500 plus the declaration's length.
			int msgsize = msghdr.length + msg.length;
				
				// get the SOAPAction value
				String soapAction = UXTSInstructionUtils.getParameter("soapAction", instParams);
				if (soapAction == null){
					soapAction = "";
				}
				// The SOAPAction value is sent in double quotes, so an empty action becomes two
				// quote characters.
				String SOAPAction = "\"" + soapAction + "\"";
				
				// open the connection and set the request method and headers
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
		        con.setRequestMethod("POST");
		        con.setUseCaches(true);
		        con.setDoOutput(true);
		        con.setDoInput(true);
		        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		        con.setRequestProperty("Content-Length", Integer.toString(msgsize));
		        con.setRequestProperty("SOAPAction", SOAPAction);
				
	            // add cookies in if there were any
	            String cookieHeader = UXTSInstructionUtils.getParameter("Cookie", instParams);
	            if (cookieHeader != null){
	              // setRequestProperty replaces any earlier value of the same name. A "header"
	              // value naming Cookie, SOAPAction or Content-Type therefore overrides the value
	              // set here, and a later duplicate wins over an earlier one.
	              con.setRequestProperty("Cookie", cookieHeader);
	            }
	            
				// add the standard headers
				String name = null;
				String[] values = null;
				Map.Entry pair = null;
				String headerValue = null;
				Set set = instParams.entrySet();
				Iterator it = set.iterator();
				while(it.hasNext()){
					
					// get name and values from the input reader
					pair = (Map.Entry)it.next();
				    name = (String)pair.getKey();
				    values = (String[])(String[])pair.getValue();
					
				    // validate the values
				    if (!name.equals(HEADER_IDENTIFIER) || values == null){
				    	continue;
				    }
					
				    // cycle through values adding them if they are valid
				    for (int i = 0; i < values.length; i++) {
						
				    	headerValue = values[i];
						
				    	// check the syntax
				    	int equalpos = headerValue.indexOf("=");
				    	if (equalpos == -1){
				    		String[] args = {getIdentifier()};
                            throw new XTSInstructionException(
                                    "protocol.url.invalidheadersyntax", args);
				    	}
						
				    	// add the header/value pair
				    	con.setRequestProperty(headerValue.substring(0, equalpos), headerValue.substring(equalpos + 1));
				    }
				}
				
				// Send the request to the external interface
			OutputStream output = null;
			try {
			con.connect();
			output = con.getOutputStream();
			// The bytes written must add up to the Content-Length above: the declaration first,
			// then the buffered body.
			output.write(msghdr);
			output.write(msg);
			output.close();
			}
			catch (IOException e) {
				if (output != null) {
					try { output.close(); } catch (IOException ce) { }
				}
				con.disconnect();
				throw e;
			}
			return new XTSSoapResult(env, con, includeEnvelope);
			} 
			catch (MalformedURLException e) 
			{
				String[] args = {target};
				throw new XTSInstructionException("protocol.invalidurl", args);
			} 
			catch (IOException e) 
			{
		    throw new XTSInstructionException("protocol.bibusrequestfailed", e);
			}
		}
	
	/**
	 * sendInternalEnvelope
	 * @param env
	 * @param envelope
	 * @param target
	 * @param instParams
	 * @param includeEnvelope
	 * @return
	 * @throws XTSInstructionException
	 */
	private IXTSInstructionResult sendInternalEnvelope(XTSEnvironment env, Reader envelope, String target, Map instParams, boolean includeEnvelope)
	throws XTSInstructionException{
	    		
		IXTSLogger pLogger = null;
		if(XTSPerfLoggerManager.getInstance().isEnabled[1][0])
		{
			pLogger = XTSPerfLoggerManager.getInstance().getLogger(1, 0);
			if(pLogger != null)
			{
				pLogger.log(env, 2, getClass().getName(), "sendInternalEnvelope", "Start"); //$NON-NLS-1$ //$NON-NLS-2$
				pLogger.starttimer();				
			}
		}

	    // Read the SOAP Envelope element
	    Element soapEnvElem = null;
	    AXTSPoolObject reader = null;
		
		try 
		{
			reader = XTSSAXReaderPool.getInstance().acquire();
		}
		catch (XTSException e)
		{
		    throw new XTSInstructionException("protocol.xtsrequestfailed", e);
		}
	    
		try 
		{
	        // The envelope reader is consumed here. The parsed root is detached so it can later be
	        // placed under the "envelope" element of the input document.
	        soapEnvElem = ((SAXReader)reader.get()).read(new InputSource(envelope)).getRootElement();
			soapEnvElem.detach();
		} 
		catch (DocumentException e) 
		{
	        throw new XTSInstructionException("protocol.xtsrequestfailed", e);
		} 
		finally
		{
		    XTSSAXReaderPool.getInstance().put(reader);
		}

	    // verify the SOAP version
	    int soapVersion = soaputil.getSOAPVersion(soapEnvElem.getNamespaceURI());
	    // The namespace must be a known SOAP version and the local name must be Envelope. The Body
	    // is then looked up in that version's namespace.
	    if (soapVersion == -1 || !soapEnvElem.getName().equals("Envelope")){
	    	throw new XTSInstructionException("soap.invalidenvelope");
	    }
	    
	    // extract the SOAP Body element
	    Element soapBodyElem = soapEnvElem.element(soaputil.getSOAPBodyQName(soapVersion));
	    if (soapBodyElem == null){
	    	throw new XTSInstructionException("soap.missingsoapbody");
	    }
	    
	    // Retrieve the first child element of the SOAP Body element
	    Element command = null;
	    Iterator it = soapBodyElem.elementIterator();
	    // Only the first child element of the Body names the operation used to find the interface.
	    // Further children stay in the envelope but do not affect the lookup.
	    if (it.hasNext()){
	        command = (Element)it.next();
	    }
	    else{
	    	throw new XTSInstructionException("soap.emptysoapbody");
	    }
	    
	    // create the root element
	    Element rootElem = DocumentHelper.createElement("root");
	    
	    // add cookies in if there were any
	    String cookieHeader = UXTSInstructionUtils.getParameter("Cookie", instParams);
	    if (cookieHeader != null){
	    	
	        // create cookies element
	        Element cookiesElem = DocumentHelper.createElement("cookies");
	        rootElem.add(cookiesElem);
	        
	        // cycle through cookies adding them if they are valid
	        StringTokenizer cookieTokens = new StringTokenizer(cookieHeader, ";");
	        while (cookieTokens.hasMoreTokens()) {
		        String cookieToken = cookieTokens.nextToken();
	
		        // check the syntax
		        int equalpos = cookieToken.indexOf("=");
		        if (equalpos == -1){
		        	continue;
		        }
		        
		        // add the cookie
		        Element cookieElem = DocumentHelper.createElement("cookie");
		        cookieElem.addAttribute("name", cookieToken.substring(0, equalpos));
				cookieElem.setText(cookieToken.substring(equalpos + 1));
		        cookiesElem.add(cookieElem);
		    }
	    }
	    
	    // add the standard headers
	    Element httpElem = DocumentHelper.createElement("http");
	    rootElem.add(httpElem);
	    
	    // add any parameters
	    String name = null;
	    String[] values = null;
	    Map.Entry pair = null;
	    Element paramElem = null;
	    String headerValue = null;
	    Set set = instParams.entrySet();
	    it = set.iterator();
	    while(it.hasNext())
	    {
   	        // get name and values from the input reader
		    pair = (Map.Entry)it.next();
		    name = (String)pair.getKey();
		    values = (String[])(String[])pair.getValue();
		    
   	        // validate the values
	        if (!name.equals(HEADER_IDENTIFIER) || values == null)
	        {
	            continue;
	        }
	        
	        // cycle through values adding them if they are valid
	        for (int i = 0; i < values.length; i++)
	        {
	            headerValue = values[i];
	            
		        // check the syntax
		        int equalpos = headerValue.indexOf("=");
		        if (equalpos == -1)
		        {
		    		String[] args = {getIdentifier()};
                    throw new XTSInstructionException(
                            "protocol.url.invalidheadersyntax", args);
	            }

		        // add the param element
		        paramElem = DocumentHelper.createElement("param");
		        paramElem.addAttribute("name", headerValue.substring(0, equalpos));
		        paramElem.setText(headerValue.substring(equalpos + 1));
	            httpElem.add(paramElem);
	        }
	    }
    
	    // add the envelope
	    Element envelopeElem = DocumentHelper.createElement("envelope");
	    envelopeElem.add(soapEnvElem);
		rootElem.add(envelopeElem);		
	    
		// Add the output element holding the protocol header
		Element protocolHeaderElement = DocumentHelper.createElement(com.norbevia.xts.output.XTSConstants.ELEM_NM_PROTOCOLHEADER);
		Element outputElement = DocumentHelper.createElement("output");
		outputElement.add(protocolHeaderElement);		
		rootElem.add(outputElement);		
		
	    // add the interface XML
	    String targetMorphlet = addAdditionalInputXML(target, command, rootElem);

	    // create an input XML document
	    XTSEnvironment requestEnv = new XTSEnvironment(env.getCallerID());
	    requestEnv.setUserCapabilities(env.getUserCapabilities());
	    requestEnv.setLocale(env.getLocale());
	    requestEnv.setLookupList(env.getLookupList());
	    requestEnv.setMorphletName(targetMorphlet);
	    
	    // always force FormOnly mode off, so that we enter the request instructions
	    requestEnv.setMode((env.getMode() & ~4));
	    	    
	    Document inputDoc = DocumentHelper.createDocument(rootElem);
	    
		// add Request/Session Context to XTS environment for the perfAPI module
		if(XTSPerfLoggerManager.getInstance().isEnabled[1][0])
		{
			// Request and session contexts are passed on only while performance logging is
			// enabled.
			requestEnv.setRequestContext(env.getRequestContext());
			requestEnv.setSessionContext(env.getSessionContext());
		}	    
	    
	    // invoke the command
	    try {
	        XTSProcessor.getInstance(env.getCallerID()).execute(targetMorphlet, inputDoc, requestEnv);	
		} 
		catch (XTSException e) 
		{
		    requestEnv.cleanup();
		    String[] args = {getIdentifier()};
            throw new XTSInstructionException("protocol.xts.requestfailed", args, e);
		}
		
		// Reached only when the target morphlet ran without an XTSException.
		if(pLogger != null)
		{
			pLogger.stoptimer();
			pLogger.log(env, 3, getClass().getName(), "sendInternalEnvelope", "End"); //$NON-NLS-1$ //$NON-NLS-2$
			pLogger = null;
		}
		
	    // The result gets the new request environment and the input document, not the caller's
	    // environment.
	    return new XTSInternalSoapResult(requestEnv, inputDoc, includeEnvelope);
	}

	/**
	 * addAdditionalInputXML
	 * @param targetInterface
	 * @param command
	 * @param rootElem
	 * @throws XTSInstructionException
	 */
	private String addAdditionalInputXML(String targetInterface, Element command, Element rootElem) throws XTSInstructionException {
		
		String targetMorphlet = null;
		String path = targetInterface.substring(INTERFACE_IDENTIFIER.length());
		if(path == null) { 
			path = "/"; //$NON-NLS-1$
		}
		else {
            if (!path.startsWith("/")){ //$NON-NLS-1$
                path = "/" + path; //$NON-NLS-1$
            }
			if(!path.endsWith("/")) //$NON-NLS-1$
				path = path + "/"; //$NON-NLS-1$
		}

		XTSInterfaceInfo iInfo = null;
		String op = command.getName();
		String ns = command.getNamespaceURI();
		// The exact match by path, namespace and operation is tried first, and only when the
		// command has both a local name and a namespace.
		if (op != null && op.length() > 0 && ns != null && ns.length() > 0){
			iInfo = XTSInterfaceInfo.searchInterfaceInfo(path, ns, op);
			if(iInfo != null) {
				Element ifaceRootElem = rootElem.addElement("interfaces");
				ifaceRootElem.add(iInfo.toElement());
			}
		}
		
		if (iInfo == null){
			// As a fallback, every interface at the path is listed in the input and the first one
			// becomes the target.
			List iInfoList = XTSInterfaceInfo.searchInterfaceInfo(path);
			if(iInfoList.size()>0) {
				iInfo = (XTSInterfaceInfo)iInfoList.get(0);
				Element ifaceRootElem = rootElem.addElement("interfaces");
				for(int i=0;i<iInfoList.size();i++) {
					XTSInterfaceInfo info = (XTSInterfaceInfo)iInfoList.get(i);
					ifaceRootElem.add(info.toElement());
				}
			}
		}
		
		if (iInfo == null){
			// A failed lookup and an interface without a morphlet both end the request with the
			// same key.
			String[] args = {getIdentifier(), "", path}; //$NON-NLS-1$
            throw new XTSInstructionException(
                    "protocol.xts.invalidinterfacename", args);
		}
		
		// get the target morphlet from the interface info
		targetMorphlet = iInfo.getMorphlet();
		if (targetMorphlet == null){
			String[] args = {getIdentifier(), "", path}; //$NON-NLS-1$
            throw new XTSInstructionException(
                    "protocol.xts.invalidinterfacename", args);
		}
		
		// add the system options
		Element systemElement = XTSApplicationManager.getInstance().searchSystemOptions(targetMorphlet);
		if (systemElement != null){
		    rootElem.add(systemElement);
		}
		
		// add the processing options
		XTSInterface iface = iInfo.getXTSInterface();
		if (iface != null){
			Element processingElement = iface.getProcessingOptions();
			if (processingElement != null){
			    rootElem.add(processingElement);
			}
		}

		return targetMorphlet;
	}

	
}
