package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.security.IXTSCacheSecurity;
import com.norbevia.xts.security.XTSSecurityException;
import com.norbevia.xts.security.XTSSecurityFactory;

import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Abstract base class for URL methods (GET, POST, etc).
 */
public abstract class AXTSUrlRequest extends AXTSInstruction implements IXTSRequestInstruction
{
    // Instruction request parameter names
    private static final String HEADER_IDENTIFIER            = "header";
    private static final String SIZELIMIT_IDENTIFIER         = "sizeLimit";
    private static final String TIMEOUT_IDENTIFIER           = "timeout";
    private static final String INTERNAL_REQUEST_IDENTIFIER  = "internalRequest";
    private static final String USE_PROXY_IDENTIFIER         = "useProxy";
    
    // Instruction identifier
    private String m_sIdentifier = null;

    // Properties
    private static final String CONNECTION_TIMEOUT = "urlrequest.connectiontimeout";
    private static final String SOCKET_TIMEOUT     = "urlrequest.sockettimeout";
    
    // Default values for properties
    private static final int DEFAULT_CONNECTIONTIMEOUT = 240000;
    /**
     * Both defaults are 240000 ms, which is four minutes.
     */
    private static final int DEFAULT_SOCKETTIMEOUT     = 240000;
    
    // Timeout values - Defaults are specified above
    private int m_iConnectionTimeout = DEFAULT_CONNECTIONTIMEOUT;
    private int m_iSocketTimeout     = DEFAULT_SOCKETTIMEOUT;
    
    /**
     * Return the identifier for this instruction.
     * 
     * @return A String containing the identifier for this instruction.
     */
    @Override
	public String getIdentifier()
    {
        return m_sIdentifier;
    }

    /**
     * Initialise this instruction.
     * 
     * Saves the identifier and initializes the timeout values.
     * 
     * @param env The environment.
     * @param identifier A String containing the identifier for this instruction.
     * @param instAtts A Map containing the instruction attributes for this instruction.
     * @param instParams A Map containing the instruction parameters for this instruction.
     */
    public void initialize(XTSEnvironment env, String identifier,
                           Map instAtts, Map instParams)
        throws XTSInstructionException
    {
        // Save the instruction identifier
        m_sIdentifier = identifier;

        // Connection timeout
        m_iConnectionTimeout = DEFAULT_CONNECTIONTIMEOUT;
        // The default is restored first, so re-initializing after the property was removed or made
        // unparsable does not keep an older value. Negative numbers are accepted as they are.
        String sConnectionTimeout =
            PropertiesManager.getInstance().getProperty(CONNECTION_TIMEOUT);
        if (null != sConnectionTimeout)
        {
            try
            {
                m_iConnectionTimeout = Integer.parseInt(sConnectionTimeout);
            }
            catch (NumberFormatException e)
            {
                // If the property does not set a value as an integer, use the default value
                m_iConnectionTimeout = DEFAULT_CONNECTIONTIMEOUT;
            }
        }

        // Socket timeout
        m_iSocketTimeout = DEFAULT_SOCKETTIMEOUT;
        String sSocketTimeout =
            PropertiesManager.getInstance().getProperty(SOCKET_TIMEOUT);
        if (null != sSocketTimeout)
        {
            try
            {
                m_iSocketTimeout = Integer.parseInt(sSocketTimeout);
            }
            catch (NumberFormatException e)
            {
                // If the property does not set a value as an integer, use the default value
                m_iSocketTimeout = DEFAULT_SOCKETTIMEOUT;
            }
        }
    }

    /**
     * Terminate this instruction.
     */
    public void terminate() throws XTSInstructionException
    {
    }

    /**
     * Return a boolean indicating whether this instruction is initialized or not.
     * 
     * @return A boolean indicating whether this instruction is initialized or not.
     */
    public boolean isInitialized()
    {
        // True once initialize() has stored a non-null identifier.
        return null != m_sIdentifier;
    }

    /**
     * Execute a URL request instruction.
     * 
     * The instructionAttributes for the instruction are as follows:
     * <DL>
     * <DT>String target</DT>
     * <DD>Contains the full target URL. The query string may be contained in parameters of the URL.</DD>
     * </DL>
     * 
     * @param env An XTSEnvironment object containing the environment under which to run the instruction.
     * @param instAtts A Map containing the instruction attributes for the instruction.
     * @param instParams A Map containing the instruction parameters for the instruction.
     * @param body A Reader so the method may be invoked in an operation with a body.
     *      This Reader object can be 'null', which indicates there is no body.
     * @return An IXTSInstructionResult object containing the results of the execution.
     * @exception XTSInstructionException Thrown if an error occurs during the execution.
     */
    public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts,
                                         Map instParams, Reader body)
        throws XTSInstructionException
    {
        StringBuffer urlPrefix = new StringBuffer(256);
        StringBuffer params    = new StringBuffer(2048);
        long         sizeLimit = 0;

        // Initialize the timeout value to the values from the properties file
        int timeoutValue = -1;

        // Get the target URL
        boolean isInternalRequest = false;
        boolean useProxy = false;
        String target = (String)instAtts.get("target");
        if (null == target || 0 == target.length())
        {
            throw new XTSInstructionException("protocol.missingtarget");
        }

        try
        {
            URL url = new URL(target);
            String query = url.getQuery();
            if (null != query && query.length() > 0)
            {
                params.append(query);
            }
            urlPrefix.append(url.getProtocol());
            urlPrefix.append("://");
            urlPrefix.append(url.getHost());
            // getPort() returns -1 when the URL has no explicit port, and then the prefix leaves
            // the port implicit.
            if (-1 != url.getPort())
            {
                urlPrefix.append(":");
                urlPrefix.append(url.getPort());
            }
            urlPrefix.append(url.getPath());
        }
        catch (java.net.MalformedURLException e)
        {
            String[] args = { target };
            throw new XTSInstructionException("protocol.malformedtarget", args, e);
        }

        // Read the instruction parameters.
        HashMap headerMap = new HashMap();
        String  name      = null;
        String[] values = null;
        Map.Entry pair = null;
        String   headerValue = null;
        // Keys are parameter names with String[] values, and names not listed above are ignored.
        Iterator it = instParams.entrySet().iterator();
        while (it.hasNext())
        {
            pair = (Map.Entry)it.next();
            name = (String)pair.getKey();
            values = (String[])pair.getValue();
            if (name.equals(HEADER_IDENTIFIER))
            {   // Map the custom headers.
                if (null != values)
                {
                    for (int i=0; i<values.length; ++i)
                    {
                        headerValue = values[i];
                        // Splits on the first '=' only, so "X-A=b=c" gives header X-A with value
                        // "b=c". A later entry with the same name replaces the earlier one, and an
                        // entry without '=' fails the whole instruction.
                        int equalpos = headerValue.indexOf("=");
                        if (-1 == equalpos)
                        {
                            String[] args = { getIdentifier() };
                            throw new XTSInstructionException("protocol.url.invalidheadersyntax", args);
                        }
                        headerMap.put(headerValue.substring(0,equalpos),
                                      headerValue.substring(equalpos+1));
                    }
                }
            }
            else if (name.equals(SIZELIMIT_IDENTIFIER))
            {
                // Only the first value is used, and a non-numeric value throws
                // NumberFormatException.
                sizeLimit = Long.parseLong(values[0]);
            }
            else if (name.equals(TIMEOUT_IDENTIFIER))
            {
                // Overrides both the connection and the socket timeout for this request only.
                timeoutValue = Integer.parseInt(values[0]);
            }
            else if (name.equals(INTERNAL_REQUEST_IDENTIFIER))
            {
                // Only the exact lowercase string "true" turns the flag on. An absent, null or
                // different value leaves it false.
                if (null != values && null != values[0] && values[0].equals("true"))
                {
                    isInternalRequest = true;
                }
            }
            else if (name.equals(USE_PROXY_IDENTIFIER))
            {
                if (null != values && null != values[0] && values[0].equals("true"))
                {
                    useProxy = true;
                }
            }
        }

        // Submit the URL
        HttpMethod connMethod = submitURL(env, urlPrefix.toString(), params.toString(), headerMap,
                                          body, isInternalRequest, useProxy, timeoutValue);
        return new XTSUrlResult(env, connMethod, sizeLimit);
    }


    /**
     * Submit the URL request.
     * 
     * @param env An XTSEnvironment object containing the environment under which the request will be submitted.
     * @param prefix A String containing the target of the URL.
     * @param query A String containing the query string for the URL (it can be '""' if the URL has no query string).
     * @param body A Reader for any body data to be sent as part of the request.
     * @return An HttpMethod containing the result of the request.
     * @exception XTSInstructionException Thrown if an error occurs during the request.
     */
    protected HttpMethod submitURL(XTSEnvironment env, String prefix, String query,
                                   Map headerMap, Reader body, boolean isInternalRequest,
                                   boolean useProxy, int timeoutValue)
        throws XTSInstructionException
    {
        // Create the URL
        String urlStr = prepareUrl(prefix, query);

        // Try to connect.
        try
        {
            // Get the target as a URL so we can get the protocol and host
            URL url = new URL(urlStr);
            // Create the HttpClient
            HttpClient client = null;
            HttpMethod connMethod;
            // An internal client has its host preset, so the method gets only the file part of the
            // URL (path plus query). External requests pass the full URL.
            if (isInternalRequest)
            {   // Use an HttpClient integrated with CAM
                client = getInternalClient(url);                
                connMethod = createConnectionMethod(null, url.getFile());
            }
            else
            {
                // Create the client
                client = new HttpClient();
                
                // To use the web proxy, it needs to be entered here
                if (useProxy)
                {
                    // Java properties that can be used (and their default values) are as follows:
                    // http.proxyHost=
                    // http.proxyPort=80
                    // http.proxyUserName=
                    // http.proxyPassword=
                    
                    // Get the proxy host value, if it is null don't use a proxy
                    String proxyHost = System.getProperty("http.proxyHost");
                    if (null != proxyHost)
                    {
                        // Get the host configuration
                        HostConfiguration config = client.getHostConfiguration();
                        
                        // Get the proxy port - Default value is 80
                        int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));

                        // Set the proxy into the configuration
                        config.setProxy(proxyHost, proxyPort); 
    
                        // Credentials are set only when a user name is given, and the password may
                        // be null.
                        if (System.getProperty("http.proxyUserName") != null)
                        {
                            Credentials credentials = 
                                new UsernamePasswordCredentials(System.getProperty("http.proxyUserName"), 
                                                                System.getProperty("http.proxyPassword"));
                            
                            // Create an AuthScope for the proxy host and port
                            AuthScope authScope = new AuthScope(proxyHost, proxyPort);
                    
                            // Set the credentials
                            client.getState().setProxyCredentials(authScope, credentials);
                        }
                    }
                }
    
                // Create the connection method
                connMethod = createConnectionMethod(url.toString(), null);
            }

            // Set timeouts, cookies and headers.
            initClient(client, connMethod, url, headerMap, timeoutValue);

            // Prepare the method for this specific request
            prepareConnectionMethod(connMethod, query, headerMap, body);

            // Execute the method
            client.executeMethod(connMethod);

            // The method is returned unreleased, and its response is read through the XTSUrlResult
            // built in execute.
            return connMethod;
        }
        catch (MalformedURLException e)
        {
            String[] args = { urlStr };
            throw new XTSInstructionException("protocol.malformedurl", args);
        }
        catch (java.net.ProtocolException e)
        {
            throw new XTSInstructionException("protocol.urlsubmiterror", e);
        }
        catch (HttpException e)
        {
            throw new XTSInstructionException("protocol.urlsubmiterror", e);
        }
        catch (IOException e)
        {
            throw new XTSInstructionException("protocol.urlsubmiterror", e);
        }
    }

    /**
     * Return an integrated HttpClient.
     * 
     * Create an HttpClient configured with CAM authentication.
     */
    protected HttpClient getInternalClient(URL url)
        throws XTSInstructionException
    {
        HttpClient client = null;

        // Create an HttpClient with CAM authentication
        try
        {
            HashMap attr = new HashMap();
            attr.put("name", "norbevia.cam");
            // Looks up the security object registered under this name. A null result means none is
            // configured.
            IXTSCacheSecurity security = (IXTSCacheSecurity) XTSSecurityFactory.getInstance().getObject(null, attr);
            if (null == security)
            {
                // If we have no security configuration fall back on plain HttpClient
                client = new HttpClient();
                HostConfiguration hc = new HostConfiguration();
                hc.setHost(url.getHost(), url.getPort(), url.getProtocol());
                client.setHostConfiguration(hc);
            }
            else
            {
                try
                {
                    client = security.getHttpClient(null, url.getHost(), url.getPort(), url.getProtocol().equals("https"), null);
                }
                finally
                {
                    // Released whether or not getHttpClient throws.
                    security.release();
                }
            }
        }
        catch (XTSSecurityException xse)
        {
            throw new XTSInstructionException("protocol.urlsubmiterror", xse);
        }
        catch (XTSCacheException xce)
        {
            throw new XTSInstructionException("protocol.urlsubmiterror", xce);
        }
        return client;
    }

    /**
     * Initialize the given HTTP client.
     * 
     * @param client HTTP client to initialize.
     * @param connMethod HTTP method to prepare.
     * @param headerMap Maps custom headers.
     */
    protected void initClient(HttpClient client, HttpMethod connMethod,
                              URL url, Map headerMap, int timeoutValue)
      throws HttpException
    {
        // set strict mode on the client.
        // When strict is true, The HttpClient will abide strictly by the
        // requirements of the HTTP specification where they are absolute (MUST, MUST NOT required).
        client.setStrictMode(true);

        // Set the connection and socket timeout values
        client.setConnectionTimeout(timeoutValue < 0 ? m_iConnectionTimeout : timeoutValue);
        // A per-request timeout of 0 or more replaces both this and the connection timeout. For
        // example, timeout=5000 gives 5000 ms for connecting and for reads.
        client.setTimeout(timeoutValue < 0 ? m_iSocketTimeout : timeoutValue);
        
        HttpState state = client.getState();
        
        // Add any custom headers.
        boolean cookieParm = false;
        Map.Entry pair = null;
        Iterator it = headerMap.entrySet().iterator();
        while (it.hasNext())
        {
            pair = (Map.Entry)it.next();
            // Cookie headers match case-insensitively and become HttpState cookies instead of a
            // raw header. They are scoped to the request host and path, marked secure for https,
            // and given age -1.
            if (pair.getKey().toString().equalsIgnoreCase("Cookie"))
            {   // Convert these to HTTP client cookies, so they will be handled correctly.
                cookieParm = true;
                
                // The URL object provides all the cookie context info we need
                String host = url.getHost();
                String path = url.getPath();
                boolean secure = url.getProtocol().equals("https");
                
                // HeaderElement splits on ',' into elements and on ';' into parameters. For
                // example, "a=1; b=2" yields element a=1 with parameter b=2, and both are added as
                // separate cookies.
                HeaderElement[] hdrElements = HeaderElement.parse((String)pair.getValue());
                for (int i=0; i<hdrElements.length; ++i)
                {
                    // Add the main set of name/value pairs for the cookie
                    state.addCookie(new Cookie(host,
                                               hdrElements[i].getName(),
                                               hdrElements[i].getValue(),
                                               path,
                                               -1, // age
                                               secure));
                    
                    // Add any name/value pairs for each of the cookie parameters
                    NameValuePair[] valuePairs = hdrElements[i].getParameters();
                    if (null != valuePairs)
                    {   // Add each of these name/value pairs to the state
                        for (int j=0; j<valuePairs.length; ++j)
                        {
                            state.addCookie(new Cookie(host,
                                                       valuePairs[j].getName(),
                                                       valuePairs[j].getValue(),
                                                       path,
                                                       -1, // age
                                                       secure));
                        }
                    }
                }
            }
            else
            {   // Anything else is set as a header
                connMethod.addRequestHeader((String)pair.getKey(), (String)pair.getValue());
            }
        }
        if (cookieParm)
        {   // Set the new state into the client
            client.setState(state);
        }
    }

    /*
     * Get the mime type from the HTTP content type.
     * Strip off the charset information.
     */
    protected static String getMimeType(String contentType)
    {
        // A null input returns null. For example, "text/xml; charset=utf-8" gives "text/xml", with
        // no trimming.
        if (null != contentType)
        {
            // Strip off the non-binary charset information, (mime type only here).
            // Locate the first ';' if there is one.
            int semipos = contentType.indexOf(';');
            if (-1 != semipos)
            {   // Strip off any trailing content
                return contentType.substring(0,semipos);
            }
        }
        return contentType;
    }

    /*
     * Get the character set from the HTTP content type.
     */
    protected static String getCharset(String contentType)
    {
        // For example, "text/xml; charset=utf-8" gives "utf-8". The match is case-sensitive, so
        // "Charset=" or a missing parameter falls back to UTF-8, and surrounding quotes are kept
        // in the result.
        if (null != contentType)
        {
            // Locate the "charset=" parameter if there is one.
            int pos = contentType.indexOf("charset=");
            if (-1 != pos)
            {   // Strip off any non-charset content, including the trailing ';' if any
                pos += "charset=".length();   // Move past the name
                int semipos = contentType.indexOf(';', pos);
                if (-1 != semipos)
                {   // Trailing ';' found, return the content up to the ';'
                    return contentType.substring(pos,semipos);
                }
                // Return the rest of the content
                return contentType.substring(pos);
            }
        }
        // Default to UTF-8
        return "UTF-8";
    }

    /**
     * Prepare the URL string.
     * 
     * @param prefix A String containing the target of the URL.
     * @param query A String containing the query string for the URL (it can be '""' if the URL has no query string).
     * @return A String containing the URL.
     */
    protected abstract String prepareUrl(String prefix, String query);

    /**
     * Create the HttpMethod for this specific request.
     * 
     * @param url A String containing the URL for the request.
     * @param file A String containing the file part of the URL, used for internal requests.
     */
    protected abstract HttpMethod createConnectionMethod(String url, String file);

    /**
     * Called after initClient, so the headers from headerMap are already on the method.
     */
    protected abstract void prepareConnectionMethod(HttpMethod connMethod,
                                                    String query, Map headerMap, Reader body)
        throws XTSInstructionException;
}
