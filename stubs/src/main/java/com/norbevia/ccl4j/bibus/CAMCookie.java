// Stand-in for outside code: the CAM passport cookie of com.norbevia.ccl4j, which no Maven
// registry serves. Used by ext CCLCAMUtils (getters invoked by name) and XTSBusHelper.
package com.norbevia.ccl4j.bibus;

/**
 * A parsed cam_passport cookie. Its value is the passport ID, possibly quoted and URL-encoded;
 * XTSExt.isCCSessionValid compares the part after the ID's last ':' with the "pp" entry of the
 * cc_session cookie.
 */
public class CAMCookie
{
	private final String m_passportID;

	CAMCookie(String passportID)
	{
		m_passportID = passportID;
	}

	public String getPassportID()
	{
		return m_passportID;
	}
}
