/*
 * Formats a number given as text into a localized string with a NumericFormat chosen from a caller
 * style and a dash-separated locale tag. format builds the Locale, picks the NumericFormat kind
 * for the style and applies an optional pattern. It then formats the value as a long when the text
 * parses as one, and as a double otherwise. main prints sample output for Japanese and US English
 * across all five styles, with and without patterns.
 */
package com.norbevia.xts.ext;

import com.norbevia.i18n.NumericFormat;

import java.util.Locale;

public class NumberFormatter
{

     /**
      * Splits the tag on dashes into language, country and variant. "en-us" gives language en and
      * country us. "en-us-x-y" gives variant x-y, since only the first two dashes split. Parts
      * that are absent stay empty strings, and a null tag throws NullPointerException at indexOf.
      */
     private static Locale createLocale(String sLocale)
    {
        String sLang    = "";
        String sCountry = "";
        String sVariant = "";

        int iFirstSeparator = sLocale.indexOf("-");
        if (iFirstSeparator == -1)
        {
            // With no dash the whole tag is the language, so "ja" yields language ja with empty
            // country and variant.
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
    * Returns  a  localized   string  representation   of  a   number
    * @return the formatted number
    * @param number the number to be formatted
    * @param pattern a string describing  the format of the number to be generated, or null
    * @param locale a string representing the Locale to be used
    * @param style numeric style for format: 1 number, 2 integer, 3 scientific, 4 percentage, 5 currency
    */
    public static String format(String number, String pattern,String locale, int style) throws Exception
    {
        Locale oLocale = createLocale(locale);
        NumericFormat oFormat = null;
        // Maps caller styles 1 to 5 onto the NumericFormat kinds 9, 10, 13, 12 and 11. The kinds
        // do not follow the style order: style 3 uses 13 and style 5 uses 11.
        switch(style)
        {
            case 1:
                oFormat = new NumericFormat(9, oLocale);
                break;
            case 2:
                oFormat = new NumericFormat(10, oLocale);
                break;
            case 3:
                oFormat = new NumericFormat(13, oLocale);
                break;
            case 4:
                oFormat = new NumericFormat(12, oLocale);
                break;
            case 5:
                oFormat = new NumericFormat(11, oLocale);
                break;
            // Any style outside 1 to 5, including 0 or a negative value, gets the same kind as
            // style 1.
            default:
                oFormat = new NumericFormat(9, oLocale);
        }
        // A null pattern keeps the chosen kind's default layout. A non-null pattern is applied to
        // that kind before formatting, so the style still decides which kind is built.
        if(pattern != null)
            oFormat.applyPattern(pattern);
        try
        {
            // Integer text such as "1234" is formatted as a long. Text with a fraction or
            // exponent, such as "1234.5678", makes parseLong throw and goes down the double path
            // instead. Integers beyond the long range also take the double path.
            long lvalue = Long.parseLong(number);
            return oFormat.format(lvalue);
        }
        catch (NumberFormatException e)
        {
            // Text that is not a valid double either makes parseDouble throw. That exception is
            // not caught here and leaves format.
            double dvalue = Double.parseDouble(number);
            return oFormat.format(dvalue);
        }
    }

    /**
     * Prints every style for the same inputs, in blocks per locale and per pattern choice. Each
     * block has its own try, so an exception skips only the rest of that block.
     */
    public static void main(String[] args)
    {
        //Number
        try
        {
            System.out.println("Japanese: ");
            System.out.println("Number: " + format("1234", null,"ja-jp", 1));
            System.out.println("Integer: " + format("1234", null,"ja-jp", 2));
            System.out.println("Scientific: " + format("1234",null, "ja-jp",3));
            System.out.println("Percentage: " + format("1234",null, "ja-jp",4));
            System.out.println("Currency: " + format("1234",null, "ja-jp",5));
        }
        catch(Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
        //Floating Point
        try
        {
            System.out.println("Japanese: ");
            System.out.println("Number: " + format("1234.5678",null,"ja-jp", 1));
            System.out.println("Integer: " + format("1234.5678",null, "ja-jp",2));
            System.out.println("Scientific: " + format("1234.5678",null, "ja-jp",3));
            System.out.println("Percentage: " + format("1234.5678", null,"ja-jp",4));
            System.out.println("Currency: " + format("1234.5678",null, "ja-jp",5));
        }
        catch(Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
       // Sample Pattern
        try
        {
            System.out.println("Japanese: ");
            System.out.println("Number: " + format("1234", "#,###0,0000.0000'*'00#;(#)","ja-jp", 1));
            System.out.println("Integer: " + format("1234", "#,###0,0000.0000'*'00#;(#)","ja-jp", 2));
            // The scientific samples use an exponent pattern. The other styles share either the
            // grouped pattern or the shorter ####.### one.
            System.out.println("Scientific: " + format("1234", "###0000.0000E00;(#)","ja-jp", 3));
            System.out.println("Percentage: " + format("1234", "####.###;(#)","ja-jp", 4));
            System.out.println("Currency: " + format("1234", "####.###;(#)","ja-jp", 5));
        }
        catch(Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
       //Floating Point
         try
        {
            System.out.println("Japanese: ");
            System.out.println("Number: " + format("1234.5678", "#,###0,0000.0000'*'00#;(#)","ja-jp", 1));
            System.out.println("Integer: " + format("1234.5678","#,###0,0000.0000'*'00#;(#)", "ja-jp",2));
            System.out.println("Scientific: " + format("1234.5678", "###0000.0000E00;(#)","ja-jp", 3));
            System.out.println("Percentage: " + format("1234.5678", "####.###;(#)","ja-jp", 4));
            System.out.println("Currency: " + format("1234.5678", "####.###;(#)","ja-jp", 5));
        }
        catch(Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }

        try
        {
            // The English blocks repeat the Japanese inputs and patterns with the en-us tag, so
            // the two locales' outputs can be compared line by line.
            System.out.println("English: ");
            System.out.println("Number: " + format("1234", null,"en-us", 1));
            System.out.println("Integer: " + format("1234", null,"en-us", 2));
            System.out.println("Scientific: " + format("1234",null, "en-us",3));
            System.out.println("Percentage: " + format("1234",null, "en-us",4));
            System.out.println("Currency: " + format("1234",null, "en-us",5));
        }
        catch(Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
        try
        {
            System.out.println("English: ");
            System.out.println("Number: " + format("1234.5678",null, "en-us", 1));
            System.out.println("Integer: " + format("1234.5678",null, "en-us",2));
            System.out.println("Scientific: " + format("1234.5678",null, "en-us",3));
            System.out.println("Percentage: " + format("1234.5678",null, "en-us",4));
            System.out.println("Currency: " + format("1234.5678",null, "en-us",5));
        }
        catch(Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
       // Sample Pattern
        try
        {
            System.out.println("English: ");
            System.out.println("Number: " + format("1234", "#,###0,0000.0000'*'00#;(#)", "en-us",1));
            System.out.println("Integer: " + format("1234", "#,###0,0000.0000'*'00#;(#)", "en-us",2));
            System.out.println("Scientific: " + format("1234", "###0000.0000E00;(#)", "en-us",3));
            System.out.println("Percentage: " + format("1234", "####.###;(#)", "en-us",4));
            System.out.println("Currency: " + format("1234", "####.###;(#)", "en-us",5));
        }
        catch(Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
       //Floating Point
         try
        {
            System.out.println("English: ");
            System.out.println("Number: " + format("1234.5678", "#,###0,0000.0000'*'00#;(#)","en-us", 1));
            System.out.println("Integer: " + format("1234.5678","#,###0,0000.0000'*'00#;(#)", "en-us",2));
            System.out.println("Scientific: " + format("1234.5678", "###0000.0000E00;(#)","en-us", 3));
            System.out.println("Percentage: " + format("1234.5678", "####.###;(#)","en-us", 4));
            System.out.println("Currency: " + format("1234.5678", "####.###;(#)","en-us", 5));
        }
        catch(Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }

    }
}
