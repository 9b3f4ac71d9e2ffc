// Stand-in for outside code: the Norbevia validator library API (com.norbevia.validator.api),
// which no Maven registry serves. Used by baltic/validation and ext Validator.
package com.norbevia.validator.api;

/**
 * A named parameter with its values; prepare and verify may replace the values.
 */
public interface IParameter
{
	String name();

	String[] values();

	void setValues(String[] values);
}
