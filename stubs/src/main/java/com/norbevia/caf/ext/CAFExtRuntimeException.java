// Stand-in for outside code (the CAF extension library): a request rejected by a CAF
// validation check, identified by an error number.
package com.norbevia.caf.ext;

public class CAFExtRuntimeException extends RuntimeException {
	public CAFExtRuntimeException(int errorCode) {
		super("CAF validation failed (error " + errorCode + ")");
	}
}
