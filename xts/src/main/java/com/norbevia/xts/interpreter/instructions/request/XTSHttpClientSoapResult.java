package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.output.XTSOutputSpecUtils;

import java.io.IOException;

import javax.mail.internet.InternetHeaders;

import org.apache.commons.httpclient.Header;

/**
 * Class represents the result for SOAP messages sent over the HTTP protocol.
 */
public class XTSHttpClientSoapResult extends AXTSSoapResult {

	// a connection reference
	private ServerConnection m_conn = null;
	// internet http headers
	private InternetHeaders internetHeaders = null;
	
	/**
	 * Constructor
	 * 
	 * @param env a request environment
	 * @param conn a server connection
	 * @param fHasSOAPHdr a flag for including the SOAP envelope
	 * @throws XTSInstructionException
	 * @throws XTSSoapFaultException
	 */
	public XTSHttpClientSoapResult(XTSEnvironment env, ServerConnection conn, boolean fHasSOAPHdr)
			throws XTSInstructionException, XTSSoapFaultException {
		// The connection is stored first because setInternetHeaders reads the response headers
		// from m_conn.
		m_conn = conn;

		setInternetHeaders();

		try {
			String contentType = null;
			try {
				// A missing content type is not an error: the IllegalStateException is swallowed
				// and process receives a null content type.
				contentType = conn.getResponseContentType();
			} catch (IllegalStateException e) {
				// no content type available
			}
			this.process(env, fHasSOAPHdr, m_conn.getInputStream(), contentType);
		} catch (IOException e) {
			m_conn.release();
			// Any I/O failure while reading the response body is reported as protocol.ioexception,
			// with the cause kept.
			throw new XTSInstructionException("protocol.ioexception", e);
		}
	}
	
	/**
     * Disconnect from connection.
     */
    protected void disconnect() {
   		m_conn.release();
    }
	
	/**
	 * Set the HTTP headers
	 * 
	 * @throws XTSInstructionException
	 *             if there is a problem
	 */
	private void setInternetHeaders() throws XTSInstructionException {
		internetHeaders = new InternetHeaders();

		Header[] headers = m_conn.getResponseHeaders();
		for (int i = 0; i < headers.length; i++) {

			String key = headers[i].getName();
			String keyValue = headers[i].getValue();

			// Headers with a null name and MIME headers are left out, so getProtocolHeaders
			// exposes only the remaining protocol headers. Repeated names are kept as separate
			// entries because addHeader appends.
			if (key != null && !XTSOutputSpecUtils.isMimeHeader(key)) {
				internetHeaders.addHeader(key, keyValue);
			}

		}

	}

	/*************************************************************************
	 * interface methods
	 *************************************************************************/
	/**
	 * Get protocol headers associated with this result
	 * 
	 * @return the protocol headers
	 * @throws XTSInstructionException
	 *             if there is a problem
	 */
	public InternetHeaders getProtocolHeaders() throws XTSInstructionException {
		return internetHeaders;
	}

}
