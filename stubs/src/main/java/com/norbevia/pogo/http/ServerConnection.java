// Stand-in for outside code (the pogo SOAP engine's HTTP client): one POST to a dispatcher or
// content manager, handed on to commons-httpclient 3.1.
package com.norbevia.pogo.http;

import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;

public class ServerConnection {
	private final HttpClient m_client;
	private final HostConfiguration m_host = new HostConfiguration();
	private final List<Header> m_requestHeaders = new ArrayList<Header>();
	private MsgBodyGenerator m_body = null;
	private PostMethod m_method = null;
	private Header[] m_responseHeaders = new Header[0];

	public ServerConnection(HttpClient client, String host, int port, boolean secure) {
		m_client = client;
		m_host.setHost(host, port, Protocol.getProtocol(secure ? "https" : "http"));
	}

	/** Replaces every request header of that name (case-insensitive). */
	public void setRequestHeader(String name, String value) {
		for (Iterator<Header> it = m_requestHeaders.iterator(); it.hasNext();) {
			if (it.next().getName().equalsIgnoreCase(name)) {
				it.remove();
			}
		}
		addRequestHeader(name, value);
	}

	public void addRequestHeader(String name, String value) {
		m_requestHeaders.add(new Header(name, value));
	}

	public void setRequestBodySource(MsgBodyGenerator body) {
		m_body = body;
	}

	/** POSTs the body to the server-relative path; the response stays open until release(). */
	public void sendRequest(String path) throws IOException {
		release();
		PostMethod method = new PostMethod(path);
		for (Header h : m_requestHeaders) {
			method.addRequestHeader(h.getName(), h.getValue());
		}
		final MsgBodyGenerator body = m_body;
		if (body != null) {
			method.setRequestEntity(new RequestEntity() {
				public boolean isRepeatable() {
					return body.rewind();
				}

				public void writeRequest(OutputStream out) throws IOException {
					body.writeBody(out);
				}

				public long getContentLength() {
					return -1; // chunked
				}

				public String getContentType() {
					return null; // the Content-Type request header is sent as set
				}
			});
		}
		m_method = method;
		try {
			m_client.executeMethod(m_host, method);
		} catch (IOException e) {
			release();
			throw e;
		}
		m_responseHeaders = method.getResponseHeaders();
	}

	/** The response body, whatever the status (a SOAP fault comes with 500). */
	public InputStream getInputStream() throws IOException {
		if (m_method == null) {
			throw new IOException("No response: the request was not sent or the connection was released.");
		}
		InputStream in = m_method.getResponseBodyAsStream();
		return in != null ? in : new ByteArrayInputStream(new byte[0]);
	}

	/** The response Content-Type, or null when there is none. */
	public String getResponseContentType() {
		if (m_method == null) {
			throw new IllegalStateException("No response");
		}
		Header h = m_method.getResponseHeader("Content-Type");
		return h == null ? null : h.getValue();
	}

	/** The response headers; kept after release(), empty before a response. */
	public Header[] getResponseHeaders() {
		return m_responseHeaders;
	}

	public void release() {
		PostMethod method = m_method;
		m_method = null;
		if (method != null) {
			method.releaseConnection();
		}
	}
}
