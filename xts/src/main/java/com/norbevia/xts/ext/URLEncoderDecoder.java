package com.norbevia.xts.ext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding and decoding with a named character encoding, after the rules of
 * java.net.URLEncoder and java.net.URLDecoder.
 */
public class URLEncoderDecoder
{
	private URLEncoderDecoder()
	{
	}

	/**
	 * URL encode a string.
	 * @param s string to encode
	 * @param enc character encoding, for example "UTF-8"
	 * @param form true for form encoding (a space becomes '+'); false gives "%20" for a space
	 * @return the encoded string
	 */
	public static String encode(String s, String enc, boolean form) throws UnsupportedEncodingException
	{
		String encoded = URLEncoder.encode(s, enc);
		// URLEncoder always writes '+' for a space, and a literal '+' is already "%2B", so every
		// '+' left in the result stands for a space.
		if (!form && encoded.indexOf('+') != -1)
		{
			encoded = encoded.replace("+", "%20");
		}
		return encoded;
	}

	/**
	 * URL encode a string and write the result to a writer.
	 * @param s string to encode
	 * @param enc character encoding
	 * @param form true for form encoding
	 * @param out writer that receives the encoded text
	 */
	public static void encode(String s, String enc, boolean form, Writer out) throws IOException
	{
		out.write(encode(s, enc, form));
	}

	/**
	 * URL decode a string. Both '+' and "%20" give a space.
	 * @param s string to decode
	 * @param enc character encoding
	 * @return the decoded string
	 * @throws IllegalArgumentException for a malformed escape sequence
	 */
	public static String decode(String s, String enc) throws UnsupportedEncodingException
	{
		return URLDecoder.decode(s, enc);
	}
}
