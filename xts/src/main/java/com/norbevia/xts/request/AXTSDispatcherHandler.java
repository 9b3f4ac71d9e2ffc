/*
 * Abstract Pogo handler that gates bus requests on lifecycle state and runs transforms through the
 * XTSProcessor obtained with CALLER_ID. The lifecycle methods change the shared configuration and
 * state fields under the write lock of m_oMutex, and invokeImpl snapshots the started and
 * suspended flags under the read lock. invokeImpl then either writes a 500 fault or hands the
 * request to the subclass's handleRequest. Subclasses call executeMorphlet, which runs the named
 * morphlet, falls back to an error morphlet named in the processing params, and converts the
 * result through generateDispatcherOutput. setOutputResponse then copies that output into response
 * properties prefixed by the configured response root name.
 */
package com.norbevia.xts.request;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.xts.UXTSExceptionUtils;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSProcessor;
import com.norbevia.xts.application.XTSApplicationManager;
import com.norbevia.xts.baltic.UXTSBusExceptionUtils;
import com.norbevia.xts.baltic.configuration.CCLConfig;
import com.norbevia.xts.configuration.IXTSConfiguration;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.messages.MessagesManager;
import com.norbevia.xts.output.XTSConstants;
import com.norbevia.xts.util.RWLockManager;
import com.norbevia.xts.util.soaputil;

import java.util.List;
import java.util.Locale;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public abstract class AXTSDispatcherHandler extends BasicHandler {
	/**
	 * Fixed MIME boundary that setOutputResponse sets whenever the output carries attachments.
	 */
	protected static final String DEFAULT_MIME_BOUNDARY = "---=_MIME_BOUNDARY_Q739K9UU82UDLK73";
	protected static final String NAME_BUS_NAMESPACE_PREFIX = "bus";
	protected static final String BUS_NAMESPACE_URI = "http://developer.norbevia.com/schemas/bibus/3/";
	protected static final Namespace BUS_NAMESPACE = new Namespace(NAME_BUS_NAMESPACE_PREFIX, BUS_NAMESPACE_URI);
	protected static final QName BUS_EXCEPTION_QNAME = new QName("exception", BUS_NAMESPACE);
	protected static final QName BUS_MESSAGE_QNAME = new QName("message", BUS_NAMESPACE);
	/**
	 * Key passed to every XTSProcessor.getInstance call in this class, so the lifecycle and
	 * request paths look up the processor with the same key.
	 */
	protected static final String CALLER_ID = "CRN"; 
	
	protected PogoEngineContext m_context = null;
    /**
     * These defaults hold until compose_impl replaces them with required attributes; they are used
     * as property-name prefixes, so "request" + ".envelope" reads the property "request.envelope".
     */
    protected String m_request_root_name = "request";
    protected String m_response_root_name = "response";
    protected String m_cleanup_list = "cleanup";
    
    protected ICCLConfiguration m_cclConfig = null;  
	protected IXTSConfiguration m_xtsConfig = null;

	/**
	 * Guards the context, configuration and lifecycle flags: lifecycle methods take the write
	 * lock, and invokeImpl takes only the read lock.
	 */
	protected RWLockManager m_oMutex = new RWLockManager(new Object());
	/**
	 * Becomes true only after XTSProcessor.initialize succeeds; suspension is tracked separately
	 * and does not change it.
	 */
	protected boolean m_started = false;
	protected boolean m_suspended = false;

	public AXTSDispatcherHandler() {
		super(null);
	}
	
	@Override
	public void compose_impl(PogoEngine pogoengine) throws PogoException {
		try {
	    	// Acquired outside the inner try so the finally block releases the lock only when it
	    	// was actually obtained.
	    	m_oMutex.writeLock();
			try {
                m_context = pogoengine.getContext();
                m_request_root_name = getRequiredAttribute(null, "request_root_name");
                m_response_root_name = getRequiredAttribute(null, "response_root_name");
                m_cleanup_list = getRequiredAttribute(null, "cleanup_list");
			} finally {
				m_oMutex.releaseWriteLock();
			}
		}
		catch (InterruptedException e) {
			// An interrupt while waiting for the lock surfaces as a PogoException carrying only
			// the message text.
			throw new PogoException(e.getMessage());
		}
	}

	public void configure(Configuration pogoconfig) 
	{
        try {
	    	m_oMutex.writeLock();
			try {
				m_cclConfig = pogoconfig.getICCLConfiguration();
				// With no CCL configuration the XTS configuration is cleared to null, and start or
				// reconfigure then pass null on to the processor.
				if (m_cclConfig != null) {
					m_xtsConfig = new CCLConfig(m_cclConfig);
				} else {
					m_xtsConfig = null;
				}
			} finally {
				m_oMutex.releaseWriteLock();
			}
		}
        catch (InterruptedException e) {
        }
	}

	public void initialize() {
	}

	public void start() {
		try {
	    	m_oMutex.writeLock();
			try {
				// Repeated start calls do nothing once started; compose_impl and configure must
				// run first, or the context and configurations passed below are still null.
				if (!m_started) {
					try {
                        XTSProcessor.getInstance(CALLER_ID).initialize(m_xtsConfig, new XTSDispatcherResourceReader(m_context, m_cclConfig), new PropCallback(m_context), null, true );				 
						m_started = true;
					}
					catch (XTSException exc ) {
						// A failed initialize leaves the handler stopped, so invokeImpl answers
						// every request with the "bootstrap.stopped" fault.
						m_started = false;
					}
				}
			} finally {
				m_oMutex.releaseWriteLock();
			}
		}
		catch (InterruptedException e) {}
	}
	
	public void stop() {
		try {
	    	m_oMutex.writeLock();
			try {
				if (m_started) {
					try {
                        XTSProcessor.getInstance(CALLER_ID).terminate(false);
						m_started = false;
					}
					catch (XTSException exc ) {
						// If terminate fails the handler stays marked started, so a later stop
						// call tries again.
						m_started = true;
					}
				}
			} finally {
				m_oMutex.releaseWriteLock();
			}
		}
		catch (InterruptedException e) {}
	}
	
	public void suspend(boolean flag) {
	   	try { 
	   		m_oMutex.writeLock();				
			try {
				// The flag argument is ignored; suspension keeps the processor running and only
				// makes invokeImpl reject requests.
				m_suspended = true;
			} finally {
				m_oMutex.releaseWriteLock();
			}
		}
		catch (InterruptedException e) {}
	}
	
	public void resume() {
		try { 
			m_oMutex.writeLock();				
			try {
				m_suspended = false;
			} finally {
				m_oMutex.releaseWriteLock();
			}
		}
		catch (InterruptedException e) {}
	}
	
	public void reconfigure(Configuration configuration) {
	   	try { 
			m_oMutex.writeLock();				
			try {
				m_cclConfig = configuration.getICCLConfiguration();	
				if (m_cclConfig != null) {
					m_xtsConfig = new CCLConfig(m_cclConfig);
				} else {
					m_xtsConfig = null;				
			    }
				// When not started, only the stored configuration changes, and the next start
				// initializes with it.
				if (m_started) {
					boolean needfullrestart = false;
					try {
                        // checkConfig reports whether the new configuration needs a full restart;
                        // if the check itself fails, a full restart is forced.
                        needfullrestart = XTSProcessor.getInstance(CALLER_ID).checkConfig(m_xtsConfig);
					}
					catch (XTSException exc) {
						needfullrestart = true;						
					}
					try {
                        XTSProcessor.getInstance(CALLER_ID).reinitialize(m_xtsConfig, new XTSDispatcherResourceReader(m_context, m_cclConfig), new PropCallback(m_context), null, needfullrestart, false);					
					}
					catch (XTSException exc) {
						// reinitialization failed: shut the processor down
						try {
                            XTSProcessor.getInstance(CALLER_ID).terminate(false);
						}
						catch (XTSException exc2) {}
						// The handler is marked stopped even if terminate also failed, so requests
						// get the stopped fault from then on.
						m_started = false;												
					}
				}				
			} finally {
				m_oMutex.releaseWriteLock();
			}
		}
		catch (InterruptedException e) {}	
	}

	public void invokeImpl(MessageContext messagecontext) throws PogoException 
	{
		// performance logger for whole request
		IXTSLogger pLogger = null;
		XTSEnvironment pEnv = null;
		// The envelope and environment are read here only for the performance log; if XTSBusHelper
		// fails, pEnv stays null and the log entry is written without an environment.
		if (XTSPerfLoggerManager.getInstance().isEnabled[0][0]) {
			pLogger = XTSPerfLoggerManager.getInstance().getLogger(0, 0);
			if (pLogger != null) {
				String sSOAPAction = ( String ) messagecontext.getProperty("path_info");
				BIBusEnvelope oSOAPEnv = (BIBusEnvelope)messagecontext.getProperty(m_request_root_name + ".envelope");
				XTSBusHelper oHelper = null;
				try { 
					oHelper = new XTSBusHelper(oSOAPEnv, sSOAPAction);						
				} catch (XTSException e) {
					oHelper = null;
				}
				if (oHelper != null)
				{
					pEnv = oHelper.generateEnv(CALLER_ID);
			    }											
				pLogger.log(pEnv, 2, this.getClass().getName(), "invokeImpl", "Start Request");	
				pLogger.starttimer();
			}
		 }
		
		String sSOAPAction = ( String ) messagecontext.getProperty("path_info");
		BIBusEnvelope oSOAPEnv = (BIBusEnvelope)messagecontext.getProperty(m_request_root_name + ".envelope");
		// There is no null check, so the request envelope property must hold a BIBusEnvelope.
		Element oSoapHdrEle = oSOAPEnv.getHeader();
				
		boolean isSuspended = false;
		boolean isStarted = false;
		// Both flags are copied under a single read lock so the decision below sees a consistent
		// pair; the lock is released before handleRequest, so lifecycle calls are not blocked
		// while a request runs.
		try {
			m_oMutex.readLock();				
			try {
				isSuspended = m_suspended;
				isStarted = m_started;
			} finally {
				m_oMutex.releaseReadLock();
			}
		}	
		catch (InterruptedException e) {
			throw new PogoException(MessagesManager.getInstance().getBootStrapMessage(Locale.getDefault(), "bootstrap.failedtoexecute"));
		}						

		// A suspended handler reports "bootstrap.suspended" even when it is also stopped.
		if (! isStarted || isSuspended) {
			// These defaults (SOAP 1.1, default locale, no header) are used when the helper cannot
			// parse the envelope; the exception is swallowed so a fault is still returned.
			int soapversion = 11;
			Locale loc = Locale.getDefault();
			Element oSoapHeader = null;

			try {
				XTSBusHelper oHelper = new XTSBusHelper(oSOAPEnv, sSOAPAction, true);
				soapversion = oHelper.getSoapVersion();
				loc = oHelper.getLocale();
				if (loc == null) {
					loc = Locale.getDefault();
				}				
				if (oSoapHdrEle != null) {
					// The request header is copied and detached so the fault envelope does not
					// share a node with the request document.
					oSoapHeader = oSoapHdrEle.createCopy();
					oSoapHeader.detach();
				}
			} catch (Exception exc) {}
			
			XTSException exc = isSuspended ? new XTSException("bootstrap.suspended") : new XTSException("bootstrap.stopped");
		    setErrorResponse(messagecontext, exc, soapversion, loc, oSoapHeader);
			
		} else { 
			handleRequest(messagecontext);
		}
		
		if (pLogger != null) {
			pLogger.stoptimer();
			pLogger.log(pEnv, 3, this.getClass().getName(), "invokeImpl", "End Request");		
			pLogger = null;
		}	
    }

	protected abstract void handleRequest(MessageContext messagecontext) throws PogoException;
	protected abstract DispatcherOutput generateDispatcherOutput(XTSEnvironment pEnv, Document oDoc) throws XTSException;
	
	/**
	 * Runs the morphlet named in pEnv against oDoc, which the processor changes in place; the
	 * subclass then converts that same document into a DispatcherOutput.
	 */
	protected DispatcherOutput executeMorphlet(XTSEnvironment pEnv, Document oDoc) throws XTSException {		
	
		String sMorphletName = pEnv.getMorphletName();
	
		IXTSLogger pLogger1 = null;	
		// pLogger1 and pLogger2 come from the same trace logger slot (4, 0); the first marks the
		// start and end of this step, and the second dumps names and documents.
		if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {
			pLogger1 = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
			if (pLogger1 != null)
				pLogger1.log(pEnv, 4, "ExecuteMorphlet", null, null);
		}	

		IXTSLogger pLogger2 = null;
		if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {
			pLogger2 = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
			if (pLogger2 != null) {
				pLogger2.log(pEnv, 8, "execute morphlet name: " + sMorphletName, null, null);
				pLogger2.log(pEnv, 8, "input document: " + oDoc.asXML(), null, null);
			}
		}
	
		DispatcherOutput oDispatcherOutput = null;
		try {
	
			if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {				
				if (pLogger1 != null) {
	                pLogger1.log(pEnv, 2, "XTSProcessor - execute", null, null);
                }
			}

            XTSProcessor.getInstance(CALLER_ID).execute(sMorphletName, oDoc, pEnv);

			// performance logger for convert output document to dispatcher input format
			IXTSLogger pLogger = null;
			if (XTSPerfLoggerManager.getInstance().isEnabled[4][0]) {
				pLogger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
				if (pLogger != null) {
					pLogger.log(pEnv, 6, this.getClass().getName(), "executeMorphlet", "Start convert output to dispatcher format");
					pLogger.starttimer();
				}
			 }
		
			if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {				
				if (pLogger2 != null)
				   	pLogger2.log(pEnv, 8, "return document: " + oDoc.asXML(), null, null);							
			}				

			// An XTSException thrown here, as well as one from execute, is sent to the
			// error-morphlet path below.
			oDispatcherOutput = generateDispatcherOutput(pEnv, oDoc); 											
			
			if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {				
				if (pLogger1 != null)
					pLogger1.log(pEnv, 3, "XTSProcessor - execute", null, null);
				}
			if (pLogger != null) {
				pLogger.stoptimer();
				pLogger.log(pEnv, 1, this.getClass().getName(), "executeMorphlet", "Completed convert output to dispatcher format.: " + (pEnv.getMorphletName() == null ? "" : pEnv.getMorphletName()));			
		    }

		}
		catch (XTSException exc) {

			// executeErrorMorphlet either returns the error morphlet's output or rethrows exc, so
			// the caller sees the original exception when no error morphlet is configured.
			oDispatcherOutput = executeErrorMorphlet(pEnv, oDoc, sMorphletName, exc);	

		}


		if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {				
			if (pLogger1 != null)
				pLogger1.log(pEnv, 5, "ExecuteMorphlet", null, null);
			}										
		return oDispatcherOutput;
	}
		
		
	protected DispatcherOutput executeErrorMorphlet(XTSEnvironment pEnv, Document oDoc, String sMorphletName, XTSException exc) throws XTSException {
		
			IXTSLogger pLogger1 = null;	
			if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {
				pLogger1 = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
				if (pLogger1 != null)
					pLogger1.log(pEnv, 4, "RenderErrorMorphlet", null, null);
			}			

			String strErrorMorphletName = null;

			Element processingEle = null;
			// Processing options are taken from the document's own "processing" element first, and
			// otherwise looked up by the original morphlet name.
			Element ele1 = oDoc.getRootElement();
			if (ele1 != null) {
                processingEle = ele1.element("processing");
            }
			if (processingEle == null) {
                processingEle = XTSApplicationManager.getInstance().searchProcessingOptions(sMorphletName);
            }
			
			if (processingEle != null) {
				ele1 = null;				
				List listParams = processingEle.elements("param");
				// The first param whose name is "errorMorphlet" wins; for example, a param
				// containing " err " yields "err" after trimming.
				for (int i = 0 ; i < listParams.size(); i++) {
					ele1 = (Element) listParams.get(i);
					String strParamName = ele1.attributeValue("name"); 
			        if (strParamName != null && strParamName.equals("errorMorphlet")) {
			            strErrorMorphletName = ele1.getTextTrim();
			            break;
					}
				}
			}

			IXTSLogger pLogger2 = null;
			if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {
				pLogger2 = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
				if (pLogger2 != null)
					pLogger2.log(pEnv, 8, "error morphlet name: " + strErrorMorphletName, null, null);
			}
			
			DispatcherOutput oDispatcherOutput = null;
			// A missing or blank error morphlet name rethrows the original exception.
			if (strErrorMorphletName != null && strErrorMorphletName.length() != 0) {
				// From here on, pEnv reports the error morphlet's name, including to
				// generateDispatcherOutput.
				pEnv.setMorphletName(strErrorMorphletName);
				Element outputEle = null;

				// The error XML is built in the environment's locale and appended under the
				// document root before the error morphlet runs.
				Element errorEle = UXTSExceptionUtils.generateErrorXML(exc, pEnv.getLocale());

				// add the error xml
				oDoc.getRootElement().add(errorEle);	
				
				// remove all the existing output content
				outputEle = oDoc.getRootElement().element("output");
				// Only the children of "output" are detached; the output element itself stays, so
				// the error morphlet writes into an empty output section.
				if (outputEle != null) {
				    List listContentEle = outputEle.elements();
				 	Element contentEle = null;			 
				 	int iContextSize = listContentEle.size();
				 	for (int i = 0 ; i < iContextSize; i++) {
					 	contentEle = (Element) listContentEle.get(i);
					 	contentEle.detach();
				 	}
				}
			
				
				if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {				
					if (pLogger2 != null)
                        pLogger2.log(pEnv, 8,  "input document: " + oDoc.asXML(), null, null);
				}				

                // Failures of the error morphlet propagate to the caller; there is no further
                // fallback.
                XTSProcessor.getInstance(CALLER_ID).execute(strErrorMorphletName, oDoc, pEnv);
				
				
				if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {				
					if (pLogger2 != null)
					 	pLogger2.log(pEnv, 8, "return document: " + oDoc.asXML(), null, null);			
					}				

				
				oDispatcherOutput = generateDispatcherOutput(pEnv, oDoc);

			}
			else {
			    throw exc;
			}

		if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]) {				
			if (pLogger1 != null)
				pLogger1.log(pEnv, 5, "RenderErrorMorphlet", null, null);
			}					
		return oDispatcherOutput;
	}
	
	/**
	 * Fills the response properties from the output, defaulting to status "200", empty headers and
	 * an empty envelope when those fields are null.
	 */
	protected void setOutputResponse(XTSEnvironment pEnv, MessageContext messagecontext, DispatcherOutput oDispatcherOutput) throws PogoException
	{
		// set status_code
		messagecontext.setProperty(m_response_root_name + ".status_code", (oDispatcherOutput.m_sStatusCode == null ? "200" : oDispatcherOutput.m_sStatusCode));

		// set headers
		messagecontext.setProperty(m_response_root_name + ".headers", oDispatcherOutput.m_oHeaders == null ? new InternetHeaders() : oDispatcherOutput.m_oHeaders);
		
		// set soap envelope
		messagecontext.setProperty(m_response_root_name + ".envelope", oDispatcherOutput.m_oBIBusEnveope == null ? new BIBusEnvelope() : oDispatcherOutput.m_oBIBusEnveope);

		// set attachments
		if (oDispatcherOutput.m_oAttactments != null) {
			// Attachments are passed as an iterator over the list, together with the fixed
			// boundary; the start parameter is set only when present.
			messagecontext.setProperty(m_response_root_name + ".attachments", oDispatcherOutput.m_oAttactments.iterator());
			messagecontext.setProperty(m_response_root_name + ".boundary", DEFAULT_MIME_BOUNDARY);
			if (oDispatcherOutput.m_sStartParameter != null) {
			    messagecontext.setProperty(m_response_root_name + ".start", oDispatcherOutput.m_sStartParameter);
			}
		}
		
		// set cleanup filter, if applicable
		if (oDispatcherOutput.m_oCleanupList != null && ! oDispatcherOutput.m_oCleanupList.isEmpty()) {
			// The cleanup list must already exist in the message context under the configured
			// name; if it is absent, a localized PogoException is thrown.
			List cleanableList = (List)messagecontext.getProperty(m_cleanup_list);
			if (cleanableList == null)
			{
			    String sErrorMessage = MessagesManager.getInstance().getMessage(pEnv.getLocale(), "request.emptycleanuplist");
				throw new PogoException(sErrorMessage);
			}
			// The whole output cleanup list is wrapped in one cleanupObj entry.
			cleanableList.add(new cleanupObj(oDispatcherOutput.m_oCleanupList));
		}
	}
	
	/**
	 * Builds a 500 response whose fault pairs the caller's header element, which may be null, with
	 * the body taken from the bus fault generated for the exception.
	 */
	protected void setErrorResponse(MessageContext messagecontext, XTSException exc, int soapversion, Locale loc, Element oSoapHdrEle)
	{
        messagecontext.setProperty(m_response_root_name + ".status_code", "500");

		InternetHeaders response_hdrs = new InternetHeaders();
		messagecontext.setProperty(m_response_root_name + ".headers", response_hdrs);

		Element soapEnvelope = UXTSBusExceptionUtils.convertXTSExceptionToBusFault(exc, soapversion, loc); 
		// The body element name depends on the SOAP version; the body is copied and detached so it
		// can be placed in a new envelope.
		Element soapBody = soapEnvelope.element(soaputil.getSOAPBodyQName(soapversion)).createCopy();
		soapBody.detach();		
		BIBusEnvelope soapFault = new BIBusEnvelope(oSoapHdrEle, soapBody);

		messagecontext.setFault(new Fault("xts_fault", soapFault));
	}

	// removes the set-soap-header params from the output spec and returns the first one
	protected Element removeSetSoapHeaderFromOutputSpec(Document oDoc) {
		
		Element ele1 = oDoc.getRootElement();
		Element outputOption = ele1.element("output");
		// A document without an "output" element yields null and is left unchanged.
		if (outputOption == null) {
			return null;
		}
		
		return removeSetSoapHeaderFromOutputSpec(outputOption);
		
	}
	
	protected Element removeSetSoapHeaderFromOutputSpec(Element outputOption) {

		if (outputOption == null) {
			return null;
		}
		
		  // Every set-soap-header param is detached, but only the first is returned; for example,
		  // with three matches all three are removed and the first is returned.
		  List setSoapHeaderList = XTSConstants.getProtocolHeaderParamSetSoapHeaderList(outputOption);
		  if (setSoapHeaderList.size() > 0) {
				    Element setSoapHeader = (Element)setSoapHeaderList.get(0);	
				    setSoapHeader.detach();
				    for (int i = 1; i < setSoapHeaderList.size(); i++) {
						  Element setSoapHeader2 = (Element)setSoapHeaderList.get(i);	
						  setSoapHeader2.detach();
				    } 
				    return setSoapHeader; 
		  }
		  return null; 
	}

	
	protected String getStatusCodeFromOutputSpec( Element outputOption ) {
		  if (outputOption != null) {
		      // The status-code element takes precedence: if it exists but is empty, "200" is
		      // returned without checking the status param fallback.
		      Element statusCodeElement = XTSConstants.getStatusCodeElement(outputOption);
		      if (statusCodeElement != null) {
		    	  String sStatusCode = statusCodeElement.getText();
		    	  if (sStatusCode != null && sStatusCode.length() > 0) {
		    		  return sStatusCode;
		    	  }		    	  
		      } else {

		    	  Element statusNode = XTSConstants.getStatusElement(outputOption);
			      if (statusNode != null) {
			    	  Element paramStatusCodeNode = XTSConstants.getParamStatusCodeHeaderElement(statusNode);
			    	  if (paramStatusCodeNode != null) {
			    		  String sStatusCode = paramStatusCodeNode.getText();
				    	  if (sStatusCode != null && sStatusCode.length() > 0) {
				    		  return sStatusCode;
				    	  }		    	  
			    	  }
			      } 
		      }
		  }		
		  // Returned when there is no output spec or no non-empty status code is found.
		  return "200";		
	}

}
