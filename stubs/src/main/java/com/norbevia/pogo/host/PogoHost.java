// Stand-in for outside code: a small host in place of the pogo SOAP engine that runs one
// handler (a BasicHandler such as com.norbevia.xts.request.XTSDispatcherRequestHandler) and
// serves it as SOAP over HTTP on 127.0.0.1.
//   java com.norbevia.pogo.host.PogoHost [--port N] [--root DIR] [--context PATH]
//        [--components a,b] HANDLER_CLASS [name=value ...]
// Port 0 (default) picks a free port, printed on start. DIR is the engine context root (the
// handlers read /WEB-INF/... below it). Attributes request_root_name, response_root_name and
// cleanup_list default to request, response and cleanup.
package com.norbevia.pogo.host;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.InstalledComponents;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.pogo.pdk.SOAPException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * start merges default attribute names with the caller's, keeps the request, response and cleanup
 * property prefixes, composes, configures and starts the handler, then binds a JDK HttpServer on a
 * cached thread pool. Each POST under the context becomes a MessageContext with path_info, the
 * parsed envelope and a cleanup list; after invoke, sendResponse writes the fault envelope with
 * 500, or the response envelope with status_code (200 if unset), as multipart/related when
 * attachments remain. A SOAPException answers 400, other exceptions 500, and Cleanable entries run
 * after the exchange closes. FolderContext resolves only paths inside the canonical root.
 */
public class PogoHost {
	private static final String DEFAULT_BOUNDARY = "---=_MIME_BOUNDARY_PogoHost";
	private BasicHandler m_handler;
	private HttpServer m_server;
	private ExecutorService m_executor;
	private String m_req, m_resp, m_cleanup;

	public static void main(String[] args) throws Exception {
		int port = 0;
		File root = null;
		String context = "/", handlerClass = null;
		Set<String> components = new TreeSet<String>();
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--root")) root = new File(args[++i]);
			else if (args[i].equals("--context")) context = args[++i];
			else if (args[i].equals("--components")) components.addAll(Arrays.asList(args[++i].split(",")));
			else if (handlerClass == null) handlerClass = args[i];
			else if (args[i].indexOf('=') > 0) attributes.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
			else throw new IllegalArgumentException("Not name=value: " + args[i]);
		}
		if (handlerClass == null) {
			System.err.println("usage: PogoHost [--port N] [--root DIR] [--context PATH] [--components a,b] HANDLER_CLASS [name=value ...]");
			System.exit(2);
		}
		final PogoHost host = new PogoHost();
		int bound = host.start(handlerClass, attributes, root, port, context, components);
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("PogoHost: " + handlerClass + " on http://127.0.0.1:" + bound + context);
	}

	public int start(String handlerClass, Map<String, String> attributes, File root) throws Exception {
		return start(handlerClass, attributes, root, 0, "/", new HashSet<String>());
	}

	/** Composes, configures and starts the handler, then serves it; returns the bound port. */
	public synchronized int start(String handlerClass, Map<String, String> attributes, File root, int port,
			final String context, Set<String> components) throws Exception {
		BasicHandler handler = (BasicHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put("request_root_name", "request");
		attrs.put("response_root_name", "response");
		attrs.put("cleanup_list", "cleanup");
		if (attributes != null) attrs.putAll(attributes);
		for (Map.Entry<String, String> a : attrs.entrySet()) handler.setAttribute(a.getKey(), a.getValue());
		m_req = attrs.get("request_root_name");
		m_resp = attrs.get("response_root_name");
		m_cleanup = attrs.get("cleanup_list");
		InstalledComponents installed = new InstalledComponents();
		installed.put(InstalledComponents.SYSTEM, new TreeSet<String>(components));
		handler.compose(new PogoEngine(new FolderContext(root, installed)));
		handler.configure(new Configuration(CCLConfigurationFactory.getInstance()));
		handler.start();
		m_handler = handler;
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_executor = Executors.newCachedThreadPool();
		m_server.setExecutor(m_executor);
		m_server.createContext(context, ex -> serve(ex, context));
		m_server.start();
		return m_server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (m_server != null) {
			m_server.stop(0);
			m_executor.shutdown();
			m_handler.stop();
			m_server = null;
		}
	}

	/** Stops the handler and keeps serving, as the engine does when it stops a service. */
	public synchronized void stopHandler() {
		if (m_handler != null) m_handler.stop();
	}

	private void serve(HttpExchange ex, String context) throws IOException {
		MessageContext mc = new MessageContext();
		List<Object> cleanup = new ArrayList<Object>();
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				sendText(ex, 405, "POST a SOAP envelope");
				return;
			}
			String path = ex.getRequestURI().getPath();
			String base = context.endsWith("/") ? context.substring(0, context.length() - 1) : context;
			mc.setProperty("path_info", path.substring(Math.min(base.length(), path.length())));
			mc.setProperty(m_req + ".envelope", new BIBusEnvelope(ex.getRequestBody()));
			mc.setProperty(m_cleanup, cleanup);
			m_handler.invoke(mc);
			sendResponse(ex, mc);
		} catch (SOAPException e) {
			sendText(ex, 400, e.getMessage());
		} catch (Exception e) {
			sendText(ex, 500, e.toString());
		} finally {
			ex.close();
			for (Object o : cleanup) {
				if (o instanceof Cleanable) ((Cleanable) o).clean(mc);
			}
		}
	}

	private void sendResponse(HttpExchange ex, MessageContext mc) throws IOException {
		int status = 500;
		BIBusEnvelope env;
		Iterator<?> attachments = null;
		if (mc.getFault() != null) {
			env = mc.getFault().getEnvelope();
		} else {
			Object code = mc.getProperty(m_resp + ".status_code");
			status = code == null ? 200 : Integer.parseInt(code.toString().trim());
			env = (BIBusEnvelope) mc.getProperty(m_resp + ".envelope");
			attachments = (Iterator<?>) mc.getProperty(m_resp + ".attachments");
		}
		boolean multipart = attachments != null && attachments.hasNext();
		InternetHeaders hdrs = (InternetHeaders) mc.getProperty(m_resp + ".headers");
		for (Enumeration<?> e = hdrs == null ? null : hdrs.getAllHeaders(); e != null && e.hasMoreElements();) {
			Header h = (Header) e.nextElement();
			if (!h.getName().equalsIgnoreCase("Content-Length") && !(multipart && h.getName().equalsIgnoreCase("Content-Type")))
				ex.getResponseHeaders().add(h.getName(), h.getValue());
		}
		byte[] xml = new byte[0];
		if (env != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			OutputFormat fmt = new OutputFormat();
			fmt.setEncoding("UTF-8");
			new XMLWriter(bos, fmt).write(env.getAsDocument());
			xml = bos.toByteArray();
		}
		String xmlType = "text/xml; charset=utf-8";
		if (!multipart) {
			if (!ex.getResponseHeaders().containsKey("Content-Type")) ex.getResponseHeaders().set("Content-Type", xmlType);
			ex.sendResponseHeaders(status, xml.length == 0 ? -1 : xml.length);
			ex.getResponseBody().write(xml);
			return;
		}
		Object b = mc.getProperty(m_resp + ".boundary"), start = mc.getProperty(m_resp + ".start");
		String boundary = b == null ? DEFAULT_BOUNDARY : b.toString();
		ex.getResponseHeaders().set("Content-Type", "multipart/related; type=\"text/xml\"; boundary=\"" + boundary + "\""
				+ (start == null ? "" : "; start=\"" + start + "\""));
		ex.sendResponseHeaders(status, 0);
		OutputStream out = ex.getResponseBody();
		out.write(ascii("--" + boundary + "\r\nContent-Type: " + xmlType + "\r\nContent-Length: " + xml.length + "\r\n"
				+ (start == null ? "" : "Content-ID: " + start + "\r\n") + "\r\n"));
		out.write(xml);
		while (attachments.hasNext()) {
			out.write(ascii("\r\n--" + boundary + "\r\n"));
			try (InputStream in = (InputStream) attachments.next()) {
				in.transferTo(out);
			}
		}
		out.write(ascii("\r\n--" + boundary + "--\r\n"));
	}

	private static void sendText(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	/** The engine context: resources below a folder, and the installed components. */
	private static class FolderContext implements PogoEngineContext {
		private final File m_root;
		private final InstalledComponents m_installed;

		FolderContext(File root, InstalledComponents installed) {
			m_root = root;
			m_installed = installed;
		}

		private File resolve(String path) {
			if (m_root == null || path == null) return null;
			try {
				File root = m_root.getCanonicalFile(), f = new File(root, path).getCanonicalFile();
				return f.toPath().startsWith(root.toPath()) ? f : null;
			} catch (IOException e) {
				return null;
			}
		}

		public InputStream getResourceAsStream(String path) {
			File f = resolve(path);
			try {
				return f != null && f.isFile() ? new FileInputStream(f) : null;
			} catch (IOException e) {
				return null;
			}
		}

		public Set<String> getResourcePaths(String path) {
			File dir = resolve(path);
			File[] files = dir == null ? null : dir.listFiles();
			if (files == null) return null;
			String base = path.endsWith("/") ? path : path + "/";
			Set<String> set = new TreeSet<String>();
			for (File f : files) set.add(base + f.getName() + (f.isDirectory() ? "/" : ""));
			return set;
		}

		public Object getAttribute(String name) {
			return InstalledComponents.ATTRIBUTE.equals(name) ? m_installed : null;
		}
	}
}
