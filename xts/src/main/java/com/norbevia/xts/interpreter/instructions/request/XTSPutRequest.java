package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.util.ReaderInputStream;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PutMethod;

/**
 * This is the PUT version of the URL based request. Unlike POST, it has no default Content-Type.
 */
public class XTSPutRequest extends AXTSUrlRequest implements IXTSRequestInstruction {

	/*************************************************************************
	 * abstract method implementations
	 *************************************************************************/
	protected String prepareUrl(String url, String queryParams) {
		// url without the application parameters for PUT instruction
		return url;
	}

	/**
	 * A full uri takes precedence. When uri is null, only the path is set on the method.
	 */
	protected HttpMethod createConnectionMethod(String uri, String path) {
		// create and set method on put to be performed
		PutMethod connMethod = null;

		if (uri != null) {
			connMethod = new PutMethod(uri);
		} else {
			connMethod = new PutMethod();
			connMethod.setPath(path);
		}

		return connMethod;
	}

	protected void prepareConnectionMethod(HttpMethod connMethod, String queryParams, Map headerMap, Reader body) throws XTSInstructionException {
		// cast method to put request
		PutMethod putMethod = (PutMethod) connMethod;

		// the content type header must be set by this stage
		String contentType = (String) headerMap.get("Content-Type");
		// A Content-Type must already be in headerMap; without it the request fails with
		// protocol.urlsubmiterror.
		if (contentType == null) {
			throw new XTSInstructionException("protocol.urlsubmiterror");
		}

		// Determine if request body is streamed or set as string
		String mediaType = getMimeType(contentType);
		// As with POST, XML media types stream the body and put queryParams in the query string.
		// Other types send queryParams as the body.
		if (body != null && mediaType != null && (mediaType.endsWith("/xml") || mediaType.endsWith("+xml"))) {
			// set querystring parameters
			putMethod.setQueryString(queryParams);

			// assume 'body' parameter is used and use that stream - use
			// content encoding to encode content
			try {
				putMethod.setRequestBody(new ReaderInputStream(body, getCharset(contentType)));
			} catch (UnsupportedEncodingException e) {
				// An unsupported charset falls back to the default encoding of ReaderInputStream.
				putMethod.setRequestBody(new ReaderInputStream(body));
			}
		} else {
			// set the full querystring parameters as request body
			if (queryParams != null) {
				putMethod.setRequestBody(queryParams);
			}
		}
	}
}
