package com.norbevia.xts.ext;

import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

/**
 * A random GUID: 128 random bits laid out as a version 4 UUID, written in upper case
 * (for example "3F2504E0-4F89-41D3-9A0C-0305E82C3301").
 */
public class RandomGUID
{
	private static final SecureRandom s_secureRandom = new SecureRandom();
	private static final Random s_random = new Random();

	private final String m_value;

	/**
	 * @param secure true to draw the bits from a SecureRandom, false from a plain Random
	 */
	public RandomGUID(boolean secure)
	{
		byte[] bytes = new byte[16];
		if (secure)
		{
			s_secureRandom.nextBytes(bytes);
		}
		else
		{
			s_random.nextBytes(bytes);
		}
		// version 4 (random) and the IETF variant
		bytes[6] = (byte)((bytes[6] & 0x0f) | 0x40);
		bytes[8] = (byte)((bytes[8] & 0x3f) | 0x80);
		long msb = 0;
		long lsb = 0;
		for (int i = 0; i < 8; i++)
		{
			msb = (msb << 8) | (bytes[i] & 0xff);
			lsb = (lsb << 8) | (bytes[i + 8] & 0xff);
		}
		m_value = new UUID(msb, lsb).toString().toUpperCase();
	}

	public String toString()
	{
		return m_value;
	}
}
