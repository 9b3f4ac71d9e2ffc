/*
 * Declares a final class with no fields or methods.
 */
package com.norbevia.xts.interpreter.instructions.function;

public final class XTSConstants {

}
