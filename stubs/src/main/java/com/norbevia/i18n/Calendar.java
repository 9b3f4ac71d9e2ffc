// Stand-in for outside code: the vendor's i18n library (com.norbevia.i18n) is not served by any
// registry. This Calendar hands on to ICU4J's GregorianCalendar; used by ext DateTimeFormatter.
package com.norbevia.i18n;

import java.util.Date;

/**
 * A Gregorian calendar in a time zone, set to the current time when made. Field numbers are those
 * of java.util.Calendar (1 year, 2 month from 0, 5 day of month, 7 day of week from 1 = Sunday,
 * 8 day of week in month, 11 hour of day, 12 minute, 13 second).
 */
public class Calendar
{
	private final com.ibm.icu.util.Calendar m_calendar;

	/**
	 * @param zone the time zone the fields are read and set in
	 * @param type the calendar type; callers pass 0, and only the Gregorian calendar is made
	 */
	public Calendar(TimeZone zone, int type)
	{
		m_calendar = new com.ibm.icu.util.GregorianCalendar(zone.toICU());
	}

	public int get(int field)
	{
		return m_calendar.get(field);
	}

	public void add(int field, int amount)
	{
		m_calendar.add(field, amount);
	}

	public void setTime(Date date)
	{
		m_calendar.setTime(date);
	}

	public Date getTime()
	{
		return m_calendar.getTime();
	}
}
