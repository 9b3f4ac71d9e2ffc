package com.norbevia.xts.application;

import com.norbevia.xts.XTSException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * keeps all parsed interfaces. In this interface, it provides map to retrieve interface 
 * based on two keys, interface name or namespace
 *
 */
public class XTSInterfaceMap {
	private HashMap m_interfaceMapByName = new HashMap();
	private HashMap m_interfaceMapByNS = new HashMap();
	private Object m_mutex = new Object();
	public void setInterfaceByName(String vPath, String iName, XTSInterface oface) throws XTSException {
		setInterface(vPath, iName, oface, m_interfaceMapByName);
	}
	public void setInterfaceByNS(String vPath, String ns, XTSInterface oface) throws XTSException {
		setInterface(vPath, ns, oface, m_interfaceMapByNS);
	}
	/**
	 * Null arguments are ignored, not rejected. The key wraps both parts in brackets, for example
	 * "[/svc/][name]".
	 */
	private void setInterface(String vPath, String id, XTSInterface oface, HashMap map) throws XTSException {
		if (vPath==null || id==null || oface==null)
			return ;
		
		String key = "[" + vPath + "][" + id + "]";
		synchronized(m_mutex) {
			//if it already exists, merge the two interfaces
			if (map.containsKey(key)){
				XTSInterface iExistingInterface = (XTSInterface) map.get(key);
				// When the stored interface lies in or under the new one's directory, the new one
				// takes in the stored one's values. Otherwise the stored one takes in the new
				// one's. The map keeps whichever interface took in the other's values.
				if (iExistingInterface.getInterfacePath().startsWith(oface.getInterfacePath())) {
					oface.merge(iExistingInterface);
					map.put(key, oface);
				} else if (oface.getInterfacePath().startsWith(iExistingInterface.getInterfacePath())) {
					iExistingInterface.merge(oface);
				} else {
					iExistingInterface.merge(oface);
				}
			}else{
				map.put(key, oface);
			}
		}
	}
	public XTSInterface getInterfaceByName(String vPath, String iName) {
		return getInterface(vPath, iName, m_interfaceMapByName);
	}
	public XTSInterface getInterfaceByNS(String vPath, String ns) {
		return getInterface(vPath, ns, m_interfaceMapByNS);
	}
	private XTSInterface getInterface(String vPath, String iName, HashMap map) {
		if (vPath==null || iName==null)
			return null;
		
		String key = "[" + vPath + "][" + iName + "]";
		XTSInterface iface = null;
		
		synchronized(m_mutex) {
			iface = (XTSInterface) map.get(key);
		}		
		return iface;
	}
	public List searchInterfaceByVPath(String vPath) {
		ArrayList ret = new ArrayList();
		if (vPath==null)
			return ret;

		// The closing bracket limits matches to exactly this virtual path, so "[/a/]" does not
		// match keys under "/a/b/". Only the by-name map is searched.
		String key = "[" + vPath + "]";
		synchronized(m_mutex) {
			Set keys = m_interfaceMapByName.keySet();
			for (Iterator it = keys.iterator(); it.hasNext();) {
				String mapkey = (String) it.next();
				if (mapkey.startsWith(key)) {
					ret.add(m_interfaceMapByName.get(mapkey));
				}
			}
		}
		return ret;
	}
	/**
	 * The maps are replaced, not cleared, under the mutex.
	 */
	public void resetMap(){
		synchronized(m_mutex){ 
			m_interfaceMapByName = new HashMap();
			m_interfaceMapByNS = new HashMap();
		}
	}
	public void dump(){
		System.out.println("InterfaceMapByName: "); 
		System.out.println(m_interfaceMapByName.toString());	
		System.out.println("InterfaceMapByNS: "); 
		System.out.println(m_interfaceMapByNS.toString());
	}
}
