/*
 * Holds one processing-options element per interface directory path. Puts, gets and resets are
 * taken under one lock, and getProcessingOptions returns copies, so callers cannot alter the
 * stored elements through what they receive.
 */
package com.norbevia.xts.application;

import java.util.HashMap;

import org.dom4j.Element;

/**
 * Keeps and returns processing options of interface
 * 
 */
public class XTSProcessingOptionsMap {
	public final static String PROCESSING_ROOT_TAG = "processing";
	private HashMap m_optionsMap = new HashMap();
	private Object m_mutex = new Object();
	/**
	 * A null path or element is ignored. A second put for the same path replaces the first.
	 */
	public void setProcessingOptions(String path, Element poEle) {
		if (path==null || poEle==null)
			return ;
		
		synchronized(m_mutex) {
			m_optionsMap.put(path, poEle);
		}
	}
	public Element getProcessingOptions(String path) {
		if (path==null)
			return null;
		Element poEle = null;
		
		synchronized(m_mutex) {
			poEle = (Element) m_optionsMap.get(path);
		}		

		if (poEle!=null)
			return poEle.createCopy();
		return null;
	}
	public void resetMap(){
		synchronized(m_mutex) { m_optionsMap = new HashMap(); }
	}
	public void dump(){
		System.out.println("ProcessingOptionMap: "); 
		System.out.println(m_optionsMap.toString());	
	}
}
