/*
 * Security-specific XTSException holding a message id, optional Object[] message keys and an
 * optional cause; each constructor passes straight to its superclass counterpart.
 */
package com.norbevia.xts.security;

import com.norbevia.xts.XTSException;

public class XTSSecurityException extends XTSException {

    public XTSSecurityException(String msgId) {
        super(msgId);
    }

    public XTSSecurityException(String msgId, Object[] keys) {
        super(msgId, keys);
    }

    public XTSSecurityException(String msgId, Throwable ex) {
        super(msgId, ex);
    }

    public XTSSecurityException(String msgId, Object[] keys, Throwable ex) {
        super(msgId, keys, ex);
    }
}
