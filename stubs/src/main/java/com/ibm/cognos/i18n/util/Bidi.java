// Stand-in for outside code: the bidirectional text helpers of com.ibm.cognos.i18n, which no
// Maven registry serves. Used by ext XTSExt (isRTLLocale, enforceBTD, enforceSTT, ...).
package com.ibm.cognos.i18n.util;

import com.ibm.icu.util.ULocale;

/**
 * Text direction helpers. Directions come from ICU4J; the result text carries Unicode control
 * characters:
 * <ul>
 * <li>BTD (base text direction) "ltr", "rtl", or "auto"/"contextual" (the direction of the
 * first strong character). Any other value, null included, means the locale's direction.
 * Enforcing it wraps the text in LRE or RLE ... PDF.</li>
 * <li>STT (structured text, such as a path, URL or e-mail address): its parts keep left to
 * right order. An LRM goes before each delimiter, and enforcing wraps the result in LRE ... PDF.
 * Text without right to left characters needs no control characters and is returned as it
 * is. The options name the delimiters: "path", "url" or "email", else the delimiter characters
 * themselves; null or "" means "/\:.?&amp;=#@".</li>
 * <li>A segment is a piece put into text of the locale's direction: its embedding is framed by
 * marks (LRM or RLM) of the locale's direction, so the text around it keeps its order.</li>
 * </ul>
 */
public class Bidi
{
	private static final char LRM = '\u200E';
	private static final char RLM = '\u200F';
	private static final char LRE = '\u202A';
	private static final char RLE = '\u202B';
	private static final char PDF = '\u202C';

	private static final String DEFAULT_DELIMITERS = "/\\:.?&=#@";

	private Bidi()
	{
	}

	/**
	 * @param locale locale name such as "ar", "he-IL" or "fa_IR"
	 * @return true when the locale's script is written right to left
	 */
	public static boolean isLocaleRTL(String locale)
	{
		if (locale == null || locale.length() == 0)
		{
			return false;
		}
		return ULocale.forLanguageTag(locale.replace('_', '-')).isRightToLeft();
	}

	/**
	 * @return true when the first strong character is right to left; for text without strong
	 * characters, the locale's direction
	 */
	public static boolean isRTLText(String text, String locale)
	{
		byte dir = text == null ? com.ibm.icu.text.Bidi.NEUTRAL : com.ibm.icu.text.Bidi.getBaseDirection(text);
		if (dir == com.ibm.icu.text.Bidi.NEUTRAL)
		{
			return isLocaleRTL(locale);
		}
		return dir == com.ibm.icu.text.Bidi.RTL;
	}

	/**
	 * @return the resolved base text direction, "ltr" or "rtl"
	 */
	public static String getBTD(String text, String btd, String locale)
	{
		String b = btd == null ? "" : btd.trim().toLowerCase();
		boolean rtl;
		if (b.equals("ltr") || b.equals("rtl"))
		{
			rtl = b.equals("rtl");
		}
		else if (b.equals("auto") || b.equals("contextual"))
		{
			rtl = isRTLText(text, locale);
		}
		else
		{
			rtl = isLocaleRTL(locale);
		}
		return rtl ? "rtl" : "ltr";
	}

	public static String enforceBTD(String text, String btd, String locale)
	{
		if (text == null || text.length() == 0)
		{
			return text;
		}
		return embed(text, "rtl".equals(getBTD(text, btd, locale)));
	}

	public static String enforceSegmentBTD(String text, String btd, String locale)
	{
		if (text == null || text.length() == 0)
		{
			return text;
		}
		return frame(enforceBTD(text, btd, locale), locale);
	}

	public static String sttInjectUCCIntoStr(String text, String options)
	{
		if (!needsBidi(text))
		{
			return text;
		}
		String delimiters = delimiters(options);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (delimiters.indexOf(c) != -1)
			{
				sb.append(LRM);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String enforceSTT(String text, String options)
	{
		if (!needsBidi(text))
		{
			return text;
		}
		return embed(sttInjectUCCIntoStr(text, options), false);
	}

	public static String enforceSegmentSTT(String text, String options, String locale)
	{
		if (!needsBidi(text))
		{
			return text;
		}
		return frame(enforceSTT(text, options), locale);
	}

	private static String embed(String text, boolean rtl)
	{
		return (rtl ? RLE : LRE) + text + PDF;
	}

	private static String frame(String text, String locale)
	{
		char mark = isLocaleRTL(locale) ? RLM : LRM;
		return mark + text + mark;
	}

	private static boolean needsBidi(String text)
	{
		if (text == null || text.length() == 0)
		{
			return false;
		}
		char[] chars = text.toCharArray();
		return com.ibm.icu.text.Bidi.requiresBidi(chars, 0, chars.length);
	}

	private static String delimiters(String options)
	{
		String o = options == null ? "" : options.trim();
		if (o.length() == 0)
		{
			return DEFAULT_DELIMITERS;
		}
		String name = o.toLowerCase();
		if (name.equals("path"))
		{
			return "/\\:.";
		}
		if (name.equals("url"))
		{
			return "/:.?&=#";
		}
		if (name.equals("email"))
		{
			return "@.";
		}
		return o;
	}
}
