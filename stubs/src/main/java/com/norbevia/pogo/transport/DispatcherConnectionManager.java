// Stand-in for outside code (the pogo SOAP engine's connection manager): hands out connections
// to the local dispatcher and the content manager. Each setting comes from the system property
// dispatcher.host/.port/.secure or cm.host/.port/.secure, else from the CCL configuration URL
// internalDispatcher or contentManager (the source of the engine's own dispatcher.* and cm.*
// values under the dispatcher, see baltic/configuration/CCLConfig.getProperties), else the XTS
// FactoryDefault values localhost, 9300, false.
package com.norbevia.pogo.transport;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.http.ServerConnection;

import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class DispatcherConnectionManager {
	private static final HttpClient CLIENT;
	static {
		MultiThreadedHttpConnectionManager mgr = new MultiThreadedHttpConnectionManager();
		mgr.getParams().setDefaultMaxConnectionsPerHost(50);
		mgr.getParams().setMaxTotalConnections(100);
		CLIENT = new HttpClient(mgr);
	}

	private DispatcherConnectionManager() {
	}

	public static ServerConnection getLocalDispatcherConnection() {
		return connect("dispatcher", "internalDispatcher");
	}

	public static ServerConnection getContentManagerConnection() {
		return connect("cm", "contentManager");
	}

	/** Null when the port setting is not a number. */
	private static ServerConnection connect(String prefix, String cclKey) {
		String host = "localhost", port = "9300", secure = "false";
		try {
			String url = CCLConfigurationFactory.getInstance().getValue(cclKey, false);
			if (url != null && url.trim().length() > 0) {
				URL u = new URL(url.trim());
				host = u.getHost();
				port = Integer.toString(u.getPort() != -1 ? u.getPort() : u.getDefaultPort());
				secure = Boolean.toString("https".equals(u.getProtocol()));
			}
		} catch (Exception e) {
			// no usable CCL value: keep the defaults
		}
		host = System.getProperty(prefix + ".host", host);
		secure = System.getProperty(prefix + ".secure", secure);
		try {
			int p = Integer.parseInt(System.getProperty(prefix + ".port", port).trim());
			return new ServerConnection(CLIENT, host, p, Boolean.parseBoolean(secure.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
