package com.norbevia.xts.interpreter.instructions;

import com.norbevia.xts.XTSException;

/**
 * Instruction error carrying a message key, optional substitution values and an optional cause,
 * all passed on to XTSException.
 */
public class XTSInstructionException extends XTSException
{
    public XTSInstructionException(String key) 
    { super(key); }
    
    public XTSInstructionException(String key, Object[] substitutions) 
    { super(key, substitutions); }
	    
    public XTSInstructionException(String key, Throwable ex) 
    { super(key, ex); }
    
    public XTSInstructionException(String key, Object[] substitutions, Throwable ex) 
    { super(key, substitutions, ex); }
}
