/*
 * Builds the effective options for one application directory and passes them down to its
 * interfaces. Copies of the parent system and processing option maps are overlaid with the entries
 * from the directory's own system.xml and application.xml. The results are registered in the
 * application manager under the directory path. XTSInterface.parse then runs on each child entry
 * with the merged maps, so interfaces inherit the application's settings.
 */
package com.norbevia.xts.application;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.resource.DirEnt;
import com.norbevia.xts.resource.PathUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class XTSApplication {
    private final static String APPLICATION_TAG     = "application";
    private final static String OPTION_FILE = "system.xml";
    private final static String CONFIG_FILE = "application.xml";

    public static void parse(DirEnt app, HashMap parent_soMap, HashMap parent_poMap, double curVersion) throws XTSException {
        if (app == null) { return ; }

        String appPath = null;
        try {
            appPath = PathUtils.buildPath(app.getPath());
        } catch (IOException e) {
            throw new XTSException("application.invalidpath", e);
        }

        // System Options
        HashMap soMap = new HashMap();
        // The parent maps are copied, not modified, so overrides here do not leak into the parent
        // or sibling applications.
        soMap.putAll(parent_soMap);
        try {
            String optionFile = PathUtils.buildPath(appPath, OPTION_FILE);
            Element sysEle = ApplicationUtils.readFile(optionFile);
            // A missing system.xml leaves only the inherited options, which are still stored for
            // this path.
            if (sysEle != null) {
                if (!sysEle.getName().equals("system")) {
                    throw new XTSException("application.invalidsystemxml");
                }
                
                //upgrade system.xml file if necessary               
                sysEle = ApplicationUtils.upgradeSystem(optionFile, sysEle, curVersion);
                
                ApplicationUtils.updateSystemOptionsMap(soMap, sysEle);
            }
        } catch (IOException e) {
            throw new XTSException("application.invalidsystemxml", e);
        }
        Element resultSysEle = ApplicationUtils.createSystemElement(soMap);
        XTSApplicationManager.getInstance().getSystemOptionsMap().setSystemOptions(appPath, resultSysEle);

        // Processing Options
        HashMap poMap = new HashMap();
        poMap.putAll(parent_poMap);
        try {
            String configFile = PathUtils.buildPath(appPath, CONFIG_FILE);
            Element configEle = ApplicationUtils.readFile(configFile);
            if (configEle != null) {
                if (!configEle.getName().equals(APPLICATION_TAG)) {
                    throw new XTSException("application.invalidrootxml");
                }
                // Only the first "processing" child is used; an application.xml without one keeps
                // the inherited processing options.
                Element poEle = configEle.element("processing");
                if (poEle != null) {
                    ApplicationUtils.updateProcessingOptionsMap(poMap, poEle);
                }
            }
        } catch (IOException e) {
            throw new XTSException("application.invalidprocessingxml", e);
        }
        Element resultPoEle = ApplicationUtils.createProcessingOptionsElement(poMap);
        XTSApplicationManager.getInstance().getProcessingOptionsMap().setProcessingOptions(appPath, resultPoEle);

        // The merged maps, not the parent ones, are passed on, so each interface starts from this
        // application's settings.
        List ifaces = app.getChildren();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.size(); i++) {
                DirEnt iface = (DirEnt)ifaces.get(i);
                XTSInterface.parse(iface, soMap, poMap, curVersion);
            }
        }
    }
}
