package com.norbevia.xts.ext;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Converts a PP filter into a bus parameterValues array (see NameValuePairList.getXML).
 * <p>
 * The filter is written like a URL query string: entries separated by '&amp;', each
 * "name=value", names and values URL-encoded in UTF-8. An entry
 * <ul>
 * <li>"name=value" adds a simple value,</li>
 * <li>"name=" (empty value) adds a blank value (NBValue),</li>
 * <li>"name" (no '=') adds a null value (NullValue).</li>
 * </ul>
 * Entries with the same name become values of one parameter, in order. Empty entries and entries
 * with an empty name are skipped. For example "a=1&amp;a=2&amp;b" gives parameter "a" with the
 * values 1 and 2, and parameter "NULL_b".
 */
class PPFilterToParameter
{
	private PPFilterToParameter()
	{
	}

	/**
	 * @param filter the filter text; null or "" gives an empty array
	 * @return the parameterValues XML
	 */
	static String GetParametersFromFilter(String filter)
	{
		NameValuePairList list = new NameValuePairList();
		if (filter != null)
		{
			StringTokenizer st = new StringTokenizer(filter, "&");
			while (st.hasMoreTokens())
			{
				String entry = st.nextToken();
				int eq = entry.indexOf('=');
				String name = decode(eq == -1 ? entry : entry.substring(0, eq));
				if (name.length() == 0)
				{
					continue;
				}
				if (eq == -1)
				{
					list.add(name, new NullValue());
				}
				else if (eq == entry.length() - 1)
				{
					list.add(name, new NBValue());
				}
				else
				{
					list.add(name, new SimpleValue(decode(entry.substring(eq + 1))));
				}
			}
		}
		return list.getXML();
	}

	/**
	 * URL-decodes in UTF-8; text with a malformed escape is taken as it is.
	 */
	private static String decode(String s)
	{
		try
		{
			return URLEncoderDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return s;
		}
		catch (IllegalArgumentException e)
		{
			return s;
		}
	}

	/**
	 * An ordinary value: a simple parameter value item whose use and display text are the value.
	 */
	private static class SimpleValue extends Value
	{
		private final String m_value;

		SimpleValue(String value)
		{
			m_value = value;
		}

		public String getXML()
		{
			String encoded = XMLEncoder.XMLEncode(m_value);
			return "<item xsi:type=\"bus:simpleParmValueItem\"><use xsi:type=\"xsd:string\">" + encoded
				+ "</use><display xsi:type=\"xsd:string\">" + encoded + "</display></item>";
		}
	}
}
