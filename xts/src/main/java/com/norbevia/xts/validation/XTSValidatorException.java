package com.norbevia.xts.validation;

import com.norbevia.xts.XTSException;

/**
 * This class is used to report errors in file
 * comparisons.
 *

 */
public class XTSValidatorException extends XTSException {
	/**
	 * Constructor for the XTSValidatorException object
	 *
	 * @param errorMessageId
	 *            Error message id.
	 */
	public XTSValidatorException(String errorMessageId) {
		// The id is passed through unchanged to XTSException, which decides how it becomes message
		// text.
		super(errorMessageId);
	}

	/**
	 * Constructor for the XTSValidatorException object
	 *
	 * @param errorMessageId
	 *            Error message id.
	 * @param messageParams
	 *            Error message parameters.
	 */
	public XTSValidatorException(String errorMessageId, Object[] messageParams) {
		// The parameters belong to the message for this id and are passed on with it as they are.
		super(errorMessageId, messageParams);
	}

	/**
	 * Constructor for the XTSValidatorException object
	 *
	 * @param errorMessageId
	 *            Error message id.
	 * @param cause
	 *            Cause of the error.
	 */
	public XTSValidatorException(String errorMessageId, Throwable cause) {
		// Keeps the underlying failure as the cause so its stack trace is not lost.
		super(errorMessageId, cause);
	}

	/**
	 * Constructor for the XTSValidatorException object
	 *
	 * @param errorMessageId
	 *            Error message id.
	 * @param messageParams
	 *            Error message parameters.
	 * @param cause
	 *            Cause of the error.
	 */
	public XTSValidatorException(String errorMessageId, Object[] messageParams,
			Throwable cause) {
		// Combines a parameterised message with the original cause.
		super(errorMessageId, messageParams, cause);
	}
}
