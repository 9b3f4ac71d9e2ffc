package com.norbevia.xts.configinfo;

import com.norbevia.xts.XTSException;

/**
 * The Configuration Info Cache has its own exception class.
 */

public class XTSConfigInfoException extends XTSException
{
    /**
     * Constructor with key.
     *
     * @param key Key for the exception message in the resource bundle.
     */
    public XTSConfigInfoException(String key)
    {
        // Every constructor only forwards to XTSException. This class adds no state, so it differs
        // from other XTS exceptions only by type.
        super(key);
    }

    /**
     * Constructor with key and message arguments.
     *
     * @param key Key for the exception message in the resource bundle.
     * @param args Arguments to use when creating the message.
     */
    public XTSConfigInfoException(String key, Object[] args)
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
    public XTSConfigInfoException(String key, Throwable exception)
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
    public XTSConfigInfoException(String key, Object[] args, Throwable exception)
    {
        super(key, args, exception);
    }
}
