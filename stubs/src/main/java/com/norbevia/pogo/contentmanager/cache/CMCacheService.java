// Stand-in for outside code: the content manager cache service of the pogo host, which no
// Maven registry serves. Used by ext XTSCMCacheService.
package com.norbevia.pogo.contentmanager.cache;

/**
 * Outside the host there is no content manager cache: it counts as enabled only when the system
 * property com.norbevia.pogo.contentmanager.cache.enabled is "true".
 */
public class CMCacheService
{
	private CMCacheService()
	{
	}

	public static boolean isEnabled()
	{
		return Boolean.getBoolean("com.norbevia.pogo.contentmanager.cache.enabled");
	}
}
