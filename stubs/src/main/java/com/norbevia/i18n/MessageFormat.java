// Stand-in for outside code: the vendor's i18n library (com.norbevia.i18n) is not served by any
// registry. This MessageFormat is ICU4J's, under the vendor name; used by messages/MessagesManager
// (new MessageFormat(""), setLocale, applyPattern, format(Object[])).
package com.norbevia.i18n;

/**
 * ICU's message format: "{0}" arguments, and a doubled apostrophe for a literal one.
 */
public class MessageFormat extends com.ibm.icu.text.MessageFormat
{
	private static final long serialVersionUID = 1L;

	public MessageFormat(String pattern)
	{
		super(pattern);
	}
}
