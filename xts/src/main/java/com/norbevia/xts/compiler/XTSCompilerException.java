package com.norbevia.xts.compiler;

import com.norbevia.xts.XTSException;

/**
 * Used for exceptions thrown by the XTS Compiler.
 */
public class XTSCompilerException extends XTSException{
	
	/**
	 * Constructs a new XTSCompilerException given a message key from the
	 * message resources.
	 */
	public XTSCompilerException(String key){
		// Every constructor passes its arguments unchanged to XTSException, so key lookup and {n}
		// substitution follow XTSException.
		super(key);
	}

	/**
	 * Constructs a new XTSCompilerException given a message key from the
	 * message resources and a list of arguments.
	 * <P>The language file will contain a value (or string) for the value
	 * specified by",key". The actual message will be determined by looking 
	 * up the string value for <strong>key</strong>.  It is expected that the
	 * messages look like this: <BR>
	 * 		<p><code>key=This message is {0}.</code></p>
	 * <P>When replacement text within { } is specified, the index within { }
	 * is used to find the object at <strong>args[index]</strong>.  For example:<BR>
	 * 		<P><code>args[0] = "OK"</code></p>
	 * <P>Results in "This message is OK." <P>
	 * <P>Object can obviously be your own Objects if you over-ride toString().  This makes
	 * changing to non-English languages easy.</p>
	 * @param key A key to the message required from the message resources.
	 * @param args A list of arguments to format and substitute into the message.
	 */	
	public XTSCompilerException(String key, Object[] args){
		super(key, args);
	}		
	  
	/**
	 * Constructs a new XTSCompilerException given a message key from the
	 * message resources and another exception to link to this one.
	 * @param key A key to the message required from the message resources.
	 * @param exception An exception that is causing this exception, can be null.
	 */
	public XTSCompilerException(String key, Throwable exception){
		super(key, exception);
	}
	  
	/**
	 * Constructs a new XTSCompilerException given a message key from the
	 * message resources and a list of arguments and another exception to 
	 * link to this one.
	 * <P>The language file will contain a value (or string) for the value
	 * specified by",key". The actual message will be determined by looking 
	 * up the string value for <strong>key</strong>.  It is expected that the
	 * messages look like this: <BR>
	 * 		<p><code>key=This message is {0}.</code></p>
	 * <P>When replacement text within { } is specified, the index within { }
	 * is used to find the object at <strong>args[index]</strong>.  For example:<BR>
	 * 		<P><code>args[0] = "OK"</code></p>
	 * <P>Results in "This message is OK." <P>
	 * <P>Object can obviously be your own Objects if you over-ride toString().  This makes
	 * changing to non-English languages easy.</p>
	 * @param key A key to the message required from the message resources.
	 * @param args A list of arguments to format and substitute into the message.
	 * @param exception An exception that is causing this exception, can be null.	 
	 */ 
	public XTSCompilerException(String key, Object[] args, Throwable exception){
		super(key, args, exception);
	}	

}
