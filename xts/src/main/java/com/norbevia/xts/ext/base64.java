package com.norbevia.xts.ext;

import java.util.Base64;

/**
 * Base64 encoding in two modes: 0 is standard Base64 (RFC 4648 section 4, padded, no line
 * breaks); 1 is "web64", the URL and file name safe alphabet (RFC 4648 section 5, '-' and '_'
 * instead of '+' and '/') without '=' padding, so the text can go into a URL unescaped.
 * Errors are unchecked (IllegalArgumentException).
 */
public class base64
{
	public static final int MODE_BASE64 = 0;
	public static final int MODE_WEB64 = 1;

	private base64()
	{
	}

	/**
	 * Encode bytes.
	 * @param mode 0 for Base64, 1 for web64
	 * @param data bytes to encode
	 * @return the encoded text
	 */
	public static String encode(int mode, byte[] data)
	{
		switch (mode)
		{
			case MODE_BASE64: return Base64.getEncoder().encodeToString(data);
			case MODE_WEB64: return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
			default: throw new IllegalArgumentException("unknown base64 mode " + mode);
		}
	}

	/**
	 * Decode text. White space (such as line breaks from a text node) is ignored; web64 text is
	 * accepted with or without padding.
	 * @param mode 0 for Base64, 1 for web64
	 * @param s text to decode
	 * @return the decoded bytes
	 * @throws IllegalArgumentException for text that is not valid in the mode's alphabet
	 */
	public static byte[] decode(int mode, String s)
	{
		String text = s.replaceAll("\\s+", "");
		switch (mode)
		{
			case MODE_BASE64: return Base64.getDecoder().decode(text);
			case MODE_WEB64: return Base64.getUrlDecoder().decode(text);
			default: throw new IllegalArgumentException("unknown base64 mode " + mode);
		}
	}
}
