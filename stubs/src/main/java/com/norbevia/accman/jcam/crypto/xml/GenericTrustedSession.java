/*
 * Stand-in for outside code: the CAM crypto library of the sign-in and crypto service, which
 * cannot be had. Used by com.norbevia.xts.baltic.security.NorbeviaCAM. See
 * com.norbevia.accman.jcam.crypto.CAMFactory.
 */
package com.norbevia.accman.jcam.crypto.xml;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

/**
 * Checks the signature of a user capabilities document (form described in CAMFactory).
 */
public interface GenericTrustedSession
{
	/**
	 * @param token the signature text, as bytes
	 * @param data the signed capabilities XML, as bytes
	 * @param passportID the passport the signature was made for (null is taken as "")
	 * @return true only for a signature made with the factory key for these data and passport
	 */
	boolean verifyTrustToken(byte[] token, byte[] data, String passportID) throws CAMCryptoException;
}
