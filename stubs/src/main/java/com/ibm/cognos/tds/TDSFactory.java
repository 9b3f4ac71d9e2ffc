/*
 * Stand-in for outside code: the TDS session data store of the portal services, which cannot be
 * had. Used by com.norbevia.xts.util.TDSStorageHelper (xts:TDSRequest function). Keeps the data
 * in memory of this JVM only; nothing is shared with other processes or kept across restarts.
 */
package com.ibm.cognos.tds;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one TDS store per component ID; the same ID always gives the same store.
 */
public final class TDSFactory
{
	private static final ConcurrentMap<String, TDS> STORES = new ConcurrentHashMap<String, TDS>();

	private TDSFactory()
	{
	}

	/**
	 * @throws IllegalArgumentException for a null component ID
	 */
	public static TDS getTDS(String componentID)
	{
		if (componentID == null)
		{
			throw new IllegalArgumentException("no TDS component ID");
		}
		return STORES.computeIfAbsent(componentID, TDS::new);
	}
}
