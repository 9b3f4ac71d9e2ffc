package com.norbevia.xts.interpreter.instructions.request;

import java.io.Reader;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;

/**
 * This instruction issues an HTTP DELETE. The request has a URL and query but no body.
 */
public class XTSDeleteRequest extends AXTSUrlRequest implements
        IXTSRequestInstruction {

    /**
     * buffer size to use when constructing String containing the complete URL
     */
    private static final int BUFFER_SIZE =  2 * 1024;

    /**
     * Constructor.
     */
    public XTSDeleteRequest() {
        super();
    }

    /**
     * Prepare the complete URL string.
     * 
     * @param assembledUrl
     * @param queryString
     * @return the complete URL string
     */
    protected String prepareUrl(
            String assembledUrl,
            String queryString) {
        // build complete url string
        StringBuffer urlstr = new StringBuffer(BUFFER_SIZE);

        urlstr.append(assembledUrl);
        // "?" is added only for a non-empty query. For example, "/a" with "x=1" gives "/a?x=1",
        // and "/a" with "" stays "/a".
        if (queryString != null && queryString.length() > 0) {
            urlstr.append("?").append(queryString); //$NON-NLS-1$            
        } // append query string if present
        
        return urlstr.toString();
    }
    
    protected HttpMethod createConnectionMethod(String hrefCompleteUrl, String hrefPath) {
        DeleteMethod connMethod = null;
        
        // The complete URL takes precedence. hrefPath is used only when hrefCompleteUrl is null.
        if (hrefCompleteUrl != null) {
            // prep for delete w/ complete URI string
            connMethod = new DeleteMethod(hrefCompleteUrl);
        } else {
            // prep for delete w/ URI path string
            connMethod = new DeleteMethod();
            connMethod.setPath(hrefPath);
        } // decide between full uri and uri path
        
        return (HttpMethod)connMethod;
    } // createConnectionMethod

    /**
     * The body reader is ignored because DELETE here sends no body.
     */
    protected void prepareConnectionMethod(
        HttpMethod connectionMethod, 
        String queryString,
        Map headerMap,
        Reader bodyReader) {
        // there is no body - not supported for HTTP DELETE
    }

} // XTSDeleteRequest()
