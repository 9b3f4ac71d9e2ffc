/*
 * Stand-in for outside code: the CAM crypto library of the sign-in and crypto service, which
 * cannot be had. Used by com.norbevia.xts.baltic.security.NorbeviaCAM. See CAMFactory.
 */
package com.norbevia.accman.jcam.crypto;

/**
 * Raised by CAMFactory and its sessions when a crypto operation cannot be carried out: factory
 * not initialized or terminated, bad start-up document, changed or foreign ciphertext, missing
 * input.
 */
public class CAMCryptoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CAMCryptoException(String message)
	{
		super(message);
	}

	public CAMCryptoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
