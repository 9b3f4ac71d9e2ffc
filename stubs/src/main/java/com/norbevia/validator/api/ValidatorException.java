// Stand-in for outside code: the Norbevia validator library API (com.norbevia.validator.api),
// which no Maven registry serves. Used by baltic/validation and ext Validator.
package com.norbevia.validator.api;

/**
 * A validator failure: no usable rules document, a malformed document, or a refused value
 * (see VerifyException).
 */
public class ValidatorException extends Exception
{
	public ValidatorException(String message)
	{
		super(message);
	}

	public ValidatorException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
