// Stand-in for outside code (the pogo SOAP engine's handler kit): work the host runs after the
// response has been sent (entries of the request's cleanup list).
package com.norbevia.pogo.pdk;

public interface Cleanable {
	void clean(MessageContext mc);
}
