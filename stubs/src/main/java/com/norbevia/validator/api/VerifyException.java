// Stand-in for outside code: the Norbevia validator library API (com.norbevia.validator.api),
// which no Maven registry serves. Used by baltic/validation and ext Validator.
package com.norbevia.validator.api;

/**
 * A parameter value refused by the rules: what failed, and which rule refused it.
 */
public class VerifyException extends ValidatorException
{
	private final String m_failureDetails;
	private final String m_validatorDetails;

	public VerifyException(String failureDetails, String validatorDetails)
	{
		super(failureDetails);
		m_failureDetails = failureDetails;
		m_validatorDetails = validatorDetails;
	}

	public String getFailureDetails()
	{
		return m_failureDetails;
	}

	public String getValidatorDetails()
	{
		return m_validatorDetails;
	}
}
