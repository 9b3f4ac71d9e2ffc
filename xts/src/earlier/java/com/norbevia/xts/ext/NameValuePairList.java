package com.norbevia.xts.ext;

import java.util.ArrayList;
import java.util.Hashtable;

/** This class encapsulates a list of parameter name/value pairs.
  * Note that a given parameter can be repeated in the list.
  *
  */
class NameValuePairList
{
    /**
     * m_table maps each key to an ArrayList of Value objects; m_keyOrder keeps first-insertion
     * order, because Hashtable iteration order is unspecified.
     */
    Hashtable m_table = new Hashtable();
    ArrayList m_keyOrder = new ArrayList();

    protected NameValuePairList(){}
    
    /** Add a parameter name/value pair
     * 
     *  If the parameter name has already been added, the value is added to the list of values
     *  associated with that parameter name
     * 
     *  If the value is a NullValue or NBValue then parameter name will be prefixed
     */
    public void add(String name, Value value)    
    {
        String key ;

        // A prefixed key keeps NULL and NB values for "x" apart from plain values for "x". Each
        // group is written as its own item, named "NULL_x", "NB_x" or "x".
        if (value instanceof NullValue)
        {
            key = "NULL_" + name;
        }
        else if (value instanceof NBValue)
        {
            key = "NB_" + name;
        }
        else
        {
            key = name;
        }

        // A key is recorded only on its first add, so a repeated name appears once, and its values
        // stay together in add order.
        if(!m_table.containsKey(key))
        {
            m_keyOrder.add(key);
        }

        ArrayList list = (ArrayList)m_table.get(key);
        if (list == null)
        {
            list = new ArrayList();
        }
        list.add(value);
        // The put stores a newly created list; for an existing list it re-stores the same
        // reference.
        m_table.put(key, list);
    }
    
    
    
    /** Generate an XML representation for this name/value pair list
     *  (bus:parameterValues)
     */
    public String getXML()
    {
        StringBuffer  buf = new StringBuffer();

        buf.append("<parameterValues " +
          "xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
          "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " + 
          "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + 
          "xmlns:xts=\"http://developer.norbevia.com/schemas/xts/\" " + 
          "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " + 
          "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " + 
          "SOAP-ENC:arrayType=\"bus:parameterValue[]\" xsi:type=\"SOAP-ENC:Array\">");

        for(int i=0; i<m_keyOrder.size(); i++)
        {
            String key = (String)m_keyOrder.get(i);
            ArrayList values = (ArrayList)m_table.get(key);

            // The item is skipped when a key has no values. Lists filled through add always hold
            // at least one.
            if(values.size() > 0)
            {
                buf.append("<item>");
    
                // parameter name
                buf.append("<bus:name xsi:type=\"xsd:string\">");
                // The prefixed key, not the caller's name, is what gets written as bus:name.
                buf.append(XMLEncoder.XMLEncode(key));
                buf.append("</bus:name>");
    
                // bus:value
                buf.append("<bus:value SOAP-ENC:arrayType=\"bus:parmValueItem[]\" xsi:type=\"SOAP-ENC:Array\">");
                for(int j=0; j<values.size(); j++)
                {
                    Value value = (Value)values.get(j);
                    buf.append(value.getXML());
                }
                buf.append("</bus:value>");                
                    
                buf.append("</item>");                
        
            }
        }

        buf.append("</parameterValues>");
        return buf.toString();
    }

}
