// Stand-in for outside code: the vendor's i18n library (com.norbevia.i18n) is not served by any
// registry. This Collator hands on to ICU4J's; used by baltic/configuration/CCLConfig to sort
// display names.
package com.norbevia.i18n;

import java.util.Locale;

/** Locale-sensitive string comparison through collation keys. */
public class Collator
{
	private final com.ibm.icu.text.Collator m_collator;

	public Collator(Locale locale)
	{
		m_collator = com.ibm.icu.text.Collator.getInstance(locale);
	}

	/** The key of a text; a null text throws NullPointerException. */
	public CollationKey getCollationKey(String text)
	{
		if (text == null)
			throw new NullPointerException("text");
		return new CollationKey(m_collator.getCollationKey(text));
	}
}
