package com.norbevia.xts.interpreter.instructions.request;

import java.io.Reader;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.HeadMethod;

/**
 * This instruction issues an HTTP HEAD. It is built like a GET request and sends no body.
 */
public class XTSHeadRequest extends AXTSUrlRequest implements
        IXTSRequestInstruction {

    /**
     * buffer size to use when constructing String containing the complete URL
     */
    private static final int BUFFER_SIZE =  2 * 1024;

    /**
     * Constructor.
     */
    public XTSHeadRequest() {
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
        // "?" is added only for a non-empty query. For example, "/a" with "x=1" gives "/a?x=1".
        if (queryString != null && queryString.length() > 0) {
            urlstr.append("?").append(queryString); //$NON-NLS-1$            
        } // append query string if present
        
        return urlstr.toString();
    }
    
    protected HttpMethod createConnectionMethod(String hrefCompleteUrl, String hrefPath) {
        HeadMethod connMethod = null;
        
        // The complete URL takes precedence. hrefPath is used only when hrefCompleteUrl is null.
        if (hrefCompleteUrl != null) {
            // prep for head w/ complete URI string
            connMethod = new HeadMethod(hrefCompleteUrl);
        } else {
            // prep for head w/ URI path string
            connMethod = new HeadMethod();
            connMethod.setPath(hrefPath);
        } // decide between full uri and uri path
        
        return (HttpMethod)connMethod;
    } // createConnectionMethod

    /**
     * The body reader is ignored because HEAD here sends no body.
     */
    protected void prepareConnectionMethod(
        HttpMethod connectionMethod, 
        String queryString,
        Map headerMap,
        Reader bodyReader) {
        // there is no body - not supported for HTTP HEAD
    }

} // XTSHeadRequest()
