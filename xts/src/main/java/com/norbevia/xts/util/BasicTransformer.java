package com.norbevia.xts.util;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.resource.XTSResourceManager;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/****************
* This is a simple XSLT transformer using the JDK JAXP APIs which loads the
* stylesheet in the construcot of the transformer, then caches it and can
* repeatedly be used to transform XML data.
****************/
public final class BasicTransformer implements URIResolver
{
    /**
     * The factory class is loaded by name, so it must be on the classpath at run time. If it is
     * missing or cannot be created, the constructor fails with a TransformerException wrapping the
     * cause.
     */
    private static final String XSLT_CLASS_NAME =
                                     "jd.xml.xslt.trax.TransformerFactoryImpl";
    /**
     * Base that relative hrefs are joined to in resolve(). Every constructor that completes leaves
     * it non-null, and "." is the default.
     */
    private String              m_sResolverBase = null;  // only for run time use
    private Templates           m_oCachedTemplate = null;

    ///////////////
    // Constructor which takes in a stylesheet only and defaults the
    // base resolver.
    ///////////////
    public BasicTransformer(Source stylesheetSource) throws TransformerException
    {
        try
        {
            // create a new transformer
            TransformerFactory factory = (TransformerFactory) Class.forName( XSLT_CLASS_NAME ).newInstance();

            // set the resolver for the imported stylesheets
            factory.setURIResolver( this );

            // set the resolver base
            m_sResolverBase = ".";

            // The resolver and its base are set before this call so that xsl:import and
            // xsl:include in the stylesheet are read through resolve(). The compiled Templates is
            // then reused for every transform.
            m_oCachedTemplate = factory.newTemplates(stylesheetSource);
        }
        catch( Exception e )
        {
            throw new TransformerException(e);
        }

    }

    ///////////////
    // Constructor which takes in a stylesheet and a resolver base. If the
    // base is null, it defaults to "."
    ///////////////
    public BasicTransformer(Source stylesheetSource, String resolverBase) throws TransformerException
    {
        try
        {
            // create a new transformer
            TransformerFactory factory = (TransformerFactory) Class.forName( XSLT_CLASS_NAME ).newInstance();

            // set the resolver for the imported stylesheets
            factory.setURIResolver( this );

            // set the resolver base
            if (resolverBase == null)
            {
                m_sResolverBase = ".";
            }
            else
            {
                m_sResolverBase = resolverBase;
            }

            m_oCachedTemplate = factory.newTemplates(stylesheetSource);
        }
        catch( Exception e )
        {
            throw new TransformerException(e);
        }
    }


    //////////
    // This transforms the source XML to the result XML using the
    // stylesheet already specified in the constructor.
    //////////
    public void transform(Source source, Result result) throws TransformerException
    {
        // Reports a missing template with the same message key as any other transform failure.
        if (m_oCachedTemplate == null)
	    {
	        throw new TransformerException(new XTSException("util.transfomfailed"));
	    }

        // A new Transformer is made on each call because JAXP Transformer instances are not
        // thread-safe. The shared Templates is thread-safe.
        try
        {
            Transformer transformer = null;
            // lets get a transformer
            transformer = m_oCachedTemplate.newTransformer();

            // need to reset the resolver on each new transformer
            transformer.setURIResolver(this);
            transformer.transform(source, result);
        }
        catch (TransformerConfigurationException tce1)
        {
            // Whatever the cause, callers see only the "util.transfomfailed" key. The underlying
            // exception is not attached.
            throw new TransformerException(new XTSException("util.transfomfailed"));
        }
        catch (TransformerException tce2)
        {
            throw new TransformerException(new XTSException("util.transfomfailed"));
        }

    }

    //////////
    // This is the implementation of the URIResolver to find files. It will
    // search the directory structure only if no : appears in the href. If a
    // colon is found, it is taken as an absolute path.
    //////////
    public Source resolve(String href, String base) throws TransformerException
    {
        try
        {
            // A colon anywhere in the href, as in "file:/a.xsl" or "C:\a.xsl", makes it a system
            // id opened directly. Anything else is looked up through the resource manager,
            // relative to m_sResolverBase. The base argument given by the processor is not used.
            if ( !( href.indexOf( ':' ) == -1 ) )
            {
                return ( new StreamSource( href ) );
            }
            else
            {
                String name = PathUtils.buildPath(m_sResolverBase, href);
                InputStream is = null;
                try
                {
                    is = XTSResourceManager.getInstance().getResource(name);
                }
                catch (XTSException e)
                {
                    String args[] = new String[2];
                    args[0] = " "; args[1] = href;
                	throw new TransformerException(new XTSException("reader.nonexistantfile",args));
                }

                // A null stream and an XTSException produce the same error and name the href as
                // given, not the built path.
                if(is==null)
                	{String args[] = new String[2];
                     args[0] = " "; args[1] = href;
                	throw new TransformerException(new XTSException("reader.nonexistantfile",args));}

                // The stream is not closed here. The processor that reads the returned source
                // consumes it, with the built name as its system id.
                return  new StreamSource(is, name);
            }
        }
        catch (IOException ioe)
        {
            String args[] = new String[2];
            args[0] = href; args[1] = m_sResolverBase;

            throw new TransformerException(new XTSException("util.resolverfailed", args));

        }
    }
}
