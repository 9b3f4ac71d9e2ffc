package com.norbevia.xts.application;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.DirEnt;
import com.norbevia.xts.resource.PathUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class XTSRoot {

	private static final String ROOT_TAG 			= "root";
	private static final String OPTION_FILE 	    = "system.xml";
	private static final String CONFIG_FILE 	    = "root.xml";
		
	/**
	 * Loads system.xml and root.xml from the root directory into the application manager's maps,
	 * then parses each child directory as an application with those same maps. A null root does
	 * nothing.
	 */
	public static void parse(DirEnt root) throws XTSException {
		if (root == null){
			return;
		}
		
		double curVersion = 0;
		try{
			// Load system.xml version from xts.properties file
			String systemXmlVersion = PropertiesManager.getInstance().getProperty("systemxml.version");
			// A missing or unparseable systemxml.version does not fail the load; it falls back to
			// 0.0, which then goes to upgradeSystem and to every application parse.
			curVersion = Double.parseDouble(systemXmlVersion);
		}catch (Exception e){
			// Log error and set version to 0.0
			curVersion = 0.0;
			IXTSLogger traceLogger = null;
			if(XTSTraceLoggerManager.getInstance().isEnabled[0][0]){
				traceLogger = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
				if(traceLogger != null){
					StringBuffer msg = new StringBuffer();
					msg.append("Invalid systemxml.version in xts.properties file.\n");
					traceLogger.log(null,8,msg.toString(),null,null);
				}
			}
		}
		
		//Step 1, read system.xml into map
		HashMap soMap = new HashMap();//Maps key -> soElement
		try {
			String optionFile = PathUtils.buildPath(root.getPath(), OPTION_FILE);
			Element sysEle = ApplicationUtils.readFile(optionFile);
			// A null result from readFile is skipped. soMap stays empty, and an element built from
			// the empty map is still stored.
			if (sysEle != null){
				if (!sysEle.getName().equals(XTSSystemOptionsMap.SYSTEM_ROOT_TAG)){
					throw new XTSException("application.invalidsystemxml");
				}else{
					//Upgrade system.xml if necessary
					sysEle = ApplicationUtils.upgradeSystem(optionFile, sysEle, curVersion);
					//Update the map with the elements in the file
					ApplicationUtils.updateSystemOptionsMap(soMap,sysEle);

				}
			}
		} catch (IOException e) {
			throw new XTSException("application.invalidsystemxml", e); //$NON-NLS-1$
		}
		
		//now store this in the system options map
		Element resultSysEle = ApplicationUtils.createSystemElement(soMap);
		// The empty path "" is the key for root-level options.
		XTSApplicationManager.getInstance().getSystemOptionsMap().setSystemOptions("",resultSysEle);
		
		
		//Step 2, read root.xml into processing map
		HashMap poMap = new HashMap();//Maps key -> ptElement
		try{
			//lets read the root.xml
			String configFile = PathUtils.buildPath(root.getPath(), CONFIG_FILE);
			Element configEle = ApplicationUtils.readFile(configFile);
			if (configEle != null){
				
				if (!configEle.getName().equals(ROOT_TAG)){
					throw new XTSException("application.invalidrootxml");
				}else{
					Element poEle = configEle.element("processing");
					if (poEle != null){
						ApplicationUtils.updateProcessingOptionsMap(poMap,poEle);
					}
				}
			}
		}catch (IOException e) {
			throw new XTSException("application.invalidprocessingxml", e); //$NON-NLS-1$
		}
		//now store this in the processing options map
		Element resultPoEle = ApplicationUtils.createProcessingOptionsElement(poMap);
		XTSApplicationManager.getInstance().getProcessingOptionsMap().setProcessingOptions("",resultPoEle);
		
		
		// Each application receives soMap, poMap and curVersion as filled above, so both files are
		// read before any application.
		List apps = root.getChildren();
		//each of these is essentially an application.
		if (apps != null){
			for (int i = 0; i<apps.size(); i++){
				DirEnt app = (DirEnt)apps.get(i);
				XTSApplication.parse(app, soMap, poMap, curVersion);
			}
		}
	}
}
