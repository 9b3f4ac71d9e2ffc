/*
 * Builds, once at class load, the built-in table of default settings: resource and encoding names,
 * timeouts, cache and pool sizes, implementation class names keyed by group and name, host and
 * port settings, and option flags. getProperties hands out this single shared Properties object.
 * PropertiesManager copies every entry into its own table when it is constructed, on terminate and
 * at the start of initialize. It then lays configuration, runtime, file and override properties on
 * top, so any later source that uses the same key replaces the value set here.
 */
package com.norbevia.xts.properties;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import java.util.Properties;

/**
 * This class contains the factory default properties.
 *  
 */
public final class FactoryDefault
{
    //member data
    private static Properties m_properties = new Properties();

    static {
        //properties for resources
        m_properties.setProperty("resource.msgfiles", "xtsmsgs");
        // PropertiesManager splits this list on commas and loads each trimmed name plus
        // .properties. The empty default yields no tokens, so no extra files load. A value of a, b
        // would load a.properties and b.properties.
        m_properties.setProperty("resource.propertiesfiles", "");
        // Every value in this table is a string, including the numbers and flags below, so whoever
        // reads them must parse them.
        m_properties.setProperty("servlet.encoding", "UTF-8");
        //properties for urlrequest
        m_properties.setProperty("urlrequest.connectiontimeout", "240000");
        // Both request timeouts share the same default text as processor.execwaittime.
        m_properties.setProperty("urlrequest.sockettimeout", "240000");
        //properties for processor
        m_properties.setProperty("processor.execwaittime", "240000");
        // The two admin wait times are set independently. The partial value here is the larger of
        // the two.
        m_properties.setProperty("processor.adminpartialwaittime", "60000");
        m_properties.setProperty("processor.adminfullwaittime", "20000");
        //properties for templatemanager
        m_properties.setProperty("templatecache.size", "50");
        // Each cache size is stored separately, so changing one default leaves the others
        // untouched.
        m_properties.setProperty("messagecache.size", "10");
        m_properties.setProperty("logicsheetcache.size", "20");
        //properties for default transformer to be used with JDBlockProcessor
        m_properties.setProperty("logicsheetcache.transform", "jd.xml.xslt.trax.TransformerFactoryImpl");
        //properties for transform cache
        m_properties.setProperty("transform.cache.size", "15");
        //properties for function cache
        m_properties.setProperty("function.cache.size", "10");
        //properties for request cache
        m_properties.setProperty("request.cache.size", "10");
        //properties for nodeop cache
        m_properties.setProperty("nodeop.cache.size", "10");
        //properties for template readers
        m_properties.setProperty("templatereader.class", "com.norbevia.xts.template.XTSReaderFS");
        // A relative path with forward slashes, stored exactly as written. Nothing in this class
        // resolves it.
        m_properties.setProperty("template.root", "../templates/ps");
        //properties for block thread
        m_properties.setProperty("blockthreadpool.initsize", "10");
        // Both thread pools share the same initial size and cleanup time.
        m_properties.setProperty("blockthreadpool.cleanuptime", "3600000");
        //properties for sequence thread
        m_properties.setProperty("sequencethreadpool.initsize", "10");
        m_properties.setProperty("sequencethreadpool.cleanuptime", "3600000");
        //properties for SAXReaderPool
        m_properties.setProperty("saxreaderpool.initsize", "2");
        // The SAX reader pool and the SAX parser pool start at 2 and are capped at 10.
        m_properties.setProperty("saxreaderpool.maxsize", "10");
        //properties for SAXParserPool
        m_properties.setProperty("saxparserpool.initsize", "2");
        m_properties.setProperty("saxparserpool.maxsize", "10");
        //properties for configinfocache maxsize
        m_properties.setProperty("configinfocache.size", "5");
        //properties for securitycache maxsize
        m_properties.setProperty("securitycache.size", "2");
        //properties for logging
        m_properties.setProperty("logging.class.debug", "com.norbevia.xts.logging.XTSDebugLog");
        //properties for blockprocessor default class for known mimetypes
        m_properties.setProperty("blockprocessor.class.XML", "com.norbevia.xts.blockprocessor.XMLBlockProcessor");
        // The XSLT block processor entry sits beside logicsheetcache.transform, which names the
        // transformer factory class for that processor.
        m_properties.setProperty("blockprocessor.class.XSLT", "com.norbevia.xts.blockprocessor.JDBlockProcessor");
        m_properties.setProperty("blockprocessor.class.JAVA", "com.norbevia.xts.blockprocessor.JavaBlockProcessor");
        //properties for block function classes
        m_properties.setProperty("function.class.encrypt", "com.norbevia.xts.baltic.function.XTSEncryptFunction");
        // Function classes are keyed as function.class.<name>. Properties keys are case-sensitive,
        // so getConfiguration and getconfiguration would be different entries.
        m_properties.setProperty("function.class.decrypt", "com.norbevia.xts.baltic.function.XTSDecryptFunction");
        m_properties.setProperty("function.class.web64encode", "com.norbevia.xts.interpreter.instructions.function.XTSWeb64EncodeFunction");
        m_properties.setProperty("function.class.web64decode", "com.norbevia.xts.interpreter.instructions.function.XTSWeb64DecodeFunction");
            m_properties.setProperty("function.class.xmlencode", "com.norbevia.xts.interpreter.instructions.function.XTSXMLEncodeFunction");
        m_properties.setProperty("function.class.xmldecode", "com.norbevia.xts.interpreter.instructions.function.XTSXMLDecodeFunction");
        m_properties.setProperty("function.class.getConfiguration", "com.norbevia.xts.interpreter.instructions.function.XTSGetConfigurationProperty");
        m_properties.setProperty("function.class.tdsRequest", "com.norbevia.xts.interpreter.instructions.function.XTSTDSRequestFunction");
        m_properties.setProperty("function.class.test", "com.norbevia.xts.interpreter.instructions.function.XTSTestFunction");
        m_properties.setProperty("function.class.signReportSpec", "com.norbevia.xts.baltic.function.XTSSignReportSpecFunction");
        m_properties.setProperty("function.class.getRequestExternal", "com.norbevia.xts.baltic.function.XTSGetRequestExternalFunction");
        m_properties.setProperty("function.class.getComponentVersion", "com.norbevia.xts.baltic.function.XTSGetComponentVersion");
        m_properties.setProperty("function.class.mapContentLocale", "com.norbevia.xts.baltic.function.XTSMapContentLocaleFunction");
        m_properties.setProperty("function.class.mapProductLocale", "com.norbevia.xts.baltic.function.XTSMapProductLocaleFunction");
        m_properties.setProperty("function.class.getLocalizedName", "com.norbevia.xts.baltic.function.XTSGetLocalizedNameFunction");
        m_properties.setProperty("function.class.log", "com.norbevia.xts.baltic.function.XTSLogFunction");
        //properties for block nodeop classes
        m_properties.setProperty("nodeop.class.append", "com.norbevia.xts.interpreter.instructions.nodeop.XTSAppend");
        // The six node-operation classes share the nodeop.class. prefix, so
        // PropertiesManager.getPropertiesMap with that prefix gathers them together.
        m_properties.setProperty("nodeop.class.delete", "com.norbevia.xts.interpreter.instructions.nodeop.XTSDelete");
        m_properties.setProperty("nodeop.class.discard", "com.norbevia.xts.interpreter.instructions.nodeop.XTSDiscard");
        m_properties.setProperty("nodeop.class.insert", "com.norbevia.xts.interpreter.instructions.nodeop.XTSInsert");
        m_properties.setProperty("nodeop.class.replace", "com.norbevia.xts.interpreter.instructions.nodeop.XTSReplace");
        m_properties.setProperty("nodeop.class.update", "com.norbevia.xts.interpreter.instructions.nodeop.XTSUpdate");
        //properties for block request classes
        m_properties.setProperty("request.class.HEAD", "com.norbevia.xts.interpreter.instructions.request.XTSHeadRequest");
        // Request kinds are keyed by upper-case names after request.class., and lookups must use
        // the same case.
        m_properties.setProperty("request.class.GET", "com.norbevia.xts.interpreter.instructions.request.XTSGetRequest");
        m_properties.setProperty("request.class.POST", "com.norbevia.xts.interpreter.instructions.request.XTSPostRequest");
        m_properties.setProperty("request.class.PUT", "com.norbevia.xts.interpreter.instructions.request.XTSPutRequest");
        m_properties.setProperty("request.class.DELETE", "com.norbevia.xts.interpreter.instructions.request.XTSDeleteRequest");
        m_properties.setProperty("request.class.SOAP", "com.norbevia.xts.interpreter.instructions.request.XTSSoapRequest");
        m_properties.setProperty("request.class.COGX", "com.norbevia.xts.interpreter.instructions.request.XTSCogxRequest");
        m_properties.setProperty("request.class.BUS", "com.norbevia.xts.interpreter.instructions.request.XTSBusRequest");
        m_properties.setProperty("request.class.FILEREAD", "com.norbevia.xts.interpreter.instructions.request.XTSFileReadRequest");
        m_properties.setProperty("request.class.DBGFILEREAD", "com.norbevia.xts.interpreter.instructions.request.XTSDbgFileReadRequest");
        m_properties.setProperty("request.class.XTS", "com.norbevia.xts.interpreter.instructions.request.XTSXtsRequest");
        m_properties.setProperty("request.class.CM", "com.norbevia.xts.baltic.request.XTSCMRequest");
        // This key also starts with request.class., so a prefix lookup on that string returns it
        // along with the request class entries.
        m_properties.setProperty("request.class.CM.transform", "jd.xml.xslt.trax.TransformerFactoryImpl");

        // property for internal transforms
        m_properties.setProperty("transform.class.XSLT", "com.norbevia.xts.interpreter.instructions.transform.JDTransform");              
        // Transform keys mix upper-case and mixed-case suffixes, such as XSLT and
        // StringSubstitution. Each must be looked up exactly as spelled.
        m_properties.setProperty("transform.class.XML", "com.norbevia.xts.interpreter.instructions.transform.XMLTransform");     
        m_properties.setProperty("transform.class.XMLEncode", "com.norbevia.xts.interpreter.instructions.transform.XMLEncodeTransform");     
        m_properties.setProperty("transform.class.XMLDecode", "com.norbevia.xts.interpreter.instructions.transform.XMLDecodeTransform");     
        m_properties.setProperty("transform.class.Null", "com.norbevia.xts.interpreter.instructions.transform.NullTransform");   
        m_properties.setProperty("transform.class.VALIDATE", "com.norbevia.xts.interpreter.instructions.transform.SchemaValidationTransform");
        m_properties.setProperty("transform.class.StringSubstitution", "com.norbevia.xts.interpreter.instructions.transform.StringSubstitutionTransform");
        m_properties.setProperty("transform.class.Checksum", "com.norbevia.xts.interpreter.instructions.transform.ChecksumTransform");
        m_properties.setProperty("transform.class.Validator", "com.norbevia.xts.interpreter.instructions.transform.ValidatorTransform");

        //properties for security, validation and logging providers
        m_properties.setProperty("security.class.norbevia.cam", "com.norbevia.xts.baltic.security.NorbeviaCAM");
        // Provider classes are keyed by a group prefix followed by a dotted provider name, rather
        // than a single suffix.
        m_properties.setProperty("validation.class.norbevia.validator", "com.norbevia.xts.baltic.validation.NorbeviaValidator");
        m_properties.setProperty("logging.class.trace", "com.norbevia.xts.baltic.logging.IPFTraceLoggerManager");
        m_properties.setProperty("logging.class.performance", "com.norbevia.xts.baltic.logging.IPFPerfLoggerManager");
        m_properties.setProperty("logging.class.audit", "com.norbevia.xts.baltic.logging.IPFAuditLoggerManager");

        //properties for option
        m_properties.setProperty("option.fullexceptionlist", "false");
        // Option flags are the text true or false, not booleans.
        m_properties.setProperty("option.debugenable", "false");
        m_properties.setProperty("option.debugallrequest", "false");
        m_properties.setProperty("option.debugdir", "./xtsdbg");
        // The debug directory path is relative, and its size default is stored as text.
        m_properties.setProperty("option.debugdirsize", "25");

        // properties for CM
        m_properties.setProperty("cm.host", "localhost");
        // The cm and dispatcher defaults share the same host and port. Only their url paths
        // differ, and the dispatcher path extends the cm path.
        m_properties.setProperty("cm.port", "9300");
        m_properties.setProperty("cm.url", "/p2pd/servlet");
        m_properties.setProperty("cm.secure", "false");

        // properties for Dispatcher
        m_properties.setProperty("dispatcher.host", "localhost");         
        m_properties.setProperty("dispatcher.port", "9300");
        m_properties.setProperty("dispatcher.url", "/p2pd/servlet/dispatch");
        m_properties.setProperty("dispatcher.secure", "false");         

        // properties for Notification server            
        m_properties.setProperty("notification.host", "localhost");         
        // Notification and upfront have host and port defaults only, with no url or secure
        // entries.
        m_properties.setProperty("notification.port", "5010");

        // properties for upfront            
        m_properties.setProperty("upfront.host", "localhost");        
        m_properties.setProperty("upfront.port", "8030");
        // Upfront gets its own encoding default, separate from servlet.encoding.
        m_properties.setProperty("upfront.encoding", "windows-1252");         

        // properties for HTTPServletRequest class mapping.

        m_properties.setProperty("httpservletrequest.class.GET", "com.norbevia.xts.request.XTSParameterizedHttpRequest");
        // GET and POST map to the same request class, while SOAP has its own.
        m_properties.setProperty("httpservletrequest.class.POST", "com.norbevia.xts.request.XTSParameterizedHttpRequest");
        m_properties.setProperty("httpservletrequest.class.SOAP", "com.norbevia.xts.request.XTSSoapOverHttpRequest");
        
        //properties for temp dir
        try
        {           
        	// Any Throwable is caught, including a null value rejected by Properties.setProperty
        	// or a failure inside CCLConfigurationFactory. In that case xts.tempdir is left absent
        	// and class loading still succeeds.
        	m_properties.setProperty("xts.tempdir", CCLConfigurationFactory.getInstance().getValue("temp", false));
        }
        catch(Throwable t)
        {
        	//do nothing
        }        
    }
    /**
     * Retrieve the factory defaults inside a Properties object
     * 
     * @return
     */
    public static Properties getProperties()
    {
        // The live static object is returned, not a copy. Any change a caller makes shows up in
        // every later reset done by PropertiesManager.
        return m_properties;
    }
    
}
