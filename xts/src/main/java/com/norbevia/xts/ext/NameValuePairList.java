/*
 * Collects named parameter values and renders them as one SOAP-encoded parameterValues array. add
 * groups values into a list for each key and records the order in which keys first appear. getXML
 * then writes one item per key in that order, with each value's own XML inside that key's
 * bus:value array.
 */
package com.norbevia.xts.ext;

import java.util.ArrayList;
import java.util.Hashtable;

/** NameValuePairList -
 *  One place to store everything. Convert values to XML parmValues
 */
class NameValuePairList
{
    /**
     * Maps each key to an ArrayList of its values. m_keyOrder holds each key once, in first-add
     * order, because Hashtable iteration does not follow insertion order.
     */
    Hashtable m_table = new Hashtable();
    ArrayList m_keyOrder = new ArrayList();
    protected NameValuePairList()
    {
    }

    public void add(String name, Value value)
    {
        // add it to lookup table
        String key;
        // NullValue and NBValue entries get a prefixed key. For example, add("x", aNullValue)
        // lands under NULL_x, apart from plain values under x, and that prefixed key is the name
        // written into the XML.
        if( value instanceof NullValue )
            key = "NULL_" + name;
        else if( value instanceof NBValue )
            key = "NB_" + name;
        else
            key = name;
        // A repeated name appends to the existing list instead of replacing it. Two adds of "x"
        // give one item holding two values.
        if ( false == m_table.containsKey(key) )
        {
            m_keyOrder.add(key);
        }
        ArrayList list = (ArrayList)m_table.get(key);
        if ( null == list )
            list = new ArrayList();
        list.add(value);
        m_table.put(key, list);
    }

    public String getXML()
    {
        StringBuffer buf = new StringBuffer();
        // begin document
        buf.append("<parameterValues xmlns:bus=");
        buf.append("\"http://developer.norbevia.com/schemas/bibus/3/\"");
        buf.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
        buf.append(" xmlns:xsi=");
        buf.append("\"http://www.w3.org/2001/XMLSchema-instance\"");
        buf.append(" xmlns:xts=");
        buf.append("\"http://developer.norbevia.com/schemas/xts/\"");
        buf.append(" xmlns:SOAP-ENC=");
        buf.append("\"http://schemas.xmlsoap.org/soap/encoding/\"");
        buf.append(" xmlns:SOAP-ENV=");
        buf.append("\"http://schemas.xmlsoap.org/soap/envelope/\"");
        buf.append(" SOAP-ENC:arrayType=\"bus:parameterValue[]\"");
        buf.append(" xsi:type=\"SOAP-ENC:Array\">");

        // values
        for ( int i=0; i < m_keyOrder.size(); i++ )
        {
            // The key is XML-encoded because names come from callers. Each value's getXML output
            // is appended as is.
            String key = (String)m_keyOrder.get(i);
            ArrayList values = (ArrayList)m_table.get(key);
            // add always stores at least one value for a key before recording it, so each recorded
            // key yields an item.
            if ( values.size() > 0 )
            {
                buf.append("<item>"); // open parameterValue
                // name
                buf.append("<bus:name xsi:type=\"xsd:string\">")
                   .append(XMLEncoder.XMLEncode(key))
                   .append("</bus:name>");
                // value
                buf.append("<bus:value ");
                buf.append("SOAP-ENC:arrayType=");
                buf.append("\"bus:parmValueItem[]\"");
                buf.append(" xsi:type=\"SOAP-ENC:Array\">");
                for ( int j=0; j < values.size(); j++ )
                {
                    buf.append( ((Value)values.get(j)).getXML() );
                }
                buf.append("</bus:value>"); // close value
                buf.append("</item>"); // close parameterValue
            }
        }
        buf.append("</parameterValues>");
        return buf.toString();
    }
}
