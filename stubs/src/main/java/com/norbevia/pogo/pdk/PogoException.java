// Stand-in for outside code (the pogo SOAP engine's handler kit): failure of a handler call.
package com.norbevia.pogo.pdk;

public class PogoException extends Exception {
	public PogoException(String message) {
		super(message);
	}
}
