/*
 * Stand-in for outside code: the CAM crypto library of the sign-in and crypto service, which
 * cannot be had. Used by com.norbevia.xts.baltic.security.NorbeviaCAM. See CAMFactory.
 */
package com.norbevia.accman.jcam.crypto;

/**
 * Signs a report specification: setSpec, then protectData returns the spec followed by a
 * signature comment (form described in CAMFactory).
 */
public interface ReportSpecProtectionSession
{
	void setSpec(byte[] spec) throws CAMCryptoException;

	byte[] protectData() throws CAMCryptoException;
}
