package com.norbevia.xts.compiler.logicsheet;

import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XSLT Filter class which can facilitate multiple transformations.
 * It maintains the underlying TransformHandlers. Objects from this class can be
 * used to easily link multiple transforms together and delegate transform request
 * to the parent using SAX.
 * 
 * To define a XSLT filter that only uses one xslt, simply instantiate an instance
 * of the class with the XSLT in a TransfomHandler. To define a XSLT filter that
 * has multiple xslt's, the user of this XSLT filter can instantiate multiple filters,
 * link them together using a setParent() method and then invoke the transform method.
 * Note the child XSLT delegates parsing of the XML to its parent, which transforms it
 * into the child's handler. Please make sure that while chaining the transformations,
 * the parents remain intact, as this filter does make a change to the parent.
 * 
 */
public class XSLTFilter extends javax.xml.transform.Transformer {

    /** Lexical Handler property */
    private static final String LEXICALHANDLER_PROPERTY =
       "http://xml.org/sax/properties/lexical-handler";

    /** Namespace feature */
    private static final String NAMESPACE_FEATURE =
       "http://xml.org/sax/features/namespaces";

    /** Namespace Prefixes feature */
    private static final String NAMESPACE_PREFIXES_FEATURE =
      "http://xml.org/sax/features/namespace-prefixes";

    /** Delegate the transformation (parsing) to this parent */
    private XSLTFilter m_parent = null;
    /** The derived class for this instance of the filter */
    private TransformerHandler m_handler = null;

    /**
     * Constructor which takes the handler to operate on. The Parent of this
     * Filter is null, which implies that the filter parses the incoming XML
     * itself using SAX.
     */
    public XSLTFilter(TransformerHandler handler) {
        super();
        // transform() and every delegated method dereference the handler, so a missing one is
        // refused here rather than at first use.
        if(handler == null){
            throw new NullPointerException("Null handler!");
        }
        m_handler = handler;
    }

    /**
     * Set the parent for the filter.
     * Each instance of the filter will contain the parent it needs to delegate
     * the transform task to. This reference is set through this method.
     */
    public void setParent(XSLTFilter parent){
        // A filter's parent is the stage applied before it. Null makes this the first stage, which
        // parses the input itself. The chain must not loop back on itself, or transform() recurses
        // without end.
        m_parent = parent;
    }
    /**
     * Get the Parent of this Filter.
     */
    public XSLTFilter getParent(){
        return m_parent;
    }

    /**
     * Overridden transform method. If there is no parent to this Filter
     * then the input XML source is parsed here with a SAX parser, otherwise
     * the parent transforms the source into this filter's handler.
     */
    public void transform(Source xmlSource, Result outputTarget)
    throws TransformerException {
        try{
            // The result must be set before the first SAX event reaches the handler.
            m_handler.setResult(outputTarget); // set the target here.

            if(m_parent == null){ // no parent exists.
                // This is the first tranforms
                SAXParserFactory factory = SAXParserFactory.newInstance();
                try{
                    // With namespaces on and prefixes off, xmlns declarations arrive as prefix
                    // mappings rather than as attributes, which is what a TransformerHandler
                    // expects.
                    factory.setFeature(NAMESPACE_FEATURE, true);
                    factory.setFeature(NAMESPACE_PREFIXES_FEATURE, false);
                } catch(Exception e){
                    // Reached when the parser factory rejects either feature. Namespace awareness
                    // alone still turns namespace processing on.
                    factory.setNamespaceAware(true);
                }
                SAXParser saxParser = factory.newSAXParser();
                XMLReader reader = saxParser.getXMLReader();
                reader.setContentHandler(m_handler);
                // TransformerHandler is also a LexicalHandler, so comment, CDATA and DTD events
                // reach the stylesheet too. A reader without this property throws, and that
                // surfaces as a TransformerException.
                reader.setProperty(LEXICALHANDLER_PROPERTY, m_handler);
                // sourceToInputSource() returns null for Source types it cannot convert, such as a
                // DOMSource.
                InputSource inputSource = SAXSource.sourceToInputSource(xmlSource);
                reader.parse(inputSource);
            } else {
                // There is a parent which performs the transformation, that
                // parent will use the SAX handler provided here, this implies
                // that the parsing will happen the default way, that is using
                // SAX.
                m_parent.transform(xmlSource, new SAXResult(m_handler));
            }
        } catch(ParserConfigurationException e){
            // Only the message text is carried into the TransformerException.
            throw new TransformerException(e.getMessage());
        } catch(SAXException e){
            throw new TransformerException(e.getMessage());
        } catch(IOException e){
            throw new TransformerException(e.getMessage());
        }
    }
    //------------------------------------------------------------------------
    //
    // Rest of the methods are delegated to the actual transformer.
    //
    //------------------------------------------------------------------------
    public void setParameter(String name, Object value){
        // These calls reach this stage's transformer only. Parent stages keep their own parameters
        // and properties.
        m_handler.getTransformer().setParameter(name, value);
    }
    public Object getParameter(String name){
        return m_handler.getTransformer().getParameter(name);
    }
    public void clearParameters(){
        m_handler.getTransformer().clearParameters();
    }
    public void setURIResolver(URIResolver resolver){
        m_handler.getTransformer().setURIResolver(resolver);
    }
    public URIResolver getURIResolver(){
        return m_handler.getTransformer().getURIResolver();
    }
    public void setOutputProperties(Properties oformat)
    throws IllegalArgumentException {
        m_handler.getTransformer().setOutputProperties(oformat);
    }
    public Properties getOutputProperties(){
        return m_handler.getTransformer().getOutputProperties();
    }
    public void setOutputProperty(String name, String value)
    throws IllegalArgumentException {
        m_handler.getTransformer().setOutputProperty(name, value);
    }
    public String getOutputProperty(String name)
    throws IllegalArgumentException {
        return m_handler.getTransformer().getOutputProperty(name);
    }
    public void setErrorListener(ErrorListener listener)
    throws IllegalArgumentException {
        m_handler.getTransformer().setErrorListener(listener);
    }
    public ErrorListener getErrorListener(){
        return m_handler.getTransformer().getErrorListener();
    }
}
