package com.norbevia.xts.ext;

/** This class represents a null parameter value.
 * 
 *  Note that the parameter name is prefixed with
 *  the string "NULL_" when added to a NameValuePairList
 * 
 */
class NullValue extends Value
{
    protected NullValue(){}

    /** Generate an XML representation for this parameter value
     * 
     */
    public String getXML()
    {
        // Null is signalled by an item holding only use=true, with no value element.
        return "<item xsi:type=\"bus:simpleParmValueItem\"><use xsi:type=\"xsd:string\">true</use></item>";
    }

}
