// Stand-in for outside code (the pogo SOAP engine's handler kit): a SOAP fault a handler sets
// on the message context; the host sends its envelope with status 500.
package com.norbevia.pogo.pdk;

public class Fault {
	private final String m_name;
	private final BIBusEnvelope m_envelope;

	public Fault(String name, BIBusEnvelope envelope) {
		m_name = name;
		m_envelope = envelope;
	}

	public BIBusEnvelope getEnvelope() {
		return m_envelope;
	}
}
