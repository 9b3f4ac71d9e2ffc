package com.norbevia.xts.interpreter.instructions.request;

import java.io.Reader;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * This instruction issues an HTTP GET. Only the URL and query carry data, and no body is sent.
 */
public class XTSGetRequest extends AXTSUrlRequest implements
        IXTSRequestInstruction {

    /**
     * buffer size to use when constructing String containing the complete URL
     */
    private static final int BUFFER_SIZE =  2 * 1024;

    /**
     * Constructor.
     */
    public XTSGetRequest() {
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
        // and a null or empty query leaves "/a".
        if (queryString != null && queryString.length() > 0) {
            urlstr.append("?").append(queryString); //$NON-NLS-1$            
        } // append query string if present
        
        return urlstr.toString();
    }
    
    /**
     * Create the GetMethod that we will use for communicating w/ server.
     * 
     * @param hrefCompleteUrl
     * @param hrefPath
     */
    protected HttpMethod createConnectionMethod(String hrefCompleteUrl, String hrefPath) {
        GetMethod getMethod = null;
        
        // The complete URL takes precedence. The path is used only when hrefCompleteUrl is null.
        if (hrefCompleteUrl != null) {
            // prep for get w/ complete URI string
            getMethod = new GetMethod(hrefCompleteUrl);
        } else {
            // prep for get w/ URI path string
            getMethod = new GetMethod();
            getMethod.setPath(hrefPath);
        } // decide between full uri and uri path
        
        // prepareConnectionMethod below does nothing: the body reader is ignored and the query and
        // headers are not set there.
        return (HttpMethod)getMethod;
    } // createConnectionMethod()

    /**
     * method to initialize method (post, get) prior to setting up some headers and
     * executing the rest of the process.
     * 
     * @param connectionMethod
     * @param queryString
     * @param headerMap
     * @param bodyReader
     */
    protected void prepareConnectionMethod(
            HttpMethod connectionMethod, 
            String queryString,
            Map headerMap,
            Reader bodyReader) {
        // there is no body - not supported for HTTP GET
    }

} // XTSGetRequest()
