package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.util.ReaderInputStream;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * POST version of the URL based request
 */
public class XTSPostRequest extends AXTSUrlRequest implements IXTSRequestInstruction {

	/*************************************************************************
	 * abstract method implementations
	 *************************************************************************/

	protected String prepareUrl(String url, String queryParams) {
		// for POST instruction we leave the url without the application parameters
		return url;
	}

	/**
	 * A full url takes precedence. When url is null, only the path is set on the method.
	 */
	protected HttpMethod createConnectionMethod(String url, String path) {
		// create and set method on post to be performed
		PostMethod connMethod = null;

		if (url != null) {
			connMethod = new PostMethod(url);
		} else {
			connMethod = new PostMethod();
			connMethod.setPath(path);
		}

		return connMethod;
	}

	protected void prepareConnectionMethod(HttpMethod connMethod, String queryParams, Map headerMap, Reader body) {

		// cast method to post request
		PostMethod postMethod = (PostMethod) connMethod;

		// set the content type header - use default if not set by now
		String contentType = (String) headerMap.get("Content-Type");
		// The form-urlencoded default applies only when the method has no Content-Type yet. The
		// value taken from headerMap is used only to decide how the body is sent.
		if (postMethod.getRequestHeader("Content-Type") == null)
			postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");

		// Determine if request body should be streamed or set as string
		String mediaType = getMimeType(contentType);
		// XML media types, such as text/xml or application/soap+xml, stream the body in the
		// charset named by contentType and move queryParams to the query string. Any other type
		// sends queryParams as the body, and body is not sent.
		if (body != null && mediaType != null && (mediaType.endsWith("/xml") || mediaType.endsWith("+xml"))) {
			// set querystring parameters
			postMethod.setQueryString(queryParams);

			// assume 'body' parameter is used and use that stream - use
			// content encoding to encode content
			try {
				postMethod.setRequestBody(new ReaderInputStream(body, getCharset(contentType)));
			} catch (UnsupportedEncodingException e) {
				// An unsupported charset falls back to the default encoding of ReaderInputStream.
				postMethod.setRequestBody(new ReaderInputStream(body));
			}
		} else {
			// set the full querystring parameters as request body
			if (queryParams != null) {
				postMethod.setRequestBody(queryParams);
			}
		}

	}

}
