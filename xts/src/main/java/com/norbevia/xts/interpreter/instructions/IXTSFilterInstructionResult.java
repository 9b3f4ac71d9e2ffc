/*
 * Marker subtype of IXTSInstructionResult that adds no methods.
 */
package com.norbevia.xts.interpreter.instructions;

public interface IXTSFilterInstructionResult extends IXTSInstructionResult 
{
    // empty interface
}
