package com.norbevia.xts.ext;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Output protection: escapes a value for the place where a page will put it, using the encoders
 * of XTSExt. An encoding step is named by one of
 * <ul>
 * <li>"url" - URL encoding (a space becomes %20) with the given character encoding,</li>
 * <li>"html" - XTSExt.htmlencode,</li>
 * <li>"xml" - XTSExt.xmlencode,</li>
 * <li>"javascript" (or "js") - XTSExt.javascriptencode,</li>
 * <li>"none", "" or null - no change.</li>
 * </ul>
 * Names are not case-sensitive. An unknown name is refused: the result is "", so a value never
 * reaches the page unescaped by mistake.
 * <p>
 * protect(value, enc, type, context) escapes for <code>type</code> and then, when it names a
 * different step, for the enclosing <code>context</code>: for example a URL parameter inside an
 * HTML attribute is protect(v, "UTF-8", "url", "html").
 * <p>
 * cafaction(actionValueList, data) runs the steps of a list (separated by commas, semicolons or
 * white space) on the data, in order, with UTF-8 for "url": for example
 * cafaction("url,javascript", data).
 */
class Protect
{
	private static final String DEFAULT_ENCODING = "UTF-8";

	private Protect()
	{
	}

	static String protect(String value, String enc, String type, String context)
	{
		if (value == null)
		{
			return "";
		}
		if (enc == null || enc.length() == 0)
		{
			enc = DEFAULT_ENCODING;
		}
		String result = apply(type, value, enc);
		if (result != null && context != null && !context.trim().equalsIgnoreCase(type == null ? "" : type.trim()))
		{
			result = apply(context, result, enc);
		}
		return result == null ? "" : result;
	}

	static String cafaction(String actionValueList, String data)
	{
		if (data == null)
		{
			return "";
		}
		String result = data;
		if (actionValueList != null)
		{
			StringTokenizer st = new StringTokenizer(actionValueList, ",; \t\r\n");
			while (result != null && st.hasMoreTokens())
			{
				result = apply(st.nextToken(), result, DEFAULT_ENCODING);
			}
		}
		return result == null ? "" : result;
	}

	/**
	 * Runs one step; null for an unknown step or an unsupported character encoding.
	 */
	private static String apply(String step, String value, String enc)
	{
		String name = step == null ? "" : step.trim().toLowerCase();
		if (name.length() == 0 || name.equals("none"))
		{
			return value;
		}
		if (name.equals("url"))
		{
			try
			{
				return URLEncoderDecoder.encode(value, enc, false);
			}
			catch (UnsupportedEncodingException e)
			{
				return null;
			}
		}
		if (name.equals("html"))
		{
			return XTSExt.htmlencode(value);
		}
		if (name.equals("xml"))
		{
			return XTSExt.xmlencode(value);
		}
		if (name.equals("javascript") || name.equals("js"))
		{
			return XTSExt.javascriptencode(value);
		}
		return null;
	}
}
