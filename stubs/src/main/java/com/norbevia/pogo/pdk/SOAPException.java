// Stand-in for outside code (the pogo SOAP engine's handler kit): a message is not a usable
// SOAP envelope.
package com.norbevia.pogo.pdk;

public class SOAPException extends Exception {
	public SOAPException(String message) {
		super(message);
	}

	public SOAPException(String message, Throwable cause) {
		super(message, cause);
	}
}
