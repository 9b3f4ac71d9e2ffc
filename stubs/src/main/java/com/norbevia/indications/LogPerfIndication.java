/*
 * Stand-in for outside code: the IPF logging library (typed log indications), which cannot be
 * had. Used by com.norbevia.xts.baltic.logging (IPF*Logger, IPF*LoggerManager,
 * IPFUserDefinedLogger). Hands the indications on to java.util.logging; see LogTypedLogger.
 */
package com.norbevia.indications;

/**
 * Performance record: class, method, data, status, time stamp, and the time measured by its
 * resource counter set.
 */
public class LogPerfIndication extends LogIndication
{
	private final LogResourceCounterSet m_counters;
	private String m_classId;
	private String m_methodId;
	private String m_logData;
	private String m_status;
	private long m_time;

	public LogPerfIndication(String component, int buildNumber, LogResourceCounterSet counters)
	{
		super(component, buildNumber);
		m_counters = counters;
	}

	public void setClassId(String classId)
	{
		m_classId = classId;
	}

	public void setMethodId(String methodId)
	{
		m_methodId = methodId;
	}

	public void setLogData(String logData)
	{
		m_logData = logData;
	}

	public void setStatus(String status)
	{
		m_status = status;
	}

	/** Time stamp in milliseconds since the epoch. */
	public void setTime(long time)
	{
		m_time = time;
	}

	protected void appendFields(StringBuilder line)
	{
		field(line, "classId", m_classId);
		field(line, "methodId", m_methodId);
		field(line, "logData", m_logData);
		field(line, "status", m_status);
		field(line, "time", Long.valueOf(m_time));
		if (m_counters != null)
		{
			field(line, "counters", m_counters);
		}
	}
}
