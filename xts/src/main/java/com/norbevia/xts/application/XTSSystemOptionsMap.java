package com.norbevia.xts.application;

import java.util.HashMap;

import org.dom4j.Element;

/**
 * 
 * The Map of the system element. Currently holds system options
 */
public class XTSSystemOptionsMap {
	public static final String SYSTEM_ROOT_TAG			= "system";//$NON-NLS-1$
	
	private HashMap m_optionsMap;					//path -> Element
	private Object m_mutex;							//for synchronization
	
	public XTSSystemOptionsMap(){
		m_optionsMap = new HashMap();
		m_mutex = new Object();
	}
	

	/**
	 * Stores/Replaces system options for the path.
	 */
	public void setSystemOptions(String path, Element optionEle){
		// A null path or element is silently ignored. An existing entry for the same path is
		// replaced.
		if (path == null || optionEle == null) return;
		synchronized(m_mutex){
			m_optionsMap.put(path,optionEle);
		} //end synchronized
	}

	/**
	 * Retrieves copy of already resolved system options for the path.
	 */
	public Element getSystemOptions(String path){
		if (path == null) return null;
		Element optionEle = null;
		synchronized (m_mutex){
			optionEle = (Element)m_optionsMap.get(path);
		} //end synchronized
		// Callers always get a fresh copy, so changing the result never alters the stored element.
		if (optionEle != null)
			return optionEle.createCopy();//do not return original, only a copy.
		else
			return null;
	}

	/**
	 * Clears all stored system options.
	 *  */
	public void resetMap(){
		synchronized(m_mutex){
			// A new map is swapped in under the lock, so getSystemOptions returns null for every
			// path until options are set again.
			m_optionsMap = new HashMap();
		} //end synchronized
	}
	
	public void dump(){
		System.out.println("SystemOptionMap: ");
		System.out.println(m_optionsMap.toString());
	}
}
