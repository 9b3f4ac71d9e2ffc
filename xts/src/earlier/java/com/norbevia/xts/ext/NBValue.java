/*
 * Supplies a fixed XML item whose string use element is always true.
 */
package com.norbevia.xts.ext;

/**
 * NBValue
 * 
 *  
 */
class NBValue extends Value
{
	/**
	 * Protected, so only this package and subclasses can create instances.
	 */
	protected NBValue()
	{
	}
	public String getXML()
	{
    		return "<item xsi:type=\"bus:simpleParmValueItem\"><use xsi:type=\"xsd:string\">true</use></item>";
	}
}
