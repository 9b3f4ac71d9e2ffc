/*
 * Resolves a request path to a registered interface and packages the pieces: the original path,
 * the matched virtual-path prefix, the remaining extra path, the interface directory, the
 * interface name and the morphlet. The old-style lookups match exactly, either by interface name
 * taken from the path's last two segments or by namespace at the whole path. The search methods
 * walk the path's slash-terminated prefixes from longest to shortest and stop at the first one
 * that matches. Path fields are stored with any trailing slash removed, and toString and toElement
 * render the same six values.
 */
package com.norbevia.xts.application;

import com.norbevia.xts.request.XTSRequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Keeps interface information inside.
 *
 */
public class XTSInterfaceInfo {
	public final static String INTERFACES_ROOT = "interfaces";
	/**
	 * [virtual path]/interfaceName/operationName
	 * 
	 * @param pathInfo
	 * @return interface info associated with path info passed in
	 */
	public static XTSInterfaceInfo checkOldStyleInterfaceCall(String pathInfo){
		//retrieve interface name
		int lastSlashIndex = pathInfo.lastIndexOf("/");
		// At least two segments and no trailing slash are needed: '/op' (last slash at 0) and
		// '/svc/op/' both return null.
		if ( lastSlashIndex==0 || lastSlashIndex==pathInfo.length()-1) return null;
		
		// For '/v1/svc/op', lastSlashIndex 7 gives operation 'op' and prefix '/v1/svc'.
		// pathSlashIndex 3 then gives interface 'svc' and virtual path '/v1', looked up under
		// '/v1/'. For '/svc/op', the virtual path is empty and the key is '/', the default virtual
		// path.
		String operationName = pathInfo.substring(lastSlashIndex+1);
		
		String lastSlashSubstring = pathInfo.substring(0, lastSlashIndex);
		
		int pathSlashIndex = lastSlashSubstring.lastIndexOf("/");
		// A prefix without any slash leaves no room for an interface name.
		if ( pathSlashIndex==-1 ) return null;
		
		// lastSlashIndex equals the prefix's length, so this takes everything after the
		// second-to-last slash.
		String interfaceName = lastSlashSubstring.substring(pathSlashIndex+1, lastSlashIndex);
		
		String virtualPath = lastSlashSubstring.substring(0, pathSlashIndex);
		
		//find interface path
		XTSInterface iface = XTSApplicationManager.getInstance().getInterfaceByName(virtualPath+"/", interfaceName);
		
		if ( iface==null ) return null;
		
		XTSInterfaceInfo iInfo = new XTSInterfaceInfo();
		
		iInfo.m_sPathInfo = pathInfo;
		if ( iInfo.m_sPathInfo.endsWith("/") ) iInfo.m_sPathInfo = iInfo.m_sPathInfo.substring(0, iInfo.m_sPathInfo.length()-"/".length());
		
		iInfo.m_sVirtualPath = virtualPath;
		if ( iInfo.m_sVirtualPath.endsWith("/") ) iInfo.m_sVirtualPath = iInfo.m_sVirtualPath.substring(0, iInfo.m_sVirtualPath.length()-"/".length());
		
		// The interface and operation segments, such as '/svc/op'.
		iInfo.m_sExtraPath = "/"+interfaceName+"/"+operationName;
		if ( iInfo.m_sExtraPath.endsWith("/")) iInfo.m_sExtraPath = iInfo.m_sExtraPath.substring(0, iInfo.m_sExtraPath.length()-"/".length());
		
		iInfo.m_sPhysicalPath = iface.getInterfacePath();
		if ( iInfo.m_sPhysicalPath.endsWith("/") ) iInfo.m_sPhysicalPath = iInfo.m_sPhysicalPath.substring(0, iInfo.m_sPhysicalPath.length()-"/".length());
		
		// Null when the interface has no such operation; the info is still returned.
		iInfo.m_sMorphlet = iface.getMorphlet(operationName);
		
		iInfo.m_oInterface = iface;
		iInfo.m_sInterfaceName = iface.getInterfaceName();
		return iInfo;
	}
	
	/**
	 * namespace/operationName
	 * 
	 * @param pathInfo
	 * @return interface info associated with path info passed in
	 */
	public static XTSInterfaceInfo checkOldStyleInterfaceCall(String pathInfo, String ns, String operation){
		String curPath = pathInfo;
		// The lookup is exact: the namespace must be registered at pathInfo itself, with a
		// trailing slash added to match the stored virtual-path form.
		if ( !curPath.endsWith("/") ) curPath += "/";
		//find interface path
		XTSInterface iface = XTSApplicationManager.getInstance().getInterfaceByNS(curPath, ns);

		if ( iface==null ) return null;
		
		XTSInterfaceInfo iInfo = new XTSInterfaceInfo();
		
		iInfo.m_sPathInfo = pathInfo;
		if ( iInfo.m_sPathInfo.endsWith("/") ) iInfo.m_sPathInfo = iInfo.m_sPathInfo.substring(0, iInfo.m_sPathInfo.length()-"/".length());
		
		iInfo.m_sVirtualPath = pathInfo;
		if ( iInfo.m_sVirtualPath.endsWith("/") ) iInfo.m_sVirtualPath = iInfo.m_sVirtualPath.substring(0, iInfo.m_sVirtualPath.length()-"/".length());
		
		// The whole path serves as the virtual path here, so nothing remains as extra path.
		iInfo.m_sExtraPath = "";
		
		iInfo.m_sPhysicalPath = iface.getInterfacePath();
		if ( iInfo.m_sPhysicalPath.endsWith("/") ) iInfo.m_sPhysicalPath = iInfo.m_sPhysicalPath.substring(0, iInfo.m_sPhysicalPath.length()-"/".length());
		
		iInfo.m_sMorphlet = iface.getMorphlet(operation);
		
		iInfo.m_oInterface = iface;
		iInfo.m_sInterfaceName = iface.getInterfaceName();
		
		return iInfo;
	}
	
	/**
	 * Searches the prefixes of pathInfo from the longest to the shortest and
	 * stops at the first virtual path that has interfaces registered.
	 *   
	 * @param pathInfo
	 * @return a list of interface informations for all interfaces under the
	 * first matching virtual path, or an empty list if none matches
	 */
	public static List searchInterfaceInfo(String pathInfo){
		String curPath = pathInfo;
		if ( !curPath.endsWith("/") ) curPath += "/";
		
		List ifaces = null;
		// idx always points at a slash. Each pass tries the prefix through that slash, then moves
		// back to the previous slash. For '/a/b', the prefixes tried are '/a/b/', '/a/' and '/',
		// and the loop ends when lastIndexOf returns -1.
		int idx = curPath.length()-1;
		for ( ; idx>=0 ; idx = curPath.lastIndexOf("/", idx- "/".length()) ){
			ifaces = XTSApplicationManager.getInstance().searchInterface(
				curPath.substring(0, idx+"/".length())
			);
			// Breaking leaves idx at the matching slash, which the split below relies on.
			if ( ifaces.size()>0 ) break;
		}
		
		if ( ifaces==null || ifaces.size()==0 ) return new ArrayList();
		
		List iInfoList = new ArrayList(ifaces.size());
		
		for ( int i=0 ; i<ifaces.size() ; i++ ){
			XTSInterface iface = (XTSInterface) ifaces.get(i);
			
			XTSInterfaceInfo iInfo = new XTSInterfaceInfo();
			
			iInfo.m_sPathInfo = pathInfo;
			if ( iInfo.m_sPathInfo.endsWith("/") ) iInfo.m_sPathInfo = iInfo.m_sPathInfo.substring(0, iInfo.m_sPathInfo.length()-"/".length());
			
			// The split happens at idx. A match on '/a/' from '/a/b' gives virtual path '/a' and
			// extra path '/b'. A match on '/' gives an empty virtual path and extra path '/a/b'.
			iInfo.m_sVirtualPath = curPath.substring(0, idx);
			if ( iInfo.m_sVirtualPath.endsWith("/") ) iInfo.m_sVirtualPath = iInfo.m_sVirtualPath.substring(0, iInfo.m_sVirtualPath.length()-"/".length());
			
			iInfo.m_sExtraPath = curPath.substring(idx);
			if ( iInfo.m_sExtraPath.endsWith("/") ) iInfo.m_sExtraPath = iInfo.m_sExtraPath.substring(0, iInfo.m_sExtraPath.length()-"/".length());
			
			iInfo.m_sPhysicalPath = iface.getInterfacePath();
			if ( iInfo.m_sPhysicalPath.endsWith("/") ) iInfo.m_sPhysicalPath = iInfo.m_sPhysicalPath.substring(0, iInfo.m_sPhysicalPath.length()-"/".length());
			
			iInfo.m_oInterface = iface;
			iInfo.m_sInterfaceName = iface.getInterfaceName();
			
			// No operation is known here, so the morphlet is the trimmed text of the first
			// processing param named WSGetHandler. It stays null if there is none.
			String morphlet = null;
			Element processingElement = iface.getProcessingOptions();
			if(processingElement != null){
				List paramList = processingElement.elements("param");
				for(int j =0; j < paramList.size() ; j++){
					Element paramEle = (Element)paramList.get(j);
					String att = paramEle.attributeValue("name");
					if(att != null && att.equals("WSGetHandler")){
						morphlet = paramEle.getTextTrim();
						break;
					}
				}
			
			}
			iInfo.m_sMorphlet = morphlet;
			iInfoList.add(iInfo);
		}
		
		return iInfoList;
	}
	
	/**
	 * Walks the same prefixes, but needs both an interface under the namespace and that interface
	 * listing the operation. A shorter prefix can therefore win when a longer one's interface
	 * lacks the operation.
	 */
	public static XTSInterfaceInfo searchInterfaceInfo(String pathInfo, String ns, String operation){
		String curPath = pathInfo;
		if ( !curPath.endsWith("/") ) curPath += "/";
		
		XTSInterface result = null;
		int idx = curPath.length()-1;
		for ( ; idx>=0 ; idx = curPath.lastIndexOf("/", idx- "/".length())){
			XTSInterface iface = XTSApplicationManager.getInstance().getInterfaceByNS(curPath.substring(0, idx+"/".length()), ns);
			if ( iface!= null ){
				// getOperations only copies into a given map, so a scratch map is filled for the
				// membership test.
				HashMap opMap = new HashMap();
				iface.getOperations(opMap);
				if ( opMap.containsKey(operation) ){
					result = iface;
					break;
				}
			}
		}
		
		// When nothing matched, idx has run down to -1, so this return must come before the
		// substring calls below.
		if ( result==null ) return null;
		
		XTSInterfaceInfo iInfo = new XTSInterfaceInfo();
		
		iInfo.m_sPathInfo = pathInfo;
		if ( iInfo.m_sPathInfo.endsWith("/") ) iInfo.m_sPathInfo = iInfo.m_sPathInfo.substring(0, iInfo.m_sPathInfo.length()-"/".length());
		
		iInfo.m_sVirtualPath = curPath.substring(0, idx);
		if ( iInfo.m_sVirtualPath.endsWith("/") ) iInfo.m_sVirtualPath = iInfo.m_sVirtualPath.substring(0, iInfo.m_sVirtualPath.length()-"/".length());
		
		iInfo.m_sExtraPath = curPath.substring(idx);
		if ( iInfo.m_sExtraPath.endsWith("/") ) iInfo.m_sExtraPath = iInfo.m_sExtraPath.substring(0, iInfo.m_sExtraPath.length()-"/".length());
		
		iInfo.m_sPhysicalPath = result.getInterfacePath();
		if ( iInfo.m_sPhysicalPath.endsWith("/") ) iInfo.m_sPhysicalPath = iInfo.m_sPhysicalPath.substring(0, iInfo.m_sPhysicalPath.length()-"/".length());
		
		iInfo.m_oInterface = result;
		iInfo.m_sInterfaceName = result.getInterfaceName();
		iInfo.m_sMorphlet = result.getMorphlet(operation);
		
		return iInfo;
	}
	
	/**
	 * True when any prefix has an interface under the namespace, whether or not that interface has
	 * a particular operation.
	 */
	public static boolean interfaceExists(String pathInfo, String ns){
		String curPath = pathInfo;
		if ( !curPath.endsWith("/") ) curPath += "/";
		
		int idx = curPath.length()-1;
		for ( ; idx>=0 ; idx = curPath.lastIndexOf("/", idx- "/".length())){
			XTSInterface iface = XTSApplicationManager.getInstance().getInterfaceByNS(curPath.substring(0, idx+"/".length()), ns);
			if ( iface!= null ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Instances come only from the static factories above.
	 */
	private XTSInterfaceInfo(){ }
	private String m_sPathInfo;				//original pathInfo
	private String m_sVirtualPath;			//part of use-specified path to get interface
	private String m_sExtraPath;			//part of pathInfo passed by pathInfo in interface calling or morphlet params 
	private String m_sPhysicalPath;			//path of the interface directory
	private String m_sMorphlet;				//morphlet for current interface information
	private String m_sInterfaceName;		//interface name
	private XTSInterface m_oInterface;		//XTSInterface reference
	
	public String getPathInfo() {
		return m_sPathInfo;
	}
	public String getVirtualPath() {
		return m_sVirtualPath;
	}
	public String getExtraPath() {
		return m_sExtraPath;
	}
	public String getPhysicalPath() {
		return m_sPhysicalPath;
	}
	public String getMorphlet() {
		return m_sMorphlet;
	}
	public String getInterfaceName(){
		return m_sInterfaceName;
	}
	public XTSInterface getXTSInterface() {
		return m_oInterface;
	}
	
	/**
	 * Null fields appear as empty text. The extra path is labelled extraInfo and the physical path
	 * location, the same names toElement uses.
	 */
	public String toString(){
		StringBuffer ret = new StringBuffer();
		ret.append("<interfaceInfo>");
		ret.append("<param name=\"pathInfo\">").append(m_sPathInfo==null?"":m_sPathInfo).append("</param>");
		ret.append("<param name=\"virtualPath\">").append(m_sVirtualPath==null?"":m_sVirtualPath).append("</param>");
		ret.append("<param name=\"extraInfo\">").append(m_sExtraPath==null?"":m_sExtraPath).append("</param>");
		ret.append("<param name=\"location\">").append(m_sPhysicalPath==null?"":m_sPhysicalPath).append("</param>");
		ret.append("<param name=\"morphlet\">").append(m_sMorphlet==null?"":m_sMorphlet).append("</param>");
		ret.append("<param name=\"name\">").append(m_sInterfaceName==null?"":m_sInterfaceName).append("</param>");
		ret.append("</interfaceInfo>");
		return ret.toString();
	}
	
	/**
	 * Builds the same six params as toString, as a dom4j element.
	 */
	public Element toElement() {
		Element infoEle = DocumentHelper.createElement("interfaceInfo");
		infoEle.add(XTSRequestUtil.createParamElement("pathInfo", m_sPathInfo==null?"":m_sPathInfo));
		infoEle.add(XTSRequestUtil.createParamElement("virtualPath", m_sVirtualPath==null?"":m_sVirtualPath));
		infoEle.add(XTSRequestUtil.createParamElement("extraInfo", m_sExtraPath==null?"":m_sExtraPath));
		infoEle.add(XTSRequestUtil.createParamElement("location", m_sPhysicalPath==null?"":m_sPhysicalPath));
		infoEle.add(XTSRequestUtil.createParamElement("morphlet", m_sMorphlet==null?"":m_sMorphlet));
		infoEle.add(XTSRequestUtil.createParamElement("name", m_sInterfaceName==null?"":m_sInterfaceName));
		return infoEle;
	}
}
