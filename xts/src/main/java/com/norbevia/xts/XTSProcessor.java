package com.norbevia.xts;

import com.norbevia.xts.application.XTSApplicationManager;
import com.norbevia.xts.baltic.request.CMTemplateFactory;
import com.norbevia.xts.capability.XTSCapabilityFactory;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.compiler.logicsheet.XTSLogicsheetTransfomer;
import com.norbevia.xts.compiler.message.XTSMessageTransformer;
import com.norbevia.xts.configinfo.IXTSCacheConfigInfo;
import com.norbevia.xts.configinfo.XTSConfigInfoFactory;
import com.norbevia.xts.configuration.IXTSConfiguration;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.interpreter.instructions.function.XTSFunctionFactory;
import com.norbevia.xts.interpreter.instructions.nodeop.XTSNodeOpFactory;
import com.norbevia.xts.interpreter.instructions.request.XTSRequestFactory;
import com.norbevia.xts.interpreter.instructions.transform.XTSTransformFactory;
import com.norbevia.xts.logging.IXTSDebugLog;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSAuditLoggerManager;
import com.norbevia.xts.logging.XTSDebugManager;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.messages.MessagesManager;
import com.norbevia.xts.properties.IXTSPropertiesCallback;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.IXTSResourceReader;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.resource.XTSResourceManager;
import com.norbevia.xts.security.XTSSecurityFactory;
import com.norbevia.xts.util.ByteArrayIOStream;
import com.norbevia.xts.util.RWLockManager;
import com.norbevia.xts.util.StopWatchTimer;
import com.norbevia.xts.validation.XTSValidatorFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Provides external accessing capability to XTS
 *
 */
public class XTSProcessor 
{
	/**
	 * XTS Namespace URI
	 */
	public static final String XTS_NAMESPACE_URI = "http://developer.norbevia.com/schemas/xts/";
	
	/**
	 * XTS Namespace Prefix
	 */
	public static final String XTS_NAMESPACE_PREFIX = "xts";
	
	/**
	 * XTS Namespace
	 */
	public  static final Namespace XTS_NAMESPACE = new Namespace(XTS_NAMESPACE_PREFIX, XTS_NAMESPACE_URI);
	
	/**
	 * Processing Mode - Test
	 */
	public static final int MODE_TEST = 0x0001;
	/**
	 * Processing Mode - Debug
	 */
	public static final int MODE_DEBUG = 0x0002;
	/**
	 * Processing Mode - Restart
	 */
	public static final int MODE_RESTART = 0x0004;
	/**
	 * Processing Mode - End
	 */
	public static final int MODE_END = 0x0007;
	
	/**
	 * Retrieve an instance of an XTSProcessor for the specified name
	 * @param id  the name of the XTSProcessor
	 * 
	 * @return an XTSProcessor instance
	 * 
	 * @exception XTSException
	 *            exception that might be thrown when an processor cannot be retrieved for the specified name
	 */
	public static XTSProcessor getInstance(String id) throws XTSException
	{
		// One processor is kept per id for the life of the class, and no entry is ever removed.
		// The lookup runs under the read lock, and a new processor is created under the write lock
		// only when none was found.
		XTSProcessor proc = null;
		try{
			m_oProcessorMutex.readLock();
			try{
				proc = (XTSProcessor)m_oProcessorMap.get(id);
			}finally{
				m_oProcessorMutex.releaseReadLock();
			}
			if( proc == null ){
				m_oProcessorMutex.writeLock();
				try{
					proc = (XTSProcessor)m_oProcessorMap.get(id);
					if( proc == null ){
						proc = new XTSProcessor(id);
						m_oProcessorMap.put(id, proc);
					}
				}finally{
					m_oProcessorMutex.releaseWriteLock();
				}
			}
		}catch(InterruptedException e){
			throw new XTSException("processor.getInstanceFailed", e);
		}
		return proc;
	}
	
	private static HashMap m_oProcessorMap = new HashMap();
	private static RWLockManager m_oProcessorMutex = new RWLockManager(new Object());

	private static final String PROPERTY_EXECWAITTIME = "processor.execwaittime";
	private static final String PROPERTY_ADMINPARTIALWAITTIME = "processor.adminpartialwaittime";
	private static final String PROPERTY_ADMINFULLWAITTIME = "processor.adminfullwaittime";
	private static final long DEFAULT_EXECWAITTIME = 240000L;
	private static final long DEFAULT_ADMINPARTIALWAITTIME = 60000L;
	private static final long DEFAULT_ADMINFULLWAITTIME = 15000L;

	private XTSProcessor(String id){
		m_id = id;
	}
	
	private String m_id = null;
	private boolean m_debugEnable = false;
	private IXTSPropertiesCallback m_propCallback = null;
	private Properties m_props = null;
	private IXTSConfiguration m_config = null;
	private IXTSResourceReader m_reader = null;
	
	private RWLockManager m_oMutex = new RWLockManager(new Object());
	/**
	 * 0 means never started, fully stopped or failed. A value n > 0 means n initialize calls that
	 * terminate has not yet matched. The first successful initialize sets it to 1, each later call
	 * adds 1, and terminate subtracts while it is above 1.
	 */
	private long m_lInitializeCount = 0;
	/**
	 * Set only at the end of a successful doInitialize and cleared by terminate. execute and
	 * doReinitialize refuse to run while it is false.
	 */
	private boolean m_bInitialized  =  false;
	private boolean m_reinitInProgress = false;
	
	/**
	 * Waits are in milliseconds. They are reread from properties after initialize and
	 * reinitialize, and restored to the defaults by terminate. The exec wait bounds read-lock
	 * waits. The admin full wait bounds the write lock of initialize, terminate and full
	 * reinitialize. The partial wait bounds partial reinitialize.
	 */
	private long    m_lExecWaitTime  = DEFAULT_EXECWAITTIME; 	//4 minutes
	private long    m_lAdminPartialWaitTime = DEFAULT_ADMINPARTIALWAITTIME; //1 minute
	private long    m_lAdminFullWaitTime = DEFAULT_ADMINFULLWAITTIME;  //15 seconds

	private boolean tryInternalReadLock(long waittime)throws InterruptedException {
		return m_oMutex.internalReadLockWait(waittime)!=null;
	}

	private boolean tryReadLock(long waittime)throws InterruptedException {
		return m_oMutex.readLockWait(waittime)!=null;
	}
	
	private boolean tryWriteLock(long waittime)throws InterruptedException {
		return m_oMutex.writeLockWait(waittime)!=null;
	}
	
	/**
	 * The second attempt waits twice the given time. With the 15000 ms default a caller can wait
	 * 15 s and then 30 s, 45 s in total. The retry holds no monitor on the processor while it
	 * waits.
	 */
	private boolean retryWriteLock(long waittime, boolean reinit) throws InterruptedException, XTSException {
		return m_oMutex.writeLockWait(waittime * 2) != null;
	}
	
	/**
	 * Check whether xts needs to be restarted for the new config.
	 * 
	 * @param config    the XTSConfiguration with which xts is initialized
	 *
	 * @return boolean  true if xts needs restarting, otherwise, false.
	 */
	public boolean checkConfig(IXTSConfiguration config)throws XTSException {
		// This reports that a restart is needed when the processor is not initialized, when either
		// configuration is null, or when IXTSConfiguration.equals finds them different.
		try{
			if(!tryReadLock(m_lExecWaitTime)){
				throw new XTSException("processor.pendingWriteLock");
			}
			try{
				if (m_bInitialized == false) {
					return true;
				}
				//If current configuration is NULL or new configruation is NULL or current and new configuration are
				// different, then xts needs to be restarted.
				if (m_config == null || config == null || m_config.equals(config) == false) {
					return true;
				}
				return false;
			}finally{
				m_oMutex.releaseReadLock();
			}
		}catch(InterruptedException e){
			throw new XTSException("processor.checkconfigfailed", e);
		}
	}
	
	/**
     * Worker thread for doing non-blocking initialization
     */
	class _initThread extends Thread
	{
		XTSProcessor m_processor;
		IXTSConfiguration m_config;
		IXTSResourceReader m_reader;
		IXTSPropertiesCallback m_callback;
		Properties m_props;
		public _initThread(XTSProcessor processor,IXTSConfiguration config,IXTSResourceReader reader,IXTSPropertiesCallback callback, Properties props)
		{
			m_processor=processor;
			m_config=config;
			m_reader=reader;
			m_callback=callback;
			m_props=props;
		}

		public void run() 
		{			
			try {
				// Errors from a background initialize never reach the caller. They are only
				// written to the trace log when level [0][0] is enabled.
				m_processor.doInitialize(m_config,m_reader,m_callback,m_props);
			}catch(XTSException e) {
				//Output to trace of underlying logger if it has been setup.
				IXTSLogger traceLogger = null;
				if(XTSTraceLoggerManager.getInstance().isEnabled[0][0]){
					traceLogger = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
					if(traceLogger != null){
						traceLogger.log(null, 0, "XTSProcessor fail to start: " + e.getLocalizedMsgString(Locale.getDefault()), null, null);
					}
				}
			}
		}
	}
	
	/**
	 * Initialize the XTSProcessor
	 * 
	 * @param config                the XTSConfiguration with which xts is initialized
	 * @param reader                the IXTSResourceReader with which xts is initialized
	 * @param callback              the callback point for retrieving certain properties from back end
	 * @param props                 List of properties to initialize xts with
	 * @param blocking              true for blocking until initialization is completed
	 * 
	 * @exception XTSException
	 */
	public void initialize(IXTSConfiguration config,IXTSResourceReader reader,IXTSPropertiesCallback callback, Properties props, boolean blocking)throws XTSException {
		// With blocking false this returns at once and the work runs on its own thread, so the
		// caller gets no exception from it.
		if (blocking) {
			doInitialize(config,reader,callback, props);
		} else {
			_initThread init=new _initThread(this,config,reader,callback,props);
			init.start();
		}
	}
	
	/**
	 * Internal method for doing the initialization
	 * 
	 * @param config                the XTSConfiguration with which xts is initialized
	 * @param reader                the IXTSResourceReader with which xts is initialized
	 * @param callback              the callback point for retrieving certain properties from back end
	 * @param props                 List of properties to initialize xts with
	 * 
	 * @exception XTSException
	 */
	protected void doInitialize(IXTSConfiguration config,IXTSResourceReader reader,IXTSPropertiesCallback callback, Properties props)throws XTSException 
	{
		// A first check under a read lock returns early for repeat calls. Each initialize after
		// the first raises the count, and terminate must be called that many extra times before a
		// real shutdown happens.
		try{
			//Check if initialize has already been called
			if(!tryReadLock(m_lExecWaitTime)){
				throw new XTSException("processor.pendingWriteLock");
			}
			try{
				//If another thread has already called initialize, return.
				synchronized (this) {
					if (m_lInitializeCount > 0) {
						//Count this additional initialize call
						m_lInitializeCount++;
						return;
					}
				}
			}finally{
				m_oMutex.releaseReadLock();
			}
		}catch(InterruptedException e){
			throw new XTSException("processor.initfailed", e);
		}

		// The count is checked a second time under the write lock. Another initializer may have
		// finished between releasing the read lock and getting here. Only the first caller runs
		// the startup sequence; later callers only add to the count.
		try{
			//Lock the mutex to prevent any new tryReadLock from succeed
			if(!tryWriteLock(m_lAdminFullWaitTime)){
				boolean gotLock = false;
				try {
					gotLock = retryWriteLock(m_lAdminFullWaitTime, false);
				} catch (XTSException e) {
					throw new XTSException("processor.initfailed",e);
				}
				if (!gotLock) {
					throw new XTSException("processor.pendingWriteLock");
				}
			}
			try{
				//If another thread has already called initialize, return.
				synchronized (this) {
					if (m_lInitializeCount > 0) {
						//Count this additional initialize call
						m_lInitializeCount++;
						return;
					}
				}

				// Configuration, resources and properties start first and the logger layer next.
				// That way the failure trace in the catch below, and the wait-time properties read
				// after startup, find them ready.
				m_config = config;
				m_reader = reader;
				m_propCallback = callback;
				m_props = props;
				
				//Initialize config manager that stores all configuration
				XTSConfigManager.getInstance().initialize(m_config);
				//Initialize resource manager that stores resource file readers
				XTSResourceManager.getInstance().initialize(m_reader);
				//Initialize property manager
				PropertiesManager.getInstance().initialize(m_propCallback,m_props);
					
				//Initialize logger layer
				XTSTraceLoggerManager.getInstance().initialize();
				XTSPerfLoggerManager.getInstance().initialize();
				XTSAuditLoggerManager.getInstance().initialize();

				IXTSLogger traceLogger3 = null;
				if(XTSTraceLoggerManager.getInstance().isEnabled[3][0]){
					traceLogger3 = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
					if(traceLogger3 != null){
						traceLogger3.log(null, 0, "Staring XTSProcessor", null, null);
					}	
				}

				
				try{
					MessagesManager.getInstance().initialize();
					XTSSAXReaderPool.getInstance().initialize();
					XTSSAXParserPool.getInstance().initialize();
					XTSDebugManager.getInstance().initialize();
					m_debugEnable = XTSDebugManager.getInstance().getLogger().isEnabled();
					XTSSecurityFactory.getInstance().initialize();
					XTSCapabilityFactory.getInstance().initialize();
					XTSValidatorFactory.getInstance().initialize();
					XTSMessageTransformer.initialize();	
					if(XTSTraceLoggerManager.getInstance().isEnabled[3][0] && traceLogger3 != null){
						traceLogger3.log(null, 0, "XTSMessageTransformer started", null, null);
					}	
					XTSLogicsheetTransfomer.initialize();
					if(XTSTraceLoggerManager.getInstance().isEnabled[3][0] && traceLogger3 != null){
						traceLogger3.log(null, 0, "XTSLogicsheetTransfomer started", null, null);
					}	
					XTSObjectFactory.initialize();
					if(XTSTraceLoggerManager.getInstance().isEnabled[3][0] && traceLogger3 != null){
						traceLogger3.log(null, 0, "XTSObjectFactory started", null, null);
					}	
					XTSApplicationManager.getInstance().initialize();
					if(XTSTraceLoggerManager.getInstance().isEnabled[3][0] && traceLogger3 != null){
						traceLogger3.log(null, 0, "XTSApplicationManager started", null, null);
					}	
					XTSNodeOpFactory.getInstance().initialize();
					XTSTransformFactory.getInstance().initialize();
					XTSFunctionFactory.getInstance().initialize();
					XTSRequestFactory.getInstance().initialize();
					XTSConfigInfoFactory.getInstance().initialize();
					CMTemplateFactory.getInstance().initialize();
				}catch(XTSException e){
					//Output to trace of underlying logger if it has been setup.
					IXTSLogger traceLogger1 = null;
					if(XTSTraceLoggerManager.getInstance().isEnabled[0][0]){
						traceLogger1 = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
						if(traceLogger1 != null){
							traceLogger1.log(null, 0, "XTSProcessor fail to start: " + e.getLocalizedMsgString(Locale.getDefault()), null, null);
						}	
					}
					// After a failed start the count goes back to 0, so the next initialize runs
					// the whole sequence again. m_bInitialized stays false, and the write lock is
					// still released by the finally. Components started before the failure are
					// left as they are.
					synchronized (this) {
						m_lInitializeCount = 0;
					}

					
					throw e;
				}

				//Output to trace
				IXTSLogger traceLogger2 = null;
				if(XTSTraceLoggerManager.getInstance().isEnabled[3][0]){
					traceLogger2 = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
					if(traceLogger2 != null){
						traceLogger2.log(null, 0, "XTSProcessor started", null, null);
					}	
				}
				
				//Output to auditing
				if(XTSAuditLoggerManager.getInstance().isEnabled[0][0]){
					IXTSLogger logger = XTSAuditLoggerManager.getInstance().getLogger(0, 0);
					if(logger != null){
						logger.log(null, 0, "success", "", null);
					}
				}
				
				//Mark that initialize has been called
				synchronized (this) {
					// Setting the count, the wait times and m_bInitialized all happen under the
					// write lock. No reader sees them half updated.
					m_lInitializeCount = 1;
				}
				
				// Each wait time falls back to its default when the property is absent or is not a
				// whole number. For example, "abc" for the exec wait gives 240000.
				m_lExecWaitTime         = DEFAULT_EXECWAITTIME;
				String  sExecWaitTime   = PropertiesManager.getInstance().getProperty(PROPERTY_EXECWAITTIME);
				if(sExecWaitTime!=null){
					try{
						m_lExecWaitTime = Long.parseLong(sExecWaitTime);							
					}catch(NumberFormatException e){
						m_lExecWaitTime = DEFAULT_EXECWAITTIME;
					}						
				}
				
				m_lAdminPartialWaitTime         = DEFAULT_ADMINPARTIALWAITTIME;
				String  sAdminPartialWaitTime   = PropertiesManager.getInstance().getProperty(PROPERTY_ADMINPARTIALWAITTIME);
				if(sAdminPartialWaitTime!=null){
					try{
						m_lAdminPartialWaitTime = Long.parseLong(sAdminPartialWaitTime);							
					}catch(NumberFormatException e){
						m_lAdminPartialWaitTime = DEFAULT_ADMINPARTIALWAITTIME;
					}						
				}
				
				m_lAdminFullWaitTime         = DEFAULT_ADMINFULLWAITTIME;
				String  sAdminFullWaitTime   = PropertiesManager.getInstance().getProperty(PROPERTY_ADMINFULLWAITTIME);
				if(sAdminFullWaitTime!=null){
					try{
						m_lAdminFullWaitTime = Long.parseLong(sAdminFullWaitTime);							
					}catch(NumberFormatException e){
						m_lAdminFullWaitTime = DEFAULT_ADMINFULLWAITTIME;
					}						
				}

				m_bInitialized          = true;
			}finally{
				//Notify RWLockManager what operation has just finished
				m_oMutex.releaseWriteLock();
			}
		}catch(InterruptedException e){
			throw new XTSException("processor.initfailed", e);
		}
	}
	
	/**
     * Worker thread for doing non-blocking terminate
     */
	class _terminateThread extends Thread 
	{
		XTSProcessor m_processor;
		public _terminateThread(XTSProcessor processor){
			m_processor=processor;
		}

		public void run() 
		{			
			try {
				// Errors from a background terminate are only written to the trace log when level
				// [0][0] is enabled.
				m_processor.doTerminate();
			}catch(XTSException e) {
				//Output to trace of underlying logger if it has been setup.
				IXTSLogger traceLogger = null;
				if(XTSTraceLoggerManager.getInstance().isEnabled[0][0]){
					traceLogger = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
					if(traceLogger != null){
						traceLogger.log(null, 1, "XTSProcessor fail to stop: " + e.getLocalizedMsgString(Locale.getDefault()), null, null);
					}	
				}
			}
		}
	}

	/**
	 * Terminates the XTSProcessor
	 * 
	 * @param blocking             true for blocking terminate
	 * @exception XTSException
	 *            exception that might be thrown when terminate the XTSProcessor
	 */
	public void terminate(boolean blocking)throws XTSException
	{
		if(blocking){
			doTerminate();
		}else{
			_terminateThread term=new _terminateThread(this);
			term.start();
		}
	}
	
	/**
	 * Internal method for doing the terminating
	 * 
	 * @exception XTSException
	 */
	protected void doTerminate()throws XTSException
	{
		// The first check is under a read lock. While more than one initialize is outstanding,
		// terminate only lowers the count. A count of 1 or 0 goes on to a full shutdown.
		try{
			if(!tryReadLock(m_lExecWaitTime)){
				throw new XTSException("processor.pendingWriteLock");
			}
			try{
				//If other initialize calls are still outstanding, just decrement the count and return.
				synchronized(this){
					if (m_lInitializeCount > 1) {
						m_lInitializeCount--;
						return;
					}
				}
			}finally{
				m_oMutex.releaseReadLock();
			}
		}catch(InterruptedException e){
			throw new XTSException("processor.termfailed", e);
		}
		try{
			//Lock the mutex to prevent any new tryReadLock from succeed
			if(!tryWriteLock(m_lAdminFullWaitTime)){
				boolean gotLock = false;
				try {
					gotLock = retryWriteLock(m_lAdminFullWaitTime, false);
				} catch (XTSException e) {
					throw new XTSException("processor.termfailed",e);
				}
				if (!gotLock) {
					throw new XTSException("processor.pendingWriteLock");
				}
			}
			// The count is checked again under the write lock, because another initialize or
			// terminate may have changed it since the read lock was released.
			try{
				//If other initialize calls are still outstanding, just decrement the count and return.
				synchronized(this){
					if (m_lInitializeCount > 1) {
						m_lInitializeCount--;
						return;
					}
				}
				
				m_config = null;
				m_reader = null;
				m_propCallback = null;
				m_props = null;
				
				IXTSLogger traceLogger3 = null;
				if(XTSTraceLoggerManager.getInstance().isEnabled[3][0]){
					traceLogger3 = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
					if(traceLogger3 != null){
						traceLogger3.log(null, 1, "Stopping XTSProcessor", null, null);
					}	
				}
				
				// Components stop before the logger layer and the base managers. Those stop last,
				// in the reverse of their start order, so the stop trace and audit entries below
				// can still be written.
				try{
					MessagesManager.getInstance().terminate();
					XTSSAXReaderPool.getInstance().terminate();
					XTSSAXParserPool.getInstance().terminate();
					XTSDebugManager.getInstance().terminate();
					XTSSecurityFactory.getInstance().terminate();
					XTSCapabilityFactory.getInstance().terminate();
					XTSValidatorFactory.getInstance().terminate();
					XTSMessageTransformer.terminate();	
					if(XTSTraceLoggerManager.getInstance().isEnabled[3][0] && traceLogger3 != null){
						traceLogger3.log(null, 1, "XTSMessageTransformer stopped", null, null);
					}	
					XTSLogicsheetTransfomer.terminate();
					if(XTSTraceLoggerManager.getInstance().isEnabled[3][0] && traceLogger3 != null){
						traceLogger3.log(null, 1, "XTSLogicsheetTransfomer stopped", null, null);
					}	
					XTSObjectFactory.terminate();
					if(XTSTraceLoggerManager.getInstance().isEnabled[3][0] && traceLogger3 != null){
						traceLogger3.log(null, 1, "XTSObjectFactory stopped", null, null);
					}	
					XTSApplicationManager.getInstance().terminate();	
					if(XTSTraceLoggerManager.getInstance().isEnabled[3][0] && traceLogger3 != null){
						traceLogger3.log(null, 1, "XTSApplicationManager stopped", null, null);
					}
					XTSNodeOpFactory.getInstance().terminate();
					XTSTransformFactory.getInstance().terminate();
					XTSFunctionFactory.getInstance().terminate();
					XTSRequestFactory.getInstance().terminate();
					XTSConfigInfoFactory.getInstance().terminate();
					CMTemplateFactory.getInstance().terminate();
				}catch(XTSException e){
					
					//Output to trace of underlying logger if it has been setup.
					IXTSLogger traceLogger1 = null;
					if(XTSTraceLoggerManager.getInstance().isEnabled[0][0]){
						traceLogger1 = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
						if(traceLogger1 != null){
							traceLogger1.log(null, 1, "XTSProcessor fail to stop: " + e.getLocalizedMsgString(Locale.getDefault()), null, null);
						}	
					}
					// On failure the count is reset and m_bInitialized cleared, so execute refuses
					// further work. On this path the logger, property, resource and config
					// managers are not stopped.
					synchronized (this) {
						m_lInitializeCount = 0;						
					}
					m_bInitialized          = false;
					throw e;
				}
				
				//Output to trace
				IXTSLogger traceLogger2 = null;
				if(XTSTraceLoggerManager.getInstance().isEnabled[3][0]){
					traceLogger2 = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
					if(traceLogger2 != null){
						traceLogger2.log(null, 1, "XTSProcessor stopped", null, null);
					}	
				}
				
				//Output to auditing
				if(XTSAuditLoggerManager.getInstance().isEnabled[0][0]){
					IXTSLogger logger = XTSAuditLoggerManager.getInstance().getLogger(0, 0);
					if(logger != null){
						logger.log(null, 1, "success", "", null);
					}
				}

				//Terminate logger layer
				XTSTraceLoggerManager.getInstance().terminate();
				XTSPerfLoggerManager.getInstance().terminate();
				XTSAuditLoggerManager.getInstance().terminate();
				
				//Terminate property manager
				PropertiesManager.getInstance().terminate();
				
				//Terminate resource manager
				XTSResourceManager.getInstance().terminate();
				//Terminate config manager
				XTSConfigManager.getInstance().terminate();
				
				//Reset the initialize count
				synchronized (this) {
					m_lInitializeCount = 0;
				}
				
				// Defaults are restored so the lock waits of the next initialize do not use values
				// from the stopped configuration.
				m_lExecWaitTime         = DEFAULT_EXECWAITTIME;
				m_lAdminPartialWaitTime = DEFAULT_ADMINPARTIALWAITTIME;
				m_lAdminFullWaitTime    = DEFAULT_ADMINFULLWAITTIME;
				m_bInitialized          = false;
			}finally{
				//Notify RWLockManager what operation has just finished
				m_oMutex.releaseWriteLock();
			}			
		}catch(InterruptedException e){
			throw new XTSException("processor.initfailed", e);
		}

	}
	
	/**
     * Worker thread for doing non-blocking reinitialize
     */
	class _reinitThread extends Thread 
	{
		XTSProcessor m_processor;
		IXTSConfiguration m_config;
		IXTSResourceReader m_reader;
		IXTSPropertiesCallback m_callback;
		Properties m_props;
		boolean m_full;
		
		public _reinitThread(XTSProcessor processor,IXTSConfiguration config,IXTSResourceReader reader,IXTSPropertiesCallback callback, Properties props, boolean full){
			m_processor=processor;
			m_config=config;
			m_reader=reader;
			m_callback=callback;
			m_props=props;
			m_full = full;
		}

		public void run() 
		{
			try {
				// Errors from a background reinitialize are only written to the trace log when
				// level [0][0] is enabled.
				m_processor.doReinitialize(m_config,m_reader,m_callback,m_props, m_full);
			}catch(XTSException e) {
				//Output to trace of underlying logger if it has been setup.
				IXTSLogger traceLogger = null;
				if(XTSTraceLoggerManager.getInstance().isEnabled[0][0]){
					traceLogger = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
					if(traceLogger != null){
						traceLogger.log(null, 0, "XTSProcessor fail to start: " + e.getLocalizedMsgString(Locale.getDefault()), null, null);
					}	
				}
			}
			return;
		}
	}
	
	/**
	 * Re-initializes the XTSProcessor
	 * 
	 * @param config                the XTSConfiguration with which xts is initialized
	 * @param reader                the IXTSResourceReader with which xts is initialized
	 * @param callback              the callback point for retrieving certain properties fromr backend
	 * @param props                 List of properties to initialize xts with
	 * @param full                  Indicate whether full reinitialization should be performed
	 * @param blocking              true for blocking until initialization is completed
	 * 
	 * @exception XTSException
	 *            exception that might be thrown when reinitialize the XTSProcessor
	 */
	public void reinitialize(IXTSConfiguration config,IXTSResourceReader reader,IXTSPropertiesCallback callback, Properties props, boolean full, boolean blocking) throws XTSException
	{
		if (blocking) {
			doReinitialize(config,reader,callback,props, full);
		} else {
			_reinitThread reinit=new _reinitThread(this,config,reader,callback,props, full);
			reinit.start();
		}
	}
	
	/**
	 * Internal method for doing re-initializing
	 * 
	 * @param config                the XTSConfiguration with which xts is initialized
	 * @param reader                the IXTSResourceReader with which xts is initialized
	 * @param callback              the callback point for retrieving certain properties fromr backend
	 * @param props                 List of properties to initialize xts with
	 * @param full                  Indicate whether full reinitialization should be performed
	 * 
	 * @exception XTSException
	 *            exception that might be thrown when reinitialize the XTSProcessor
	 */
	public void doReinitialize(IXTSConfiguration config,IXTSResourceReader reader,IXTSPropertiesCallback callback, Properties props, boolean full) throws XTSException
	{
		// A full reinitialize waits for the write lock with the admin full time, and a partial one
		// with the admin partial time.
		long waittime;
		if(full){
			waittime = m_lAdminFullWaitTime;
		}else{
			waittime = m_lAdminPartialWaitTime;
		}
		
		boolean reinitOwner = false;
		try{
			// Only partial requests are deduplicated. A partial request made while another partial
			// one is running returns at once, while full requests always wait for the write lock.
			synchronized (this) {
				if (!full) {
					//If partial reinitialization, then check if another thread is already doing partial initialization
					if (m_reinitInProgress) {
						//If reinitialization already in place, then no need to do anything here
						return;
					}
					m_reinitInProgress = true;
					reinitOwner = true;
				}
			}
			//Lock the mutex to prevent any new tryReadLock from succeed
			if(!tryWriteLock(waittime)){
				boolean gotLock = false;
				try {
					gotLock = retryWriteLock(waittime, true);
				} catch (XTSException e) {
					throw new XTSException("processor.reinitfailed",e);
				}
				if (!gotLock) {
					throw new XTSException("processor.pendingWriteLock");
				}
			}
			try{
				// Reinitialize works only on a processor that has completed initialize. It never
				// starts one itself.
				if(!m_bInitialized){
					throw new XTSException("processor.reinitfailed");
				}
				
				
				m_config = config;
				m_reader = reader;
				m_propCallback = callback;
				m_props = props;
				
				//Reinitialize config manager that stores all configuration
				XTSConfigManager.getInstance().reinitialize(m_config);
				//Reinitialize resource manager that stores resource file readers
				XTSResourceManager.getInstance().reinitialize(m_reader);
				//Reinitialize property manager
				PropertiesManager.getInstance().reinitialize(m_propCallback,m_props);
					
				//Reinitialize logger layer
				XTSTraceLoggerManager.getInstance().reinitialize();
				XTSPerfLoggerManager.getInstance().reinitialize();
				XTSAuditLoggerManager.getInstance().reinitialize();
				
				IXTSLogger traceLogger3 = null;
				//Output to trace
				if(XTSTraceLoggerManager.getInstance().isEnabled[3][0]){
					traceLogger3 = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
					if(traceLogger3 != null){
						traceLogger3.log(null, 0, "Restaring XTSProcessor", null, null);
					}	
				}
				
				try{
					// A full reinitialize redoes every component. A partial one refreshes only the
					// base managers, the loggers and XTSConfigInfoFactory.
					if(full){						
						MessagesManager.getInstance().reinitialize();
						XTSSAXReaderPool.getInstance().reinitialize();
						XTSSAXParserPool.getInstance().reinitialize();
						XTSDebugManager.getInstance().reinitialize();
						m_debugEnable = XTSDebugManager.getInstance().getLogger().isEnabled();
						XTSNodeOpFactory.getInstance().reinitialize();
						XTSTransformFactory.getInstance().reinitialize();
						XTSFunctionFactory.getInstance().reinitialize();
						XTSRequestFactory.getInstance().reinitialize();
						XTSSecurityFactory.getInstance().reinitialize();
						XTSCapabilityFactory.getInstance().reinitialize();
						XTSValidatorFactory.getInstance().reinitialize();
						XTSMessageTransformer.reinitialize();	
						if(XTSTraceLoggerManager.getInstance().isEnabled[3][0] && traceLogger3 != null){
							traceLogger3.log(null, 0, "XTSMessageTransformer restarted", null, null);
						}	
						XTSLogicsheetTransfomer.reinitialize();
						if(XTSTraceLoggerManager.getInstance().isEnabled[3][0] && traceLogger3 != null){
							traceLogger3.log(null, 0, "XTSLogicsheetTransfomer restarted", null, null);
						}	
						XTSObjectFactory.reinitialize();
						if(XTSTraceLoggerManager.getInstance().isEnabled[3][0] && traceLogger3 != null){
							traceLogger3.log(null, 0, "XTSObjectFactory restarted", null, null);
						}	
						XTSApplicationManager.getInstance().reinitialize();	
						if(XTSTraceLoggerManager.getInstance().isEnabled[3][0] && traceLogger3 != null){
							traceLogger3.log(null, 0, "XTSApplicationManager restarted", null, null);
						}	
						CMTemplateFactory.getInstance().reinitialize();
					}
					XTSConfigInfoFactory.getInstance().reinitialize();
				}catch(XTSException e){
					//Output to trace of underlying logger if it has been setup.
					IXTSLogger traceLogger1 = null;
					// A failure here leaves m_bInitialized set and the count unchanged, so the
					// processor keeps accepting executes.
					if(XTSTraceLoggerManager.getInstance().isEnabled[0][0]){
						traceLogger1 = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
						if(traceLogger1 != null){
							traceLogger1.log(null, 0, "XTSProcessor fail to start: " + e.getLocalizedMsgString(Locale.getDefault()), null, null);
						}	
					}
					
					throw e;
				}
				
				//Output to trace
				IXTSLogger traceLogger2 = null;
				if(XTSTraceLoggerManager.getInstance().isEnabled[3][0]){
					traceLogger2 = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
					if(traceLogger2 != null){
						traceLogger2.log(null, 0, "XTSProcessor restarted", null, null);
					}	
				}
				
				//Output to auditing
				Locale serverLocale = XTSConfigManager.getInstance().getServerLocale();
				int auditLevel;
				String auditLogMsg;
				// A full reinitialize is audited at level 0 and a partial one at level 3. The
				// message text comes in the server locale.
				if(full){
					auditLevel = 0;
					auditLogMsg = MessagesManager.getInstance().getMessage(serverLocale, "processor.reinitFull");
				}else{
					auditLevel = 3;
					auditLogMsg = MessagesManager.getInstance().getMessage(serverLocale, "processor.reinitPartial");
				}
				if(XTSAuditLoggerManager.getInstance().isEnabled[auditLevel][0]){
					IXTSLogger logger = XTSAuditLoggerManager.getInstance().getLogger(auditLevel, 0);
					if(logger != null){
						logger.log(null, 5, "success", auditLogMsg, null);
					}
				}
				
				// Wait times are reread because the properties behind them may have changed with
				// this reinitialize.
				m_lExecWaitTime         = DEFAULT_EXECWAITTIME;
				String  sExecWaitTime   = PropertiesManager.getInstance().getProperty(PROPERTY_EXECWAITTIME);
				if(sExecWaitTime!=null){
					try{
						m_lExecWaitTime = Long.parseLong(sExecWaitTime);							
					}catch(NumberFormatException e){
						m_lExecWaitTime = DEFAULT_EXECWAITTIME;
					}						
				}
				
				m_lAdminPartialWaitTime         = DEFAULT_ADMINPARTIALWAITTIME;
				String  sAdminPartialWaitTime   = PropertiesManager.getInstance().getProperty(PROPERTY_ADMINPARTIALWAITTIME);
				if(sAdminPartialWaitTime!=null){
					try{
						m_lAdminPartialWaitTime = Long.parseLong(sAdminPartialWaitTime);							
					}catch(NumberFormatException e){
						m_lAdminPartialWaitTime = DEFAULT_ADMINPARTIALWAITTIME;
					}						
				}
				
				m_lAdminFullWaitTime         = DEFAULT_ADMINFULLWAITTIME;
				String  sAdminFullWaitTime   = PropertiesManager.getInstance().getProperty(PROPERTY_ADMINFULLWAITTIME);
				if(sAdminFullWaitTime!=null){
					try{
						m_lAdminFullWaitTime = Long.parseLong(sAdminFullWaitTime);							
					}catch(NumberFormatException e){
						m_lAdminFullWaitTime = DEFAULT_ADMINFULLWAITTIME;
					}						
				}  
			}finally{
				//Notify RWLockManager what operation has just finished
				m_oMutex.releaseWriteLock();
			}
		}catch(InterruptedException e){
			throw new XTSException("processor.initfailed", e);
		}finally{
			if (reinitOwner) {
				m_reinitInProgress = false;
			}
		}
	}

	/**
	 * Execute the morphlet page and render result in the specified document
	 * @param morphlet    morphlet name
	 * @param rootDoc     the document to render result in
	 * @param env         the XTSEnvironment to set parameters, the "this" callback object will be retrieved through it
	 * 
	 * @exception XTSException
	 *            exception that might be thrown when executing the morphlet page
	 */
	public void execute(String morphlet,Document rootDoc,XTSEnvironment env) throws XTSException 
	{
		execute(morphlet, rootDoc, env, false);
	}
	
	/**
	 * Execute the morphlet page and render result in the specified document
	 * @param morphlet    morphlet name
	 * @param rootDoc     the document to render result in
	 * @param env         the XTSEnvironment to set parameters, the "this" callback object will be retrieved through it
	 * @param internal    whether this execute is performed for an internal use
	 * 
	 * @exception XTSException
	 *            exception that might be thrown when executing the morphlet page
	 */
	public void execute(String morphlet,Document rootDoc,XTSEnvironment env, boolean internal) throws XTSException 
	{
		// A restart request runs a full, blocking reinitialize before this call takes its read
		// lock. It reuses the configuration, reader, callback and properties already stored.
		if ((env.getMode() & MODE_RESTART) > 0) {
			reinitialize(m_config, m_reader, m_propCallback, m_props, true, true);
		}
		
		//Setup user capabilities and proper environment
		env.setupUserCapabilities(null, rootDoc);
		
		// setupUserCapabilities has already run on the environment, even when the call is then
		// rejected for a missing page name.
		if(morphlet == null || morphlet.length() == 0){
			throw new XTSException("processor.missingpage");
		}
		
		try{
			// Internal executions take the read lock through internalReadLockWait and others
			// through readLockWait. Both fail with processor.pendingWriteLock when the exec wait
			// runs out.
			if (internal) {
				if(!tryInternalReadLock(m_lExecWaitTime)){
					throw new XTSException("processor.pendingWriteLock");
				}
			} else if(!tryReadLock(m_lExecWaitTime)){
				throw new XTSException("processor.pendingWriteLock");
			}
			try{
				// The check is made under the read lock, so it cannot change until this execution
				// finishes.
				if(!m_bInitialized){
					throw new XTSException("processor.notinitialize");
				}
			
				IXTSLogger pLogger1 = null;
				if(XTSPerfLoggerManager.getInstance().isEnabled[4][0]){
					pLogger1 = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
					if(pLogger1 != null){
						pLogger1.log(env, 6, this.getClass().getName(), "execute", "Start prepare xts root document");
						pLogger1.starttimer();
					}	
				}

				IXTSLogger traceLogger2 = null;
				if(XTSTraceLoggerManager.getInstance().isEnabled[4][0]){
					traceLogger2 = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
					if(traceLogger2 != null){
						traceLogger2.log(env, 4, "XTSProccessor - execute", null, null);
					}	
				}
				
				IXTSLogger traceLogger5 = null;
				if(XTSTraceLoggerManager.getInstance().isEnabled[4][0]){
					traceLogger5 = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
					if(traceLogger5 != null){
						traceLogger5.log(env, 8, "morphlet: " + morphlet, null, null);
						traceLogger5.log(env, 8, "rootDoc: " + rootDoc.asXML(), null, null);
					}	
				}
				
				//Decide whether to enable the debug logger
				if(!m_debugEnable){
					env.setMode(env.getMode() & ~MODE_DEBUG);
				}else{
					if(XTSDebugManager.getInstance().getLogger().isDebugAll()){
						env.setMode(env.getMode() | MODE_DEBUG);
					}else if(XTSDebugManager.getInstance().getLogger().isLightweight() && XTSDebugManager.getInstance().getLogger().logForMorphlet(morphlet)){
						env.setMode(env.getMode() | MODE_DEBUG);
					}
				}

				int mode = env.getMode();
				
				// MODE_END is the three flags OR-ed together (1 | 2 | 4 = 7), so any mode above it
				// carries a bit outside the known set and is rejected. For example, TEST | DEBUG =
				// 3 passes, while 8 fails.
				if(mode > MODE_END){
					throw new XTSException("processor.invalidmode");
				}				

				//add <xts:debug> element to the root document
				addDebugElement(env, mode, morphlet, rootDoc);

				StopWatchTimer timer = null;
				// mode does not change after this point. The timer exists exactly when MODE_DEBUG
				// is set, and every later use of it checks that same bit.
				if ((mode & MODE_DEBUG) > 0) {
					timer = new StopWatchTimer();
					timer.start();
				}
				
				if(pLogger1 != null){
					pLogger1.stoptimer();
					pLogger1.log(env, 1, this.getClass().getName(), "execute", "Completed prepare xts root document: " + (env.getMorphletName() == null ? "" : env.getMorphletName()));
				}
				

				try{
					IXTSLogger pLogger2 = null;
					if(XTSPerfLoggerManager.getInstance().isEnabled[4][0]){
						pLogger2 = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
						if(pLogger2 != null){
							pLogger2.log(env, 6, this.getClass().getName(), "execute", "Start loading XTSObject");
							pLogger2.starttimer();
						}	
					}

					IXTSLogger traceLogger3 = null;
					if(XTSTraceLoggerManager.getInstance().isEnabled[4][0]){
						traceLogger3 = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
						if(traceLogger3 != null){
							traceLogger3.log(env, 2, "XTSObjectFactory - getXTSObject", null, null);
						}	
					}
					
					//Retrieve the xts object
					XTSObject obj = XTSObjectFactory.getXTSObject(env, morphlet);
					
					if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] && traceLogger3 != null){
						traceLogger3.log(env, 3, "XTSObjectFactory - getXTSObject", null, null);
					}	

					if(pLogger2 != null){
						pLogger2.stoptimer();
						pLogger2.log(env, 1, this.getClass().getName(), "execute", "Completed loading XTSObject: " + (env.getMorphletName() == null ? "" : env.getMorphletName()));
					}

				
					//add application and configuration info nodes into rootDoc
					IXTSLogger pLogger3 = null;
					if(XTSPerfLoggerManager.getInstance().isEnabled[4][0]){
						pLogger3 = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
						if(pLogger3 != null){
							pLogger3.log(env, 6, this.getClass().getName(), "execute", "Start adding configuration info onto root document");
							pLogger3.starttimer();
						}	
					}

					// The config info object from the factory is released in the finally whether
					// or not adding its elements succeeds.
					IXTSCacheConfigInfo info = (IXTSCacheConfigInfo)XTSConfigInfoFactory.getInstance().getObject(env, null);
					try{
						//add config info against the root document if supported
						if(obj != null && obj.isIncludeConfigInfo()){
							Element ele = info.getConfigInfo(env, null);
							if(ele != null){
								// A copy is added because a dom4j node can have only one parent,
								// and the original stays with the config info.
								rootDoc.getRootElement().add(ele.createCopy());
							}
						}
						
						// add the config specific properties
						Element configProps = info.getConfigProperties(env, null);
						if (configProps != null)
						{
							rootDoc.getRootElement().add(configProps.createCopy());
						}
					}finally{
						info.release();
					}

					if((mode & MODE_DEBUG) > 0) {
						timer.pause();
							IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
							if (debuglogger != null) {
								// input.xml holds the root document with the debug and
								// configuration elements already added, before the morphlet runs.
								debuglogger.log(env, env.getDebugRequestPath(), "input.xml", rootDoc);
							}
						timer.unpause();
					}		
					
					if(pLogger3 != null){
						pLogger3.stoptimer();
						pLogger3.log(env, 1, this.getClass().getName(), "execute", "Completed adding configuration info onto root document: " + (env.getMorphletName() == null ? "" : env.getMorphletName()));
					}
					
					//If can't find the given morphlet, then exit
					if(obj == null){
						String[] args = {morphlet, env.getLocale().getDisplayName()};
						throw new XTSException("processor.objectcreationfailed", args);
					}

					if ((mode & MODE_DEBUG) > 0) {
						timer.pause();
							IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
							if (debuglogger != null) {
								debuglogger.log(env, env.getDebugRequestPath(), "source.xml", obj.toString());
							}
						timer.unpause();
					}

					if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] && traceLogger3 != null){
						traceLogger3.log(env, 2, "XTSObject - execute", null, null);
					}	
					
					
					//Execute the xts object
					obj.execute(env, rootDoc, timer);

					if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] && traceLogger3 != null){
						traceLogger3.log(env, 3, "XTSObject - execute", null, null);
					}	

					if ((mode & MODE_DEBUG) > 0) {
						timer.pause();
						IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
						if (debuglogger != null) {                  
							debuglogger.log(env, env.getDebugRequestPath(), "output.xml", rootDoc);
						}
						
						timer.unpause();
					}
				}catch(XTSException e){
					// Whatever fails, the caller gets processor.executefailed with the cause
					// inside. In debug mode an XTSException's fault XML goes to error.xml, and any
					// other Throwable's message and stack trace go to error.txt.
					if ((mode & MODE_DEBUG) > 0) {
						timer.pause();
					
							Element errorXMLElem = UXTSExceptionUtils.generateFaultXML(e, env.getLocale(), true);
							
							IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
							if (debuglogger != null) {                  
								debuglogger.log(env, env.getDebugRequestPath(), "error.xml", errorXMLElem);
							}
						
						timer.unpause();
					}
					throw new XTSException("processor.executefailed", e);
					
				}catch(Throwable e){
					// This also catches Errors and runtime exceptions from the morphlet and wraps
					// them the same way.
					if ((mode & MODE_DEBUG) > 0) {
						StringBuffer msg = new StringBuffer();
						msg.append("Message: ");
						msg.append(e.getMessage());
						msg.append("\r\n");
						ByteArrayIOStream bio = new ByteArrayIOStream(4096);
						PrintWriter stackTrace = new PrintWriter(bio);
						e.printStackTrace(stackTrace);
						stackTrace.close();
						stackTrace.flush();
						try {				
							msg.append("StackTrace:");
							msg.append(new String(bio.toByteArray(),"UTF-8"));
						}catch(UnsupportedEncodingException e2){
							msg.append("Exception occurred while getting stack trace: ");
							msg.append(e2.getMessage());
						}
						timer.pause();
				
						IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
						if (debuglogger != null) {                  
							debuglogger.log(env, env.getDebugRequestPath(), "error.txt", msg.toString());
						}

						timer.unpause();
					}
					throw new XTSException("processor.executefailed", e);
				}finally{
					// Every debug run, successful or not, ends by writing timing.xml and the
					// manifest for the request's debug directory.
					if ((mode & MODE_DEBUG) > 0) {
						timer.stop();
						IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
						if (debuglogger != null) {
							debuglogger.log(env, env.getDebugRequestPath(), "timing.xml", timer.toXMLString());
							debuglogger.generateManifest(env.getDebugRequestPath());
						}
					}
				}
                               
				// The closing trace is written only when the execution completed without an
				// exception.
				if(XTSTraceLoggerManager.getInstance().isEnabled[4][0] && traceLogger2 != null){
					traceLogger2.log(null, 5, "XTSProccessor - execute", null, null);
				}	

			}finally{
				//Notify RWLockManager what operation has just finished
				m_oMutex.releaseReadLock();
			}
		}catch(InterruptedException e){
			throw new XTSException("processor.executefailed", e);
		}
	}
	
	/**
	 * Internal method for adding a <xts:debug> element to the root document
	 */
	private void addDebugElement(XTSEnvironment env,int mode,String morphlet,Document rootDoc) throws XTSException {
		//Add <xts:debug> element to the root document
		Element debugElement = DocumentHelper.createElement("debug");
		rootDoc.getRootElement().add(debugElement);
		Element traceOutput = DocumentHelper.createElement("traceOutput");

		if ((mode & MODE_DEBUG) > 0) {
			traceOutput.addText("true");
		} else {
			traceOutput.addText("false");
		}
		debugElement.add(traceOutput);

		Element debugSwitch = DocumentHelper.createElement("debugSwitch");
		// debugSwitch is "disable" when the debug logger is off, "all" for debug-all, and
		// "request" otherwise.
		if(!m_debugEnable){
			debugSwitch.addText("disable");
		}else{
			if(XTSDebugManager.getInstance().getLogger().isDebugAll()){
				debugSwitch.addText("all");
			}else{
				debugSwitch.addText("request");
			}
		}
		debugElement.add(debugSwitch);

		if ((mode & MODE_DEBUG) > 0) {
			// The request path is the morphlet name plus "/execution-" and the current time in
			// milliseconds. For example, "reports/main" gives "reports/main/execution-<millis>"
			// before normalizing.
			long time = System.currentTimeMillis();
			StringBuffer requestPathBuf = new StringBuffer(morphlet);
			requestPathBuf.append("/").append("execution-").append(time);       
			String requestPath =  PathUtils.normalizeToPath(requestPathBuf.toString());
			Element traceRequest = DocumentHelper.createElement("traceRequestPath");
			traceRequest.addText(requestPath);
			debugElement.add(traceRequest);

			//Save the full debugging request path in XTSEnvironment
			String debugBasedir = null;
			// The full path joins the debug logger's base directory with the request path. It is
			// saved in the environment for the debug files written by execute.
			IXTSDebugLog debuglogger = XTSDebugManager.getInstance().getLogger();
			if (debuglogger != null) {
				debugBasedir = debuglogger.getBaseDirPath();
			}
			String debugRequestPath = null;
			try {
				debugRequestPath = PathUtils.buildPath(debugBasedir, requestPath);
			} catch(IOException e) {
				// A path that cannot be built fails the execution with both parts in the message.
				String[] args = {debugBasedir, requestPath};
				throw new XTSException("processor.buildfullpathfailed", args, e);
			}
			env.setDebugRequestPath(debugRequestPath);
		}
	}
}
