/*
 * Shared keys and defaults for the transform instructions; XMLTransform and XTSTransformFactory
 * read these names from the instruction parameter maps.
 */
package com.norbevia.xts.interpreter.instructions.transform;

/**
 * Transformation constants.
 * 
 */
public final class XTSConstants
{
	public static final String DEFAULT_ENCODING      = "UTF-8";
	/**
	 * Without mediaType or encoding parameters, XMLTransform.execute builds "text/xml;
	 * charset=UTF-8" from these two defaults.
	 */
	public static final String DEFAULT_MEDIATYPE     = "text/xml";  // Will be completed by actual encoding used.	
		
	// HTTP main headers
	public static final String HTTP_CHARSET_IDENTIFIER = "charset";

	// Variable names	
	public static final String ATT_VL_URIRESOLVER      = "uriResolver";
	/**
	 * When src is given, XMLTransform uses its text as the stylesheet source and systemId only
	 * labels it; otherwise systemId is loaded.
	 */
	public static final String ATT_VL_SRC              = "src";
	public static final String ATT_VL_SYSTEMID         = "systemId";
	public static final String PARAM_VL_ENCODING       = "encoding";
	public static final String PARAM_VL_MEDIATYPE      = "mediaType";
	public static final String PARAM_VL_LOGICSHEET     = "logicsheet";
	public static final String PARAM_VL_MESSAGEBASE    = "messageBase";
	public static final String PARAM_VL_MESSAGEBASELOCALE = "messageBaseLocale";
	public static final String PARAM_VL_PARAMETER      = "parameter";

}
