/*
 * Helpers for loading, upgrading and merging the option XML of a template directory. A system.xml
 * element is read with readFile, passed through upgradeSystem when its version attribute is
 * missing or older, and then merged into a name-keyed map by updateSystemOptionsMap.
 * createSystemElement builds a fresh element from that map. The processing-option pair of methods
 * does the same for the "processing" element, and trimComment strips comment nodes recursively.
 */
package com.norbevia.xts.application;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.configuration.IXTSConfiguration;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSAuditLoggerManager;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.messages.MessagesManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.resource.XTSResourceManager;
import com.norbevia.xts.util.BasicTransformer;
import com.norbevia.xts.util.ByteArrayIOStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ApplicationUtils {
	private final static String OPTION_FILE = "system.xml";
	private final static String XSLT_FILE = "system_upgrade.xslt";
	private final static String ATT_VERSION = "version";
	private static final int OUTPUT_BUFFER_SIZE = 8192;

	/**
	 * Returns null rather than throwing when the resource does not exist; a parse error becomes an
	 * XTSException, and the stream is closed in either case.
	 */
	public static Element readFile(String file) throws XTSException {
		InputStream is = XTSResourceManager.getInstance().getResource(file);
		if (is == null)
			return null;

		try {
			SAXReader reader = new SAXReader();
			Document doc = reader.read(is);
			return doc.getRootElement();
		} catch (DocumentException e) {
			throw new XTSException("application.invalidsystemxml", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Runs two XSLT passes, writes the result back to the file and returns the upgraded root. If
	 * no system_upgrade.xslt sits beside the file, the element is returned unchanged. Any failure
	 * other than the write-back is logged and rethrown as XTSException.
	 */
	public static Element upgradeSystem(String file, Element sysElement, double curVersion)
			throws XTSException {

		Element returnElement = sysElement;
		ByteArrayIOStream bioResult = null;
		InputStream inXSLTStream = null;
		
		try {

			// read the version of the system.xml file
			String fileVersion = sysElement.attributeValue(ATT_VERSION);
			// No upgrade is done when the attribute is present and at least curVersion, e.g. "1.1"
			// against 1.1. A missing attribute always upgrades, and a non-numeric one throws
			// NumberFormatException into the outer catch.
			if (!(fileVersion == null || Double.parseDouble(fileVersion) < curVersion ))	{
				return sysElement;
			}

			// construct xslt file path according to system.xml file path
			// e.g. /template.xml/interfaces/system.xml --> /template.xml/interfaces/system_upgrade.xslt
			//      /template.xml/system.xml 			 --> /template.xml/system_upgrade.xslt
			int filenamePos = file.lastIndexOf(OPTION_FILE);
			// If the path does not contain system.xml, lastIndexOf gives -1 and substring throws,
			// which ends in the outer catch.
			String xsltSrc = file.substring(0, filenamePos) + XSLT_FILE;
			
			inXSLTStream = XTSResourceManager.getInstance().getResource(xsltSrc);

			if (inXSLTStream != null) {
				// fill in stylesheet
				Source stylesheetSource = new StreamSource(inXSLTStream);
				stylesheetSource.setSystemId(xsltSrc);
				BasicTransformer transformer = new BasicTransformer(
						stylesheetSource);

				// fill in source data
				Source systemSource = new StreamSource(new StringReader(sysElement.asXML()));

				// bufferedIO
				ByteArrayIOStream bioIntermediateResult = new ByteArrayIOStream(
						OUTPUT_BUFFER_SIZE);

				// transform
				transformer.transform(systemSource, new StreamResult(
						bioIntermediateResult));
				
				// source based on the transform result from previous one
				Source transformedResultSource = new StreamSource(bioIntermediateResult.convert());
				
				// set the current version on the system element, keeping its children and comments
				String xslt = "<?xml version='1.0' encoding='UTF-8'?>" +
					"<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
					"<xsl:output method='xml' version='1.0' encoding='UTF-8' indent='yes'/>" +
					"<xsl:template match='comment()'><xsl:comment><xsl:value-of select='.' /></xsl:comment></xsl:template>" +
					"<xsl:template match='system'><system version='" + curVersion + "'><xsl:copy-of select='./*|comment()'/></system></xsl:template>" +					
					"</xsl:stylesheet>";
				
				// This second pass copies the system element's child elements and comments and
				// stamps version with curVersion, using Double's string form, so 2 becomes "2.0".
				StringReader readerSourceXSLT = new StringReader(xslt);
				stylesheetSource = new StreamSource(readerSourceXSLT);
				
				transformer = new BasicTransformer(stylesheetSource);
				
				// buffer io
				bioResult = new ByteArrayIOStream(OUTPUT_BUFFER_SIZE);
				
				// transform again
				transformer.transform(transformedResultSource, new StreamResult(bioResult));
				
				//update the specified file with the same name
				try {
					// The file argument is relative to the template root, so the physical path is
					// rebuilt from the template.root property and then mapped by the configuration
					// when one exists.
					String templateRoot = PathUtils.normalizeToPath(PropertiesManager
							.getInstance().getProperty("template.root"));
					String sFile = PathUtils.buildPath(templateRoot, file);
					
					IXTSConfiguration config = XTSConfigManager
					.getInstance().getConfiguration();

					if (config != null) {
						sFile = config.getPhysicalPath(sFile);
					}

					File outfile = new File(sFile);
		
					if (outfile.exists()) {
						// The current file is renamed to a timestamped backup; if the rename
						// fails, the file is deleted so the new content can replace it.
						String sBkpFile = sFile + ".bkp."
								+ System.currentTimeMillis();
		
						File bkpFile = new File(sBkpFile);
						if (!outfile.renameTo(bkpFile)) {
							outfile.delete();
						}
					}
					
					FileOutputStream fos = new FileOutputStream(outfile);
					if (fos == null)
						throw new Exception("write failed");

					try {
						// The bytes written are those of the second pass, the same bytes that are
						// parsed into the returned element.
						fos.write(bioResult.toByteArray());
						fos.flush();
					} finally {
						fos.close();
					}

					// log file update
					String [] args = new String[] {file};
					StringBuffer msg = new StringBuffer();
					msg.append(MessagesManager.getInstance().getMessage(Locale.getDefault(), "application.systemxmlwritesuccess", args)); //$NON-NLS-1$
					
					// Audit logger
					if (XTSAuditLoggerManager.getInstance().isEnabled[0][0]) {
						IXTSLogger logger = XTSAuditLoggerManager.getInstance().getLogger(0, 0);
						if (logger != null)
							logger.log(null, 4,
									"success",
									msg.toString(), null);
					}
					// execution logger
					IXTSLogger traceLogger = null;
					if (XTSTraceLoggerManager.getInstance().isEnabled[0][0]) {
						traceLogger = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
						if (traceLogger != null)
							traceLogger.log(null, 8,
									msg.toString(), null, null);
					}

				} catch (Exception e) {
					// log file update
					String [] args = new String[] {file};
					StringBuffer msg = new StringBuffer();
					// A failed write is logged but not rethrown, so the upgraded element is still
					// returned to the caller.
					msg.append(MessagesManager.getInstance().getMessage(Locale.getDefault(), "application.systemxmlwritefailed", args)); //$NON-NLS-1$
					
					// Audit logger
					if (XTSAuditLoggerManager.getInstance().isEnabled[0][0]) {
						IXTSLogger logger = XTSAuditLoggerManager.getInstance().getLogger(0, 0);
						if (logger != null)
							logger.log(null, 0,
									"failure",
									msg.toString(), null);
					}
					// execution logger
					IXTSLogger traceLogger = null;
					if (XTSTraceLoggerManager.getInstance().isEnabled[0][0]) {
						traceLogger = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
						if (traceLogger != null)
							traceLogger.log(null, 8,
									msg.toString(), null, null);
					}					
				}	
				
				// bioResult is the source stream for the upgraded element
				returnElement = new SAXReader().read(bioResult.convert()).getRootElement();
			} 

			return returnElement;
			
		} catch (Exception e) {
			String [] args = new String[] {file};
			// audit logger
			if (XTSAuditLoggerManager.getInstance().isEnabled[0][0]) {
				// write to logger
				IXTSLogger logger = XTSAuditLoggerManager.getInstance().getLogger(0, 0);
				if ( logger != null ) {
					logger.log(null, 0, "failure", MessagesManager.getInstance().getMessage(Locale.getDefault(), "application.invalidsystemxmlupgrade", args), null);
				}
			}				
			throw new XTSException("application.invalidsystemxmlupgrade", args, e);
		} finally {
			// Only the stylesheet stream is opened here from the resource manager, so it is the
			// only one closed.
			if (inXSLTStream != null) {
				try {
					inXSLTStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Requires a "system" root. Each child element is stored under its name attribute, so a later
	 * entry replaces an earlier one, including entries inherited from a parent map. A missing or
	 * empty name throws.
	 */
	public static void updateSystemOptionsMap(HashMap oMap, Element systemEle)
			throws XTSException {
		if (!systemEle.getName().equals("system")) {
			throw new XTSException("application.invalidsystemxml");
		}

		//make sure no comment node is in systemEle
		systemEle = trimComment(systemEle);

		Iterator it = systemEle.elements().iterator();
		while (it.hasNext()) {
			Element parmEle = (Element) it.next();
			String name = parmEle.attributeValue("name");
			if (name == null || name.length() == 0) {
				throw new XTSException("application.invalidsystemxml");
			}
			oMap.put(name, parmEle);
		}
	}

	public static Element createSystemElement(HashMap oMap) {

		Element systemEle = DocumentHelper.createElement("system");

		// Copies are added so the map's elements stay attached to their own documents. Output
		// order follows HashMap iteration, not the order in the source file.
		Iterator it = oMap.values().iterator();
		while (it.hasNext()) {
			Element ele = (Element) it.next(); 
			systemEle.add(ele.createCopy());
		}

		return systemEle;
	}

	/**
	 * Same merge rule as for system options. No comment trimming is done, since elements() yields
	 * only element children.
	 */
	public static void updateProcessingOptionsMap(HashMap poMap, Element poEle)
			throws XTSException {
		if (!poEle.getName().equals("processing")) {
			throw new XTSException("application.invalidprocessingxml");
		}

		Iterator it = poEle.elements().iterator();
		while (it.hasNext()) {
			Element parmEle = (Element) it.next();
			String name = parmEle.attributeValue("name");
			if (name == null || name.length() == 0) {
				throw new XTSException("application.invalidprocessingxml");
			}
			poMap.put(name, parmEle);
		}
	}

	public static Element createProcessingOptionsElement(HashMap poMap) {

		Element poEle = DocumentHelper.createElement("processing");

		Iterator it = poMap.values().iterator();
		while (it.hasNext()) {
			Element ele = (Element) it.next();
			ele = ele.createCopy();
			poEle.add(ele);
		}

		return poEle;
	}
	
	/*
	 * delete comment from element ele
	 */
	public static Element trimComment(Element ele)	{
		// The index is advanced only when no node was removed, because detaching shifts the later
		// nodes left. For example, with [comment, element, comment], i=0 removes the first
		// comment, then i=0 recurses into the element, then i=1 removes the last comment and the
		// loop ends with size 1.
		int size = ele.nodeCount();
		for (int i = 0; i < size;)	{
			Node node = ele.node(i);
			if (node instanceof Comment)	{
				node.detach();
				size = ele.nodeCount();
				continue;
			}
			
			if (node instanceof Element)	{
				trimComment((Element)node);	
			}	
			
			i++;
		}
		
		return ele;
	}
}
