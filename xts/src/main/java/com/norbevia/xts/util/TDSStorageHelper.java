package com.norbevia.xts.util;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.ibm.cognos.tds.TDS;
import com.ibm.cognos.tds.TDSFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class allows storing into/getting values from the TDS
 * 
 */
public class TDSStorageHelper
{
	/**
	 * Inner class, so each instance holds a reference to the helper that created it; pairs are
	 * built in getMappedValueList.
	 */
	public class NameValue
	{
		public String name;
		public String value;
		NameValue(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}
	
	/**
	 * With isReportErrors true, TDS failures are rethrown as XTSException. With false they are
	 * dropped, and the call returns null, an empty list or nothing.
	 */
	public static TDSStorageHelper createInstance(boolean isReportErrors)
	{
		return new TDSStorageHelper(isReportErrors);
	}
	/**
	 * Shared helper that never reports TDS failures.
	 */
	public static TDSStorageHelper instance = new TDSStorageHelper(false);
	
	
	protected TDSStorageHelper(boolean isReportErrors)
	{
		this.isReportErrors = isReportErrors;
	}

	public static String MATCHTYPE_STARTSWITH = "starts-with";
	
	public static final String DEFAULT_COMPONENT_ID = "PS";

	private volatile TDS tdsDefaultImpl = null;
	
	private boolean isReportErrors;
	
	/**
	 * Only the default component's TDS is cached, built once by double-checked locking; the
	 * volatile field makes the built instance visible to other threads. Any other ID, including
	 * null, asks TDSFactory again on every call.
	 */
	private TDS getTDSImpl(String componentID)
	{
		if ( DEFAULT_COMPONENT_ID.equals(componentID) )
		{
			if ( this.tdsDefaultImpl == null )
			{
				synchronized( this )
				{
					if ( this.tdsDefaultImpl == null )
					{
						this.tdsDefaultImpl = TDSFactory.getTDS(DEFAULT_COMPONENT_ID);
					}
				}	
			}	
			return this.tdsDefaultImpl;						
		}
		else
		{
			return TDSFactory.getTDS(componentID);
		}
	}
	
	public void forceException(boolean forceException) {
	}
	/**
	 * Put a value into an association
	 *
	 */
	public String putValue(String componentID, String sessionId, String name, String value) throws XTSException
	{
		TDS tds = getTDSImpl(componentID);
		
		// A null value is passed to the TDS as an empty string.
		if (value==null) value="";
		// trace the stored value when TDS tracing is enabled
		IXTSLogger tdstrace = null;
		// The trace message is only built when this logger's flag is set, so nothing is
		// concatenated with tracing off.
		if (XTSTraceLoggerManager.getInstance().isEnabled[4][0]){
			tdstrace = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
			if (tdstrace != null)
			  tdstrace.log(null, 8, "TDS putValue::sessionId=" + sessionId + ", name=" + name + ", value=" + value, null, null);
		}
		// When errors are not reported a failed put returns null, the same as a null result from
		// the TDS itself.
		try {
			return tds.putValue(name, sessionId, value);
		} catch (Exception e) {
			if (isReportErrors) {
				throw new XTSException("tds.error", e);
			} else
				return null;
		}
	}
	
	/**
	 * Gets a value from the TDS
	 *
	 */
	public String getValue(String componentID, String sessionId, String name) throws XTSException
	{
		TDS tds = getTDSImpl(componentID);
		
		String value = null;
		// On an unreported failure the value stays null, so a failed read looks like an absent
		// name and is still traced as value=null.
		try
		{
			value = tds.getValue(name, sessionId);
		}
		catch (Exception e)
		{
			if ( isReportErrors )
			{
				throw new XTSException("tds.error", e);
			}
		}
		
		// trace the read value when TDS tracing is enabled
		IXTSLogger tdstrace = null;
		if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
		{
			tdstrace = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
			if (tdstrace != null)
			{
				tdstrace.log(null, 8, "TDS getValue::sessionId=" + sessionId + ", name=" + name + ", value=" + value, null, null);
			}
		}
		
		return value;
	}
	
	/**
	 * removes a value from the TDS
	 *
	 */
	public void removeValue(String componentID, String sessionId, String name) throws XTSException
	{
		TDS tds = getTDSImpl(componentID);
		// Removal failures are dropped silently unless isReportErrors is set.
		try
		{
			tds.removeValue(name, sessionId);	
		}
		catch (Exception e)
		{
			if ( isReportErrors )
			{
				throw new XTSException("tds.error", e);
			}
		}
	}
	
	/**
	 * Put a value into an association
	 *
	 */
	public String putMappedValue(String componentID, String sessionId,String mapId, String name, String value)  throws XTSException
	{
		TDS tds = getTDSImpl(componentID);
		
		if (value==null) value="";
		IXTSLogger tdstrace = null;
		if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
		{
			tdstrace = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
			if (tdstrace != null)
				tdstrace.log(null, 8, "TDS putValue::sessionId=" + sessionId + ", name=" + name + ", value=" + value, null, null);
		}
		
		try
		{
			return tds.putMappedValue(mapId, sessionId, name, value);
		}
		catch (Exception e)
		{
			if ( isReportErrors )
			{
				throw new XTSException("tds.error", e);
			}
			else
				return null;
		}
			
	}
	/**
	 * Gets a value from the TDS
	 *
	 */
	public String getMappedValue(String componentID, String sessionId, String mapId,String name) throws XTSException
	{
		TDS tds = getTDSImpl(componentID);
		
		String value = null;
		try
		{
			value = tds.getMappedValue(mapId, sessionId, name);
		}
		catch (Exception e)
		{
			if ( isReportErrors )
			{
				throw new XTSException("tds.error", e);
			}
		}
		IXTSLogger tdstrace = null;
		if (XTSTraceLoggerManager.getInstance().isEnabled[4][0])
		{
			tdstrace = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
			if (tdstrace != null)
			{
				tdstrace.log(null, 8, "TDS getValue::sessionId=" + sessionId + ", name=" + name + ", value=" + value, null, null);
			}
		}
		return value;
	}

	/**
	 * Returns all Name-Value pairs from the <CODE>mapId</CODE> map
	 * that start with name.
	 * The list of Name:Value pairs that start with <CODE>name</CODE> are
	 * returned in <CODE>List</CODE>.
	 * 
	 * @param	sessionId		session Id
	 * @param	mapID			ID for the map of Name:Value pairs stored in the session data.
	 * @param	name			Prefix (path) for the Name:Value pairs to return.
	 */
	public List<NameValue> getMappedValueList(String componentID, String sessionId,  String mapID, String name,String matchType) throws XTSException
	{
		getTDSImpl(componentID);
		
		List<NameValue> mappedValues = new ArrayList<NameValue>();
		// The prefix check below uses name whatever matchType is, so even with a null or empty
		// matchType only names starting with name are returned. A null name throws
		// NullPointerException there.
		List<String> mapIds = getMappedNamesForSession(componentID, sessionId, mapID, name, matchType);
		Iterator<String> iter = mapIds.iterator();

		while (iter.hasNext())
		{
			String k = iter.next();
			if (k.startsWith(name))
			{
				// One TDS read per matching name; a null value from an unreported failure is kept
				// in the pair.
				String v = getMappedValue(componentID, sessionId, mapID,k);
				mappedValues.add(new NameValue(k,v));
			}
		}		
		
		return mappedValues;	
	}

		
	/**
	 * removes a value from the TDS
	 *
	 */
	public void removeMappedValue(String componentID, String sessionId, String mapID,String name)  throws XTSException
	{
		TDS tds = getTDSImpl(componentID);
		
		try
		{
			tds.removeMappedValue(mapID,sessionId,name);	
		}
		catch (Exception e)
		{
			if ( isReportErrors )
			{
				throw new XTSException("tds.error", e);
			}
		}
	}
	
	/**
	 * Returns a List of names of the mapped values associated with the indicated session.
	 * The match type allows selecting only particular names from the overall set.
	 * 
	 * @param sessionId			identifies a session
	 * @param mapId				identifies the map
	 * @param matchType			<code>MATCHTYPE_STARTSWITH</code> currently supported
	 * @param matchName			string used for pattern matching
	 */
	public List<String> getMappedNamesForSession(String componentID, String sessionId,  String mapId, String matchName, String matchType)   throws XTSException
	{
		List<String> mappedValues;
		TDS tds = getTDSImpl(componentID);

		try
		{		
			mappedValues = tds.getMappedValuesForSession(mapId, sessionId);	
		}
		catch(Exception e)
		{
			if ( isReportErrors )
			{
				throw new XTSException("tds.error", e);
			}
			// An unreported failure yields an empty list, so callers see no names.
			mappedValues = new ArrayList<String>();
		}
		
		// check the match type
		if ((matchType == null) || ("".equals(matchType)) )
		{
			return mappedValues;
		}
		List<String> matchedNames = new ArrayList<String>();

		Iterator<String> iter = mappedValues.iterator();

		while (iter.hasNext())
		{
			String k = iter.next();
			// The type check sits inside the loop, so an unsupported matchType only throws when
			// there is at least one name. It throws even when isReportErrors is false.
			if ( !MATCHTYPE_STARTSWITH.equals(matchType) )
			{
				throw new XTSException("match type not supported in TDSStorageHelper");
			}
			if ( k.startsWith(matchName) )
			{
				matchedNames.add(k);	
			}					
		}		
		
		return matchedNames;
	}


/////////////////////////////////////////////////// legacy APIs ///////////////////////////////////////////////////
	/**
	 * Put a value into an association
	 *
	 */
	@Deprecated
	public String putValue(String sessionId, String name, String value)  throws XTSException
	{
		// The legacy overloads always use DEFAULT_COMPONENT_ID, so they share the cached TDS.
		return putValue(DEFAULT_COMPONENT_ID,sessionId,name,value);
	}
	
	
	/**
	 * Gets a value from the TDS
	 *
	 */
	@Deprecated
	public String getValue(String sessionId, String name) throws XTSException
	{
		return getValue(DEFAULT_COMPONENT_ID, sessionId, name);
	}
	
	
	/**
	 * removes a value from the TDS
	 *
	 */
	@Deprecated
	public void removeValue(String sessionId, String name)  throws XTSException
	{
		removeValue(DEFAULT_COMPONENT_ID, sessionId, name);
	}
	
	/**
	 * Put a value into an association
	 *
	 */
	@Deprecated
	public String putMappedValue(String sessionId,String mapId, String name, String value)  throws XTSException
	{
		return putMappedValue(DEFAULT_COMPONENT_ID,sessionId,mapId,name,value);
	}
	/**
	 * Gets a value from the TDS
	 *
	 */
	@Deprecated
	public String getMappedValue(String sessionId, String mapId,String name)  throws XTSException
	{
		return getMappedValue(DEFAULT_COMPONENT_ID, sessionId, mapId, name);
	}
	
	/**
	 * Returns all Name-Value pairs from the <CODE>mapId</CODE> map
	 * that start with name.
	 * The list of Name:Value pairs that start with <CODE>name</CODE> are
	 * returned in <CODE>List</CODE>.
	 * 
	 * @param	sessionId		session Id
	 * @param	mapID			ID for the map of Name:Value pairs stored in the session data.
	 * @param	name			Prefix (path) for the Name:Value pairs to return.
	 */
	@Deprecated
	public List<NameValue> getMappedValueList(String sessionId,  String mapID, String name,String matchType) throws XTSException
	{
		return getMappedValueList(DEFAULT_COMPONENT_ID, sessionId, mapID, name, matchType);
	}
	
		
	/**
	 * removes a value from the TDS
	 *
	 */
	@Deprecated
	public void removeMappedValue(String sessionId, String mapID,String name)  throws XTSException
	{
		removeMappedValue(DEFAULT_COMPONENT_ID, sessionId, mapID, name);
	}
	
	/**
	 * Returns a List of names of the mapped values associated with the indicated session.
	 * The match type allows selecting only particular names from the overall set.
	 * 
	 * @param sessionId			identifies a session
	 * @param mapId				identifies the map
	 * @param matchType			<code>MATCHTYPE_STARTSWITH</code> currently supported
	 * @param matchName			string used for pattern matching
	 */
	@Deprecated
	public List<String> getMappedNamesForSession(String sessionId,  String mapId, String matchName, String matchType)   throws XTSException
	{
		return getMappedNamesForSession(DEFAULT_COMPONENT_ID, sessionId, mapId, matchName, matchType);
	}
	
}
