package com.norbevia.xts.request;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

/**
 * This handler is called to process FaultException request. It inherits the
 * process logic from <code>XTSDispatcherRequestHandler</code>, but overrides
 * configure and reconfigure because the configuration has to be set up for
 * the service named by the "service_name" attribute.
 */
public class XTSFaultHandler extends XTSDispatcherRequestHandler {
	/**
	 * Set only by compose_impl; configure and reconfigure pass whatever value it holds, null if
	 * composition has not run yet.
	 */
	private String serviceName;

	public void configure(Configuration config) {
		config.reconfigureForService(serviceName);
		super.configure(config);
	}

	public void reconfigure(Configuration config) {
		config.reconfigureForService(serviceName);
		super.reconfigure(config);
	}

	public void compose_impl(PogoEngine eng) throws PogoException {
		// Read before super.compose_impl so the service name is in place before the parent
		// composes.
		serviceName = getRequiredAttribute(null, "service_name");
		super.compose_impl(eng);
	}
}
