package com.norbevia.xts.compiler.message;

import com.norbevia.xts.util.xmlutil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A representation of a string element in XTS message language.<br/>
 * Provides the runtime encapsulation of a string element.
 * The parameter names of a message are resolved to values using
 * this object at runtime.
 * This does not provide any specific implementation of the language!
 * </p>
 * . <b>Encode</b> The encode attribute used in the message file.<br/>
 * <b>ParamMap</b> The mapping of all the params that are used in this
 * string element.
 * 
 */
public class XTSString
{
  /**
   * Constructor.
   * 
   * @param id The unique id for this object.
   * @param encode The encoding needed for the string.
   *        Recognized values are url, html, javascript and xml.
   */
  public XTSString(String id, String encode)
  {
    m_id = id;
    // A null or empty encode means convert leaves text unchanged and toXMLString omits the
    // attribute.
    m_encode = encode;
    m_paramMap = new HashMap();
  }
  
  /**
   * Get the id of this string element.
   * 
   * @return The id for this XTSString
   */
  public String getId()
  {
    return m_id;
  }
  
  /**
   * Get the encoding for this string element.
   * 
   * @return A string representing the encoding for the string element.
   */
  public String getEncode()
  {
    return m_encode;
  }
  
  /**
   * Import a param for this string object.
   * 
   * @param name The name of the param.
   * @param value The value of the param.
   * @see XTSString#addParam(String,char[],int,int)
   */
  public void addParam(String name, String value)
  {
    // A repeated name replaces the earlier value.
    m_paramMap.put(name, value);
  }
  
  /**
   * Import a param for this string object.
   * 
   * @param name The name of the param.
   * @param value The value of the param.
   * @see XTSString#addParam(String,char[],int,int)
   */
  public void addParam(String name, char[] value)
  {
    // The array is copied, so later changes to it do not alter the stored value.
    m_paramMap.put(name, new String(value));
  }
  
  /**
   * Import a param for this string object.
   * 
   * @param name The name of the param.
   * @param value The value of the param.
   * @param offset The starting position of the value within the array.
   * @param length The number of characters of the value.
   */
  public void addParam(String name, char[] value, int offset, int length)
  {
    m_paramMap.put(name, new String(value, offset, length));
  }
  
  /**
   * Get a param value from the XTSString object.
   * 
   * @param name The name of the param.
   * @return The value of the param, or an empty string if not set.
   */
  public String getParam(String name)
  {
    // A param stored with a null value also reads as an empty string.
    Object parm = m_paramMap.get(name);
    if (parm != null)
    {
      return (String)parm;
    }
    else
    {
      return "";
    }
  }
  
  /**
   * Convert an XTSString to an XML string.
   * <p>
   * Prints out the XTSString object to a String in XML format.
   * All params in the XTSString object will be converted
   * to the corresponding XML param elements and values.
   * 
   * @return A string with the XTSString in its XML form.
   */
  public String toXMLString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(
      "<xts:string xmlns:xts=\"http://developer.norbevia.com/schemas/xts/\" ")
      .append("id=\"").append(escapeXML(m_id)).append("\"");
    if (m_encode != null && m_encode.length() > 0)
    {
      buf.append(" encode=\"").append(escapeXML(m_encode)).append("\"");
    }
    buf.append(">");
    // Params come out in HashMap order, not the order they were added, so nothing should rely on
    // their sequence.
    Iterator it = m_paramMap.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry ent = (Map.Entry)it.next();
      buf.append("<xts:param name=\"")
         .append(escapeXML((String)ent.getKey()))
         .append("\">");
      // The value is already XML: XTSStringSAXHandler escapes its text and keeps its markup.
      buf.append((String)ent.getValue());
      buf.append("</xts:param>");
    }
    buf.append("</xts:string>");
    return buf.toString();
  }
  
  /**
   * Escape the XML special characters in a text.
   * 
   * @param text The text to escape, may be null.
   * @return The escaped text, or null if the text is null.
   */
  private static String escapeXML(String text)
  {
    if (text == null)
    {
      return null;
    }
    StringBuffer out = new StringBuffer(text.length());
    xmlutil.xmlencode(text, out);
    return out.toString();
  }
  
  /** The id for this XTSString object. */
  private String m_id = null;
  /** The encoding for this XTSString object. */
  private String m_encode = null;
  /** A list of the params that are contained in this object. */
  private HashMap m_paramMap = null;
  
}
