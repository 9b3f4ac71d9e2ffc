// Stand-in for outside code (the pogo SOAP engine's handler kit): base of a request handler.
// The host sets the attributes, calls compose, configure, start, then invoke per request.
package com.norbevia.pogo.pdk;

import java.util.HashMap;
import java.util.Map;

public abstract class BasicHandler {
	private final Map<String, String> m_attributes = new HashMap<String, String>();

	public BasicHandler() {
	}

	public BasicHandler(Map<String, String> attributes) {
		if (attributes != null) {
			m_attributes.putAll(attributes);
		}
	}

	public void setAttribute(String name, String value) {
		m_attributes.put(name, value);
	}

	/** The attribute value; scope is not used by this stand-in. */
	public String getRequiredAttribute(Object scope, String name) throws PogoException {
		String value = m_attributes.get(name);
		if (value == null) {
			throw new PogoException("Required attribute '" + name + "' is missing for " + getClass().getName());
		}
		return value;
	}

	public final void compose(PogoEngine engine) throws PogoException {
		compose_impl(engine);
	}

	public void compose_impl(PogoEngine engine) throws PogoException {
	}

	public void configure(Configuration configuration) {
	}

	public void reconfigure(Configuration configuration) {
	}

	public void initialize() {
	}

	public void start() {
	}

	public void stop() {
	}

	public void suspend(boolean now) {
	}

	public void resume() {
	}

	public final void invoke(MessageContext mc) throws PogoException {
		invokeImpl(mc);
	}

	public abstract void invokeImpl(MessageContext mc) throws PogoException;
}
