package com.norbevia.xts.ext;

/**
 * Escapes text for XML content and attribute values, with the rules of XTSExt.xmlencode.
 */
class XMLEncoder
{
	private XMLEncoder()
	{
	}

	/**
	 * @param s text to escape; null gives ""
	 * @return the text with &lt; &gt; &amp; &quot; &apos; escaped
	 */
	static String XMLEncode(String s)
	{
		return s == null ? "" : XTSExt.xmlencode(s);
	}
}
