package com.norbevia.xts.baltic.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.cache.AXTSFastCacheObject;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.resource.XTSResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.XMLFilter;

/**
 * This class transforms output XML data using the XSL-t file
 */
public class CMTemplate extends AXTSFastCacheObject
{
    /**
     * Identifier of this class.
     */
    private static final String IDENTIFIER = "CMTemplate";

    /**
     * Property naming the transformer factory class
     */
    static private final String PROPERTY_TRANSFORMER = "request.class.CM.transform";

    //////////////////////////////////////////////////////
    // Attribute names
    //////////////////////////////////////////////////////
    /**
     * Name of attribute which specifies xsl style sheet file
     */
    public static final String ATT_NM_XSLT = "xslt";

    /**
      *    Name of attribute which is a URI resolver
     */
    public static final String ATT_NM_URLRESOLVER = "urlResolver";

    private String m_sTransformerFactoryClassName = null;
    private String m_sXSLT = null;
    private Templates m_oTemplate = null;

    private XMLFilter m_oXMLFilter = null ;
    private SAXTransformerFactory m_oSAXTransformerFactory = null;
    
    private URIResolver m_oURIResolver = null;
    private String m_sTemplateRoot = null;
    
    /**
     * Return identification of this class
     */
    public String getIdentifier()
    {
        return IDENTIFIER;
    }

    /**
     * Compiles the stylesheet named by the "xslt" attribute once, keeping both the Templates and a
     * SAX filter built from it. Load and compile failures are rethrown as XTSCacheException.
     */
    protected void initialize_Impl(XTSEnvironment env, Map atts) throws XTSCacheException
    {
        // The template root is read only to fill in error messages.
        m_sTemplateRoot = PropertiesManager.getInstance().getProperty("template.root");
        m_oURIResolver  = (URIResolver)atts.get(ATT_NM_URLRESOLVER);
        m_sTransformerFactoryClassName = PropertiesManager.getInstance().getProperty(PROPERTY_TRANSFORMER);
        m_sXSLT = (String)atts.get(ATT_NM_XSLT);

        try
        {
            // The configured class must extend SAXTransformerFactory, or the cast below throws
            // ClassCastException, which is not caught here.
            final TransformerFactory factory = (TransformerFactory) Class.forName(m_sTransformerFactoryClassName).newInstance();
            
            if (m_oURIResolver != null)
            {
                // Set before newTemplates so that includes and imports met while compiling resolve
                // through it.
                factory.setURIResolver(m_oURIResolver);
            }
            
            // Built the same way as CMTemplateFactory's cache key, so the cached entry and the
            // file loaded agree.
            final String xslt = PathUtils.buildPath(m_sXSLT);
            
            InputStream is = null;
            try
            {
                is = XTSResourceManager.getInstance().getResource(xslt);              
            }
            catch (XTSException xe)
            {
                String[] args1 = {IDENTIFIER, m_sTemplateRoot, m_sXSLT};
                throw new XTSCacheException("instruction.buildfullpathfailed", args1, xe);
            }
            if ( is == null)
            {
                String[] args1 = {IDENTIFIER, m_sTemplateRoot, m_sXSLT};
                throw new XTSCacheException("instruction.buildfullpathfailed", args1);
            }
            
            StreamSource xsltsrc = new StreamSource (is);
            // Without a system ID, a stream source has no base, and relative includes in the
            // stylesheet cannot be resolved.
            xsltsrc.setSystemId(xslt);
            
            try
            {
                m_oTemplate = factory.newTemplates(xsltsrc);
            }
            finally
            {
                try
                {
                    is.close();
                }
                catch (IOException ignore)
                {
                }
            }
            
            SAXTransformerFactory saxTransformFactory = (SAXTransformerFactory) factory;
            // One filter is built here; the factory is kept so that getXMLFilter can give each
            // caller a filter of its own.
            m_oXMLFilter  = saxTransformFactory.newXMLFilter(m_oTemplate);
            m_oSAXTransformerFactory = saxTransformFactory;
            
        }
        catch (IOException ie)
        {
            String[] args1 = {IDENTIFIER, m_sTemplateRoot, m_sXSLT};
            throw new XTSCacheException("instruction.buildfullpathfailed", args1, ie);
        }
        catch (TransformerException te)
        {
            final String[] args1 = {IDENTIFIER, m_sXSLT};
            throw new XTSCacheException("transformer.compileerror", args1, te);
        }
        catch (IllegalAccessException iae)
        {
            final String[] args1 = {IDENTIFIER, m_sXSLT};
            throw new XTSCacheException("transformer.compileerror", args1, iae);
        }
        catch (InstantiationException ise)
        {
            final String[] args1 = {IDENTIFIER, m_sXSLT};
            throw new XTSCacheException("transformer.compileerror", args1, ise);
        }
        catch (ClassNotFoundException cnfe)
        {
            final String[] args1 = {IDENTIFIER, m_sXSLT};
            throw new XTSCacheException("transformer.compileerror", args1, cnfe);
        }
    }

    /**
     * Transform XML data using the cached xsl style sheet file.
     */
    public void execute(XTSEnvironment env, Source source, Result result, String encoding, String mediaType) throws XTSCacheException
    {
        if (m_oTemplate != null)
        {
            try
            {
                // A new Transformer per call, because JAXP Transformers are not thread-safe and
                // keep their output properties. The compiled Templates can be shared.
                Transformer transformer = m_oTemplate.newTransformer();
                
                // A null encoding or media type keeps whatever the stylesheet's xsl:output
                // declares.
                if (encoding != null)
                {
                    transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
                }
                
                if (mediaType != null)
                {
                    transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, mediaType);
                }
                
                // The resolver used by document() at transform time belongs to the Transformer,
                // separate from the factory's, so it is set again here.
                if (m_oURIResolver != null)
                { 
                    transformer.setURIResolver(m_oURIResolver);
                }
                
                transformer.transform (source, result);
            }
            catch (TransformerConfigurationException tce)
            {
                final String[] args1 = {IDENTIFIER, m_sXSLT};
                throw new XTSCacheException("transformer.processerror", args1, tce);
            }
            catch (TransformerException te)
            {
                final String[] args1 = {IDENTIFIER, m_sXSLT};
                throw new XTSCacheException("transformer.processerror", args1, te);
            }
        }
        else
        {
            // The template is null only when initialization did not complete.
            final String[] args1 = {m_sXSLT};
            throw new XTSCacheException("instruction.request.cmtemplatefailed", args1);
        }
    }
    
    
    /**
     * Return XMLFilter, which determines the XSLT.  The XMLFilter can 
     * then be used in conjuction with SAX to transform the XML without 
     * writing to an intermediate buffer.
     */
    public org.xml.sax.XMLFilter getXMLFilter() throws XTSCacheException
    {
        // Null until initialization has succeeded.
        if (m_oXMLFilter == null)
        {
            return null;
        }
        // A filter keeps the parent and handlers that its caller sets, and this template is
        // shared by all requests, so each call gets a new filter built from the shared Templates.
        try
        {
            synchronized (m_oSAXTransformerFactory)
            {
                return m_oSAXTransformerFactory.newXMLFilter(m_oTemplate);
            }
        }
        catch (TransformerConfigurationException tce)
        {
            final String[] args1 = {IDENTIFIER, m_sXSLT};
            throw new XTSCacheException("transformer.processerror", args1, tce);
        }
    }
    
    /**
     * Return XSLT file.  The XSLT can 
     * then be used in conjuction with SAX to transform the XML without 
     * writing to an intermediate buffer.
     */
    public Templates getTemplate() 
    {
        return m_oTemplate;
    }
}
