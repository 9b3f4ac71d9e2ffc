package com.norbevia.xts.request;

import com.norbevia.xts.XTSException;

/**
 * This exception is used for <code>XTSHttpServletRequestGenerator</code>.
 */
public class XTSHttpServletRequestException extends XTSException {

    /**
     * Construct a <code>XTSHttpServletRequestException</code> using the given
     * resource bundle key.
     * 
     * @param message
     *            Resource bundle key
     */
    public XTSHttpServletRequestException(String message) {
        // The message is a resource bundle key, not display text.
        super(message);
    }

    /**
     * Construct a <code>XTSHttpServletRequestException</code> using the given
     * resource bundle key and replacement values.
     * 
     * @param message
     *            Resource bundle key
     * @param params
     *            Array of replacement values
     */
    public XTSHttpServletRequestException(String message, Object[] params) {
        // createHandler passes the handler type or class name as the single replacement value for
        // the key.
        super(message, params);
    }

    /**
     * Construct a <code>XTSHttpServletRequestException</code> using the given
     * resource bundle key and wrapping the given throwable.
     * 
     * @param message
     *            Resource bundle key
     * @param cause
     *            Throwable to be wrapped
     */
    public XTSHttpServletRequestException(String message, Throwable cause) {
        // The wrapped throwable stays reachable as the cause, so the lower-level failure is kept.
        super(message, cause);
    }

    /**
     * Construct a <code>XTSHttpServletRequestException</code> using the given
     * resource bundle key, replacement values, and wrapping the given
     * throwable.
     * 
     * @param message
     *            Resource bundle key
     * @param params
     *            Array of replacement values
     * @param cause
     *            Throwable to be wrapped
     */
    public XTSHttpServletRequestException(String message, Object[] params, Throwable cause) {
        super(message, params, cause);
    }

}
