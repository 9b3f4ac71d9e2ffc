// Stand-in for outside code: the vendor's i18n library (com.norbevia.i18n) is not served by any
// registry. This TimeZone hands on to ICU4J; it is concrete with a String constructor because the
// callers create it with "new" (CCLConfig, DateTimeFormatter) and keep it as a field (XTSEnvironment).
package com.norbevia.i18n;

import java.util.Locale;

/**
 * A time zone by id, e.g. "Europe/Paris" or "GMT". An id ICU does not know gives ICU's unknown
 * zone ("Etc/Unknown"), which behaves like GMT.
 */
public class TimeZone
{
	private final com.ibm.icu.util.TimeZone m_zone;

	public TimeZone(String id)
	{
		m_zone = com.ibm.icu.util.TimeZone.getTimeZone(id);
	}

	/** The long standard name of the zone in the given locale, e.g. "Central European Standard Time". */
	public String getDisplayName(Locale locale)
	{
		return m_zone.getDisplayName(locale);
	}

	/** The ICU zone, for the other classes of this package. */
	com.ibm.icu.util.TimeZone toICU()
	{
		return m_zone;
	}
}
