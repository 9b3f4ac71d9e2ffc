/*
 * A parameter value with fixed XML; NameValuePairList stores it under the key NULL_ plus the name.
 */
package com.norbevia.xts.ext;

class NullValue extends Value
{
    protected NullValue()
    {
    }

    public String getXML()
    {
        return "<item xsi:type=\"bus:simpleParmValueItem\"><use xsi:type=\"xsd:string\">true</use></item>";
    }
}
