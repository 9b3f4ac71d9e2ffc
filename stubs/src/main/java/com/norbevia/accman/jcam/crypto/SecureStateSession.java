/*
 * Stand-in for outside code: the CAM crypto library of the sign-in and crypto service, which
 * cannot be had. Used by com.norbevia.xts.baltic.security.NorbeviaCAM. See CAMFactory.
 */
package com.norbevia.accman.jcam.crypto;

/**
 * Checks a secure state token against the passport it was made for (form described in
 * CAMFactory) and reads the request-external flag it carries.
 */
public interface SecureStateSession
{
	/** True only for a token made with the factory key for this passport. */
	boolean verifySecureStateToken() throws CAMCryptoException;

	/** The flag in the token; false when the token does not verify. */
	boolean getRequestExternal() throws CAMCryptoException;
}
