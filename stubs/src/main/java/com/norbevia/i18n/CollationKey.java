// Stand-in for outside code: the vendor's i18n library (com.norbevia.i18n) is not served by any
// registry. This CollationKey hands on to ICU4J's; CCLConfig uses it as a TreeMap key, so it is
// Comparable.
package com.norbevia.i18n;

/** A text's collation key; keys from one Collator order as their texts collate. */
public class CollationKey implements Comparable<CollationKey>
{
	private final com.ibm.icu.text.CollationKey m_key;

	CollationKey(com.ibm.icu.text.CollationKey key)
	{
		m_key = key;
	}

	@Override
	public int compareTo(CollationKey other)
	{
		return m_key.compareTo(other.m_key);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof CollationKey && m_key.equals(((CollationKey)other).m_key);
	}

	@Override
	public int hashCode()
	{
		return m_key.hashCode();
	}
}
