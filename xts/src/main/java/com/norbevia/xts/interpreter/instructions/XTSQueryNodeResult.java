/*
 * Serializes a list of dom4j nodes into one XML string when constructed, then hands it out as a
 * new reader on each getResult call or as UTF-8 bytes in writeCopyTo; release drops the string, so
 * both belong before it.
 */
package com.norbevia.xts.interpreter.instructions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;

import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * This class implements <code>IXTSInstructionResult</code>
*/
public final class XTSQueryNodeResult implements IXTSInstructionResult 
{
  private String m_result = null;

  public XTSQueryNodeResult(List nodeList) throws XTSInstructionException 
  {
    StringBuffer resultBuf = new StringBuffer();
    for (int k = 0; k < nodeList.size(); k++)
    {
      Node node = (Node) nodeList.get(k);
      
      // skip namespace
      if (node instanceof Namespace) {
    	  continue;
      }      
      // Only the clone is detached, so the caller's document keeps its nodes; the copies' XML is
      // joined with no separator, e.g. elements a and b give <a/><b/>.
      Node nodeele = (Node) node.clone();
      nodeele.detach();
      resultBuf.append(nodeele.asXML());    	
    }
    m_result = resultBuf.toString();    	
  }

  public XTSSource getResult() 
  {
    return new XTSSource(new StringReader(m_result));
  }

  public void release() throws XTSInstructionException 
  {
    m_result = null;
  }
  
  public void writeCopyTo(OutputStream out) throws XTSInstructionException
  {
    try
    {
      out.write(m_result.getBytes("UTF-8"));
    }
    catch (IOException e)
    {
      String[] args = {this.getClass().getName()};
      throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);
    }
  }
}
