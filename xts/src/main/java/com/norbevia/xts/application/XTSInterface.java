/*
 * Builds, for each directory of an interface tree, the system and processing options it inherits
 * and overrides, and registers the interface that its interface.xml defines. parse copies the
 * parent's option maps, applies the directory's system.xml and the processing element of
 * interface.xml, and stores the rebuilt elements under the directory path. It then lets
 * loadOperations create an instance with its operation-to-morphlet table, and recurses into the
 * children with the updated maps. Each instance keeps the same map objects that parse used. So
 * merge, which XTSInterfaceMap calls when two interfaces share a key, updates those maps in place
 * and stores the rebuilt elements again under that directory path.
 */
package com.norbevia.xts.application;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.resource.DirEnt;
import com.norbevia.xts.resource.PathUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Interface class is loaded from the interface.xml. This interface.xml
 * is extracted from the request URL to the extraPath part. For example,
 * the request URL, http://hostname/xts_admin/int0/sub0, the extra path
 * defined is /int0/sub0 and the interface.xml is under int0/sub0/interface.xml. 
 * This interface is aware all of its operations where each operation
 * defined an plugin (morphlet).
 *
 */
public class XTSInterface {
	/**
	 * A null entry ends that branch. The parent maps must not be null, because HashMap.putAll
	 * throws NullPointerException on null.
	 */
	public static void parse(DirEnt iface, HashMap parent_soMap, HashMap parent_poMap, double curVersion) throws XTSException {
		if (iface == null)
			return;
		
		String iPath = null;
		try {
			iPath = PathUtils.buildPath(iface.getPath());
		} catch (IOException e) {
			throw new XTSException("application.invalidpath", e);
		}
		
		Element sysEle = null;
		Element poEle = null;
		Element ifaceEle = null;
		
		//get system options map
		HashMap soMap = new HashMap();
		// Working on a copy keeps this directory's settings out of the parent's map, and so out of
		// sibling directories.
		soMap.putAll(parent_soMap);
		
		try {
			//read system options
			String optionFile = PathUtils.buildPath(iPath, OPTION_FILE); 
			sysEle = ApplicationUtils.readFile(optionFile);
			// A system.xml with any other root name is rejected. If readFile yields no element,
			// the inherited options stand unchanged.
			if (sysEle!=null){
				if (!sysEle.getName().equals("system"))
					throw new XTSException("application.invalidsystemxml");

				//check systemxml version
				sysEle = ApplicationUtils.upgradeSystem(optionFile, sysEle, curVersion);
			
				//update system options
				ApplicationUtils.updateSystemOptionsMap(soMap, sysEle);
			}
		} catch (IOException e) {
			throw new XTSException("application.invalidsystemxml", e);
		}		
	    // Built and stored even when no system.xml was read, so each directory gets an entry
	    // holding what it inherited.
	    Element resultSysEle = ApplicationUtils.createSystemElement(soMap);
		
		XTSApplicationManager.getInstance().getSystemOptionsMap().setSystemOptions(
				iPath, resultSysEle);
		
		//get processing options map
		HashMap poMap = new HashMap();
		poMap.putAll(parent_poMap);

		try {
			//read interface.xml
			String configFile = PathUtils.buildPath(iPath, CONFIG_FILE); 
			ifaceEle = ApplicationUtils.readFile(configFile);
			if (ifaceEle!=null){
				if (!ifaceEle.getName().equals(INTERFACE_TAG))
					throw new XTSException("application.invalidrootxml");
				
				//update processing options
				poEle = ifaceEle.element(XTSProcessingOptionsMap.PROCESSING_ROOT_TAG);
				if (poEle!=null){

					ApplicationUtils.updateProcessingOptionsMap(poMap, poEle);

				}
			}
		} catch (IOException e) {
			throw new XTSException("application.invalidprocessingxml", e);
		}	
		Element resultPoEle = ApplicationUtils.createProcessingOptionsElement(poMap);
		
		XTSApplicationManager.getInstance().getProcessingOptionsMap().setProcessingOptions(
				iPath, resultPoEle);

		// Directories without interface.xml register no interface, yet their options are still
		// stored and their children still parsed.
		if (ifaceEle!=null)
			loadOperations(ifaceEle, iPath, soMap, poMap, resultSysEle, resultPoEle);
		
		List subifaces = iface.getChildren();
		if (subifaces!=null)
			for (int i = 0; i < subifaces.size(); i++) {
				DirEnt subiface = (DirEnt) subifaces.get(i);
				// Each child starts from this level's result, not from the original parent maps.
				parse(subiface, soMap, poMap, curVersion);
			}		
	}

	/**
	 * Shared by reference with the parse call that built this instance; merge changes them in
	 * place.
	 */
	private HashMap m_soMap = null;
	private HashMap m_poMap = null;

	/**
	 * m_interfacePath gains a leading slash for nesting checks and reported locations, while
	 * m_optionsPath keeps the raw path that keys the option maps.
	 */
	private String m_interfacePath = null;
	private String m_optionsPath = null;
	private String m_interfaceName = null;
	private String m_targetNameSpace = null;
	private String m_virtualPath = null;
	private HashMap m_operations = null;
	private Element m_soEle = null;
	private Element m_poEle = null;
	
	/**
	 * interface.xml and system.xml are read from each directory. The attribute name is read both
	 * on the root element and on each operation element.
	 */
	private static final String INTERFACE_TAG = "interface";
	private static final String OPTION_FILE = "system.xml";
	private static final String CONFIG_FILE = "interface.xml";
	private static final String INTERFACE_NAME = "name";
	private static final String INTERFACE_TARGETNAMESPACE = "targetNamespace";
	private static final String INTERFACE_VIRTUALPATH = "virtualPath";
	private static final String INTERFACE_OPERATION = "operation";
	private static final String INTERFACE_OPERATION_NAME = "name";
	private static final String MORPHLET = "morphlet";
	private static final String MORPHLET_PATH = "path";
	
	private static void loadOperations(Element ifaceEle, String path, HashMap soMap, HashMap poMap
		, Element sysEle, Element poEle) throws XTSException {
		if(ifaceEle==null)
			return;
		
		XTSInterface iface = new XTSInterface();
		iface.m_soMap = soMap ;
		iface.m_poMap = poMap ;
		iface.m_soEle = sysEle ;
		iface.m_poEle = poEle ;
		iface.m_operations = new HashMap();
		iface.m_interfacePath = path ;
		iface.m_optionsPath = path ;
		if (!iface.m_interfacePath.startsWith("/"))
			iface.m_interfacePath = "/" + iface.m_interfacePath;
		
		iface.m_interfaceName = ifaceEle.attributeValue(INTERFACE_NAME);
		iface.m_targetNameSpace = ifaceEle.attributeValue(INTERFACE_TARGETNAMESPACE);		
		iface.m_virtualPath = ifaceEle.attributeValue(INTERFACE_VIRTUALPATH);
		// Virtual paths are normalized to start and end with a slash, or set to '/' when absent.
		// For example, 'svc' becomes '/svc/', the form that the lookups in XTSInterfaceInfo use as
		// keys.
		if (iface.m_virtualPath==null) {
			iface.m_virtualPath = "/";
		} else {
			if (!iface.m_virtualPath.startsWith("/"))
				iface.m_virtualPath = "/" + iface.m_virtualPath;
			if (!iface.m_virtualPath.endsWith("/"))
				iface.m_virtualPath = iface.m_virtualPath + "/";
		}
		
		List operationElements = ifaceEle.elements(INTERFACE_OPERATION);
		for (Iterator it = operationElements.iterator(); it.hasNext();) {
			Element operationElement = (Element) it.next();
			if (operationElement != null) {
				String operationName = operationElement.attributeValue(INTERFACE_OPERATION_NAME);
				Element morphletElement = operationElement.element(MORPHLET);
				if (morphletElement!=null) {
					String mPath = morphletElement.attributeValue(MORPHLET_PATH); 
					// Operations without a name or a morphlet path are skipped. A repeated name
					// keeps the last path, since HashMap.put replaces the earlier entry.
					if (operationName!=null && mPath!=null) {
						try {
							mPath = PathUtils.buildPath(mPath);
							if (!mPath.startsWith("/"))
								mPath = "/" + mPath;
							iface.m_operations.put(operationName, mPath);
						} catch (IOException e) {
							String[] args = {path};
							// A morphlet path that cannot be normalized aborts loading and reports
							// the interface directory.
							throw new XTSException("application.invalidinterfacexml", args, e);
						}
					}
				}
			}
		}

		// Registration may fold this instance into one already stored under the same key, so the
		// stored object need not be this one. A null name or namespace skips that map.
		XTSApplicationManager.getInstance().getInterfaceMap().setInterfaceByName(iface.m_virtualPath, iface.m_interfaceName, iface);
		XTSApplicationManager.getInstance().getInterfaceMap().setInterfaceByNS(iface.m_virtualPath, iface.m_targetNameSpace, iface);
	}
	
	public String getInterfacePath() {
		return m_interfacePath;
	}

	public String getInterfaceName() {
		return m_interfaceName;
	}
	
	public String getMorphlet(String operation) {
		if (operation!=null)
			return (String) m_operations.get(operation);
		return null;
	}
	
	public Element getSystemOptions() {
		if (m_soEle!=null)
			return m_soEle.createCopy();
		return null;
	}

	public Element getProcessingOptions() {
		if (m_poEle!=null)
			return m_poEle.createCopy();
		return null;
	}
	
	public void getOperations(Map operations) {
		operations.putAll(m_operations);
	}

	/**
	 * The other interface's operations replace same-named ones here. Its option elements go
	 * through the same update calls that parse uses, after which the rebuilt elements are stored
	 * again under this directory path. Merging with itself does nothing.
	 */
	public void merge(XTSInterface iface) throws XTSException {
		if (iface==this)
			return;
		
		iface.getOperations(m_operations);
		
		Element systemEle = iface.getSystemOptions();
		if (systemEle!=null) {
			ApplicationUtils.updateSystemOptionsMap(m_soMap, systemEle);
			m_soEle = ApplicationUtils.createSystemElement(m_soMap);
		    XTSApplicationManager.getInstance().getSystemOptionsMap().setSystemOptions(m_optionsPath, m_soEle);
		}
		
		Element processingEle = iface.getProcessingOptions();
		if (processingEle!=null) {
			ApplicationUtils.updateProcessingOptionsMap(m_poMap, processingEle);
			m_poEle = ApplicationUtils.createProcessingOptionsElement(m_poMap);
		    XTSApplicationManager.getInstance().getProcessingOptionsMap().setProcessingOptions(m_optionsPath, m_poEle);
		}

	}
}
