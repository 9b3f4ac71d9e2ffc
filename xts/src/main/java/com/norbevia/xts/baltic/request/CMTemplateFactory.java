package com.norbevia.xts.baltic.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.AXTSCacheFactory;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.PathUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Factory provides CMTemplate object (XSL style sheet).
 */
public class CMTemplateFactory extends AXTSCacheFactory
{
    /**
     * Identifier of this class.
     */
    private static final String IDENTIFIER = "CMTemplateFactory";

    //////////////////////////////////////////////////////
    // Attribute names
    //////////////////////////////////////////////////////
    /**
     * Name of attribute which specifies xsl style sheet file
     */
    public static final String ATTR_KEY1 = "xslt";

    // end of Attribute names ---------------------------

    /**
     * Instance of this factory class
     */
    private static CMTemplateFactory m_factory = new CMTemplateFactory();

    /**
     * Cache size of CMTemplate object.
     */
    private int m_iCacheSize = 5;

    private String m_sTemplateRoot = null;

    
    ////////////////////////////////////////////////////////////
    //
    // local methods
    //
    ///////////////////////////////////////////////////////////

    /**
     * Get only instance of this class. This is singleton.
     * @return CMTemplateFactory only instance.
     */
    public static CMTemplateFactory getInstance()
    {
        // Created eagerly when the class loads, so every caller shares one cache.
        return m_factory;
    }

    ////////////////////////////////////////////////////////////
    //
    // implemented methods
    //
    ///////////////////////////////////////////////////////////

    /**
     * Return the maximum number of object instances.
     * @return maximum number of object instance	
     */
    protected int getCacheSize() throws XTSCacheException
    {
        // At most this many compiled stylesheets are held at once.
        return m_iCacheSize;
    }

    /**
     * Get classname to instantiate the specific object of CMTemplate, subclass of AXTSFastCacheObject.
     * @return classname subclass of XTSCacheObject
     */
    protected String getClassName(XTSEnvironment env, Map atts) throws XTSCacheException
    {
        // Must name CMTemplate exactly, including its package, since instances are created from
        // this name.
        return "com.norbevia.xts.baltic.request.CMTemplate";
    }

    /**
     * Generate a unique key to cache the object per XSL style sheet path.
     * @return case sensitive unique string as key
     */
    protected String generateHashKey(XTSEnvironment env, Map atts) throws XTSCacheException
    {
        // The key is the full built path, so two relative spellings that build the same path share
        // one entry. Keys are case-sensitive.
        final String xslt = (String)atts.get(ATTR_KEY1);
        try
        {
            return PathUtils.buildPath(xslt);
        }
        catch (IOException ie)
        {
            // The template root appears only in the error message. It is null if
            // preInitialize_Impl has not run.
            final String[] args = {IDENTIFIER, m_sTemplateRoot, xslt};
            throw new XTSCacheException("instruction.buildfullpathfailed", args, ie);
        }
    }

    protected void preInitialize_Impl() throws XTSCacheException
    {
        // Read once, before the factory initializes.
        m_sTemplateRoot = PropertiesManager.getInstance().getProperty("template.root");
    }

    protected void postInitialize_Impl() throws XTSCacheException
    {
    }

    protected void preTerminate_Impl() throws XTSCacheException
    {
    }

    protected void postTerminate_Impl() throws XTSCacheException
    {
    }

    /**
     * Get identification string for this factory.
     * It is used from the other objects to identifier the corresponding factory.
     * @return identification string for this factory.	
     */
    public String getIdentifier()
    {
        return IDENTIFIER;
    }

    /**
     * Indicate whether Object instantiation is supported by this factory object.
     * @return supported by this factory object.
     */
    public boolean isSupported(XTSEnvironment env, Map atts) throws XTSCacheException
    {
        //
        // Default to false.
        //
        return false;
    }
}
