/*
 * Stand-in for outside code: the IPF logging library (typed log indications), which cannot be
 * had. Used by com.norbevia.xts.baltic.logging (IPF*Logger, IPF*LoggerManager,
 * IPFUserDefinedLogger). Hands the indications on to java.util.logging; see LogTypedLogger.
 */
package com.norbevia.indications;

/**
 * Audit record of an access: the audit fields plus the object accessed, status and error.
 */
public class LogAuditAccessIndication extends LogAuditIndication
{
	private String m_objectType;
	private String m_objectPath;
	private String m_status;
	private String m_errorMessage;

	public LogAuditAccessIndication(String component, int buildNumber)
	{
		super(component, buildNumber);
	}

	public void setObjectType(String objectType)
	{
		m_objectType = objectType;
	}

	public void setObjectPath(String objectPath)
	{
		m_objectPath = objectPath;
	}

	public void setStatus(String status)
	{
		m_status = status;
	}

	public void setErrorMessage(String errorMessage)
	{
		m_errorMessage = errorMessage;
	}

	protected void appendFields(StringBuilder line)
	{
		super.appendFields(line);
		field(line, "objectType", m_objectType);
		field(line, "objectPath", m_objectPath);
		field(line, "status", m_status);
		field(line, "errorMessage", m_errorMessage);
	}
}
