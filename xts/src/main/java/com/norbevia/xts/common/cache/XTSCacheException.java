/*
 * Exception for cache failures, carrying a message resource key plus optional message arguments
 * and a cause, all passed unchanged to XTSException.
 */
package com.norbevia.xts.common.cache;

import com.norbevia.xts.XTSException;

/**
 * <code>XTSCacheException</code> is the <code>XTSException</code> raised by the cache classes.
 */
public class XTSCacheException extends XTSException {

	public XTSCacheException(String resourceKey) {
		super(resourceKey);
	}

	public XTSCacheException(String resourceKey, Object[] msgArgs) {
		super(resourceKey, msgArgs);
	}

	public XTSCacheException(String resourceKey, Throwable parentException) {
		super(resourceKey, parentException);
	}

	public XTSCacheException(String resourceKey, Object[] msgArgs, Throwable parentException) {
		super(resourceKey, msgArgs, parentException);
	}
}
