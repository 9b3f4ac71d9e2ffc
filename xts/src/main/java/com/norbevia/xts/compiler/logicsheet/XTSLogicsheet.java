package com.norbevia.xts.compiler.logicsheet;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.cache.AXTSFastCacheObject;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.resource.XTSResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * This is the object that represents the top level XSL logicsheet
 * for a specified base class.
 * 
 */
public class XTSLogicsheet extends AXTSFastCacheObject
{
	/** This is the identifier for the logicsheet object in the cache */
	private static final String IDENTIFIER = "XTSLogicsheet";

    /** Key name for accessing the transformer factory from the attributies passed in */
    public static final String ATT_KEY_FACTORY = "factory";

	/** The template from the logicsheet parsing */
	private Templates m_template = null;


	/**
     * Returns the identifier for the object
     *
     * @return the identifier for the object
     */
    public String getIdentifier() { return IDENTIFIER; }
    
    /**
     * Initializes the object. This consists of reading the logicsheet and parsing it.
     *
     * @param env The Environment object.
     *
     * @param atts The configuration attributes. 
     *
     * @throws XTSCacheException if the logisheet cannot be read, or exception parsing
     * was thrown.
     */
    protected void initialize_Impl(XTSEnvironment env, Map atts)
        throws XTSCacheException
    {
    	// Compile the logicsheet using the factory
    	SAXTransformerFactory factory = 
    		(SAXTransformerFactory)atts.get(ATT_KEY_FACTORY);
    	// This is the same value XTSLogicsheetCache uses as the cache key. The factory takes no
    	// part in that key.
    	String path = (String) atts.get(XTSLogicsheetCache.ATT_KEY_PATH);
    	// Without a factory nothing can be compiled, so initialization fails.
    	if(factory != null)
    		compile(env, factory, path);
    	else{
    		throw new XTSCacheException("logicsheet.cacheinitfailed");
    	}
    }
    
    /**
     * Compiles the logicsheet and initializes it.
     * @param env The environment object.
     * @param factory The transformer factory which, in its decision, will bring
     * in appropriate runtimes.
     * @param path The path to the logicsheet to be used.
     */
    private void compile(XTSEnvironment env, 
                         SAXTransformerFactory factory, 
                         String path)
        throws XTSCacheException
    {
    	InputStream logicsheetStream = null;
        try{
        	// A missing or unreadable resource is reported with its path.
        	logicsheetStream =
                XTSResourceManager.getInstance().getResource(path);
        } catch(XTSException e){
            String[] args = {path};
            throw new XTSCacheException("logicsheet.compilefailed", args, e);
        }
        try{
        	StreamSource xsltsrc = new StreamSource(logicsheetStream);
            // The system id lets relative xsl:include and xsl:import hrefs resolve against the
            // logicsheet's path, and names the file in error messages.
            xsltsrc.setSystemId(path);
            // Parse the file to get the template.
            m_template = factory.newTemplates(xsltsrc);
        } catch(TransformerConfigurationException e){
            String[] args = {path};
            throw new XTSCacheException("logicsheet.compilefailed", args, e);
        } finally{
            if(logicsheetStream != null){
                try{ logicsheetStream.close(); } catch(IOException e){ }
            }
        }
    }
    
    /**
     * Returns the Templates for this object.
     * This template is compiled using the factory.
     * @return the templates for this object.
     */
    public Templates getTemplate()
    	{ return m_template; }
}
