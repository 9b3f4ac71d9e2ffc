// Stand-in for outside code: the vendor's configuration API (com.norbevia.cclcfgapi) is not served
// by any registry. Thrown by ICCLConfiguration when a setting cannot be read.
package com.norbevia.cclcfgapi;

/** A configuration value or list could not be read. */
public class CCLConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CCLConfigurationException(String message)
	{
		super(message);
	}

	public CCLConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
