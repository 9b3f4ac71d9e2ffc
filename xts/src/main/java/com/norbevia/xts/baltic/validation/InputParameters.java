/*
 * Adapts a list of dom4j parameter elements to the validator's parameter iterator, turning each
 * element into a name plus a single value. The constructor inspects the first element to pick one
 * shape for the whole list: either a name attribute, or name and value child elements. next walks
 * the list by index and wraps the chosen value element in Parameter, so values the validator
 * writes back through setValues land in the source document. iterator rewinds the walk to the
 * start.
 */
package com.norbevia.xts.baltic.validation;

import com.norbevia.validator.api.IParameter;
import com.norbevia.validator.api.IParameterUpdater;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;

import java.util.List;

import org.dom4j.Element;

/**
 * Gathers input parameters for the validator to evaluate.
 */
public class InputParameters implements IParameterUpdater
{
    /**
     * Holds one name and a value array taken from the element's text; keeping the element lets
     * setValues write back into the document.
     */
    private class Parameter implements IParameter
    {
        private String m_name = null;
        private String [] m_values = null;
        private Element m_node = null;
        
        public Parameter( String name, Element elem )
        {
            m_name = name;
            // The array starts with a single slot; when no element is given that slot stays null.
            m_values = new String[1];
            
            if( elem != null )
            {
                m_values[0] = elem.getText();
                
                m_node = elem;
            }
        }
        
        public String name()
        {
            return m_name;
        }
        
        public String [] values()
        {
            return m_values;
        }
        
        public void setValues( String[] values )
        {
            m_values = values;
            
            if( m_node != null )
            {
                // Only values[0] is written into the element; any further values stay in this
                // object alone.
                m_node.setText( m_values[0] );
            }
        }
    }
    
    private List   m_paramNodeList = null;
    /**
     * Stays -1 only under the private constructor; the public one starts at 0.
     */
    private int    m_index = -1;
    private int    m_listSize  = 0;
    private boolean m_useAttr = false;
    
    private static final String NAME = "name";
    private static final String VALUE = "value";
    
    private InputParameters()
    {   
    }
    
    public InputParameters( List paramNodeList )
    {
        m_paramNodeList = paramNodeList;
            
        m_index = 0;
            
        if( m_paramNodeList != null )
        {
            m_listSize = paramNodeList.size();
        }

        if( m_listSize > 0 )
        {
            // Either elements or attributes, but not both are used;
            // the first entry decides which form applies to the whole list.
            Element curVar = (Element)m_paramNodeList.get( m_index );

            // For example <param name="a"><value>1</value></param> sets attribute mode, while
            // <param><name>a</name><value>1</value></param> leaves element mode.
            if( curVar.attribute( NAME ) != null )
            {
                m_useAttr  = true;
            }
        }
    }
    
    public boolean hasNext()
    {
        if( m_index < m_listSize )
        {
            return true;
        }
        
        return false;
    }
    
    public IParameter next()
    {
        if( m_listSize > 0 && m_index < m_listSize )
        {
            Element curVar = (Element)m_paramNodeList.get( m_index );
        
            // The index advances before the entry is examined, so a malformed entry is passed over
            // on the next call rather than returned again.
            ++m_index;
       
            if( curVar != null )
            {
                String sName = null;
                
                if( m_useAttr )
                {
                    sName = curVar.attributeValue( NAME );
                }
                else
                {
                    Element nameEle = curVar.element( NAME );
                    
                    if( nameEle != null )
                    {
                        sName = nameEle.getText();
                    }
                }
                
                if( sName != null )
                {
                    Element valueEle = curVar.element( VALUE );

                    if( valueEle != null )
                    {
                        return new Parameter( sName, valueEle );
                    }
                    else if( m_useAttr )
                    {
                        // In attribute mode without a value child the element itself supplies the
                        // value, e.g. <param name="a">1</param> yields name a with value 1.
                        return new Parameter( sName, curVar );
                    }
                }            
            }
        }
        
        // Reached for an exhausted list, a null entry, a missing name or, in element mode, a
        // missing value child; the caller receives null.
        IXTSLogger traceLogger = null;
        if (XTSTraceLoggerManager.getInstance().isEnabled[0][0])
        {
            traceLogger  = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
            if (traceLogger != null)
            {
                traceLogger.log(null,
                               8,
                               "XTS Error:  Error with input parameter list",
                               null,
                               null);
            }
        }

        return null;
    }
   
    public void iterator()
    {
        // Rewinds to the first entry; the mode chosen at construction is kept.
        m_index = 0;
    }
}
