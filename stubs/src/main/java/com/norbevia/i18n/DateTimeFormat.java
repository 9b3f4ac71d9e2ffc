// Stand-in for outside code: the vendor's i18n library (com.norbevia.i18n) is not served by any
// registry. This DateTimeFormat hands on to ICU4J's DateFormat/SimpleDateFormat; used by ext
// DateTimeFormatter.
package com.norbevia.i18n;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;

/**
 * Formats and parses dates by pattern or by locale style.
 * <p>Kinds: 10 date only, 11 date and time, 12 time only. Styles: 0 FULL, 1 LONG, 2 MEDIUM,
 * 3 SHORT (the ICU and java.text numbers).
 * <p>{@link #getAMPMLocation()} tells where the AM/PM marker stands in the format's pattern:
 * "before" the hour (e.g. Japanese), "after" it (e.g. US English) or "none" (24-hour clock).
 */
public class DateTimeFormat
{
	private static final int KIND_DATE = 10;
	private static final int KIND_DATETIME = 11;
	private static final int KIND_TIME = 12;

	private final DateFormat m_format;

	/** A pattern format in the default locale. */
	public DateTimeFormat(String pattern)
	{
		m_format = new SimpleDateFormat(pattern);
	}

	/** A pattern format in the given locale; a bad pattern throws IllegalArgumentException. */
	public DateTimeFormat(String pattern, Locale locale)
	{
		m_format = new SimpleDateFormat(pattern, locale);
	}

	/**
	 * A locale's own format.
	 * @param kind 10 date, 11 date and time, 12 time
	 * @param dateStyle 0..3, used by kinds 10 and 11
	 * @param timeStyle 0..3, used by kinds 11 and 12
	 */
	public DateTimeFormat(Locale locale, int kind, int dateStyle, int timeStyle)
	{
		switch (kind)
		{
			case KIND_DATE:
				m_format = DateFormat.getDateInstance(dateStyle, locale);
				break;
			case KIND_DATETIME:
				m_format = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
				break;
			case KIND_TIME:
				m_format = DateFormat.getTimeInstance(timeStyle, locale);
				break;
			default:
				throw new IllegalArgumentException("Unknown date/time format kind: " + kind);
		}
	}

	public void setTimeZone(TimeZone zone)
	{
		m_format.setTimeZone(zone.toICU());
	}

	public String format(Date date)
	{
		return m_format.format(date);
	}

	/**
	 * Reads text from its start; text after the matched part (e.g. a trailing "Z") is ignored.
	 * @return a calendar in this format's time zone set to the instant read
	 */
	public Calendar parse(String text) throws ParseException
	{
		Date date = m_format.parse(text);
		Calendar calendar = new Calendar(new TimeZone(m_format.getTimeZone().getID()), 0);
		calendar.setTime(date);
		return calendar;
	}

	/** "before", "after" or "none": where the AM/PM marker ('a') stands against the hour field. */
	public String getAMPMLocation()
	{
		String pattern = (m_format instanceof SimpleDateFormat)
				? ((SimpleDateFormat)m_format).toPattern() : "";
		int ampm = -1;
		int hour = -1;
		boolean quoted = false;
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			else if (!quoted)
			{
				if (c == 'a' && ampm == -1)
					ampm = i;
				else if ((c == 'h' || c == 'H' || c == 'k' || c == 'K') && hour == -1)
					hour = i;
			}
		}
		if (ampm == -1)
			return "none";
		return (hour == -1 || ampm < hour) ? "before" : "after";
	}
}
