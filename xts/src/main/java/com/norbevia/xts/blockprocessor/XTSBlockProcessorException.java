package com.norbevia.xts.blockprocessor;

import com.norbevia.xts.XTSException;

/**
 * <code>XTSBlockProcessorException</code> is the exception for block processor.
 *
 */
public class XTSBlockProcessorException extends XTSException
{

	/**
	 * Constructor for XTSBlockProcessorException.
	 * 
	 * @param key
	 *            Message key
	 */
	public XTSBlockProcessorException(String key)
	{
		super(key);
	}
	
	/**
	 * Constructor for XTSBlockProcessorException. 
	 * @param key Message key
	 * @param args Arguments list.
	 */	
	public XTSBlockProcessorException(String key, Object[] args)
	{
		// args are the values placed into the message for key; the processors in this package pass
		// the block id first.
		super(key, args);
	}
	
	/**
	 * Constructor for XTSBlockProcessorException. 
	 * @param key key Message key
	 * @param exception Encapsulated exception
	 */
	public XTSBlockProcessorException(String key, Throwable exception)
	{
		super(key, exception);
	}
	
	/**
	 * Constructor for XTSBlockProcessorException.
	 * @param key Message key
	 * @param args Arguments list
	 * @param exception Encapsulated exception 
	 */
	public XTSBlockProcessorException(String key, Object[] args, Throwable exception)
	{
		// The cause is kept so the original failure stays visible beside the keyed message.
		super(key, args, exception);
	}

}
