/*
 * Element, attribute and value names that the interpreter and the instruction factory use to match
 * sequences and read instruction attributes.
 */
package com.norbevia.xts.interpreter;

public final class XTSConstants
{
    public static final String ATT_NM_NAME = "name";
    public static final String ATT_NM_CACHE = "cache";
    public static final String ATT_NM_FAULTSELECT = "faultSelect";

    public static final String ATT_VL_TRUE = "true";
    public static final String ATT_VL_FALSE = "false";

    public static final String ELEM_NM_SEQUENCE = "sequence";
}
