/*
 * String keys shared by the request instructions for attribute names, enumerated attribute values
 * and true/false element values.
 */
package com.norbevia.xts.interpreter.instructions.request;

public final class XTSConstants {
	
	public static final String ATT_NM_TARGET					= "target";

	public static final String ATT_NM_NAME					= "name";

	public static final String ATT_NM_FAULTBLOCK 			= "faultBlock";
	
	public static final String ATT_NM_PROTOCOL 				= "protocol";
	
    public static final String ATT_NM_HREF					= "href";
    
	public static final String ATT_NM_NOFAULT				= "noFault";

    /**
     * When non-empty, XTSFileReadRequest trims this value and uses it as the element name of a
     * placeholder written in place of a missing file.
     */
    public static final String ATT_NM_GENERRORNODE          = "genErrorNode";

	// ENUM definitions
	public static final String ATT_VL_SOAPACTION				= "soapAction";
	
	public static final String ATT_VL_RESPONSEENVELOPE		= "responseEnvelope";
	
    public static final String ATT_VL_OUTPUTHEADER            = "outputHeader";


	public static final String ELEM_VL_RESPONSEENVELOPE_TRUE	= "true";

	public static final String ELEM_VL_RESPONSEENVELOPE_FALSE	= "false";

} // XTSConstants
