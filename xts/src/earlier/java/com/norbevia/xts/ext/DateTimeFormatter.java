package com.norbevia.xts.ext;

import com.norbevia.i18n.Calendar;
import com.norbevia.i18n.DateTimeFormat;
import com.norbevia.i18n.TimeZone;

import java.util.Date;
import java.util.Locale;

public class DateTimeFormatter
{

	/**
	 * Create a locale
	 * @param sLocale string locale in the format en-us-xx
	 * @return Locale if not specified country code/variant is "", 
     */
	private static Locale createLocale( String sLocale )
	{
		// "fr-CA" gives ("fr","CA",""), "en-us-xx" gives ("en","us","xx") and "en" gives
		// ("en","",""). Everything after the second dash is the variant, so "a-b-c-d" has variant
		// "c-d". A null string throws NullPointerException.
		String sLang	  = "";
		String sCountry	 = "";
		String sVariant	 = "";
		
		int iFirstSeparator = sLocale.indexOf("-");

		if( iFirstSeparator == -1 )
			sLang = sLocale;
        else
        {
			sLang = sLocale.substring(0, iFirstSeparator );
			String sRest = sLocale.substring(iFirstSeparator + 1);
			int iSecondSeparator = sRest.indexOf("-");
			if( iSecondSeparator == -1 )
				sCountry = sRest;
			else
			{
				sCountry = sRest.substring(0, iSecondSeparator );
				sVariant = sRest.substring(iSecondSeparator + 1 );
			}
		}
		return (new Locale(sLang, sCountry, sVariant));
	}


	/**
	 * parse a date/time string that follows the given pattern in the given time zone
	 * @param sDate string date/time.
	 * @param pattern that the date follows. 
	 * @param timeZone string timezone ID (eg, "GMT", "EST").
	 * @throws Exception
	 */
	 
	private static Date parseDateTime( String sDate, String pattern, String timeZone) throws Exception
	{
		DateTimeFormat informat = new DateTimeFormat( pattern);
		informat.setTimeZone(new TimeZone( timeZone));
		return (informat.parse( sDate ).getTime());
	}

	private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Every UTC string in this class is parsed and written in GMT.
	 */
	private static final String UTC_TZ = "GMT";

	/**
	 * get the current date/time in the given time zone, formatted as "yyyy-MM-dd'T'HH:mm:ss"
	 * @param timeZoneId string 
	 * @return string date
	 */
	public static String getCurrentDateTime( String timeZoneId )
	{
		// Writes the current time as local time in timeZoneId with no zone marker. Only with "GMT"
		// is the result a UTC string for the other methods.
		DateTimeFormat outDateFormat = new DateTimeFormat( UTC_PATTERN );
		outDateFormat.setTimeZone(new TimeZone( timeZoneId));
		return (outDateFormat.format( new Date() )); 
	}


	/*
	 * Extract information from the current date in the given time zone
	 * @param timeZoneId string timezone of the current date
	 * @param infoWanted which information to return. Could be:
	 * "DAY_OF_WEEK", "DAY_OF_MONTH", "DAY_OF_WEEK_IN_MONTH", "MONTH" 
	 * @return string based on infoWanted, "" for any other value
	 * @throws Exception
	 */
	public static String getDateInformation( String timeZoneId, String infoWanted ) throws Exception
	{
		Calendar oCalendar = new Calendar(new TimeZone( timeZoneId), 0);
		String sInfo = "";
		// A null infoWanted throws NullPointerException. Any unlisted value returns "".
		if ( infoWanted.equals("DAY_OF_WEEK"))
		{
			// field 7: day of week
			switch (oCalendar.get(7))
			{
			case 1:
				sInfo = "sunday";
				break;
			case 2:
				sInfo = "monday";
				break;
			case 3:
				sInfo = "tuesday";
				break;
			case 4:
				sInfo = "wednesday";
				break;
			case 5:
				sInfo = "thursday";
				break;
			case 6:
				sInfo = "friday";
				break;
			default:
				// Any value outside 1 to 6 lands here, not only 7.
				sInfo = "saturday";
				break;
			}
		}
		else if (infoWanted.equals("DAY_OF_MONTH"))
		{
			// field 5: day of month
			sInfo = Integer.toString(oCalendar.get( 5 ));
		}
		else if (infoWanted.equals("DAY_OF_WEEK_IN_MONTH"))
		{
			// field 8: day of week in month
			switch (oCalendar.get(8))
			{
			case 1:
				sInfo = "FIRST";
				break;
			case 2:
				sInfo = "SECOND";
				break;
			case 3:
				sInfo = "THIRD";
				break;
			case 4:
				sInfo = "FOURTH";
				break;
			default:
				// 5, and any value outside 1 to 4, reads as "LAST".
				sInfo = "LAST";
				break;
			}
		}
		
		else if (infoWanted.equals("MONTH"))
		{
			// field 2: month
			sInfo = Integer.toString(oCalendar.get( 2 ));
		}
		
		return sInfo;
	}


	/**
	 * Get a UTC date/time in the format "yyyy-MM-dd'T'HH:mm:ss"  as the original date / time plus/min the offset of units.
     * offset can only be year, month, day, hour, minute, second
	 * Default is hour
     */
	public static String getDateTimeOffset( String oldDate, int offSet, String unit ) throws Exception
	{

		// An empty date returns "" before parsing. A null date throws NullPointerException.
		if( oldDate.length() == 0 )
			return "";

		Date oOldDate = parseDateTime( oldDate, UTC_PATTERN, UTC_TZ );
		Calendar oCalendar = new Calendar(new TimeZone(UTC_TZ), 0);
		oCalendar.setTime(oOldDate);

		// calendar fields: 1 year, 2 month, 5 day, 11 hour of day, 12 minute, 13 second
		if (unit.equals("year"))
			oCalendar.add(1, offSet);
		else if (unit.equals("month"))
			oCalendar.add(2, offSet);
		else if (unit.equals("day"))
			oCalendar.add(5, offSet);		
		else if (unit.equals("hour"))
			oCalendar.add(11, offSet);
		else if (unit.equals("minute"))
			oCalendar.add(12, offSet);
		else if (unit.equals("second"))
			oCalendar.add(13, offSet);
		else
			oCalendar.add(11, offSet);

		// Written back in GMT with the input pattern, so the result can be passed back in. For
		// example, "2002-02-25T15:36:00" with -12 and "hour" gives "2002-02-25T03:36:00". An
		// unknown unit also adds hours.
		DateTimeFormat outDateFormat = new DateTimeFormat( UTC_PATTERN );
		outDateFormat.setTimeZone(new TimeZone( UTC_TZ ));
		return ( outDateFormat.format( oCalendar.getTime() ) );
	}


	
	/**
	 * Compare 2 dates/times in the format "yyyy-MM-dd'T'HH:mm:ss" 
	 * date1 - date2
	 * < 0 value means date2 is later than date1.
	 * 0 means the two dates are identical.
	 * >0 means date2 is earlier than date1.
	 * @param String date1
	 * @param String date2
	 * @return Number compared dates (of type int)
	 * @throws Exception - the format for date1 and date2 is incorrect.
	 */
	public static int dateTimeCmp( String date1, String date2 ) throws Exception  
	{
		Date oDate1 = parseDateTime( date1, UTC_PATTERN, UTC_TZ );
		Date oDate2 = parseDateTime( date2, UTC_PATTERN, UTC_TZ );
		// Use only the sign. With the arguments (date2, date1) as in main, an earlier date2 gives
		// a negative result.
		return oDate1.compareTo( oDate2 );
	}



	/**
	 * Compare 2 dates/times in the format "yyyy-MM-dd'T'HH:mm:ss" 
	 * Compares oldDate plus the offset of seconds with newDate: a negative number if newDate is later,
     * 0 if they are equal, a positive number if newDate is earlier.
	 * @param String oldDate
	 * @param String newDate
	 * @param int offSet
	 * @return Number compared dates (of type int)
	 * @throws Exception - the format for oldDate and newDate is incorrect.
     */
	public static int dateTimeOffsetCmp( String oldDate, String newDate, int offSet ) throws Exception  
	{
		Date oOldDate = parseDateTime( oldDate, UTC_PATTERN, UTC_TZ );
		Date oNewDate = parseDateTime( newDate, UTC_PATTERN, UTC_TZ );
		Calendar oCalendar = new Calendar(new TimeZone(UTC_TZ), 0);
		oCalendar.setTime(oOldDate);
		// field 13: second
		oCalendar.add( 13, offSet );
		// Example: old "2002-02-25T15:36:00", new "2002-02-25T15:38:00" and offSet 120 give 0.
		// With offSet 119 the result is negative.
		return oCalendar.getTime().compareTo( oNewDate );
	}




	/**
	 * format the UTC string (format: yyyy-MM-dd'T'HH:mm:ss) in the correct format. 
	 * any invalid format for the pattern, the system reverts back to the default dateTime style
	 * @param utcDate that's already formatted
	 * @param dateTimePattern string pattern of date time format. cannot be null; if empty the default style is used
	 * @param timeZoneId string timezone ID (eg, "GMT", "EST").
	 * @param locale string for locale (eg, "fr-CA")
	 * @return Date in the specified format
	 * @throws Exception
	 */
	public static String formatDateFromUTC( String utcDate, String dateTimePattern, String timeZoneId, String locale ) throws Exception 
	{
        // an empty date gives an empty result
		if ( utcDate.length() == 0) {
			return "";
		}
		Locale oLocale = createLocale( locale );

		Date oDate = parseDateTime( utcDate, UTC_PATTERN, UTC_TZ );

        // An empty pattern goes straight to the default style. A null pattern throws
        // NullPointerException.
        if ( dateTimePattern.length() != 0 )
        {
		    DateTimeFormat outDateFormat = new DateTimeFormat( dateTimePattern, oLocale);
		    outDateFormat.setTimeZone(new TimeZone( timeZoneId));
        	// Only an IllegalArgumentException from format leads to the fallback. One thrown while
        	// building the DateTimeFormat propagates.
        	try
	        {
                return ( outDateFormat.format( oDate ));
	        }
	        catch (IllegalArgumentException e)
	        {}
        }

        //return default format,
        DateTimeFormat outDateFormat = new DateTimeFormat( oLocale, 11, 2, 2 );
	    // Same format the int overload gives for out-of-range styles, since both map to style 2
	    // there.
	    outDateFormat.setTimeZone(new TimeZone( timeZoneId));
        return ( outDateFormat.format( oDate ));
    }

    /**
	 * format the UTC string (format: yyyy-MM-dd'T'HH:mm:ss) in the given date and time styles. 
	 * @param utcDate that's already formatted
	 * @param dateStyle 1 to 4, mapped to styles 0 to 3; any other value uses style 2. 
     * @param timeStyle 1 to 4, mapped to styles 0 to 3; any other value uses style 2.
	 * @param timeZoneId string timezone ID (eg, "GMT", "EST").
	 * @param locale string for locale (eg, "fr-CA")
	 * @return Date in the specified format
	 * @throws Exception
	 */

	public static String formatDateFromUTC( String utcDate, int dateStyle, int timeStyle, String timeZoneId, String locale ) throws Exception  
	{
        // Unlike the pattern overload, a null utcDate also returns "" here.
        if ( (utcDate == null ) || ( utcDate.length() == 0))
		return "";
	
		Locale oLocale = createLocale( locale );

		Date oDate = parseDateTime( utcDate, UTC_PATTERN, UTC_TZ );

        int nDateStyle;
        // 1 to 4 map to 0 to 3. 3 and any out-of-range value, such as 0 or 5, both give 2, so they
        // format the same.
        switch (dateStyle)
        {
        case 1:  nDateStyle = 0; break;
        case 2:  nDateStyle = 1; break;
        case 3:  nDateStyle = 2; break;
        case 4:  nDateStyle = 3; break;
        default: nDateStyle = 2; break;
        } 

        int nTimeStyle;
        switch (timeStyle)
        {
        case 1:  nTimeStyle = 0; break;
        case 2:  nTimeStyle = 1; break;
        case 3:  nTimeStyle = 2; break;
        case 4:  nTimeStyle = 3; break;
        default: nTimeStyle = 2; break;
        } 

        
		DateTimeFormat outDateFormat = new DateTimeFormat( oLocale, 11, nDateStyle, nTimeStyle );
		outDateFormat.setTimeZone(new TimeZone( timeZoneId));
		return ( outDateFormat.format( oDate ));
            
    }

  	
	/**
	 * convert a date/time in the given time zone into UTC format yyyy-MM-dd'T'HH:mm:ss 
	 * @param String date
	 * @param String timeZoneId of the given date
	 * @return UTC string formatted as yyyy-MM-dd'T'HH:mm:ss. 
	 */


	public static String formatDateToUTC( String date, String timeZoneId ) throws Exception  
    {
		if( date.length() == 0 )
			return "";

        // The input is read as local time in timeZoneId. "2001-12-04T14:00:00" in America/New_York
        // (UTC-5 in December) gives "2001-12-04T19:00:00".
        Date oDate = parseDateTime( date, UTC_PATTERN, timeZoneId );
		
		DateTimeFormat outDateFormat = new DateTimeFormat( UTC_PATTERN );
		outDateFormat.setTimeZone(new TimeZone( UTC_TZ));
        return ( outDateFormat.format( oDate ) );

    }




	public static String getAMPMLocation( String locale) throws Exception
	{
		// Parsed like the other methods; a null locale throws NullPointerException.
		Locale oLocale = createLocale(locale);

        DateTimeFormat lDateFormat = new DateTimeFormat(oLocale, 12, 0, 0);
 		// Get the AM/PM location in the date
		return (String.valueOf (lDateFormat.getAMPMLocation()));
	 }




    /**
     * Sample run to standard output. Each call has its own try so one failure does not stop the
     * rest.
     */
    public static void main(String[] args) {

        String sZUTCDate1 = new String( "2001-11-23T13:00:00Z" );
		String sLocale = "ja-jp"; 	
		String sTimeZoneID = "Europe/Paris"; 
		String sDateTimePattern = "EEEE MMMM dd yyyy '--->' hh:mm:ss zzzz";
        System.out.println("Original date: " + sZUTCDate1);

        try{
            System.out.println("New date: " + formatDateFromUTC( sZUTCDate1, sDateTimePattern, sTimeZoneID, sLocale) );
            System.out.println("New date: " + formatDateFromUTC( sZUTCDate1, 2, 3, sTimeZoneID, sLocale) );
        }catch(Exception e){
            System.err.println("ex: " + e.getMessage());
        }
       

        String sDate = new String( "2001-12-04T14:00:00" );
		String sTZ = "America/New_York";
        System.out.println("Original date: " + sDate);
        try{
            System.out.println("New date: " + formatDateToUTC( sDate, sTZ) );
        }catch(Exception e){
            System.err.println("ex: " + e.getMessage());
        }

        System.out.println("curr time: " + getCurrentDateTime("America/New_York"));


        String date1 = new String( "2001-11-23T13:00:00Z" );
        String date2 = new String( "2000-11-23T13:00:00Z" );
        System.out.println("date1: " + date1 + " date2: " + date2);
        try{
            System.out.println("compared: " + dateTimeCmp(date2, date1));
        }catch(Exception e){
            System.err.println("ex: " + e.getMessage());
        }


        String oldDate = new String( "2002-02-25T15:36:00Z" );
        // Produced in UTC_PATTERN, so it can be passed to dateTimeOffsetCmp and getDateTimeOffset.
        String newDate = getCurrentDateTime("GMT");
        System.out.println("old date: " + oldDate + " new date: " + newDate + "  offset: 120 seconds");
        try{
            System.out.println("compared: " + dateTimeOffsetCmp(oldDate, newDate, 120));
        }catch(Exception e){
            System.err.println("ex: " + e.getMessage());
        }

        System.out.println("old date: " + newDate + "  offset: -12 hours");
        try{
            System.out.println("return new date: " + getDateTimeOffset( newDate, -12, "hour") );
        }catch(Exception e){
            System.err.println("ex: " + e.getMessage());
        }

  } 
}
