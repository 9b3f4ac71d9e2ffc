package com.norbevia.xts.configuration;

import com.norbevia.xts.XTSException;

/**
 * Exception Class for handling any errors that may occur when accessing
 * configuration information.
 */

public class XTSConfigurationException extends XTSException
{
    /**
     * Constructor with key.
     *
     * @param key Key for the exception message in the resource bundle.
     */
    public XTSConfigurationException(String key)
    {
        // Every constructor only forwards to XTSException. This class adds no state, so callers
        // tell configuration errors apart from other XTS errors by type alone.
        super(key);
    }

    /**
     * Constructor with key and message arguments.
     *
     * @param key Key for the exception message in the resource bundle.
     * @param args Arguments to use when creating the message.
     */
    public XTSConfigurationException(String key, Object[] args)
    {
        // The args array is passed through unchanged together with the key.
        super(key, args);
    }

    /**
     * Constructor with key and nested exception.
     *
     * @param key Key for the exception message in the resource bundle.
     * @param exception Nested exception to save within the new exception.
     */
    public XTSConfigurationException(String key, Throwable exception)
    {
        super(key, exception);
    }

    /**
     * Constructor with key , message arguments and nested exception.
     *
     * @param key Key for the exception message in the resource bundle.
     * @param args Arguments to use when creating the message.
     * @param exception Nested exception to save within the new exception.
     */
    public XTSConfigurationException(String key, Object[] args, Throwable exception)
    {
        super(key, args, exception);
    }
}
