package com.norbevia.xts;

import com.norbevia.xts.common.thread.XTSThread;
import com.norbevia.xts.common.thread.XTSThreadPool;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;

/**
 * <code>XTSBlockThreadPool</code> Class implementing the threadpool used to acquire XTSThread
 * objects that allow for concurrent processing of blocks.
 */
public class XTSBlockThreadPool
{
    // pool initial size and cleanup time
    private static final String PROPERTY_BLOCKPOOL_INITSIZE = "blockthreadpool.initsize";
    /**
     * Cleanup time is in milliseconds of allowed inactivity.
     */
    private static final String PROPERTY_BLOCKPOOL_CLEANUPTIME = "blockthreadpool.cleanuptime";
    // pool name
    private static final String IDENTIFIER = "XTSBlockThreadPool";
    // class name of thread
    private static final String THREAD_CLASS = "com.norbevia.xts.XTSBlockOrganizerThread";

    // singleton instance
    private static XTSBlockThreadPool m_instance = new XTSBlockThreadPool();

    // actual thread pool
    private XTSThreadPool m_threadPool;

    /**
     * Provides access to the singleton instance of this thread pool
     * 
     * @return XTSBlockThreadPool
     */
    public static XTSBlockThreadPool getInstance()
    {
        // The singleton is created when the class loads, but its pool is usable only after
        // initialize().
        return m_instance;
    }

    /**
     * Private constructor that initiates this singleton instance
     */
    private XTSBlockThreadPool()
    {
        // Only the pool object is created here. Its size, cleanup time and thread class are
        // applied in initialize().
        m_threadPool = new XTSThreadPool("xts-blocks");
    }

    /**
     * A property that is present but not a valid number fails initialization with its parse error
     * as cause, and the pool is left uninitialized. An absent property uses the default: 10
     * threads, and 3600000 ms (1 hour) of cleanup time. Values are not range-checked.
     */
    public synchronized void initialize() throws XTSException
    {
        // read initial pool size from configuration
        int initPoolSize = 10; // create a default number of 10 in a pool initially
        String sInitPoolSize = PropertiesManager.getInstance().getProperty(PROPERTY_BLOCKPOOL_INITSIZE);
        if(sInitPoolSize != null)
        {
            try
            {
                initPoolSize = Integer.parseInt(sInitPoolSize);
            }
            catch(NumberFormatException e)
            {
                String args[] = {IDENTIFIER};
                throw new XTSException("threadpool.poolinitfailed", args, e);
            }
        }
        // read cleanup time from configuration
        long cleanupTime = 60 * 60 * 1000; // default cleanup time equal to 1 hour of allowed
                                           // inactivity before forced cleanup
        String sCleanupTime = PropertiesManager.getInstance().getProperty(PROPERTY_BLOCKPOOL_CLEANUPTIME);
        if(sCleanupTime != null)
        {
            try
            {
                cleanupTime = Long.parseLong(sCleanupTime);
            }
            catch(NumberFormatException e)
            {
                String args[] = {IDENTIFIER};
                throw new XTSException("threadpool.poolinitfailed", args, e);
            }
        }
        
        // THREAD_CLASS is passed by name, so it must stay in step with XTSBlockOrganizerThread's
        // package and class name.
        m_threadPool.initialize(initPoolSize, "Block", cleanupTime, THREAD_CLASS);

        if(XTSTraceLoggerManager.getInstance().isEnabled[3][0])
        {
            IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
            if(logger != null)
            {
                logger.log(null, 0, IDENTIFIER, null, null);
            }
        }
    }

    public synchronized void terminate() throws XTSException
    {
        try
        {
            m_threadPool.terminate();
        }
        catch(XTSException e)
        {
            String args[] = {IDENTIFIER};
            throw new XTSException("threadpool.pooltermfailed", args, e);
        }

        if(XTSTraceLoggerManager.getInstance().isEnabled[3][0])
        {
            IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
            if(logger != null)
            {
                logger.log(null, 1, IDENTIFIER, null, null);
            }
        }
    }

    /**
     * If terminate() fails, initialize() is not run. Both steps run under this lock, so
     * getBlockThread() cannot acquire from a half-reset pool.
     */
    public synchronized void reinitialize() throws XTSException
    {
        this.terminate();
        this.initialize();
    }

    public synchronized void interrupt() throws XTSException
    {
        m_threadPool.interrupt();
    }

    /****************************************************************************************************************************
     * 
     * Additional accessors
     * 
     ****************************************************************************************************************************/
    public synchronized XTSThread getBlockThread() throws XTSException
    {
        // The call is synchronized, so concurrent requests for block threads are served one at a
        // time.
        return m_threadPool.acquireThread();
    }

}
