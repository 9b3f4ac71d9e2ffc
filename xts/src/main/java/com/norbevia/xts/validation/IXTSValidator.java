package com.norbevia.xts.validation;

import java.util.List;

/**
 * The interface all validators must
 * implement.
 * 
 */
public interface IXTSValidator 
{
	/**
	 * Pairs a location id with a base path; this contract sets no rule for repeated ids or for
	 * calling order relative to prepare and verify.
	 */
	public void addLocation(String locationID, String basePath);
	/**
	 * The prepare method accepts a file and 
	 * prepares it for the verify method, by 
	 * storing it.
	 *
	 * @param inputFile The file to be verified
	 * @param record The record attributes associated with this object
	 * @throws XTSValidatorException
	 */
	public void prepare(String inputFile, List record) throws XTSValidatorException;

	/**
	 * The verify method validates files that have
	 * already been stored by the prepare method.
	 * Failure messages if any are returned via a XTSValidatorException.
	 *
	 *@param baselineFile The test file that will be validated.
	 * @param record The record attributes associated with this object
	 *@exception XTSValidatorException
	 */
	public void verify(String baselineFile, List record)
             throws XTSValidatorException;
}
