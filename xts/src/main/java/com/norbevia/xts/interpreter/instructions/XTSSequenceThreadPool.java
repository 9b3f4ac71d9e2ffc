/*
 * A shared instance from getInstance wraps a thread pool for sequence instructions, sized and
 * timed from properties when initialize runs, and lends threads through getSequenceThread. All
 * five instance methods synchronize on this object, so reinitialize's terminate-then-initialize
 * cannot interleave with another caller's acquire, interrupt or terminate.
 */
package com.norbevia.xts.interpreter.instructions;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.thread.XTSThread;
import com.norbevia.xts.common.thread.XTSThreadPool;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;

/**
 * This class manages sequence threads.
 */
public class XTSSequenceThreadPool 
{
  private static final String PROPERTY_SEQUENCEPOOL_INITSIZE   = "sequencethreadpool.initsize";
  private static final String PROPERTY_SEQUENCEPOOL_CLEANUPTIME  = "sequencethreadpool.cleanuptime";
  private static final String THREAD_CLASS   = "com.norbevia.xts.interpreter.instructions.XTSSequenceInstruction";
  private static final String IDENTIFIER          = "XTSSequenceThreadPool";

  // singleton instance.
  private static XTSSequenceThreadPool m_instance = new XTSSequenceThreadPool();
  
  // thread pool.
  private XTSThreadPool m_threadPool = null;
  
  /**
   * @return the sequence thread pool instance.
   */
  public static XTSSequenceThreadPool getInstance ()
  {
    return m_instance;
  }
  
  /**
   * Constructor.
   */
  public XTSSequenceThreadPool()
  {
    // Only names the pool; its size, cleanup time and thread class reach it in initialize.
    m_threadPool = new XTSThreadPool("xts-sequences");
  }
  
  /**
   * This method initializes the sequence thread pool.
   */
  public synchronized void initialize() throws XTSException
  {
    // Properties are read anew on every call, so reinitialize applies changed values.
    int initPoolSize = 10;
    
    // initialize thread pool properties
    String sInitPoolSize = PropertiesManager.getInstance().getProperty(PROPERTY_SEQUENCEPOOL_INITSIZE);
    // A missing property keeps 10 threads; a value such as "abc" makes parseInt fail and
    // initialize throws threadpool.poolinitfailed with the cause attached, before the pool is
    // touched.
    if (sInitPoolSize != null)
    {
      try
      {
        initPoolSize = Integer.parseInt(sInitPoolSize);
      }
      catch (NumberFormatException e)
      {
        String[] args = {IDENTIFIER};
        throw new XTSException("threadpool.poolinitfailed", args, e);
      }
    }
    
    long cleanupTime = 3600000; // one hour by default         
    String sCleanupTime = PropertiesManager.getInstance().getProperty(PROPERTY_SEQUENCEPOOL_CLEANUPTIME);
    if (sCleanupTime != null)
    {
      try
      {
        // Same rule as the size: unset keeps the default, an unparsable value aborts initialize.
        cleanupTime = Long.parseLong(sCleanupTime);
      }
      catch (NumberFormatException e)
      {
        String[] args = {IDENTIFIER};
        throw new XTSException("threadpool.poolinitfailed", args, e);
      }
    }
    
    m_threadPool.initialize(initPoolSize, "Sequence", cleanupTime, THREAD_CLASS); 
    
    // Trace logging reports event code 0 here and 1 in terminate, only when that logger slot is
    // enabled and a logger exists.
    if (XTSTraceLoggerManager.getInstance().isEnabled[3][0])
    {
      // log
      IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
      if (logger != null)
        logger.log(null, 0, IDENTIFIER, null, null);
    }
  }
  
  /**
   * This method terminates the sequence thread pool.
   */
  public synchronized void terminate() throws XTSException
  {
    try
    {
      m_threadPool.terminate();
    }
    catch (XTSException e)
    {
      String[] args = {IDENTIFIER};
      // A failing pool termination is rewrapped under threadpool.pooltermfailed and no termination
      // trace is logged.
      throw new XTSException("threadpool.pooltermfailed", args, e);
    }
        
    if (XTSTraceLoggerManager.getInstance().isEnabled[3][0])
    {
      // log
      IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
      if (logger != null)
        logger.log(null, 1, IDENTIFIER, null, null);
    }
  }
  
  public synchronized void reinitialize() throws XTSException
  {
    // If terminate throws, initialize is never reached.
    terminate();
    initialize();
  }
  
  public synchronized void interrupt() throws XTSException
  {
    m_threadPool.interrupt();
  }
  
  public synchronized XTSThread getSequenceThread() throws XTSException
  {
    return m_threadPool.acquireThread();
  }
}
