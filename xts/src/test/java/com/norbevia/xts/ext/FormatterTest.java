/*
 * Calls DateTimeFormatter and NumberFormatter directly with fixed inputs in several locales and
 * compares the exact strings, then runs each class's main with System.out and System.err captured.
 */
package com.norbevia.xts.ext;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Dates and numbers through the i18n stand-ins in two locales, and the two sample mains. */
public class FormatterTest
{
    /**
     * Read as UTC: 13:00 is 14:00 in Paris in November (UTC+1) and 08:00 in New York (UTC-5), as
     * the expected strings show.
     */
    private static final String DATE = "2001-11-23T13:00:00";

    @Test
    public void formatDateFromUTCFollowsTheLocale() throws Exception
    {
        // \h matches any horizontal whitespace, so the space before PM may be either a plain space
        // or a narrow no-break space.
        assertTrue(DateTimeFormatter.formatDateFromUTC(DATE, 2, 4, "Europe/Paris", "en-us").matches("November 23, 2001 at 2:00\\hPM"));
        assertEquals("23. November 2001 um 14:00", DateTimeFormatter.formatDateFromUTC(DATE, 2, 4, "Europe/Paris", "de-de"));
        String pattern = "EEEE d MMMM yyyy HH:mm";
        assertEquals("Friday 23 November 2001 08:00", DateTimeFormatter.formatDateFromUTC(DATE, pattern, "America/New_York", "en-us"));
        assertEquals("vendredi 23 novembre 2001 08:00", DateTimeFormatter.formatDateFromUTC(DATE, pattern, "America/New_York", "fr-fr"));
        // a pattern the formatter rejects falls back to the medium date and time
        assertTrue(DateTimeFormatter.formatDateFromUTC(DATE, "jj", "Europe/Paris", "en-us").matches("Nov 23, 2001, 2:00:00\\hPM"));
    }

    @Test
    public void numberFormatterFollowsTheLocale() throws Exception
    {
        assertEquals("1,234,567.891", NumberFormatter.format("1234567.891", null, "en-us", 1));
        assertEquals("1.234.567,891", NumberFormatter.format("1234567.891", null, "de-de", 1));
        assertEquals("$1,234.50", NumberFormatter.format("1234.5", null, "en-us", 5));
        // German amounts use a dot for thousands and a comma for decimals, with a no-break space
        // before the euro sign.
        assertEquals("1.234,50\u00A0\u20AC", NumberFormatter.format("1234.5", null, "de-de", 5));
        // a pattern keeps the locale's symbols
        assertEquals("1.234,50", NumberFormatter.format("1234.5", "#,##0.00", "de-de", 1));
        try
        {
            // A value that is not a number throws NumberFormatException instead of returning text.
            NumberFormatter.format("12x", null, "en-us", 1);
            fail();
        }
        catch (NumberFormatException e)
        {
        }
    }

    @Test
    public void sampleMainsPrintAllTheirLines()
    {
        String numbers = runMain(() -> NumberFormatter.main(new String[0]));
        assertFalse(numbers, numbers.contains("Exception"));
        // The sample main must print exactly 48 lines, none of which reports an exception.
        assertEquals(numbers, 48, numbers.split("\n").length);
        assertTrue(numbers, numbers.contains("Number: 0,1234.000000*"));
        String dates = runMain(() -> DateTimeFormatter.main(new String[0]));
        assertFalse(dates, dates.contains("ex:"));
        assertTrue(dates, dates.contains("New date: 2001-12-04T19:00:00") && dates.contains("return new date: "));
    }

    /** Output and error text of a main. */
    private static String runMain(Runnable main)
    {
        // Both streams point to one autoflushing buffer and are restored in the finally block,
        // even when the main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true);
        System.setOut(ps);
        System.setErr(ps);
        try
        {
            main.run();
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }
}
