package com.norbevia.xts.ext;

/**
*
* Abstract base class for values rendered as XML.
*
*/

abstract class Value
{
	/**
	 * Subclasses return their whole value as an XML string.
	 */
	public abstract String getXML();
}
