/*
 * Creates instructions by name and keeps a bounded cache of them, keyed by a hash key that the
 * subclass supplies. Subclasses provide the property prefix that maps an instruction name to a
 * class name, the key, and optionally the cache size. getInstruction reads the cache under a read
 * lock, creates an instance on a miss outside any lock, and then inserts it under the write lock
 * with first-in-first-out eviction. terminate terminates each cached instruction and empties both
 * structures. The cache size starts at 10 and takes a subclass's value only after initialize runs.
 */
package com.norbevia.xts.interpreter.instructions;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.interpreter.XTSConstants;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.RWLockManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class AXTSInstructionFactory 
{
    private static final int DEFAULT_CACHE_SIZE = 10;
    
	private int m_iCacheSize = DEFAULT_CACHE_SIZE;
    private HashMap m_oInstructionCache = new HashMap();
    private LinkedList m_oOrderMap = new LinkedList();
    private RWLockManager m_oMutex = new RWLockManager(new Object());
		
	public void initialize() throws XTSException
    {		
        try
        {
            m_oMutex.writeLock();
            try
            {
                // The size is read under the write lock, so getInstruction never sees it change in
                // the middle of an insert.
                m_iCacheSize = getCacheSize();
            }
            finally 
            {
                m_oMutex.releaseWriteLock();
            }
        }
        catch (InterruptedException ex)
        {
            throw new XTSException("instructionfactory.cacheinitfailed", ex);
        }

        if (XTSTraceLoggerManager.getInstance().isEnabled[3][0])
        {
            IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
            if (logger != null)
                logger.log(null, 0, getClass().getName(), null, null);
        }
	}
		
    public void terminate() throws XTSException
	{
        try
        {
            m_oMutex.writeLock();
            try
            {
                Map.Entry pair = null;
                AXTSInstruction inst = null;
                
                // terminateInst waits for each instruction's references to be released while the
                // write lock is held, so getInstruction callers block meanwhile. If it throws, the
                // lock is still released but the cache and order list are not cleared.
                for (Iterator it = m_oInstructionCache.entrySet().iterator(); it.hasNext();)
                {
                    pair = (Map.Entry)it.next();
                    inst = (AXTSInstruction)pair.getValue();               
                    inst.terminateInst();
                }
                
                m_oInstructionCache.clear();
                m_oOrderMap.clear();
            }
            finally
            {
                m_oMutex.releaseWriteLock();
            }
        }
        catch (InterruptedException ex)
        {
            throw new XTSException("instructionfactory.cachetermfailed", ex);
        }

        if (XTSTraceLoggerManager.getInstance().isEnabled[3][0])
        {
            IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
            if (logger != null)
                logger.log(null, 1, getClass().getName(), null, null);    
        }
	} 
		
    /**
     * The cache size is read again, so a changed getCacheSize takes effect here.
     */
    public void reinitialize() throws XTSException
	{	
		terminate();
		initialize();
	}
		
    public Object getInstruction(XTSEnvironment env, Map instAtts, Map instParams) throws XTSInstructionException
	{
        IXTSLogger logger = null;
        if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
        {
            logger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
            if (logger != null)
                logger.log(env, 4, 
                           getClass().getName() + " - getInstruction",
                           null, null);
        }

        Object inst = null;

        try
        {
            Object cache = instAtts.get(XTSConstants.ATT_NM_CACHE);
            
            // The test is exact and case-sensitive. cache="false" builds a fresh instance on every
            // call and records nothing, while any other value, or no value, uses the cache.
            if (cache != null && cache.toString().equals(XTSConstants.ATT_VL_FALSE))            
            {
                inst = createInstruction(env, instAtts, instParams);
                return inst;
            }

            String hashKey = generateHashKey(env, instAtts, instParams);
            
            m_oMutex.readLock();
            try
            {            
                inst = m_oInstructionCache.get(hashKey);
            }
            finally
            {
                m_oMutex.releaseReadLock();
            }
            
            if (inst == null)
            {
                inst = createInstruction(env, instAtts, instParams);
                m_oMutex.writeLock();
                try
                {
                    // The key is checked again because another thread may have inserted it between
                    // the read and write locks. In that case the caller still receives its own new
                    // instance, which is not cached, and the key is not appended again.
                    if (m_oInstructionCache.get(hashKey) == null)
                    {
                        // Example with size 10: a miss while 10 entries are cached removes the
                        // oldest key, leaving 9, and 9+1 <= 10 lets the new one in. With size 0
                        // nothing is ever stored, and the order list holds at most one key.
                        if (m_oInstructionCache.size() >= m_iCacheSize && m_oOrderMap.size() > 0)
                        {
                            // remove the FIFO key from the order map
                            String sRKey = (String)m_oOrderMap.removeFirst();
                            // remove it from the cache
                            if (sRKey != null)
                                m_oInstructionCache.remove(sRKey);
                        }

                        if ((m_oInstructionCache.size() + 1) <= m_iCacheSize)
                            m_oInstructionCache.put(hashKey, inst);
                        
                        // even if we didn't cache it, track that it was used. 
                        m_oOrderMap.addLast(hashKey);
                    }
                }
                finally
                {            
                    m_oMutex.releaseWriteLock();
                }
            }
        }
        catch (InterruptedException ex)
        {
            throw new XTSInstructionException("instructionfactory.cachelockfailed", ex);
        }
        
        if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
        {
            if (logger != null)
                logger.log(env, 5, 
                           getClass().getName() + " - getInstruction",
                           null, null);
        }

		return inst;
	}
		
    protected Object createInstruction(XTSEnvironment env, Map instAtts, Map instParams) throws XTSInstructionException
	{
        IXTSLogger logger = null;
        if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
        {
            logger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
            if (logger != null)
                logger.log(env, 4, 
                           getClass().getName() + " - createInstruction",
                           null, null);
        }

        String instName = (String)instAtts.get(XTSConstants.ATT_NM_NAME);
		// The class name is looked up under the subclass prefix followed by the instruction name;
		// if there is no such property, the instruction is reported as undefined by name.
		String className = PropertiesManager.getInstance().getProperty(getPropertyPrefix() + instName);
		if (className == null)
        {
            String[] args = {instName};
            throw new XTSInstructionException("instructionfactory.undefinedinstruction", args);
        }

		Object inst = null;
        
		try
		{
			// This needs a public no-argument constructor. Every reflection failure is wrapped as
			// an instantiation error.
			inst = Class.forName(className).newInstance();
		} 			
		catch (Exception ex)
		{
            String[] args = {instName};
            throw new XTSInstructionException("instructionfactory.instantiationerror", args, ex);
		}
        
        try
		{
			((AXTSInstruction)inst).initialize(env, instName, instAtts, instParams);
		} 			
		catch (XTSException ex)
		{
            String[] args = {instName};
            throw new XTSInstructionException("instructionfactory.initializationerror", args, ex);
		}
        
        if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
        {
            if (logger != null)
                logger.log(env, 5, 
                           getClass().getName() + " - createInstruction",
                           null, null);
        }
	
        return inst;
	}
		
    protected abstract String getPropertyPrefix();
		
    protected abstract String generateHashKey(XTSEnvironment env, Map instAtts, Map instParams) throws XTSInstructionException;
	
    /**
     * Subclasses may override this; it is read only by initialize.
     */
    protected int getCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

}
