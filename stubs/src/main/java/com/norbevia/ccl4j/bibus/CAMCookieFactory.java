// Stand-in for outside code: the CAM passport cookie of com.norbevia.ccl4j, which no Maven
// registry serves. Used by ext CCLCAMUtils.
package com.norbevia.ccl4j.bibus;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Parses cam_passport cookie values.
 */
public class CAMCookieFactory
{
	private CAMCookieFactory()
	{
	}

	/**
	 * @param cookie the cookie value: surrounding white space and double quotes are dropped and
	 * the rest is URL-decoded (UTF-8)
	 * @throws IllegalArgumentException for a null or empty cookie, or a malformed escape
	 */
	public static CAMCookie createCAMCookie(String cookie)
	{
		String value = cookie == null ? "" : cookie.trim();
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
		{
			value = value.substring(1, value.length() - 1);
		}
		value = URLDecoder.decode(value, StandardCharsets.UTF_8).trim();
		if (value.length() == 0)
		{
			throw new IllegalArgumentException("empty CAM cookie");
		}
		return new CAMCookie(value);
	}
}
