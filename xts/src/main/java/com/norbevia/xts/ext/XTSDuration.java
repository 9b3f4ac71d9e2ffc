package com.norbevia.xts.ext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

public class XTSDuration  implements Comparable<XTSDuration>
{
	private static final long serialVersionUID = -6475091654291323029L;

	private Duration duration = null;
	
	/**
	 * Seconds keep three decimals, e.g. 5.25 formats as 05.250.
	 */
	private static DecimalFormat secondsFormat = new DecimalFormat("00.000");
	/**
	 * Pads to two digits, e.g. 7 formats as 07.
	 */
	private static DecimalFormat hoursMinutesFormat = new DecimalFormat("00");
	private String locale = null;
	private long milliseconds = 0; 	
	
	public XTSDuration ( long milliseconds ) throws DatatypeConfigurationException {
		this.milliseconds = milliseconds ;
		DatatypeFactory df = DatatypeFactory.newInstance();
	    // Splits the total into days, hours, minutes and seconds, e.g. 90061000 ms becomes 1 day,
	    // 1 hour, 1 minute, 1 second.
	    duration = newDayTime(df, milliseconds);
	    setLocale(Locale.getDefault().toString());
	}
	
	public XTSDuration ( String isoDuration ) throws DatatypeConfigurationException {
		// The current time is the start instant, so months and years resolve against the present
		// calendar.
		this(isoDuration, Calendar.getInstance(), Locale.getDefault().toString());
	}
	
	public XTSDuration ( String isoDuration, Calendar startInstant, String locale ) throws DatatypeConfigurationException  
	{
		duration = createDayTimeDuration( isoDuration, startInstant);
		setLocale( locale );
		milliseconds = duration.getTimeInMillis(startInstant);
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}
	
    /**
     * Creates a day-time Duration from an ISO 8601 duration.
     * <p>
     *
     * @param isoDuration  A representation of the duration in ISO 8601 format
	 * @param startInstant instant the duration starts at
     *
     * @return new Duration object with the duration set to duration 
     */
	private static Duration createDayTimeDuration( String isoDuration, Calendar startInstant) throws DatatypeConfigurationException  
	{
		
		 DatatypeFactory df = DatatypeFactory.newInstance();
		 // A start instant is needed because month and year lengths vary; going through
		 // milliseconds folds them into days.
		 long lDuration = df.newDuration( isoDuration ).getTimeInMillis(startInstant);
		 
		 return newDayTime(df, lDuration);
	}

	/**
	 * The day-time Duration of a number of milliseconds. DatatypeFactory.newDurationDayTime(long)
	 * of the JDK drops the years and months it splits off first (40 days give P9D), so the
	 * fields are counted here.
	 */
	private static Duration newDayTime(DatatypeFactory df, long milliseconds)
	{
		long ms = Math.abs(milliseconds);
		return df.newDuration(milliseconds >= 0, null, null, BigInteger.valueOf(ms / 86400000),
			BigInteger.valueOf(ms / 3600000 % 24), BigInteger.valueOf(ms / 60000 % 60), BigDecimal.valueOf(ms % 60000, 3));
	}
	
	private static Duration createDayTimeDuration( String isoDuration) throws DatatypeConfigurationException {
		return createDayTimeDuration(isoDuration, Calendar.getInstance());
	}

	protected Duration getDuration() {
		return duration;
	}
	
	private static String formatNumber ( String number, String format, String locale) throws Exception
	{
		return NumberFormatter.format(number, format, locale, 2 );
	}
	      
	/**
	 * Calcuate how many miliSeconds exist in a given duration ISO8601
	 * @param isoDuration
	 * @param startInstant
	 * @return
	 * @throws DatatypeConfigurationException
	 * 
	 */
	public static long getMilliseconds(String isoDuration, Calendar startInstant) throws DatatypeConfigurationException {
		// Null or empty input gives 0 without parsing.
		if ( isoDuration == null || isoDuration.length() == 0) return 0;
		return createDayTimeDuration(isoDuration, startInstant).getTimeInMillis(startInstant);
	}
	
	/**
	 *  Calcuate how many miliSeconds exist in a given ISO8601 duration using the current time
	 * @param isoDuration
	 * @return
	 * @throws DatatypeConfigurationException
	 */
	public static long getMilliseconds(String isoDuration) throws DatatypeConfigurationException {
		return getMilliseconds(isoDuration, Calendar.getInstance());
	}
	
	
	/**
	 * milliseconds in this duration
	 */
	public long getMilliseconds() {
		return milliseconds;
	}
		
	public String toString() {
		StringBuffer   sbDuration   =   new   StringBuffer();   
		 
		// Days appear only when positive, followed by a space; hours stay below 24.
		if (duration.getDays() > 0) {
			try{
				sbDuration.append(formatNumber(String.valueOf(duration.getDays()), null, locale.toString()) ).append(" ");
			}catch(Exception e ){
				throw new RuntimeException(e);
			}
		}
		
		java.lang.Number seconds = (java.lang.Number)duration.getField( javax.xml.datatype.DatatypeConstants.SECONDS );
		// getField returns null when seconds are unset, so zero is used.
		if ( seconds == null ) seconds = new Integer(0);
		sbDuration.append(hoursMinutesFormat.format(duration.getHours())).append(':')
					.append(hoursMinutesFormat.format(duration.getMinutes())).append(':')
					.append(secondsFormat.format(seconds));
	
		return sbDuration.toString();   
	}
	

	/**
	 * Ordering uses total milliseconds only.
	 */
	public int compareTo( XTSDuration thatDuration ) {
		if (this.getMilliseconds() > thatDuration.getMilliseconds()) {
			return 1;
		} else if (this.getMilliseconds() < thatDuration.getMilliseconds() ) {
			return -1;
		} else {
			return 0;
		}
	}
	
}
