package com.norbevia.xts.compiler.logicsheet;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.compiler.XTSCompilerException;
import com.norbevia.xts.properties.PropertiesManager;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * Transformer class that will apply a set of logicsheets to 
 * XML or a string of XML.
 * 
 */

public class XTSLogicsheetTransfomer
{
    /** The key to the transformer factory */
    private static final String TRANSFORMERFACTORY = "logicsheetcache.transform";
    
    /** The default buffer size */
    private static final int BUFFER_SIZE = 4096;

    /** The class name of the transformer factory */
    private static String m_factory = null;
    
    /** Initializer */
	public static void initialize() throws XTSException
	{
        // Initialize down the chain.
        XTSLogicsheetCache.getInstance().initialize();
        // Names a class implementing SAXTransformerFactory. It is instantiated afresh on every
        // transform.
        String factory = 
            PropertiesManager.getInstance().getProperty(TRANSFORMERFACTORY);
        // When this check fails the cache is already initialized, and m_factory keeps any earlier
        // value.
        if(factory != null && factory.length() > 0){
        	// Pick up the factory used for the transformation... 
        	m_factory = factory;
        } else{
        	throw new XTSCompilerException("logicsheet.cacheinitfailed");
        }
	}
	
	/** Terminator */
	public static void terminate() throws XTSException
    {
		XTSLogicsheetCache.getInstance().terminate();
	}
	
    /** Re-Initializer */
    public static void reinitialize() throws XTSException
    {
        // The factory property is read again, so a changed class name takes effect here.
        terminate();
        initialize();
    }
	/**
     * Apply the set of logicsheets contained in the list to the
     * provide source. The result document is returned.
     * @param env The XTSEnvironment object
     * @param src The source XML document
     * @param lsFiles The list of Strings, denoting logicsheet files.
     * @param resolver The resolver object to be used by the transformers
     *
	 * @return Source The result XML Document
	 */
	public static Source applyLogicsheets(XTSEnvironment env, 
                                          Source src,
                                          List lsFiles, URIResolver resolver)
        throws XTSCompilerException, XTSCacheException
    {
        return _applyLogicsheets(env, src, lsFiles, resolver);
    }

	/**
     * Apply the set of logicsheets contained in the list to the
     * provide source. The result document is returned.
     * @param env The XTSEnvironment object
     * @param src The source XML document source
     * @param lsFiles The list of Strings, denoting logicsheet files.
     * @param resolver The resolver object to be used by the transformers
     *
	 * @return Source The result XML Document
	 */
	public static Source applyLogicsheets(XTSEnvironment env, InputSource src,
                                          List lsFiles, URIResolver resolver)
        throws XTSCompilerException, XTSCacheException
    {
        // A character stream takes precedence over a byte stream. An InputSource carrying only a
        // system id is refused, because the id is never read.
        Reader reader = src.getCharacterStream();
        if(reader != null){
            StreamSource source = new StreamSource(reader);
            return _applyLogicsheets(env, source, lsFiles, resolver);
        }
        InputStream stream = src.getByteStream();
        if(stream != null){
            StreamSource source = new StreamSource(stream);
            return _applyLogicsheets(env, source, lsFiles, resolver);
        }
        throw new XTSCompilerException("logicsheet.cacheinitfailed");
    }

	/**
     * Apply the set of logicsheets contained in the list to the
     * provide source. The result document is returned.
     * @param env The XTSEnvironment object
     * @param src The source XML document
     * @param lsFiles The list of Strings, denoting logicsheet files.
     * @param resolver The resolver object to be used by the transformers
     *
	 * @return Source The result XML Document
	 */
	private static Source _applyLogicsheets(final XTSEnvironment env,
                                            final Source src,
                                            final List lsFiles, 
                                            final URIResolver resolver)
        throws XTSCompilerException, XTSCacheException
    {
        if(src == null){
            throw new XTSCompilerException("message.invalidsource");
        }
        
        SAXTransformerFactory factory = null;
        try{
        	// A new factory is created per call, so the resolver set below affects this call only.
        	// The class needs a public no-argument constructor. A class that is not a
        	// SAXTransformerFactory fails with a ClassCastException, which is not converted here.
        	factory = 
        	(SAXTransformerFactory)Class.forName(m_factory).newInstance();
        	if(resolver != null){
        		// The factory's resolver serves xsl:include and xsl:import while a logicsheet is
        		// compiled. That happens only when the cache does not already hold its path. The
        		// transformer's resolver, set in the loop, serves document() at run time.
        		factory.setURIResolver(resolver);
        	}
        } catch(IllegalAccessException e){
        	throw new XTSCompilerException("logicsheet.cacheinitfailed");
        } catch(InstantiationException e){
        	throw new XTSCompilerException("logicsheet.cacheinitfailed");
        } catch(ClassNotFoundException e){
        	throw new XTSCompilerException("logicsheet.cacheinitfailed");
        }
        
        
        // One map is reused, and the path entry is overwritten on each pass.
        HashMap atts = new HashMap();
        // Setup the factory for the attributes
        atts.put(XTSLogicsheet.ATT_KEY_FACTORY, factory);
        // Transform the content
        StringWriter writer = new StringWriter(BUFFER_SIZE);
        StreamResult result = new StreamResult(writer);
        XSLTFilter curFilter = null;
        // lsFiles must hold at least one path, because curFilter is dereferenced after the loop.
        // The first path is applied first: for [a.xsl, b.xsl] the b filter gets the a filter as
        // parent, so a's output feeds b and b writes the result.
        for(int i=0; i < lsFiles.size(); i++){
            try{
        		String lsFile = (String)lsFiles.get(i);
        		atts.put(XTSLogicsheetCache.ATT_KEY_PATH, lsFile);
        		XTSLogicsheet logicsheet = (XTSLogicsheet)
        		XTSLogicsheetCache.getInstance().getObject(env, atts);
        		// Given a specific templates, generate a handler.
        		Templates template = logicsheet.getTemplate();
                // The Templates come shared from the cache. The handler is built per call.
                TransformerHandler handler = factory.newTransformerHandler(template);
                if(resolver != null){
                    // set the resolver.
                    handler.getTransformer().setURIResolver(resolver);
                }

                XSLTFilter filter = new XSLTFilter(handler);
                if(curFilter == null)
                    curFilter = filter;
                else{
                    // chain the transformers.
                    filter.setParent(curFilter);
                    curFilter = filter;
                }
        	} catch(TransformerConfigurationException e){
	           	// The error names the logicsheet path that failed.
	           	String[] args = {(String)lsFiles.get(i)};
	           	throw new XTSCacheException("message.transformfailed", args, e);
        	} catch(XTSException e){
        		String[] args = {(String)lsFiles.get(i)};
	           	throw new XTSCacheException("message.transformfailed", args, e);
        	}
        }
        try{
            // Do the transformation.
            curFilter.transform(src, result);
        } catch(TransformerException e){
            String[] param = new String[1];
            // A failure here cannot be tied to one stage, so the whole list is reported.
            param[0] = lsFiles.toString();
            throw new XTSCacheException("message.transformfailed", param, e);
        }
        // The whole output is buffered in memory, and BUFFER_SIZE is only the writer's starting
        // capacity. The returned source wraps a StringReader, so it can be read once.
        StringReader reader = new StringReader(writer.toString());
        return new StreamSource(reader);
	}
}
