// Stand-in for outside code (the pogo SOAP engine's handler kit): the named properties of one
// request and its response, plus a fault.
package com.norbevia.pogo.pdk;

import java.util.HashMap;
import java.util.Map;

public class MessageContext {
	private final Map<String, Object> m_properties = new HashMap<String, Object>();
	private Fault m_fault = null;

	public synchronized Object getProperty(String name) {
		return m_properties.get(name);
	}

	public synchronized void setProperty(String name, Object value) {
		m_properties.put(name, value);
	}

	public synchronized void setFault(Fault fault) {
		m_fault = fault;
	}

	public synchronized Fault getFault() {
		return m_fault;
	}
}
