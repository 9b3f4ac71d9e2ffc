package com.norbevia.xts.blockprocessor;

import com.norbevia.xts.properties.PropertiesManager;

/**
 * <code>XTSBlockProcessorGenerator</code> factory class for the block processor classes. 
 * The implementation of the block processors should be defined in the property file. 
 * 
 * 
 */
public class XTSBlockProcessorGenerator
{

	/**
	 * create block processor based on the implementation name. 
	 * @param processor the name of the implementation
     * @return the created block processor
	 * @throws XTSBlockProcessorException throws if failed to create block processor
	 */
	public static IXTSBlockProcessor createProcessor(String processor) throws XTSBlockProcessorException
	{
		//
		// get the block processor class name and instantiate it
		//
		String prop = "blockprocessor.class." + processor;
		// For example, processor "xml" looks up "blockprocessor.class.xml". An unset key yields
		// unknownimplementation.
		String blkProcessorClassName = PropertiesManager.getInstance().getProperty(prop);
		if (blkProcessorClassName == null)
		{
			String[] args = { processor };
			throw new XTSBlockProcessorException("blkprocessor.unknownimplementation", args);
		}

		try
		{
			// The class needs a public no-argument constructor. initialize receives the processor
			// name, which becomes the identifier. Exceptions thrown by initialize propagate
			// unchanged.
			IXTSBlockProcessor blkprocessor = (IXTSBlockProcessor)Class.forName(blkProcessorClassName).newInstance();	
			blkprocessor.initialize(processor);
			return blkprocessor;
		}
		catch (ClassNotFoundException e)
		{
			// These failures are wrapped without message arguments, so the message does not name
			// the processor.
			throw new XTSBlockProcessorException("blkprocessor.instantiationerror", e);
		}
		catch (IllegalAccessException e)
		{
			throw new XTSBlockProcessorException("blkprocessor.instantiationerror", e);
		}
		catch (InstantiationException e)
		{
			throw new XTSBlockProcessorException("blkprocessor.instantiationerror", e);
		}
		
	}

}
