package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.AXTSInstructionFactory;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.LocaleUtils;

import java.util.Map;

/**
 * This class is the factory for constructing and caching
 * transformer instructions used by the interpreter.
 */
public final class XTSTransformFactory extends AXTSInstructionFactory
{
    
	// Constants
	private static final String PROPERTY_PREFIX = "transform.class.";
	/**
	 * A missing property gives a cache size of 0. An unparsable value falls back to the superclass
	 * default.
	 */
	private static final String CACHE_SIZE_PROPERTY_NAME = "transform.cache.size";

	// Attributes
	private static XTSTransformFactory m_factory = new XTSTransformFactory();
	
	/**
	 * Return the property prefix.
	 * 
	 * @return the property prefix
	 */
	protected String getPropertyPrefix()
	{
		return PROPERTY_PREFIX;
	}
	
	/**
	 * Compose the hash key based on the instruction attributes.
	 * 
	 * @param env   The environment
	 * @param instAtts the instruction's attributes
	 * @param instParams the instruction's parameters
	 * @return the composed key
	 * @throws XTSInstructionException if the mandatory attributes are not defined
	 */
	protected String generateHashKey(XTSEnvironment env, Map instAtts, Map instParams) throws XTSInstructionException
	{
		// Compose the key based on the locale, the instruction name,
		// its 'systemId' and 'src' parameters and the message base locales,
		// message bases and logicsheets.
		StringBuilder hashKey = new StringBuilder();
						
		// instAtts must be non-null here. A missing name is rejected, but a missing systemId is
		// not checked.
		String nameParam = (String)instAtts.get("name");
		String systemIdParam = UXTSInstructionUtils.getParameter(XTSConstants.ATT_VL_SYSTEMID, instParams);

		// Check if the obligatory attributes are specified.
		if (nameParam == null)
		{
			String[] args = {"name"};
			throw new XTSInstructionException("instruction.transform.missingattribute", args);
		}

		// Generate the hash key using the instruction attributes.
        hashKey.append(LocaleUtils.toJavaString(env.getLocale())).append('\0').append(nameParam).append('\0').append(systemIdParam)
            .append('\0').append(UXTSInstructionUtils.getParameter(XTSConstants.ATT_VL_SRC, instParams));
		
		// Parts are separated by control characters, and a null systemId or src appends "null".
		// For example, the locale string followed by name "xsl", systemId "a.xsl" and no src
		// gives these four parts, each pair separated by a NUL character.
		// The array order counts, so the same logicsheets in a different order give a different
		// key.
		String[] messageBaseLocales = (String[])instParams.get(XTSConstants.PARAM_VL_MESSAGEBASELOCALE);
		if(messageBaseLocales != null)
		{
			for (int i=0; i < messageBaseLocales.length; i++)
			{
                hashKey.append('\1').append(messageBaseLocales[i]);
			}				
		}
		
		String[] messageBases = (String[])instParams.get(XTSConstants.PARAM_VL_MESSAGEBASE);
		if(messageBases != null)
		{
			for (int i=0; i < messageBases.length; i++)
			{
                hashKey.append('\2').append(messageBases[i]);
			}				
		}
		
        String[] logicSheets = (String[])instParams.get(XTSConstants.PARAM_VL_LOGICSHEET);
		if(logicSheets != null)	
        {
			for (int i=0; i < logicSheets.length; i++)
			{
                hashKey.append('\3').append(logicSheets[i]);
			}				
		}		
		return hashKey.toString();
	}
	
	/**
	 * Get the unique instance of the factory
	 * @return the factory
	 */
	public static XTSTransformFactory getInstance()
    {
		// A single shared instance, created when the class loads.
		return m_factory;
	}
	
	/**
	 * Return the size of the cache.
	 * 
	 * @return the size of the instructions cache.
	 */
	protected int getCacheSize()
	{
		// Used as-is when the property is absent.
		int cacheSize = 0;
		String sCacheSize = PropertiesManager.getInstance().getProperty(CACHE_SIZE_PROPERTY_NAME);
		if (sCacheSize != null)
		{
			try 
			{
				cacheSize = Integer.parseInt(sCacheSize);
			}
			catch(NumberFormatException e)
			{
				cacheSize = super.getCacheSize();
				
				// The trace is written only when this logging channel is enabled; the fallback
				// happens either way.
				if (XTSTraceLoggerManager.getInstance().isEnabled[3][0])
				{
					StringBuffer msg = new StringBuffer();
					msg.append("Default cache size used for node operation factory...\n"); 
					msg.append("  Reason: ").append(e.getMessage()).append("\n"); 
					IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
					if(logger != null)
                    {
						logger.log(null, 8, msg.toString(), null, null);
                    }
				}
			}
		}
		return cacheSize;
	}
}
