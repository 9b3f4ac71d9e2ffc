/*
 * Stand-in for outside code: the IPF logging library (typed log indications), which cannot be
 * had. Used by com.norbevia.xts.baltic.logging (IPF*Logger, IPF*LoggerManager,
 * IPFUserDefinedLogger). Hands the indications on to java.util.logging; see LogTypedLogger.
 */
package com.norbevia.indications;

/**
 * Common part of all indications: component, build number, IPF level and the context IDs. The
 * text form is one line of name="value" fields (see LogTypedLogger).
 */
public abstract class LogIndication
{
	private final String m_component;
	private final int m_buildNumber;
	private int m_level;
	private String m_requestID;
	private String m_sessionID;
	private String m_stepID;
	private String m_subRequestID;

	protected LogIndication(String component, int buildNumber)
	{
		m_component = component;
		m_buildNumber = buildNumber;
	}

	public void setLevel(int level)
	{
		m_level = level;
	}

	public void setRequestID(String requestID)
	{
		m_requestID = requestID;
	}

	public void setSessionID(String sessionID)
	{
		m_sessionID = sessionID;
	}

	public void setStepID(String stepID)
	{
		m_stepID = stepID;
	}

	public void setSubRequestID(String subRequestID)
	{
		m_subRequestID = subRequestID;
	}

	int getLevel()
	{
		return m_level;
	}

	/** Adds the fields of the subclass to the line, through field(). */
	protected abstract void appendFields(StringBuilder line);

	/** Appends name="value", escaping backslash, quote and line breaks so the line stays one line. */
	protected static void field(StringBuilder line, String name, Object value)
	{
		line.append(' ').append(name).append("=\"");
		String text = (value == null) ? "" : String.valueOf(value);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '\\':
					line.append("\\\\");
					break;
				case '"':
					line.append("\\\"");
					break;
				case '\n':
					line.append("\\n");
					break;
				case '\r':
					line.append("\\r");
					break;
				default:
					line.append(c);
			}
		}
		line.append('"');
	}

	public String toString()
	{
		StringBuilder line = new StringBuilder(getClass().getSimpleName());
		field(line, "component", m_component);
		field(line, "build", Integer.valueOf(m_buildNumber));
		field(line, "level", Integer.valueOf(m_level));
		field(line, "requestID", m_requestID);
		field(line, "sessionID", m_sessionID);
		field(line, "stepID", m_stepID);
		field(line, "subRequestID", m_subRequestID);
		appendFields(line);
		return line.toString();
	}
}
