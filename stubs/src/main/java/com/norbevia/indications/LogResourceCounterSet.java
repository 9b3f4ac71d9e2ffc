/*
 * Stand-in for outside code: the IPF logging library (typed log indications), which cannot be
 * had. Used by com.norbevia.xts.baltic.logging (IPF*Logger, IPF*LoggerManager,
 * IPFUserDefinedLogger). Hands the indications on to java.util.logging; see LogTypedLogger.
 */
package com.norbevia.indications;

/**
 * Measures elapsed time between enableResourceCounter and disableResourceCounter, added up over
 * all such periods. A parent set, if given, is credited with the same time.
 */
public class LogResourceCounterSet
{
	private final String m_name;
	private final LogResourceCounterSet m_parent;
	private long m_startNanos = -1;
	private long m_totalNanos = 0;

	public LogResourceCounterSet(String name, LogResourceCounterSet parent)
	{
		m_name = name;
		m_parent = parent;
	}

	/** Starts a period; no effect while one is running. */
	public synchronized void enableResourceCounter()
	{
		if (m_startNanos < 0)
		{
			m_startNanos = System.nanoTime();
		}
	}

	/** Ends the running period and adds it to the total; no effect when none is running. */
	public void disableResourceCounter()
	{
		long elapsed;
		synchronized (this)
		{
			if (m_startNanos < 0)
			{
				return;
			}
			elapsed = System.nanoTime() - m_startNanos;
			m_startNanos = -1;
			m_totalNanos += elapsed;
		}
		if (m_parent != null)
		{
			m_parent.add(elapsed);
		}
	}

	private void add(long nanos)
	{
		synchronized (this)
		{
			m_totalNanos += nanos;
		}
		if (m_parent != null)
		{
			m_parent.add(nanos);
		}
	}

	/** name, total elapsed milliseconds, and whether a period is running. */
	public synchronized String toString()
	{
		return m_name + ": elapsedMs=" + String.format(java.util.Locale.ROOT, "%.3f", Double.valueOf(m_totalNanos / 1e6)) + (m_startNanos >= 0 ? " running" : "");
	}
}
