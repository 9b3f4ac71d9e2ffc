package com.norbevia.xts;

import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSDebugManager;
import com.norbevia.xts.logging.XTSPerfLoggerManager;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.util.StopWatchTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.Document;

/**
 * 
 * This class contains all the blocks that which will be executed.
 * The blocks are stored in m_SortedExecBlkArray array list insertion order.
 * Execution of blocks is done serially.
 * 
 * 
 * 
 */
public class XTSBlockOrganizer 
{
	
	/**
	 * 
	 * Constructore of block organizer which will store some refrence to
	 * parameters received
	 * 
	 * @param sortedExecuteBlocks 
	 * @param executeBlocks
	 * @param testBlocks
	 * @param faultBlocks
	 * @param parent
	 * @param timer
	 * 
	 */
	public XTSBlockOrganizer(ArrayList sortedExecuteBlocks,Map executeBlocks, 
			Map testBlocks, Map faultBlocks,XTSObject parent, StopWatchTimer timer){
	
		// The lists and maps are stored by reference, not copied. Only the execution-status map is
		// created here, so statuses recorded by one start call remain for any later call on this
		// instance.
		m_SortedExecBlkArray = sortedExecuteBlocks;
		m_ExecBlkMap 	= executeBlocks;
		m_TestBlkMap 	= testBlocks;
		m_FaultBlkMap 	= faultBlocks;
		m_Parent		= parent;
		m_timer 		= timer;
		m_blockExecutionMap = new HashMap();
		
	}
	

	/**
	 * return Execution BLock with key sent
	 * 
	 * @param id
	 * 
	 * @return XTSBlock
	 * 
	 */
	public XTSBlock getExecblock(String id){
		return (XTSBlock) m_ExecBlkMap.get(id);
	}
	
	/**
	 * return test block object of specified key
	 * 
	 * @param id
	 * 
	 * @return XTSBlock
	 * 
	 */
	public XTSBlock getTestBlock(String id){
		return (XTSBlock) m_TestBlkMap.get(id);
	}
	
	/**
	 * 
	 * return fault block object of specified key
	 * 
	 * @param id
	 * 
	 * @return XTSBlock
	 * 
	 */
	public XTSBlock getFaultBlock(String id){
		return (XTSBlock) m_FaultBlkMap.get(id);
	}
	
	
	/**
	 * set the Exception fault 
	 * @param blkid
	 * @param exception
	 */
	public void setFault(String blkid,XTSException exception){	    
        // Marking the block failed makes later blocks that depend on it skip. The exception is
        // held rather than thrown until start has processed every block, and a later fault
        // replaces an earlier one.
        markBlockExecution(blkid, false);
		m_FaultException = exception;
	}

	/**
	 * This is the main method which will execute all the blocks.
	 * Based on the condition check it will execute the block.
	 * Blocks are executed serially in the calling thread, like
	 * normal method execution (synchronous method).
	 * 
	 * 
	 * @param rootDoc
	 * @param env
	 * @throws XTSException
	 * 
	 */
	public void start(Document rootDoc, XTSEnvironment env) throws XTSException {
		
		IXTSLogger traceLogger = null;
		if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
		{
			traceLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
			if (traceLogger != null)
		    	{
					traceLogger.log(env, 4, 
							"XTSBlockOrganizer " + m_Parent.getName(), null, null);
		    	}
		}
		
		IXTSLogger rootDocLogger = null;
		if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
		{
			rootDocLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
			if (rootDocLogger != null)
		    	{
					rootDocLogger.log(env, 8, 
							"RootDoc:", null, null);
					rootDocLogger.log(env, 8, 
							rootDoc.asXML(), null, null);
		    	}
		}
		

		IXTSLogger executeLogger = null;
		if (XTSPerfLoggerManager.getInstance().isEnabled[1][0])
		{
			executeLogger = XTSPerfLoggerManager.getInstance().getLogger(1, 0);
			if (executeLogger != null)
		    	{
					executeLogger.log(env, 6, 
							this.getClass().getName(),
							"execute", 
							"executing all block" + env.getMorphletName());
		    		executeLogger.starttimer();
		    	}
		}
		
		
		// Counts only blocks actually run in debug mode, so debug directories are numbered 0, 1, 2
		// in execution order.
		int blockExecutionCount = 0; 
		
		//traverses through all the block.
		for(int i=0 ; i <m_SortedExecBlkArray.size() ; i++){
			XTSBlock blk = (XTSBlock) m_SortedExecBlkArray.get(i);
            
            //checks whether the given block's dependency blocks have already been
            //successfully executed. If the dependency blocks have not been explicitly
            //defined, the current block becomes eligible for execution. 
            //Otherwise, if any of the dependency blocks have not executed or if
            //any of the dependency blocks has failed - the current block is not eligible 
            //for execution. If the current block's dependency condition is not met, 
            //then we can safely skip the current block, since it will not affect the 
            //execution statuses of any of its dependency blocks (because, its the 
            //current block that is dependent on the existing blocks and not the other
            //way around). For the current block, we just have to allow attempting the
            //dependency block's execution and to be able to accurately record the current
            //block's execution status.
            if(!canProcessBlock(blk))
            {
                // A skipped block is recorded as failed, so blocks depending on it are skipped too
                // and skipping spreads down the dependency chain.
                markBlockExecution(blk.getId(), false);
                continue;
            }
            
			IXTSLogger conditionLogger = null;
			if (XTSPerfLoggerManager.getInstance().isEnabled[4][0])
			{
				conditionLogger = XTSPerfLoggerManager.getInstance().getLogger(4, 0);
				if (conditionLogger != null)
		    		{
		    			conditionLogger.log(env, 6, 
							this.getClass().getName(),
							"executeBlock", 
							"Start checking block condition for : " + env.getMorphletName()
							 + "(" +blk.getId() +")");
		    			conditionLogger.starttimer();
		    		}
			}
			
			//checks whether the condition for the block is satisfied or not.
			boolean bConditionPassed = 
				blk.checkCondition(rootDoc);
		
            if (conditionLogger != null)
		    {
	    		conditionLogger.stoptimer();
				conditionLogger.log(env, 1, 
						this.getClass().getName(),
						"executeBlock", 
						"Completed checking block condition for : " + env.getMorphletName()
						 + "(" +blk.getId() +")");
		    }
		    
			//if true then only execute the block.
            markBlockExecution(blk.getId(), bConditionPassed || (!blk.isMandatory()));
			// The status was recorded before execution. A failed condition gives false for a
			// mandatory block and true for an optional one, so dependents of an optional block
			// still run. If setFault is called during run, it overwrites this with false before
			// the next block is checked.
			if(bConditionPassed){			
	
				if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
				{
					if (traceLogger != null)
					{
						traceLogger.log(env, 2, 
								"XTSBlockOrganizerThread " + m_Parent.getName(), null, null);
					}
				}
				
				StopWatchTimer childTimer = null;
				// The same mode bit test gates both the child timer and the debug directory;
				// otherwise childTimer stays null and no directory is set.
				if( (env.getMode() & 2)>0){
					childTimer= m_timer.createChild();
				}
		        		
				// Create and run the block executor in the current thread
				XTSBlockOrganizerThread blkExecutor = new XTSBlockOrganizerThread();
				blkExecutor.initialize(env, blk, this, m_Parent, rootDoc, childTimer);

				if( (env.getMode() & 2)>0){
					StringBuffer tmp=new StringBuffer();
					tmp.append(env.getDebugRequestPath());
					tmp.append(File.separatorChar);
					tmp.append(XTSDebugManager.getInstance().generateDirName(blockExecutionCount++ ,"block", blk.getId()));
					blkExecutor.setBaseDebugDir(tmp.toString());
				}
                // run is called directly, not on a new thread, so each block finishes and its
                // status is final before the next block's dependency check.
                blkExecutor.run();
				if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
				{
					if (traceLogger != null)
					{
						traceLogger.log(env, 3, 
								"XTSBlockOrganizerThread " + m_Parent.getName(), null, null);
					}
				}
			}
		} // end for loop 
		if (executeLogger != null)
	    {
    		executeLogger.stoptimer();
			executeLogger.log(env, 1, 
					this.getClass().getName(), 
					"execute", 
					"executing all block" + env.getMorphletName());
	    }
		
		// The held fault is thrown only after the performance timer has stopped. In that case the
		// closing trace entry below is not written.
		if(m_FaultException != null){
			throw m_FaultException;
		}
		if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
		{
			if (traceLogger != null)
			{
				traceLogger.log(env, 5, 
						"XTSBlockOrganizer " + m_Parent.getName(), null, null);
			}
		}

	}

    private void markBlockExecution(String blkId, boolean result)
    {
        // A later entry for the same block id replaces the earlier one.
        m_blockExecutionMap.put(blkId, new Boolean(result));
    }
    
    private boolean canProcessBlock(XTSBlock blk)
    {
        String dependency = blk.getDependency();
        if(dependency != null && !"".equals(dependency))
        {
            // Dependencies are block ids separated by whitespace.
            StringTokenizer t = new StringTokenizer(dependency);
            while(t.hasMoreTokens())
            {
                Boolean result = (Boolean) m_blockExecutionMap.get(t.nextToken());
                // An id with no recorded status, whether unknown or not yet reached, counts as
                // satisfied; only an explicit false blocks. For "a b" with a true and b unseen,
                // the block runs; if b is false, it is skipped.
                boolean canProcess = (result == null || result.booleanValue()) ? true : false;
                if(!canProcess)
                {
                    return false;
                }
            }
        }
        return true;
    }
	
	/**
	 * Container for blocks to execute in sorted order 
	 * */
	private ArrayList m_SortedExecBlkArray = null;
	
	/**
	 * Container for execution blocks 
	 * */
	private Map m_ExecBlkMap = null;
	/**
	 * container for test blocks 
	 * */
	private Map m_TestBlkMap = null;
	/**
	 * container for fault blocks 
	 * */
	private Map m_FaultBlkMap = null;
	/**container for parent morphlet**/
	private XTSObject m_Parent = null;
	/**container for stopwatch time to take care of debug  details */
	private StopWatchTimer m_timer = null;
	/**container for exception to be thrown  in case of fault exist */
	private XTSException m_FaultException = null;
	
	/**
	 * Block id to Boolean execution status, read by canProcessBlock.
	 */
	private HashMap m_blockExecutionMap = null;
}
