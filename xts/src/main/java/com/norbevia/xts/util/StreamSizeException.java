/*
 * Signals a passed size limit, with the "util.streamsizelimit" message for the default locale.
 */
package com.norbevia.xts.util;

import com.norbevia.xts.messages.MessagesManager;

import java.io.IOException;
import java.util.Locale;

public class StreamSizeException extends IOException 
{

	//constructor
	public StreamSizeException()
	{
		super(MessagesManager.getInstance().getMessage(Locale.getDefault(), "util.streamsizelimit"));
	}
	
}
