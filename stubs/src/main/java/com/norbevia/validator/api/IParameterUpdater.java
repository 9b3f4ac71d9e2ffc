// Stand-in for outside code: the Norbevia validator library API (com.norbevia.validator.api),
// which no Maven registry serves. Used by baltic/validation and ext Validator.
package com.norbevia.validator.api;

/**
 * The parameters handed to a verify session. iterator() rewinds to the first parameter;
 * next() may return null for an entry that is not a parameter.
 */
public interface IParameterUpdater
{
	boolean hasNext();

	IParameter next();

	void iterator();
}
