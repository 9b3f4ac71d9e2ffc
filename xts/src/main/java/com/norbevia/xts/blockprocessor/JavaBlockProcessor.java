package com.norbevia.xts.blockprocessor;

import com.norbevia.xts.XTSEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;

import org.dom4j.Element;

/**
 * <code>JavaBlockProcessor</code> is a class to process ibmxts:java element.
 * 
 */
public final class JavaBlockProcessor implements IXTSBlockProcessor
{

	/**
	 * "param" child element name in ibmxts:java.
	 */
	static private final String PARAM = "param";

	/**
	 * "name" attribute name of a "param" element in ibmxts:java.
	 */
	static private final String PARAM_ATT_NAME = "name";
	
	/**
	 * valid "class" attribute value for 'name' in ibmxts:java.
	 */
	static private final String JAVA_CLASS = "class";
	
	/**
	 * valid "source" attribute value for 'name' in ibmxts:java.
	 */
	static private final String JAVA_SOURCE = "source";
	
	/**
	 * identifier.
	 */
	private String m_sIdentifier = null;

	/**
	 * Java class for the ibmxts:java , it should implement IXTSJavaBlock.
	 */
	private Class m_class = null;

	/**
	 * the flag of whether it can be cached or not.
	 */
	private boolean m_cacheable = false;

	/**
	 * if the ibmxts:java is cacheable, this will be used.
	 */
	private IXTSJavaBlock m_obj = null;

    /**
     * the function block Java Source.
     */
    private String m_source = null;

	/**
	 * Constructor.
	 */
	public JavaBlockProcessor()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void initialize(String identifier) throws XTSBlockProcessorException
	{
		m_sIdentifier = identifier;
		m_class = null;
		m_cacheable = false;
		m_obj = null;
        m_source = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void compile(XTSEnvironment env, Element block, URIResolver uriResolver, String blkId) throws XTSBlockProcessorException
	{
		//
		// get all "param" to build the mapping.
		//
		List paramList = block.elements(PARAM);
		// A block with no "param" child is rejected; the message arguments are the block id and
		// the missing element name.
		if ((paramList == null) || (paramList.size() == 0))
		{
			String[] args = { blkId, PARAM };
			throw new XTSBlockProcessorException("blkprocessor.missingparam", args);
		}

        String javaClass = null;
        String javaSource = null;
		for (int i = 0; i < paramList.size(); i++)
		{
			Element paramEle = (Element) paramList.get(i);
			// Params with other names are ignored. If a name repeats, the last one wins, and an
			// empty last one clears an earlier value.
			if (JAVA_CLASS.equals(paramEle.attributeValue(PARAM_ATT_NAME)) ) 
			{				
				javaClass = paramEle.getTextTrim();
				// Whitespace-only text counts as absent, so the checks below treat it as if the
				// param were not given.
				if (javaClass.length() == 0) 
				{
				    javaClass = null;
				}
			} 
			else if (JAVA_SOURCE.equals(paramEle.attributeValue(PARAM_ATT_NAME)))  
			{
                // Only trimmed, not normalized: a line break ends a "//" comment in the source.
                javaSource = paramEle.getText().trim();
                if (javaSource.length() == 0) 
                {
                    javaSource = null;
                }
			}
            
		}
		
		// Exactly one of "class" and "source" must be given; both or neither fails compilation.
		if (javaClass != null && javaSource != null) 
		{
            String[] args = { blkId, JAVA_CLASS, JAVA_SOURCE };
            throw new XTSBlockProcessorException("blkprocessor.conflictparams", args);
		}
		else if (javaClass == null && javaSource == null) 
		{
	        String[] args = { blkId, JAVA_CLASS };
	        throw new XTSBlockProcessorException("blkprocessor.missingparam", args);
		}

        if (javaSource != null)
        {
            //
            // the source is kept, compiled with the JDK's compiler and its class loaded.
            //
            m_source = javaSource;
            m_class = compileSource(blkId, javaSource);
        }
		else 
		{
			try
			{
				// The class must have a public no-argument constructor and implement
				// IXTSJavaBlock, or the instantiation below fails and is reported as a compile
				// error.
				m_class = Class.forName(javaClass);
			}
			catch (ClassNotFoundException e)
			{
				String[] args = { blkId, e.getMessage() };
				throw new XTSBlockProcessorException("blkprocessor.compileerror", args, e);

			}
		}

		try
		{
			// A probe instance decides caching. A cacheable instance is kept and initialized once
			// for all later process calls; otherwise it is dropped and process creates a fresh one
			// per call.
			m_obj = (IXTSJavaBlock) m_class.newInstance();
			if (m_obj.isCacheable() == true)
			{
				m_cacheable = true;
				m_obj.initialize(blkId);
			}
			else
			{
				m_cacheable = false;
				m_obj = null;
			}
		}
		catch (Exception e)
		{
			String[] args = { blkId, e.getMessage() };
			throw new XTSBlockProcessorException("blkprocessor.compileerror", args, e);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public void process(XTSEnvironment env, Source source, Result result, boolean output, String blkId) throws XTSBlockProcessorException
	{
		//
		// if the java class supports cached, we just need using it otherwise create a new instance and execute.
		// A new instance stays local to this call, as requests run the same compiled block at once.
		//
		IXTSJavaBlock obj = m_obj;
		if (m_cacheable == true)
		{
			// A cacheable block whose instance is gone cannot run until it is compiled again.
			if (obj == null)
			{
				String[] args = { blkId };
				throw new XTSBlockProcessorException("blkprocessor.uncompiled", args);
			}
		}
		else
		{
			try
			{
				// Non-cacheable blocks get a new, freshly initialized instance for every call, so
				// no state carries over between calls.
				obj = (IXTSJavaBlock) m_class.newInstance();
				obj.initialize(blkId);
			}
			catch (Exception e)
			{
				String[] args = { blkId, e.getMessage() };
				throw new XTSBlockProcessorException("blkprocessor.compileerror", args, e);
			}
		}

		try
		{
			// Only XTSBlockProcessorException is wrapped with the block id; runtime exceptions
			// from execute pass through unchanged.
			obj.execute(source, result);
		}
		catch (XTSBlockProcessorException e)
		{
			String[] args = { blkId, e.getMessage() };
			throw new XTSBlockProcessorException("blkprocessor.processerror", args, e);
		}


		// Per-call instances are terminated after a successful execute; a cached instance lives
		// until terminate().
		if (m_cacheable == false)
		{
			obj.terminate();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void terminate() throws XTSBlockProcessorException
	{
		// The cached instance, if any, is terminated before the fields are cleared.
		if (m_obj != null)
		{
			m_obj.terminate();
		}
		m_sIdentifier = null;
		m_class = null;
		m_cacheable = false;
		m_obj = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getIdentifier()
	{
		return m_sIdentifier;
	}

	/**
	 * Compiles the Java source of a block into a folder of its own and loads the class that it
	 * declares: the first "class" name, in the source's "package" if it has one.
	 */
	private Class compileSource(String blkId, String javaSource) throws XTSBlockProcessorException
	{
		Matcher pkg = Pattern.compile("\\bpackage\\s+([\\w.]+)\\s*;").matcher(javaSource);
		Matcher cls = Pattern.compile("\\bclass\\s+(\\w+)").matcher(javaSource);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		try
		{
			if (cls.find())
			{
				File dir = Files.createTempDirectory("xtsjava").toFile();
				File file = new File(dir, cls.group(1) + ".java");
				Files.write(file.toPath(), javaSource.getBytes("UTF-8"));
				// The engine's own classes are on the class path, wherever they were loaded from.
				String classPath = System.getProperty("java.class.path") + File.pathSeparator
					+ new File(IXTSJavaBlock.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
				if (compiler.run(null, err, err, "-encoding", "UTF-8", "-cp", classPath, "-d", dir.getPath(), file.getPath()) == 0)
				{
					URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, IXTSJavaBlock.class.getClassLoader());
					return loader.loadClass((pkg.find() ? pkg.group(1) + "." : "") + cls.group(1));
				}
			}
		}
		catch (Exception e)
		{
			String[] args = { blkId, e.getMessage() };
			throw new XTSBlockProcessorException("blkprocessor.compileerror", args, e);
		}
		String[] args = { blkId, err.toString() };
		throw new XTSBlockProcessorException("blkprocessor.compileerror", args);
	}

    /**
     * {@inheritDoc}
     */
    public String getSource()
    {
        return m_source;
    }

}
