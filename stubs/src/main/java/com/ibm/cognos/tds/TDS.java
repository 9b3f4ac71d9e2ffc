/*
 * Stand-in for outside code: the TDS session data store of the portal services, which cannot be
 * had. Used by com.norbevia.xts.util.TDSStorageHelper (xts:TDSRequest function). Keeps the data
 * in memory of this JVM only.
 */
package com.ibm.cognos.tds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Session data of one component: per session ID, plain name/value pairs and named maps of
 * name/value pairs. Null arguments and null values are refused with IllegalArgumentException.
 * Names of a map are listed in sorted order.
 */
public final class TDS
{
	private final String m_componentID;
	private final ConcurrentMap<String, Session> m_sessions = new ConcurrentHashMap<String, Session>();

	TDS(String componentID)
	{
		m_componentID = componentID;
	}

	/** Stores the value; returns the value it replaces, or null. */
	public String putValue(String name, String sessionId, String value)
	{
		check(name, "name");
		check(value, "value");
		return session(sessionId, true).values.put(name, value);
	}

	public String getValue(String name, String sessionId)
	{
		check(name, "name");
		Session s = session(sessionId, false);
		return (s == null) ? null : s.values.get(name);
	}

	public void removeValue(String name, String sessionId)
	{
		check(name, "name");
		Session s = session(sessionId, false);
		if (s != null)
		{
			s.values.remove(name);
		}
	}

	/** Stores the value in the session's map; returns the value it replaces, or null. */
	public String putMappedValue(String mapId, String sessionId, String name, String value)
	{
		check(mapId, "map ID");
		check(name, "name");
		check(value, "value");
		return session(sessionId, true).maps.computeIfAbsent(mapId, k -> new ConcurrentSkipListMap<String, String>()).put(name, value);
	}

	public String getMappedValue(String mapId, String sessionId, String name)
	{
		check(name, "name");
		ConcurrentMap<String, String> map = map(mapId, sessionId);
		return (map == null) ? null : map.get(name);
	}

	public void removeMappedValue(String mapId, String sessionId, String name)
	{
		check(name, "name");
		ConcurrentMap<String, String> map = map(mapId, sessionId);
		if (map != null)
		{
			map.remove(name);
		}
	}

	/** The names in the session's map (a copy, sorted); empty when there is no such map. */
	public List<String> getMappedValuesForSession(String mapId, String sessionId)
	{
		ConcurrentMap<String, String> map = map(mapId, sessionId);
		return (map == null) ? new ArrayList<String>() : new ArrayList<String>(map.keySet());
	}

	public String toString()
	{
		return "TDS[" + m_componentID + "]";
	}

	private Session session(String sessionId, boolean create)
	{
		check(sessionId, "session ID");
		return create ? m_sessions.computeIfAbsent(sessionId, k -> new Session()) : m_sessions.get(sessionId);
	}

	private ConcurrentMap<String, String> map(String mapId, String sessionId)
	{
		check(mapId, "map ID");
		Session s = session(sessionId, false);
		return (s == null) ? null : s.maps.get(mapId);
	}

	private static void check(String arg, String what)
	{
		if (arg == null)
		{
			throw new IllegalArgumentException("no TDS " + what);
		}
	}

	private static final class Session
	{
		final ConcurrentMap<String, String> values = new ConcurrentHashMap<String, String>();
		final ConcurrentMap<String, ConcurrentSkipListMap<String, String>> maps = new ConcurrentHashMap<String, ConcurrentSkipListMap<String, String>>();
	}
}
