// Stand-in for outside code (the pogo SOAP engine's HTTP client): the source of a request body
// that ServerConnection streams to the server.
package com.norbevia.pogo.http.httpclient;

import java.io.IOException;
import java.io.OutputStream;

public interface MsgBodyGenerator {
	/** Prepares the body to be written again; false when it cannot be replayed. */
	boolean rewind();

	/** Writes the whole body to the stream, without closing it. */
	void writeBody(OutputStream os) throws IOException;
}
