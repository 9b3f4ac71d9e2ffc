package com.norbevia.xts.interpreter.instructions.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.util.TDSStorageHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* Implements a function instruction to set, get or delete values held
* in TDS session storage.
*/
public final class XTSTDSRequestFunction extends AXTSInstruction 
         implements IXTSFunctionInstruction {

    /** State variable to indicate the instruction has been initialized */
    private boolean   m_bInitialized    = false;

    /**  Instruction identifier */
    private String    m_sIdentifier     = null;
    
    private TDSStorageHelper tdsHelpeWithError;
	
	private static String PARAM_NAME_ACTION = "action";

	private static String PARAM_NAME_ACTION_SET = "set";

	private static String PARAM_NAME_ACTION_GET = "get";
	
	private static String PARAM_NAME_ACTION_DELETE = "delete";
	
	private static String PARAM_NAME_ACTION_DELETE_MATCHTYPE = "match-type";
	
	private static String PARAM_NAME_ACTION_DELETE_MATCHTYPE_STARTSWITH = TDSStorageHelper.MATCHTYPE_STARTSWITH;
	
	private static String PARAM_NAME_SESSION_ID = "session-id";
	
	private static String PARAM_NAME_MAP_ID = "map-id";
	
	private static String PARAM_NAME_NAME = "name";

	private static String PARAM_NAME_SOURCE = "source";

	private static String PARAM_NAME_COMPONENT_ID = "component-id";

	private static String PARAM_NAME_REPORT_ERRORS = "report-errors";

    
    /**
    * Obtains the instruction identifier string.
    * @return Instruction identifier string
     */
    public String getIdentifier() {
        return m_sIdentifier;
    }
    
    /**
    * Initializes the transformation instruction to ensure that all required
    * data is available for when the instruction is executed.  Once the
    * instruction is initialized, the only method thant should be called is
    * execute(...), which may be called any number of times.
    * @param   env            Environment variable for current transformation
    * @param   sIdentifier    Instruction name identifier string
    * @param   instAtts       Instruction tag attribute list
    * @param   instParams     Instruction tag parameter list
    */
    public void initialize(
		XTSEnvironment         env, 
		String                 sIdentifier, 
		final Map              instAtts, 
        final Map              instParams)
            throws XTSInstructionException {

        m_sIdentifier    = sIdentifier;

        tdsHelpeWithError = TDSStorageHelper.createInstance(true);
        
        m_bInitialized   = true;
    }

    /**
    * Cleans up any resources used by this transform when the transformation
    * instruction is no longer needed.  If isInitialized() returns true, the
    * execute(...) method may be called.  If isInitialized() returns false,
    * the execute method may not be called.
    */
    public void terminate()
        throws XTSInstructionException {

        m_bInitialized = false;
    }
    
    /**
     * Checks whether the instruction object is in an initialized state --
     * i.e. that initialization has occurred and that cleanup has not occurred.
     * @return  true if the object is initialized, false otherwise
     */
     public boolean isInitialized() {

         return m_bInitialized;
     } 

     /**
      * Executes a transformation instruction
      * The calling function should make sure that the instruction has been
      * initialized via the initialize(...) routine.  Otherwise an
      * XTSInstructionException is thrown.

      * @param instAtts Instruction atrribute map
      * @param instParams Instruction parameter map
    * 
      */
    public IXTSInstructionResult execute(
		XTSEnvironment         		env, 
		final Map					instAtts, 
		final Map             		instParams)
            throws XTSInstructionException {

    	IXTSLogger traceLogger = null;
    	IXTSLogger perfLogger = null;
    	    	
    	try
    	{
	    	if (!m_bInitialized) {
	    		final String[] args = { m_sIdentifier };
	    		throw new XTSInstructionException("instruction.executefailed", args);
	        }
	    	
	    	if(XTSTraceLoggerManager.getInstance().isEnabled[4][0]) 
			{
				traceLogger = XTSTraceLoggerManager.getInstance().getLogger(4,
                                                                           0);
			    if (traceLogger != null) {
	            	traceLogger.log(env,
					                4,
					                "TDS Request",
					                null,
					                null);
	            }
			}
			        
	    	String action = UXTSInstructionUtils.getParameter(PARAM_NAME_ACTION, instParams);

	    	String componentId = UXTSInstructionUtils.getParameter(PARAM_NAME_COMPONENT_ID, instParams);

			String sessionId = UXTSInstructionUtils.getParameter(PARAM_NAME_SESSION_ID, instParams);

			String name = UXTSInstructionUtils.getParameter(PARAM_NAME_NAME, instParams);
			
			String mapId = UXTSInstructionUtils.getParameter(PARAM_NAME_MAP_ID, instParams);

			boolean isReportErrors = "true".equalsIgnoreCase(UXTSInstructionUtils.getParameter(PARAM_NAME_REPORT_ERRORS, instParams));
			
	        if (action == null || "".equals(action)) {
	            final String[] args = { PARAM_NAME_ACTION, m_sIdentifier };
	            throw new XTSInstructionException("function.emptyparameter", args);
	        }
	        if (name == null || "".equals(name)) {
	            final String[] args = { PARAM_NAME_NAME, m_sIdentifier };
	            throw new XTSInstructionException("function.emptyparameter", args);
	        }
	        if (sessionId == null || "".equals(sessionId)) {
	            final String[] args = { PARAM_NAME_SESSION_ID, m_sIdentifier };
	            throw new XTSInstructionException("function.emptyparameter", args);
	        }
	        			   
	        // default to the "PS" component when none is given
	        if (componentId == null || "".equals(componentId)) {
	        	componentId = "PS";
	        }
			        				        
	        if(XTSPerfLoggerManager.getInstance().isEnabled[4][0])
			{
	        	perfLogger = XTSPerfLoggerManager.getInstance().getLogger(4,
                                                                         0);
	        	if(perfLogger != null)
	        	{
	        		perfLogger.log(
	        			env, 
	        			6, 
	        			getClass().getName(), 
	        			"TDS", 
	        			"TDS Request action=" +action);
	        		
	        		perfLogger.starttimer();
	        	}
			}

	        String result = "";		        
	        TDSStorageHelper tdsInstance;
	        if (isReportErrors) {
	        	tdsInstance = tdsHelpeWithError;
	        }
	        else{
	        	tdsInstance = TDSStorageHelper.instance;
	        }
	        
	        if (PARAM_NAME_ACTION_SET.equals(action) || action.startsWith(PARAM_NAME_ACTION_SET)) {
	            String source = UXTSInstructionUtils.getParameter(PARAM_NAME_SOURCE, instParams);

	            if (source == null) {
	                final String[] args = { PARAM_NAME_SOURCE, m_sIdentifier };
	                throw new XTSInstructionException("function.emptyparameter", args);
	            }
	            
	            if (mapId != null) {
	            	tdsInstance.putMappedValue(componentId, sessionId, mapId, name, source);
	            }
	            else {
	            	tdsInstance.putValue(componentId, sessionId, name, source);   
	            }     
	        } else if (PARAM_NAME_ACTION_GET.equals(action)|| action.startsWith(PARAM_NAME_ACTION_GET)) {
	            if (mapId != null) {
	            	result = tdsInstance.getMappedValue(componentId, sessionId, mapId, name);
	            }
	            else {
	            	result = tdsInstance.getValue(componentId, sessionId, name);	                
	            }
	            if (result == null)
	                result = "";
	        } else if (PARAM_NAME_ACTION_DELETE.equals(action) || action.startsWith(PARAM_NAME_ACTION_DELETE)) {
	           String matchType = UXTSInstructionUtils.getParameter(PARAM_NAME_ACTION_DELETE_MATCHTYPE, instParams);
	           
	           if (matchType != null && !PARAM_NAME_ACTION_DELETE_MATCHTYPE_STARTSWITH.equals(matchType)){
	        	   final String[] args = { PARAM_NAME_ACTION_DELETE_MATCHTYPE, m_sIdentifier };
		           throw new XTSInstructionException("function.unrecognizedparameter", args);
	           }
	        	
	           if (mapId != null) {
	        	   
	        	   if (matchType == null) {
	        		   tdsInstance.removeMappedValue(componentId, sessionId, mapId, name);
	        	   }
	        	   else {
	        		   List<String> names = tdsInstance.getMappedNamesForSession(componentId, sessionId, mapId, name, matchType);
	        		   
	        		   for (Iterator itr = names.iterator(); itr.hasNext();) {
	        			   String k = (String) itr.next();
	        			   tdsInstance.removeMappedValue(componentId, sessionId, mapId, k);
	        		   }	        			        		   
	        	   }	             
	           }
	           else {
	              tdsInstance.removeValue(componentId, sessionId, name);	              
	           }
	        } else {
	        	final String[] args = { PARAM_NAME_ACTION, m_sIdentifier };
	            throw new XTSInstructionException("function.unrecognizedparameter", args);
	        }
	        
	        
	        if(perfLogger != null)
			{
	        	perfLogger.stoptimer();
				perfLogger.log(env, 
					    1, 
					    getClass().getName(), 
					    "TDS", 
					    "TDS Request action=" +action);		    	
			}

	        // Result falls thru to the logger if an exception was thrown higher up.
	        // This is a much simpler impl for the error cases and keeps us from 
	        // having to repeat the log(...) command for each case.
	        return new XTSFunctionResult(result);
    	}
		catch(XTSInstructionException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			final String[] args = { m_sIdentifier, };
			
			throw new XTSInstructionException(
					"instruction.executefailed", 
					args, 
					e);
		}
    	finally
    	{
    		if(traceLogger != null)
    		{
    			traceLogger.log(env,
    					        5,
				                "TDS Request",
				                null,
				                null);
    		}
    	}
    }
}
