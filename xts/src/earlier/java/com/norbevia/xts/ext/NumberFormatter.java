/*
 * Formats a numeric string for a locale. A hyphen-separated locale tag is split into a Locale, a
 * style code picks how a NumericFormat is constructed, and an optional pattern is applied on top.
 * The value is then formatted as a long when it parses as one and as a double otherwise. The class
 * keeps no state; each call builds its own Locale and formatter, so calls are independent. The
 * main method prints the same inputs under each style for two locales, with and without explicit
 * patterns.
 */
package com.norbevia.xts.ext;

import com.norbevia.i18n.NumericFormat;

import java.util.Locale;

public class
NumberFormatter
{

    /**
     * Splits the tag at most twice on "-". For example "ja-jp" gives language "ja", country "jp"
     * and an empty variant, while "en-us-a-b" gives "en", "us" and the variant "a-b", because
     * everything after the second hyphen is kept whole. A tag with no hyphen gives a language-only
     * Locale, and a null tag throws NullPointerException.
     */
    private static Locale 
    createLocale(String sLocale)
    {
        String sLang = "";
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

            String sRest = sLocale.substring(iFirstSeparator+1);

            int iSecondSeparator = sRest.indexOf("-");
            if (iSecondSeparator == -1)
            {
                sCountry = sRest;
            }
            else
            {
                sCountry = sRest.substring(0, iSecondSeparator);
                sVariant = sRest.substring(iSecondSeparator+1);
            }
        }
        // The Locale constructor normalises case, so "jp" becomes country "JP".
        return new Locale(sLang, sCountry, sVariant);
    }
    
    /**
     * Failures are thrown to the caller, not turned into a fallback string. An unparseable number
     * ends in NumberFormatException, and a null number ends in NullPointerException from
     * Double.parseDouble once the long attempt has failed.
     */
    public static String 
    format(String number, String pattern, String locale, int style)
    throws Exception
    {
        Locale oLocale  = createLocale(locale);
        NumericFormat oFormat = null;
        
        // Style 1 passes 9 to the constructor, 2 passes 10, 3 passes 13, 4 passes 12 and 5 passes
        // 11. The codes do not follow the order of the styles, so any new style must be mapped
        // here explicitly.
        switch (style)
        {
            case 1: // NUMBER
                oFormat = new NumericFormat(9, oLocale);
                break;
            case 2: // INTEGER
                oFormat = new NumericFormat(10, oLocale);
                break;
            case 3: // SCIENTIFIC
                oFormat = new NumericFormat(13, oLocale);
                break;
            case 4: // PERCENTAGE
                oFormat = new NumericFormat(12, oLocale);
                break;
            case 5: // CURRENCY
                oFormat = new NumericFormat(11, oLocale);
                break;
            // Any other style, including 0 or a negative value, gets the same constructor argument
            // as style 1 instead of failing.
            default: // use number format
                oFormat = new NumericFormat(9, oLocale);
        }
        
        // A null pattern keeps whatever the constructor set up. A non-null pattern is applied
        // after construction, so it sits on top of the chosen style and locale.
        if (pattern != null)
        {
            oFormat.applyPattern(pattern);
        }

        /*
         * Parse as a long first; fall back to double
         * if the value is not an integer.
         */
        try
        {
            // "1234" parses here and is formatted as a long, keeping every digit, while
            // "1234.5678" fails and drops to the double branch. Integer strings beyond the long
            // range also fail here and are formatted as doubles, which can lose low-order digits.
            long lvalue = Long.parseLong(number);
            return oFormat.format(lvalue);
        }
        catch (NumberFormatException nfe)
        {
            // A NumberFormatException from this second parse is not caught and leaves the method.
            double dvalue = Double.parseDouble(number);
            return oFormat.format(dvalue);
        }
    }

    /**
     * Prints eight groups, Japanese first and then English. Each locale gets an integer input and
     * a decimal input, first with default patterns and then with explicit ones.
     */
    public static void
    main(String args[])
    {
        // Each group has its own try block, so an exception skips only the rest of that group; its
        // message is printed and the next group still runs. getMessage may return null, which
        // prints "Exception: null".
        try
        {
            System.out.println("Japanese: ");
            System.out.println("Number: " + NumberFormatter.format("1234", null, "ja-jp", 1));
            System.out.println("Integer: " + NumberFormatter.format("1234", null, "ja-jp", 2));
            System.out.println("Scientific: " + NumberFormatter.format("1234", null, "ja-jp", 3));
            System.out.println("Percentage: " + NumberFormatter.format("1234", null, "ja-jp", 4));
            System.out.println("Currency: " + NumberFormatter.format("1234", null, "ja-jp", 5));
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
        
        try
        {
            System.out.println("Japanese: ");
            System.out.println("Number: " + NumberFormatter.format("1234.5678", null, "ja-jp", 1));
            System.out.println("Integer: " + NumberFormatter.format("1234.5678", null, "ja-jp", 2));
            System.out.println("Scientific: " + NumberFormatter.format("1234.5678", null, "ja-jp", 3));
            System.out.println("Percentage: " + NumberFormatter.format("1234.5678", null, "ja-jp", 4));
            System.out.println("Currency: " + NumberFormatter.format("1234.5678", null, "ja-jp", 5));
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }

        // With explicit patterns, number and integer share one pattern, scientific gets its own,
        // and percentage and currency share a third.
        try
        {
            System.out.println("Japanese: ");
            System.out.println("Number: " + NumberFormatter.format("1234", "#,###0,0000.0000'*'00#;(#)", "ja-jp", 1));
            System.out.println("Integer: " + NumberFormatter.format("1234", "#,###0,0000.0000'*'00#;(#)", "ja-jp", 2));
            System.out.println("Scientific: " + NumberFormatter.format("1234", "###0000.0000E00;(#)", "ja-jp", 3));
            System.out.println("Percentage: " + NumberFormatter.format("1234", "####.###;(#)", "ja-jp", 4));
            System.out.println("Currency: " + NumberFormatter.format("1234", "####.###;(#)", "ja-jp", 5));
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
        
        try
        {
            System.out.println("Japanese: ");
            System.out.println("Number: " + NumberFormatter.format("1234.5678", "#,###0,0000.0000'*'00#;(#)", "ja-jp", 1));
            System.out.println("Integer: " + NumberFormatter.format("1234.5678", "#,###0,0000.0000'*'00#;(#)", "ja-jp", 2));
            System.out.println("Scientific: " + NumberFormatter.format("1234.5678", "###0000.0000E00;(#)", "ja-jp", 3));
            System.out.println("Percentage: " + NumberFormatter.format("1234.5678", "####.###;(#)", "ja-jp", 4));
            System.out.println("Currency: " + NumberFormatter.format("1234.5678", "####.###;(#)", "ja-jp", 5));
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
        
        // The English groups repeat the Japanese inputs and patterns exactly, so the output can be
        // compared line for line between the two locales.
        try
        {
            System.out.println("English: ");
            System.out.println("Number: " + NumberFormatter.format("1234", null, "en-us", 1));
            System.out.println("Integer: " + NumberFormatter.format("1234", null, "en-us", 2));
            System.out.println("Scientific: " + NumberFormatter.format("1234", null, "en-us", 3));
            System.out.println("Percentage: " + NumberFormatter.format("1234", null, "en-us", 4));
            System.out.println("Currency: " + NumberFormatter.format("1234", null, "en-us", 5));
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
        
        
        try
        {
            System.out.println("English: ");
            System.out.println("Number: " + NumberFormatter.format("1234.5678", null, "en-us", 1));
            System.out.println("Integer: " + NumberFormatter.format("1234.5678", null, "en-us", 2));
            System.out.println("Scientific: " + NumberFormatter.format("1234.5678", null, "en-us", 3));
            System.out.println("Percentage: " + NumberFormatter.format("1234.5678", null, "en-us", 4));
            System.out.println("Currency: " + NumberFormatter.format("1234.5678", null, "en-us", 5));
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
        
        try
        {
            System.out.println("English: ");
            System.out.println("Number: " + NumberFormatter.format("1234", "#,###0,0000.0000'*'00#;(#)", "en-us", 1));
            System.out.println("Integer: " + NumberFormatter.format("1234", "#,###0,0000.0000'*'00#;(#)", "en-us", 2));
            System.out.println("Scientific: " + NumberFormatter.format("1234", "###0000.0000E00;(#)", "en-us", 3));
            System.out.println("Percentage: " + NumberFormatter.format("1234", "####.###;(#)", "en-us", 4));
            System.out.println("Currency: " + NumberFormatter.format("1234", "####.###;(#)", "en-us", 5));
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
        
        // The decimal input takes the double branch of format for every style in this last group.
        try
        {
            System.out.println("English: ");
            System.out.println("Number: " + NumberFormatter.format("1234.5678", "#,###0,0000.0000'*'00#;(#)", "en-us", 1));
            System.out.println("Integer: " + NumberFormatter.format("1234.5678", "#,###0,0000.0000'*'00#;(#)", "en-us", 2));
            System.out.println("Scientific: " + NumberFormatter.format("1234.5678", "###0000.0000E00;(#)", "en-us", 3));
            System.out.println("Percentage: " + NumberFormatter.format("1234.5678", "####.###;(#)", "en-us", 4));
            System.out.println("Currency: " + NumberFormatter.format("1234.5678", "####.###;(#)", "en-us", 5));
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
    }
}
