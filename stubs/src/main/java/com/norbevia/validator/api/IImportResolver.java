// Stand-in for outside code: the Norbevia validator library API (com.norbevia.validator.api),
// which no Maven registry serves. Used by baltic/validation and ext Validator.
package com.norbevia.validator.api;

import java.io.Reader;

/**
 * Supplies the rules document of a namespace, or null when it has none.
 */
public interface IImportResolver
{
	Reader xmlDocument(String namespace);
}
