package com.norbevia.xts.compiler.message;

import com.norbevia.xts.ext.XTSExt;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A representation of a message element in XTS message language.<br/>
 * Provides the runtime encapsulation of a message element.
 * </p>
 * This does not provide any specific implementation of the language!
 * <p>
 * <b>StringNode</b> The message id that will be used in the StringTag.<br/>
 * <b>NodeList</b> The list of nodes that make up this message.
 * 
 */
public class XTSMessage
{
  /**
   * Constructor.
   * 
   * @param id The unique ID of the message.
   */
  public XTSMessage(String id)
  {
    m_id = id;
    // Nodes are kept in the order they are added, and toString and convert replay them in that
    // order, so text and params interleave exactly as added.
    m_list = new ArrayList();
  }
  
  /**
   * Get the message ID for this message element.
   * 
   * @return The ID of the message element.
   */
  public String getId()
  {
    return m_id;
  }
  
  /**
   * Add a text element into this Message as a Node.
   * 
   * @param text The text element to be added to the message element.
   * @see XTSMessage#addText(char[],int,int)
   */
  public void addText(String text)
  {
    m_list.add(new Node(TEXT_NODE, text));
  }
  
  /**
   * Add a text element into this Message as a Node.
   * 
   * @param text The text element to be added to the message element.
   * @see XTSMessage#addText(char[],int,int)
   */
  public void addText(char[] text)
  {
    m_list.add(new Node(TEXT_NODE, text));
  }
  
  /**
   * Add a text element into this Message as a Node.
   * 
   * @param text The text element to be added.
   * @param offset The starting position within the text.
   * @param count The number of characters from the text.
   */
  public void addText(char[] text, int offset, int count)
  {
    m_list.add(new Node(TEXT_NODE, text, offset, count));
  }
  
  /**
   * Add a parameter element into this Message as a Node.
   * 
   * @param name The name of the parameter.
   */
  public void addParam(String name)
  {
    m_list.add(new Node(PARAM_NODE, name));
  }
  
  /**
   * Add a parameter element into this Message as a Node.
   * 
   * @param name The name of the parameter.
   * @see XTSMessage#addParam(char[],int,int)
   */
  public void addParam(char[] name)
  {
    m_list.add(new Node(PARAM_NODE, name));
  }
  
  /**
   * Add a parameter element into this Message as a Node.
   * 
   * @param name The name of the parameter.
   * @param offset The starting position within the text.
   * @param count The number of characters from the name.
   */
  public void addParam(char[] name, int offset, int count)
  {
    m_list.add(new Node(PARAM_NODE, name, offset, count));
  }
  
  /**
   * The string value of the XTSMessage.<br/>
   * This will display the message id along with the XTS message nodes.
   * The params are denoted with '{}'.
   * 
   * @return The <code>String</code> representation of this object.
   */
  public String toString()
  {
    Node n;
    StringBuffer buf = new StringBuffer();
    
    buf.append(m_id);
    buf.append(": ");
    for (int i = 0; i < m_list.size(); i++)
    {
      n = (Node)m_list.get(i);
      // Any node that is not text is shown as a param in braces. Example: id "greet" with text
      // "Hello " and param "user" gives "greet: Hello {user}".
      if (n.getType() == TEXT_NODE)
      {
        buf.append(n.getValue());
      }
      else
      {
        buf.append("{").append(n.getValue()).append("}");
      }
    }
    return buf.toString();
  }
  
  /**
   * Convert XTSMessage to a string value using an XTSString.<br/>
   * This will display the content of the XTSMessage with all parameter
   * values replaced.
   * 
   * @param str The XTSString object containing the string and parameters.
   * @return The resultant string.
   * @exception IOException Thrown if there is an IO error. 
   */
  public String convert(XTSString str) throws IOException
  {
    Node n;
    String encoding;
    String value;
    StringBuffer buf = new StringBuffer();
    
    for (int i = 0; i < m_list.size(); i++)
    {
      n = (Node)m_list.get(i);
      if (n.getType() == TEXT_NODE)
      {
        value = n.getValue();
        // The encoding applies only to text nodes; param values further down are appended as
        // getParam returns them.
        encoding = str.getEncode();
        // If no encoding was specified then just write out the string
        // as-is.
        if (encoding == null || encoding.length() <= 0)
        {
          buf.append(value);
        }
        else if (encoding.equals("url"))
        {
          buf.append(XTSExt.urlencode(value));
        }
        else if (encoding.equals("html"))
        {
          buf.append(XTSExt.htmlencode(value));
        }
        else if (encoding.equals("javascript"))
        {
          buf.append(XTSExt.javascriptencode(value));
        }
        else if (encoding.equals("xml"))
        {
          buf.append(XTSExt.xmlencode(value));
        }
        else
        {
          buf.append(value);
        }
      }
      else
      {
        // An unset param yields an empty string from getParam, so it drops out of the output
        // instead of failing.
        buf.append(str.getParam(n.getValue()));
      }
    }
    return buf.toString();
  }
  
  /** The node id for this message. */
  private String m_id = null;
  /** The node list for this message. */
  private ArrayList m_list = null;
  /** Identifies a text node */
  private static final int TEXT_NODE = 0;
  /** Identifies the param node */
  private static final int PARAM_NODE = 1;
}
