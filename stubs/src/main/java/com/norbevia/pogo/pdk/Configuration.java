// Stand-in for outside code (the pogo SOAP engine's handler kit): the configuration passed to
// configure/reconfigure, giving the CCL configuration.
package com.norbevia.pogo.pdk;

import com.norbevia.cclcfgapi.ICCLConfiguration;

public class Configuration {
	private final ICCLConfiguration m_ccl;

	public Configuration(ICCLConfiguration ccl) {
		m_ccl = ccl;
	}

	public ICCLConfiguration getICCLConfiguration() {
		return m_ccl;
	}

	/** Selects the service whose settings apply; this stand-in has one set of settings. */
	public void reconfigureForService(String service) {
	}
}
