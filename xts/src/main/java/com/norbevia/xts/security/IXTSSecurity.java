/*
 * Declares security operations, most taking the XTSEnvironment and a Map of context or parameters:
 * encrypting and decrypting byte arrays, building an HttpClient for a host and port with an SSL
 * requirement, signing a report spec document, handling an external request and response pair, and
 * checking a user's capabilities for a namespace and relative path. Every method reports failure
 * through XTSSecurityException.
 */
package com.norbevia.xts.security;

import com.norbevia.xts.XTSEnvironment;

import java.util.Map;

import org.apache.commons.httpclient.HttpClient;

public interface IXTSSecurity {

    public byte[] encrypt(XTSEnvironment env, byte[] toEncrypt, Map context)
            throws XTSSecurityException;

    public byte[] decrypt(XTSEnvironment env, byte[] toDecrypt, Map context)
            throws XTSSecurityException;

    public HttpClient getHttpClient(XTSEnvironment env, String host,
                                    int port, boolean requireSSL,
                                    Map context)
        throws XTSSecurityException;

    public byte[] signReportSpec(XTSEnvironment env, byte[] doc,
                                 Map parameters)
        throws XTSSecurityException;

    public boolean getRequestExternal(XTSEnvironment env, byte[] req,
                                      byte[] res, Map parameters)
        throws XTSSecurityException;

    public boolean verifyUserCapabilities(String user, String namespace,
                                          String relPath)
        throws XTSSecurityException;
}
