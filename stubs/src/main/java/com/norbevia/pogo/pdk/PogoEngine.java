// Stand-in for outside code (the pogo SOAP engine's handler kit): the engine a handler is
// composed into.
package com.norbevia.pogo.pdk;

public class PogoEngine {
	private final PogoEngineContext m_context;

	public PogoEngine(PogoEngineContext context) {
		m_context = context;
	}

	public PogoEngineContext getContext() {
		return m_context;
	}
}
