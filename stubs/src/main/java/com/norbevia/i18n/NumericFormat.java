// Stand-in for outside code: the vendor's i18n library (com.norbevia.i18n) is not served by any
// registry. This NumericFormat hands on to ICU4J's NumberFormat/DecimalFormat; used by ext
// NumberFormatter. Patterns ICU refuses (ICU is stricter than the JDK, e.g. digits after the
// fraction's quoted text) fall back to java.text.DecimalFormat with the locale's symbols.
package com.norbevia.i18n;

import java.util.Locale;

import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;

/**
 * A locale's number format of one kind: 9 number, 10 integer, 11 currency, 12 percent,
 * 13 scientific.
 */
public class NumericFormat
{
	private static final int KIND_NUMBER = 9;
	private static final int KIND_INTEGER = 10;
	private static final int KIND_CURRENCY = 11;
	private static final int KIND_PERCENT = 12;
	private static final int KIND_SCIENTIFIC = 13;

	private final NumberFormat m_format;
	private final Locale m_locale;
	private java.text.DecimalFormat m_jdkFormat;

	public NumericFormat(int kind, Locale locale)
	{
		int style;
		switch (kind)
		{
			case KIND_NUMBER:
				style = NumberFormat.NUMBERSTYLE;
				break;
			case KIND_INTEGER:
				style = NumberFormat.INTEGERSTYLE;
				break;
			case KIND_CURRENCY:
				style = NumberFormat.CURRENCYSTYLE;
				break;
			case KIND_PERCENT:
				style = NumberFormat.PERCENTSTYLE;
				break;
			case KIND_SCIENTIFIC:
				style = NumberFormat.SCIENTIFICSTYLE;
				break;
			default:
				throw new IllegalArgumentException("Unknown numeric format kind: " + kind);
		}
		m_format = NumberFormat.getInstance(locale, style);
		m_locale = locale;
	}

	/** Replaces the layout with a decimal pattern; the locale's symbols stay. */
	public void applyPattern(String pattern)
	{
		if (!(m_format instanceof DecimalFormat))
			throw new IllegalStateException("This numeric format takes no pattern");
		try
		{
			((DecimalFormat)m_format).applyPattern(pattern);
			m_jdkFormat = null;
		}
		catch (IllegalArgumentException e)
		{
			m_jdkFormat = new java.text.DecimalFormat(pattern, java.text.DecimalFormatSymbols.getInstance(m_locale));
		}
	}

	public String format(long value)
	{
		if (m_jdkFormat != null)
			return m_jdkFormat.format(value);
		return m_format.format(value);
	}

	public String format(double value)
	{
		if (m_jdkFormat != null)
			return m_jdkFormat.format(value);
		return m_format.format(value);
	}
}
