/*
 * Singleton that owns the interface, processing-option and system-option maps for the template
 * tree and answers lookups against them. initialize_Impl creates empty maps and then parses the
 * template root, and the parse code registers its results through getInstance(). The maps must
 * therefore exist before XTSRoot.parse runs. terminate_Impl drops the maps; after that the getters
 * return null and the lookup methods would fail on a null map. The search methods fall back from a
 * path to its ancestors and finally to the "" entry.
 */
package com.norbevia.xts.application;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.manager.AXTSManager;
import com.norbevia.xts.resource.DirEnt;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.resource.XTSResourceManager;

import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

public class XTSApplicationManager extends AXTSManager
{
	private static final String m_identifier = "XTSApplicationManager";
    // The one and only instance of this class
    private static final XTSApplicationManager m_instance = new XTSApplicationManager();

    /**
     * getInstance
     *
     * @return XTSApplicationManager instance
     **/
    public static XTSApplicationManager getInstance()
    {
    	return m_instance;
    }

    private XTSInterfaceMap m_iMap = null;
    private XTSProcessingOptionsMap m_poMap = null;
    private XTSSystemOptionsMap m_soMap = null;

    /**
     * Private constructor to ensure singleton behaviour
     */
    private XTSApplicationManager() { }

    protected boolean dependenciesCheck() throws XTSException
  	{
  		return true;
  	}

    protected synchronized void initialize_Impl() throws XTSException
    {
        // The maps are created before parsing because the parse code stores its results in them
        // through this same instance.
        m_iMap = new XTSInterfaceMap();
        m_poMap = new XTSProcessingOptionsMap();
        m_soMap = new XTSSystemOptionsMap();
        DirEnt root = XTSResourceManager.getInstance().getTemplateRoot();
        XTSRoot.parse(root);
    }

    protected synchronized void terminate_Impl() throws XTSException
    {
        // Note to developer manager cleanup happens here.
        m_iMap = null;
        m_poMap = null;
        m_soMap = null;
    }

    public String getIdentifier()
    {
        return m_identifier;
    }

    public XTSInterfaceMap getInterfaceMap() {
        return m_iMap;
    }
    public XTSProcessingOptionsMap getProcessingOptionsMap() {
        return m_poMap;
    }
    public XTSSystemOptionsMap getSystemOptionsMap() {
        return m_soMap;
    }
    public Element getSystemOptions(String path) {
        String sPath = PathUtils.normalizeToPath(path);
        return m_soMap.getSystemOptions(sPath);
    }
    public Element getDefaultSystemOptions() {
        // The empty path is the key for the defaults at the root of the template tree.
        return m_soMap.getSystemOptions("");
    }
    public Element getProcessingOptions(String path) {
        String sPath = PathUtils.normalizeToPath(path);
        return m_poMap.getProcessingOptions(sPath);
    }
    public Element getDefaultProcessingOptions() {
        return m_poMap.getProcessingOptions("");
    }

    // Search system options according from vPath to parent vPath, vPath="" included
    public Element searchSystemOptions(String path) {
        // For "a/b/c" the lookup tries "a/b/c", then "a/b", then "a"; when no "/" remains, the
        // loop stops and the "" defaults are returned. A path that cannot be built gives null.
        String sPath = null;
        try {
            sPath = PathUtils.buildPath(path);
        } catch (IOException e) {
            return null;
        }
        int idx;
        while (sPath.length() > 0) {
            Element option = m_soMap.getSystemOptions(sPath);
            if (option != null) {
                return option;
            }
            idx = sPath.lastIndexOf("/");
            if (idx == -1) { break; }
            sPath = sPath.substring(0, idx);
        }

        return m_soMap.getSystemOptions("");
    }

    // Search processing options according from vPath to parent vPath, vPath="" included
    public Element searchProcessingOptions(String path) {
        // Uses the same ancestor walk as searchSystemOptions, but over the processing-option map.
        String sPath = null;
        try {
            sPath = PathUtils.buildPath(path);
        } catch (IOException e) {
            return null;
        }
        int idx;
        while (sPath.length() > 0) {
            Element option = m_poMap.getProcessingOptions(sPath);
            if (option != null) {
                return option;
            }
            idx = sPath.lastIndexOf("/");
            if (idx == -1) { break; }
            sPath = sPath.substring(0, idx);
        }

        return m_poMap.getProcessingOptions("");
    }

    public XTSInterface getInterfaceByName(String vPath, String name) {
        return m_iMap.getInterfaceByName(vPath, name);
    }

    public XTSInterface getInterfaceByNS(String vPath, String ns) {
        return m_iMap.getInterfaceByNS(vPath, ns);
    }

    public List searchInterface(String vPath) {
        return m_iMap.searchInterfaceByVPath(vPath);
    }

    public XTSInterface getInterface(String vPath, String id) {
        // The id is tried first as an interface name and then as a namespace, so a name match
        // takes precedence.
        XTSInterface iface = m_iMap.getInterfaceByName(vPath, id);
        if(iface == null) {
            iface = m_iMap.getInterfaceByNS(vPath, id);
        }
        return iface;
    }
}
