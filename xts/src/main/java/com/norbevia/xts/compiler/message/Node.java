package com.norbevia.xts.compiler.message;

/**
 * 
 *         Helper class to store a node
 *         </p>
 * 
 *         <b>NodeType </b>One of the text or param node identifiers
 *         used by <code>XTSMessage</code>.
 */
class Node
{
  /**
   * Constructor.
   * 
   * @param type The node type identifier.
   * @param value The node value.
   */
  public Node(int type, String value)
  {
    // The value is kept as given, including null.
    m_type = type;
    m_value = value;
  }
  
  /**
   * Constructor.<br/>
   * <b>Note:  </b>This will copy all values in result.
   * 
   * @param type The node type identifier.
   * @param text The value as an array of characters.
   */
  public Node(int type, char[] text)
  {
    m_type = type;
    // The String constructor copies the array, so later changes to the caller's array do not alter
    // this node.
    m_value = new String(text);
  }
  
  /**
   * Constructor.
   * 
   * @param type The node type identifier.
   * @param text The value as an array of characters.
   * @param offset The starting position in the array.
   * @param count The number of characters from the text.
   */
  public Node(int type, char[] text, int offset, int count)
  {
    m_type = type;
    // Only count characters starting at offset are copied; a range outside the array throws
    // IndexOutOfBoundsException.
    m_value = new String(text, offset, count);
  }
  
  /**
   * Get the node type
   * 
   * @return The node type identifier.
   */
  public int getType()
  {
    return m_type;
  }
  
  /**
   * Get the value of the node.
   * 
   * @return The value of the node.
   */
  public String getValue()
  {
    return m_value;
  }
  
  /** "The node type." */
  private int m_type;
  /** "The node value." */
  private String m_value;
}
