/*
 * Base class for instructions that can be shared while cached. Callers bracket each use with
 * addRef and release, and terminateInst blocks until the reference count drops to zero before
 * calling the subclass's terminate. Every change to the count, and the wait itself, is
 * synchronized on one per-instance monitor object.
 */
package com.norbevia.xts.interpreter.instructions;

import com.norbevia.xts.XTSEnvironment;

import java.util.Map;

public abstract class AXTSInstruction 
{
	private int m_iRefCount = 0;
    private Object m_oMutexObj = null;
    
    protected AXTSInstruction()
    {
        // shared object
        m_oMutexObj = new Object();
    }
    
    public abstract String getIdentifier();

    public abstract void initialize(XTSEnvironment env, 
                                    String instName, 
                                    Map instAtts, 
                                    Map instParams) throws XTSInstructionException;

    public abstract void terminate() throws XTSInstructionException;
    
    public abstract boolean isInitialized();

    public boolean isCachable()
    { 
        return true; 
    }

    public boolean isFaultBlockSupported()
    { 
        return true; 
    }
    
    public final void addRef()
	{
	    synchronized (m_oMutexObj)
		{
			m_iRefCount++;
		}
	}
	
    public final void release()
	{
	    synchronized (m_oMutexObj)
		{
	        m_iRefCount--;
            m_oMutexObj.notify();
		}
	}
   
    /**
     * wait gives up the monitor so that release can decrement and notify. The loop rechecks the
     * count because every release wakes the waiter, not only the one that reaches zero. If the
     * wait is interrupted, the exception is raised and terminate is not called.
     */
    public final void terminateInst() throws XTSInstructionException
	{
	    synchronized(m_oMutexObj) 
        {
            while(m_iRefCount > 0)
            {
                try
                {
                    m_oMutexObj.wait();
                }
                catch (InterruptedException ex)
                {
                    throw new XTSInstructionException("interpreter.sequenceexecutioninterrupted", ex);
                }
            }
            terminate();
        }
	}

    public static String generateHashKey()
    {
        return null;
    }

}
