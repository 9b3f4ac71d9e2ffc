package com.norbevia.xts.ext;

import com.norbevia.i18n.Calendar;
import com.norbevia.i18n.DateTimeFormat;
import com.norbevia.i18n.TimeZone;

import java.util.Date;
import java.util.Locale;

/**
 * Public methods read and write dates as "yyyy-MM-dd'T'HH:mm:ss" in GMT, with no zone suffix.
 */
public class DateTimeFormatter
{

    // UTC style Date that the functions in this provide take as inputs and produce as outputs
    // UTC format is similar to ISO 8601 locale independent format
   final static String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
   /**
    * Used for both parsing and formatting, so text in the UTC string format round-trips without a
    * shift.
    */
   final static String UTC_TZ      = "GMT";

    /**
     * Splits on "-" into language, country and variant, so "ja-jp" gives ("ja", "jp", "") and
     * "a-b-c-d" gives variant "c-d", because only the first two separators split. A null string
     * throws NullPointerException.
     */
    static Locale createLocale(String sLocale)
    {
        String sLang    = "";
        String sCountry = "";
        String sVariant = "";

        int iFirstSeparator = sLocale.indexOf("-");
        if (iFirstSeparator == -1)
        {
            sLang = sLocale;
        }
        else
        {
            sLang = sLocale.substring(0, iFirstSeparator);
            String sRest = sLocale.substring(iFirstSeparator + 1);

            int iSecondSeparator = sRest.indexOf("-");
            if (iSecondSeparator == -1)
            {
                sCountry = sRest;
            }
            else
            {
                sCountry = sRest.substring(0, iSecondSeparator);
                sVariant = sRest.substring(iSecondSeparator + 1);
            }
        }
        return new Locale(sLang, sCountry, sVariant);
    }

    /**
     * The same text read in different zones yields different instants; every caller depends on
     * passing the zone the text was written in.
     */
    static Date parseDateTime(String sDate, String pattern, String timeZone) throws Exception
    {
        DateTimeFormat informat = new DateTimeFormat(pattern);
        informat.setTimeZone(new TimeZone(timeZone));
        return informat.parse(sDate).getTime();
    }

    // Maps the caller's style (1-4) to the CCL date/time style value; anything else gives 2
    private static int toCCLDateTimeStyle(int style)
    {
        // Caller styles 1-4 become 0-3, which is style minus one; anything else gives the same
        // value as style 3.
        int cclStyle = 2;
        switch (style)
        {
            case 1:
                cclStyle = 0;
                break;
            case 2:
                cclStyle = 1;
                break;
            case 3:
                cclStyle = 2;
                break;
            case 4:
                cclStyle = 3;
                break;
        }
            return cclStyle;
    }


    /**
     * Returns the current date & time in the form of a UTC string
     * @return the current date & time (UTC string format)
     * @param timeZoneId a String representing the timezone
     */
    public static String getCurrentDateTime(String timeZoneId)
    {
        // DateTimeFormat uses locale specific formatting--for output of date,
        // use UTC formatting for a locale-insensitive format
        DateTimeFormat outDateFormat = new DateTimeFormat(UTC_PATTERN);
        // The output is wall-clock time in the given zone, so it is in the UTC string format only
        // when "GMT" is passed, as main does before feeding the result to the compare and offset
        // methods.
        outDateFormat.setTimeZone(new TimeZone(timeZoneId));
        return outDateFormat.format(new Date());
    }


    /**
     * Returns particular details of the current date & time
     * The detail is specified by the 'infoWanted' parameter, which should be one of
     * <ul><li>DAY_OF_WEEK - returns the day name in lower case, sunday to saturday
     *     <li>DAY_OF_MONTH - returns the day of the month as a number
     *     <li>DAY_OF_WEEK_IN_MONTH - returns one of FIRST, SECOND, THIRD, FOURTH, LAST
     *     <li>MONTH - returns the month as a number</ul>
     * Any other value returns an empty string
     * @return detail wanted for current date & time 
     * @param timeZoneId a String representing the timezone
     * @param infoWanted detail of current date time wanted 
     */
    public static String getDateInformation(String timeZoneId,String infoWanted) throws Exception 
    {

        // The calendar is built in the requested zone, so day and month are as seen there and can
        // differ from GMT near midnight.
        Calendar oCalendar = new Calendar(new TimeZone(timeZoneId),
                                          0);

        String sInfo = "";

        // Names are compared case-sensitively, and a null infoWanted throws NullPointerException.
        if (infoWanted.equals("DAY_OF_WEEK"))
        {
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
                // Every value outside 1-6 maps to saturday.
                default:
                    sInfo = "saturday";
                    break;
            }
        }
        else if (infoWanted.equals("DAY_OF_MONTH"))
            sInfo = Integer.toString(oCalendar.get(5));
        else if (infoWanted.equals("DAY_OF_WEEK_IN_MONTH"))
        {
            switch(oCalendar.get(8))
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
                // Every value outside 1-4 maps to LAST.
                default:
                    sInfo = "LAST";
                    break;
            }            
        }
        else if (infoWanted.equals("MONTH"))
            sInfo = Integer.toString(oCalendar.get(2));

        return sInfo;
    }


    /**
     * Returns a date that is offset in seconds, minutes, hours, days, months or years from the provided date
     * @return new date & time 
     * @param oldDate the date & time to be offset (UTC string format) 
     * @param offSet the number of units to offset 'oldDate' 
     * @param unit the unit of the offset
     */
    public static String getDateTimeOffset(String oldDate, int offSet, String unit) throws Exception 
    {
        // unit is the unit of the offset: year, month, day, hour, minute, second

        if (0 == oldDate.length())
        {
            return "";
        }

        Date oOldDate = parseDateTime(oldDate, UTC_PATTERN, UTC_TZ);

        Calendar oCalendar = new Calendar(new TimeZone(UTC_TZ),
                                          0);

        oCalendar.setTime(oOldDate);

        // Unit names are case-sensitive, and any unrecognised unit, including an empty one, falls
        // to the last branch and shifts by hours. For example, "2002-02-25T15:36:00" with -12 and
        // "hour" gives "2002-02-25T03:36:00".
        if(unit.equals("year"))
        oCalendar.add(1, offSet);
        else if(unit.equals("month"))
        oCalendar.add(2, offSet);
        else if(unit.equals("day"))
        oCalendar.add(5, offSet);
        else if(unit.equals("hour"))
        oCalendar.add(11, offSet);
        else if(unit.equals("minute"))
        oCalendar.add(12, offSet);
        else if(unit.equals("second"))
        oCalendar.add(13, offSet);
		else
        oCalendar.add(11, offSet); //default as hour

        // DateTimeFormat uses locale specific formatting--for output of date,
        // use UTC formatting for a locale-insensitive format
        DateTimeFormat outDateFormat = new DateTimeFormat(UTC_PATTERN);
        outDateFormat.setTimeZone(new TimeZone(UTC_TZ));
        return outDateFormat.format(oCalendar.getTime());
    }

    /**
     * Compares two provided date & time, returns:
     * <ul><li>a negative integer if date1 comes before date2
     *    <li>0 if both date & time are equivalent
     *    <li>and a positive integer if date1 comes after date2</ul>
     * @param date1 the first date & time to be compared (UTC string format) 
     * @param date2 the second date & time to be compared (UTC string format) 
     */
    public static int dateTimeCmp(String date1, String date2) throws Exception 
    {
        // There is no empty-string check here, so empty input goes to the parser.
        // java.util.Date.compareTo returns -1, 0 or 1.
        Date oDate1 = parseDateTime(date1, UTC_PATTERN, UTC_TZ);
        Date oDate2 = parseDateTime(date2, UTC_PATTERN, UTC_TZ);

        return oDate1.compareTo(oDate2);
    }

    /**
     * Compares oldDate shifted by offSet with newDate, returns:
     * return zero if they are the same
     * return positive if the shifted oldDate comes after newDate
     * return negative if the shifted oldDate comes before newDate
     * @param oldDate Starting date & time (UTC string format) 
     * @param newDate String - second date & time (UTC string format)
     * @param offSet the number of SECONDS to offset 'oldDate'
     */
    public static int dateTimeOffsetCmp(String oldDate, String newDate, int offSet) throws Exception 
    {
        Date oOldDate = parseDateTime(oldDate, UTC_PATTERN, UTC_TZ);
        Date oNewDate = parseDateTime(newDate, UTC_PATTERN, UTC_TZ);

        Calendar oCalendar = new Calendar(new TimeZone(UTC_TZ),
                                          0);

        oCalendar.setTime(oOldDate);

        // The offset is in seconds and may be negative, e.g. "2002-02-25T15:36:00" with 120 is
        // compared as 15:38:00 against newDate.
        oCalendar.add(13, offSet);

        return oCalendar.getTime().compareTo(oNewDate);
    }

    /**
     * Returns the provided UTC date & time formatted according to the
     * provided date time pattern, timezone, and locale
     * @return new date & time 
     * @param utcDate the date & time to be formatted (UTC string format) 
     * @param dateTimePattern the format 
     * @param timeZoneId the time zone for the output
     * @param locale the locale obeyed in output
     */
    public static String formatDateFromUTC(String utcDate, String dateTimePattern, String timeZoneId, String locale) throws Exception 
    {
        // An empty date gives "" before the locale is parsed; a null date throws
        // NullPointerException.
        if (0 == utcDate.length())
        {
            return "";
        }

        Locale oLocale = createLocale(locale);

        // the input is always read in the UTC timezone

        Date oDate = parseDateTime(utcDate, UTC_PATTERN, UTC_TZ);

        // An empty pattern goes straight to the default style.
        if (0 != dateTimePattern.length())
        {
        	DateTimeFormat outDateFormat = new DateTimeFormat(dateTimePattern, oLocale);
            outDateFormat.setTimeZone(new TimeZone(timeZoneId));
            // if date/time pattern does not match - formatter throws IllegalArgumentException
            try {
                return outDateFormat.format(oDate);
            } catch (IllegalArgumentException e){
				// fall back to the default style below
			}
        }

        // Fallback for an empty pattern or one the formatter rejects; the 2, 2 here match what
        // toCCLDateTimeStyle gives for caller style 3, so this equals the style overload called
        // with 3 and 3.
        DateTimeFormat outDateFormat = new DateTimeFormat(oLocale,
                                                          11,
                                                          2,
                                                          2);
        outDateFormat.setTimeZone(new TimeZone(timeZoneId));
        return outDateFormat.format(oDate);
    }


    /**
     * Returns the provided UTC date & time formatted
     * according to the provided styles, locale and TimeZone
     * @return new date & time 
     * @param utcDate the date & time to be formatted (UTC string format) 
     * @param dateStyle date style of new date & time 
     * @param timeStyle time style of new date & time 
     * @param timeZoneId the time zone for output
     * @param locale the locale for output 
     */
    public static String formatDateFromUTC(String utcDate, int dateStyle, int timeStyle, String timeZoneId, String locale) throws Exception 
    {
        // Null or empty input gives "", whereas the pattern overload throws on null.
        if (null != utcDate && 0 != utcDate.length())
        {
            Locale oLocale = createLocale(locale);

            // the input is always read in the UTC timezone
    
            Date oDate = parseDateTime(utcDate, UTC_PATTERN, UTC_TZ);
            // Styles outside 1-4 fall back to the mapping's default.
            int nDateStyle = toCCLDateTimeStyle(dateStyle);
            int nTimeStyle = toCCLDateTimeStyle(timeStyle);
    
            DateTimeFormat outDateFormat = new DateTimeFormat(oLocale,
                                                              11,
                                                              nDateStyle,
                                                              nTimeStyle);
            outDateFormat.setTimeZone(new TimeZone(timeZoneId));
            return outDateFormat.format(oDate);
        }
        else
            return "";
    }


    /**
     * Returns the date of the provided UTC date & time, formatted
     * according to the provided date style, locale and TimeZone
     * @return new date
     * @param utcDate the date & time to be formatted (UTC string format) 
     * @param dateStyle date style of new date
     * @param timeZoneId the time zone for output
     * @param locale the locale for output 
     */
    public static String formatDateFromUTC(String utcDate, int dateStyle, String timeZoneId, String locale) throws Exception 
    {
        if (null != utcDate && 0 != utcDate.length())
        {
            Locale oLocale = createLocale(locale);

            // the input is always read in the UTC timezone
    
            Date oDate = parseDateTime(utcDate, UTC_PATTERN, UTC_TZ);

            int nDateStyle = toCCLDateTimeStyle(dateStyle);
    
            // Passes 10 and a fixed 3 where the date/time overload passes 11 and a mapped time
            // style; 3 is also what caller style 4 maps to.
            DateTimeFormat outDateFormat = new DateTimeFormat(oLocale,
                                                              10,
                                                              nDateStyle,
                                                              3);
            outDateFormat.setTimeZone(new TimeZone(timeZoneId));
            return outDateFormat.format(oDate);
        }
        else
            return "";
    }


    /**
     * Converts a date & time in the provided time zone to a UTC string
     * @return new date & time (UTC string format)
     * @param date the date & time to be converted, in the same pattern as the UTC string format
     * @param timeZoneId the time zone of the provided date & time
     */
    public static String formatDateToUTC(String date, String timeZoneId) throws Exception 
    {
        if (0 == date.length())
        {
            return "";
        }
        // The input is read as wall-clock time in the caller's zone and written in GMT, e.g.
        // "2001-12-04T14:00:00" in a zone five hours behind GMT gives "2001-12-04T19:00:00".
        Date oDate = parseDateTime(date, UTC_PATTERN, timeZoneId);

        // DateTimeFormat uses locale specific formatting--for output of date,
        // use UTC formatting for a locale-insensitive format
        DateTimeFormat outDateFormat = new DateTimeFormat(UTC_PATTERN);
        outDateFormat.setTimeZone(new TimeZone(UTC_TZ));
        return outDateFormat.format(oDate);
    }

    /**
     * get Locale specific location of AM/PM marker in time format
     * @return short string identifying location of AM/PM in time format
     * @param locale the locale wanted for time format 
     */
    public static String getAMPMLocation(String locale) throws Exception
    {
        Locale oLocale = createLocale(locale);
        
        DateTimeFormat lDateFormat = new DateTimeFormat(oLocale,
                                                        12,
                                                        0,
                                                        0);
        // The formatter's AM/PM location is returned converted to text with String.valueOf.
        return String.valueOf(lDateFormat.getAMPMLocation());
    }

    /**
     * Sample runner; each call has its own try, so one failure does not stop the later ones.
     */
    public static void main (String[] args)
    {
        String sZUTCDate1 = new String("2001-11-23T13:00:00Z");
        String sLocale = "ja-jp";
        String sTimeZoneID = "Europe/Paris";
        String sDateTimePattern = "EEEE MMMM dd yyyy \'--->\' hh:mm:ss zzzz";

        System.out.println("Original date: " + sZUTCDate1);
        
        try {
        
        System.out.println("New date: " + formatDateFromUTC(sZUTCDate1, sDateTimePattern, sTimeZoneID, sLocale));
        System.out.println("New date: " + formatDateFromUTC(sZUTCDate1, 2, 3, sTimeZoneID, sLocale));

        } catch( Exception ex) {
                System.err.println("ex: " + ex.getMessage());
        }

        String sDate = new String("2001-12-04T14:00:00");
        String sTZ = "America/New_York";

        System.out.println("Original date: " + sDate);
        
        try {      
        System.out.println("New date: " + formatDateToUTC(sDate, sTZ));
      
        } catch( Exception ex) {
                System.err.println("ex: " + ex.getMessage());
        }

        System.out.println("curr time: " + getCurrentDateTime("America/New_York"));

        String date1 = new String("2001-11-23T13:00:00Z");
        String date2 = new String("2000-11-23T13:00:00Z");

        System.out.println("date1: " + date1 + " date2: " + date2);
        
        try {        
        System.out.println("compared: " + dateTimeCmp(date2, date1));
        
        } catch( Exception ex) {
                System.err.println("ex: " + ex.getMessage());
        }

        String oldDate = new String("2002-02-25T15:36:00Z");
        String newDate = getCurrentDateTime("GMT");

        System.out.println("old date: " + oldDate + " new date: " + newDate + "  offset: 120 seconds");

         try { 
        System.out.println("compared: " + dateTimeOffsetCmp(oldDate, newDate, 120));
       
        } catch( Exception ex) {
                System.err.println("ex: " + ex.getMessage());
        }

        System.out.println("old date: " + newDate + "  offset: -12 hours");

		try {
        System.out.println("return new date: " + getDateTimeOffset(newDate, -12, "hour"));
        
        } catch( Exception ex) {
                System.err.println("ex: " + ex.getMessage());
        }
    }
}
