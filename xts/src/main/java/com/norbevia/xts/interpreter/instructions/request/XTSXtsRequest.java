package com.norbevia.xts.interpreter.instructions.request;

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
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.output.XTSConstants;
import com.norbevia.xts.request.XTSBusRequestUtil;
import com.norbevia.xts.util.SequenceReader;

import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * This class represents the implementation of the "xts" request instruction
 * which processes embedded request markup in an XTS protocol instruction
 * sequence and forwards it to a target morphlet.
 */
public final class XTSXtsRequest extends AXTSInstruction
    implements IXTSRequestInstruction
{
    private static final String INTERFACE_IDENTIFIER = "interface://";
    private static final String DUMMYROOT_ELEMENT_START = "<dummyroot>";
    private static final String DUMMYROOT_ELEMENT_END = "</dummyroot>";

    private String m_sIdentifier = null;
    
    /**
     * @see IXTSInstruction#getIdentifier()
     */
    public String getIdentifier()
    {
        return m_sIdentifier;
    }

    /**
     * Stores the identifier of the instruction.
     * 
     * @param env XTSEnvironment containing necessary optional instruction options.
     * @param identifier The identifier for the instruction.
     * @param instAtts The instructions element attributes.
     * @param instParams The instructions element params. 
     * @throws XTSInstructionException if an error occurs.
     * @see IXTSInstruction#initialize(XTSEnvironment, String, Map, Map)
     */
    public void initialize(
        XTSEnvironment env,
        String identifier, 
        Map instAtts,
        Map instParams)
        throws XTSInstructionException
    {
        m_sIdentifier = identifier;
    }
    
    /**
     * This instruction needs no cleanup when it is finished with.
     * 
     * @throws XTSInstructionException if an error occurs.
     * @see IXTSInstruction#terminate()
     */
    public void terminate()
        throws XTSInstructionException
    {
    }
    
    /**
     * @see IXTSInstruction#isInitialized()
     */
    public boolean isInitialized()
    {
        return (m_sIdentifier != null);
    }
    
    /**
     * Takes 1 required attribute. 
     * 1) target - holds the value of the target property to be put on the forwarded request.<br>
     * The target attribute specifies the morphlet to load and execute in the request xml, or an
     * interface path prefixed with "interface://".
     * <br>
     * The body of an instruction is either XML reply data or is a sequence of embedded requests.  It
     * is up to the morphlet to decide how to interpret the body data.
     * 
     * @param env XTSEnvironment containing necessary optional instruction options.
     * @param instAtts The instructions element attributes.
     * @param instParams The instructions element params. 
     * @param body A Reader containing the request or reply body, or null if none specified.
     * @return The IXTSInstructionResult.
     * @throws XTSInstructionException if an error occurs.
     * @see IXTSInstruction#execute(XTSEnvironment, Map, Map, java.io.Reader)
     */
    public IXTSInstructionResult execute(
        XTSEnvironment env, 
        Map instAtts,
        Map instParams, 
        Reader body)
        throws XTSInstructionException
    {
    	// Required attribute. A null or empty target fails before any parsing or pool access.
    	String target = (String) instAtts.get("target");
    	
        if (target == null || target.length() == 0)
        {            
            throw new XTSInstructionException("protocol.missingtarget");
        }
        
        // The shape root/output/protocolHeader must stay as built here. XTSXtsResult later reads
        // root/output from this same document after the target morphlet has filled it in.
        Element root = DocumentHelper.createElement("root");
        Element outputElement = DocumentHelper.createElement("output");
        Element protocolHeaderElement = DocumentHelper.createElement(XTSConstants.ELEM_NM_PROTOCOLHEADER);
        
        outputElement.add(protocolHeaderElement);
        root.add(outputElement);
        
        Document inputDoc = DocumentHelper.createDocument(root);
        
        Element dummyRootElem = null;
        
        if (body != null)
        {
	        // Add a custom dummy root and an ending root element. The protocol is designed to have multiple
	    	// root elements if requests are chained inside xts instructions. But xml spec does not allow 
	    	// this. To get around this problem, we are adding a dummy root element. 
	        Reader readerWithFragmentSupport = 
	        			new SequenceReader(new StringReader(DUMMYROOT_ELEMENT_START), body);		
			
			// The body is wrapped so that several top-level request elements still parse as one
			// document. For example, "<a/><b/>" is read as "<dummyroot><a/><b/></dummyroot>".
			readerWithFragmentSupport = 
	        			new SequenceReader(readerWithFragmentSupport, new StringReader(DUMMYROOT_ELEMENT_END));		
			
	      
			// Borrow a SAX reader from the pool
			AXTSPoolObject reader = null;
			try {
				// If no SAX reader can be acquired, this is reported as a parse failure. It throws
				// before the try below, so the pool never gets a null back.
				reader = XTSSAXReaderPool.getInstance().acquire();
			} 
			catch (XTSException ce) {
			    Object[] args = {m_sIdentifier};
			    throw new XTSInstructionException("protocol.xts.parsefailed", args, ce);
			}
			
			
	        
	        try {
				dummyRootElem = ((SAXReader)reader.get())
							.read(new InputSource(readerWithFragmentSupport)).getRootElement();
			} catch (Exception e) {
			    Object[] args = {m_sIdentifier};
			    throw new XTSInstructionException("protocol.xts.parsefailed", args, e);
			}
			finally {
				// The reader goes back to the pool whether parsing succeeds or fails.
				XTSSAXReaderPool.getInstance().put(reader);
			}
			
	        // Only the content of the wrapper is appended under root, not the dummyroot element
	        // itself.
	        root.appendContent(dummyRootElem);
        }
        
        if (target.startsWith(INTERFACE_IDENTIFIER))
        {
            // Determine the interface info object for the target. Process these inner
            // elements to create namespace/operation and then get the interfaceinfo object.
            
            String path = target.substring(INTERFACE_IDENTIFIER.length());
            
            if (path == null)
                path = "/";
            else 
            {
                if (!path.startsWith("/"))
                    path = "/" + path;
                if (!path.endsWith("/"))
                    path = path + "/";
            }
            
            XTSInterfaceInfo iInfo = null;
            
            if (dummyRootElem != null)
            {
                // Get the root element in the body of the request instruction.
	            Iterator it = dummyRootElem.elementIterator();
	            // Only the first child element of the body selects the interface. Its local name
	            // is the operation and its namespace URI the namespace, and both must be
	            // non-empty.
	            if (it.hasNext())
	            {
	                Element command = (Element)it.next();
	                String operationName = command.getName();
	                String namespaceURI = command.getNamespaceURI();
	                
	                if (operationName != null && operationName.length() > 0 &&
		                    namespaceURI != null && namespaceURI.length() > 0)
	                {
	                    // Search for interface info object with the given name + operations.
	                    iInfo = XTSInterfaceInfo.searchInterfaceInfo(path, namespaceURI, operationName);
	                    
	                    if (iInfo != null)
	                    {
	                        // Found one so add it to the output.
	                        Element ifaceRootElem = root.addElement("interfaces");
	                        // The "interfaces" element is added at most once. This branch adds it
	                        // only when the exact lookup succeeds, and the fallback below runs
	                        // only when it did not.
	                        ifaceRootElem.add(iInfo.toElement());
	                    }
	                }
	            }
            }
            
            // Otherwise fall back to all interface info objects registered for the path. 
            
            if(iInfo == null)
            {
                // Every interface registered for the path is listed in the request. The first one
                // supplies the morphlet that is run.
                List iInfoList = XTSInterfaceInfo.searchInterfaceInfo(
                        path);
                        
                if (iInfoList.size() > 0)
                {
                    iInfo = (XTSInterfaceInfo)iInfoList.get(0);
                    
                    Element ifaceRootElem = root.addElement("interfaces");
                
                    for (int i = 0; i < iInfoList.size(); i++)
                    {
                        XTSInterfaceInfo info = (XTSInterfaceInfo)iInfoList.get(i);
                        ifaceRootElem.add(info.toElement());
                    }                
                }
            }
            
            // Did not find the interface info object for the request type.
            
            if (iInfo == null)
            {
                // The namespace/operation argument is left empty.
                String[] args = {getIdentifier(), "", path};
                throw new XTSInstructionException("protocol.xts.invalidinterfacename", args);
            }

            target = iInfo.getMorphlet();
            
            if (target == null)
            {
                // The namespace/operation argument is left empty.
                String[] args = {getIdentifier(), "", path};
                throw new XTSInstructionException("protocol.xts.invalidinterfacename", args);
            }
            
            // Fill in the systemoptions and processing options for the morphlet from the Xts application.
            
            Element systemElement = 
                XTSApplicationManager.getInstance().searchSystemOptions(target);
            
            if (systemElement != null)
            {
                root.add(systemElement);
            }
            
            // Search for processing options in the application interface from the xts application, and set them in the Request.
            
            XTSInterface iface = iInfo.getXTSInterface();
            
            if (iface != null)
            {
                Element processingElement = iface.getProcessingOptions();
                if (processingElement != null)
                {
                    root.add(processingElement);
                }
            }
        }
        else
        {
            // Find the 'target' morphlet's system options and set them in the request.
            
            Element systemElement = 
                XTSApplicationManager.getInstance().searchSystemOptions(target);
            
            if (systemElement != null)
            {
                root.add(systemElement);
            }
            
            // Search for processing options in the application interface from the xts application, and set them in the Request.
            
            Element processingElement = XTSApplicationManager.getInstance().searchProcessingOptions(target);
            if (processingElement != null)
            {
                root.add(processingElement);
            }
        }  
       		        
        // Now run the target morphlet with the input document just constructed and the
        // default options set on the request and dispatch the request.
           
        XTSEnvironment requestEnv = new XTSEnvironment(env.getCallerID());
  
        requestEnv.setUserCapabilities(env.getUserCapabilities());
        
        // Language and locale are read from inputDoc, so the body and options must already be
        // appended before this point.
        String lang = XTSBusRequestUtil.getRequestLang(inputDoc);
        
        Locale outLoc = XTSBusRequestUtil.getRequestLocale(
    		inputDoc, 
            lang, 
            env.getLocale());
        
		requestEnv.setLocale(outLoc);
        
		// The second argument tells the lookup whether an explicit, non-empty language was found
		// in the request.
		requestEnv.setLookupList(
			XTSBusRequestUtil.getRequestLocaleLookupList(
				outLoc, 
				lang != null && lang.length() > 0));
        
        requestEnv.setMorphletName(target);
        
        // The nested request runs with mode bit 4 cleared.
        int mode = env.getMode();
        // For example, a caller mode of 7 gives 3 here.
        requestEnv.setMode(mode & ~4);
		
		// Pass the caller's contexts along when this perf logging option is enabled.
		if (XTSPerfLoggerManager.getInstance().isEnabled[1][0]) {
			
			requestEnv.setRequestContext(env.getRequestContext());
			requestEnv.setSessionContext(env.getSessionContext());
		}
        
        try
        {
            XTSProcessor xtsProc = XTSProcessor.getInstance(env.getCallerID());
            // The morphlet writes its output into inputDoc itself. That same document is then
            // handed to the result below.
            xtsProc.execute(target, inputDoc, requestEnv, true);
        }
        catch (XTSException xtse)
        {
            requestEnv.cleanup();
            String[] args = {getIdentifier()};
            throw new XTSInstructionException("protocol.xts.requestfailed", args, xtse);
        }
        
        // The result owns requestEnv, and its release() cleans that environment up.
        return new XTSXtsResult(requestEnv, inputDoc);
    }
}
