/*
 * Stand-in for outside code: the IPF logging library (typed log indications), which cannot be
 * had. Used by com.norbevia.xts.baltic.logging (IPF*Logger, IPF*LoggerManager,
 * IPFUserDefinedLogger). Hands the indications on to java.util.logging; see LogTypedLogger.
 */
package com.norbevia.indications;

/**
 * Audit record: an operation and its data.
 */
public class LogAuditIndication extends LogIndication
{
	private String m_operation;
	private String m_logData;

	public LogAuditIndication(String component, int buildNumber)
	{
		super(component, buildNumber);
	}

	public void setOperation(String operation)
	{
		m_operation = operation;
	}

	public void setLogData(String logData)
	{
		m_logData = logData;
	}

	protected void appendFields(StringBuilder line)
	{
		field(line, "operation", m_operation);
		field(line, "logData", m_logData);
	}
}
