/*
 * Stand-in for outside code: the IPF logging library (typed log indications), which cannot be
 * had. Used by com.norbevia.xts.baltic.logging (IPF*Logger, IPF*LoggerManager,
 * IPFUserDefinedLogger). Hands the indications on to java.util.logging.
 */
package com.norbevia.indications;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named logger for one kind of indication, writing through the java.util.logging logger of the
 * same name (for example "Trace.xts", "Audit.xts") at level INFO, one line per indication.
 * <p>
 * IPF levels run from 50000 (XTS level 0, the most important) down to 10000 (the most detailed).
 * A level is enabled when it is at least the threshold set by the system property
 * <code>ipf.log.level.&lt;logger name&gt;</code>, or else by <code>ipf.log.level</code>; for
 * example <code>-Dipf.log.level=10000</code> enables everything, <code>50000</code> only the
 * most important. With neither property set (or not a number) nothing is enabled. The
 * properties are read on each check.
 */
public final class LogTypedLogger
{
	/** System property with the threshold for all loggers; a per-logger one appends ".name". */
	public static final String LEVEL_PROPERTY = "ipf.log.level";

	private static final ConcurrentMap<String, LogTypedLogger> LOGGERS = new ConcurrentHashMap<String, LogTypedLogger>();

	private final String m_name;
	private final Class<?> m_indicationClass;
	private final Logger m_logger;

	private LogTypedLogger(String name, Class<?> indicationClass)
	{
		m_name = name;
		m_indicationClass = indicationClass;
		m_logger = Logger.getLogger(name);
	}

	/** The logger of this name for this indication class; the same pair gives the same object. */
	public static LogTypedLogger getInstance(String name, Class<?> indicationClass)
	{
		if (name == null || indicationClass == null || !LogIndication.class.isAssignableFrom(indicationClass))
		{
			throw new IllegalArgumentException("logger needs a name and an indication class");
		}
		return LOGGERS.computeIfAbsent(name + '\0' + indicationClass.getName(), k -> new LogTypedLogger(name, indicationClass));
	}

	/** True when the IPF level reaches the configured threshold (see the class comment). */
	public boolean isEnabled(int level)
	{
		String setting = System.getProperty(LEVEL_PROPERTY + "." + m_name);
		if (setting == null)
		{
			setting = System.getProperty(LEVEL_PROPERTY);
		}
		if (setting == null)
		{
			return false;
		}
		try
		{
			return level >= Integer.parseInt(setting.trim());
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Writes the indication as one line at INFO when its level is enabled.
	 *
	 * @throws IllegalArgumentException when the indication is not of this logger's class
	 */
	public void log(LogIndication indication)
	{
		if (!m_indicationClass.isInstance(indication))
		{
			throw new IllegalArgumentException("logger " + m_name + " takes " + m_indicationClass.getSimpleName()
					+ ", not " + ((indication == null) ? "null" : indication.getClass().getSimpleName()));
		}
		if (isEnabled(indication.getLevel()) && m_logger.isLoggable(Level.INFO))
		{
			m_logger.log(Level.INFO, indication.toString());
		}
	}
}
