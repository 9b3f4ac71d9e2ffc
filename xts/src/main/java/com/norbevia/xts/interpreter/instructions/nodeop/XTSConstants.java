package com.norbevia.xts.interpreter.instructions.nodeop;

/**
 * This class contains the common constants used by Node Operation instructions.
 * 
 */
public final class XTSConstants
{
    /** Attribute names */
    public static final String ATT_NM_SELECT = "select"; //$NON-NLS
    public static final String ATT_NM_MANDATORY = "mandatory"; //$NON-NLS
    
    /** Attribute values */
    public static final String ATT_VL_MANDATORY_TRUE = "true"; //$NON-NLS
    /**
     * Callers compare only with ATT_VL_MANDATORY_TRUE; a missing or any other value behaves as
     * false.
     */
    public static final String ATT_VL_MANDATORY_FALSE = "false"; //$NON-NLS
}
