/*
 * Stand-in for outside code: the CAM crypto library of the sign-in and crypto service, which
 * cannot be had. Used by com.norbevia.xts.baltic.security.NorbeviaCAM. See CAMFactory.
 */
package com.norbevia.accman.jcam.crypto;

/**
 * Encrypts and decrypts data with the factory key (AES-GCM, see CAMFactory).
 */
public interface EncryptingSession
{
	byte[] encryptData(byte[] data) throws CAMCryptoException;

	/** Throws CAMCryptoException for data this key did not encrypt or that was changed. */
	byte[] decryptData(byte[] data) throws CAMCryptoException;
}
