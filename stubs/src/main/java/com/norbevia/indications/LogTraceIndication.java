/*
 * Stand-in for outside code: the IPF logging library (typed log indications), which cannot be
 * had. Used by com.norbevia.xts.baltic.logging (IPF*Logger, IPF*LoggerManager,
 * IPFUserDefinedLogger). Hands the indications on to java.util.logging; see LogTypedLogger.
 */
package com.norbevia.indications;

/**
 * Trace record: the traced object, an action code and a message.
 */
public class LogTraceIndication extends LogIndication
{
	private String m_object;
	private byte m_action;
	private String m_message;

	public LogTraceIndication(String component, int buildNumber)
	{
		super(component, buildNumber);
	}

	public void setObject(String object)
	{
		m_object = object;
	}

	public void setAction(byte action)
	{
		m_action = action;
	}

	public void setMessage(String message)
	{
		m_message = message;
	}

	protected void appendFields(StringBuilder line)
	{
		field(line, "object", m_object);
		field(line, "action", Byte.valueOf(m_action));
		field(line, "message", m_message);
	}
}
