/*
 * Interpreter exception with no behaviour of its own: each constructor passes the message key,
 * optional substitutions and optional cause unchanged to XTSException.
 */
package com.norbevia.xts.interpreter;

import com.norbevia.xts.XTSException;

public class XTSInterpreterException extends XTSException
{
    public XTSInterpreterException(String key) 
    { super(key); }
    
    public XTSInterpreterException(String key, Object[] substitutions) 
    { super(key, substitutions); }
	    
    public XTSInterpreterException(String key, Throwable ex) 
    { super(key, ex); }
    
    public XTSInterpreterException(String key, Object[] substitutions, Throwable ex) 
    { super(key, substitutions, ex); }
}
