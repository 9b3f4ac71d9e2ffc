package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.configuration.IXTSConfiguration;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.resource.PathUtils;
import com.norbevia.xts.resource.XTSResourceManager;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Validate a XML document against an XML Schema. This class implements
 * greatly simplified Schema validation:
 * 
 * 1. Create a DOM from the XML document.
 * 2. Add xsi namespace to the document.
 * 3. Add xsi:schemaLocation if external_schema_location present. The
 *    value of external_schema_location is exactly the same as
 *    schemaLocation attribute and should be separated into 2 entries.
 *    The odd ones are the namespaces and the even ones are the URL's.
 * 4. Add xsi:noNamespaceSchemaLocation if
 *    external_no_ns_schema_location present. The one entry is added with
 *    the prefix xsi: and attribute name noNamespaceSchemaLocation.
 * 5. Try to set the following SAX features: NAMESPACE_FEATURE,
 *    NAMESPACE_PREFIXES_FEATURE, VALIDATION_FEATURE. Failures to set
 *    the features are thrown away.
 * 6. Create SAX reader and validation feature on.
 * 7. Set an error handler. The handler throws the exception.
 * 8. Parse the DOM as an XML file. This will use external_schema_location
 *    and external_no_ns_schema_location to introduced schemas to use if
 *    they are not already the default (and perhaps recoded in the
 *    schemaLocation attribute)
 */
public final class SchemaValidationTransform
    extends AXTSInstruction
    implements IXTSTransformInstruction, ErrorHandler {

    // instruction parameters and attributes
    private static final String ATT_NM_EXTERNAL_SCHEMA_LOCATION = "schemaLocation";
    private static final String ATT_NM_NO_NS_EXTERNAL_SCHEMA_LOCATION = "noNamespaceSchemaLocation";
    private static final String ATT_NM_ENABLED = "enabled";
    private static final String ATT_VL_FALSE = "false";

    // SAX properties
    private static final String PROPERTY_EXTERNAL_SCHEMA_LOCATION =
        "http://apache.org/xml/properties/schema/external-schemaLocation";
    private static final String PROPERTY_EXTERNAL_NO_NS_SCHEMA_LOCATION =
        "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";

    // SAX features
    private static final String FEATURE_VALIDATION_SCHEMA =
        "http://apache.org/xml/features/validation/schema";
    private static final String NAMESPACE_FEATURE =
        "http://xml.org/sax/features/namespaces";
    private static final String NAMESPACE_PREFIXES_FEATURE =
        "http://xml.org/sax/features/namespace-prefixes";
    private static final String VALIDATION_FEATURE =
        "http://xml.org/sax/features/validation";
    private static final String EXTERNAL_GENERAL_ENTITIES_FEATURE =
        "http://xml.org/sax/features/external-general-entities";
    private static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE =
        "http://xml.org/sax/features/external-parameter-entities";

    // Location protocols
    public static final String HTTP_PROTOCOL = "http://";
    public static final String FILE_PROTOCOL = "file://";

    /**
     * Template root directory
     */
    private String m_sTemplateRoot = null;


    /**
     * Effective template root directory - taken from template.root
     * property with / appended
     */
    private String m_sEffectiveTemplateRoot = null;

    /**
     * Instruction identifier
     */
    private String m_sIdentifier = null;

    //
    // method implementation of method in IXTSTransformInstruction
    //
    /**
     * Get the instruction identifier
     *
     * @return the instruction identifier
     */
    public String getIdentifier() {

	return m_sIdentifier;
    }

    
    /**
     * Initialize the instruction XSL element
     *
     * @param env execution environment
     * @param identifier instruction identifier
     * @param instAtts instruction attributes
     * @throws XTSInstructionException
     */
    public void initialize(    XTSEnvironment   env,
			       String           identifier, 
			       Map              instAtts,
			       Map              instParams)
	throws XTSInstructionException
    {
	// store identifier
	m_sIdentifier = identifier;

	// get template root
	m_sTemplateRoot = PropertiesManager
	    .getInstance()
	    .getProperty("template.root");

	// configuration to get the physical path of template root
	try {
	    IXTSConfiguration xtsConfiguration =
		XTSConfigManager.getInstance().getConfiguration();
	    // With no configuration, m_sEffectiveTemplateRoot stays null, and both the entity resolver
	    // and the parse system id then receive null.
	    if (xtsConfiguration != null) {    	       	
		// The physical path gets a trailing "/" so that it can serve as a base system id. Without
		// it, a relative schema path would resolve against the parent of the template root
		// directory.
		m_sEffectiveTemplateRoot = 
		    xtsConfiguration.getPhysicalPath(m_sTemplateRoot) + "/";
	    }
	} 
	catch (Exception e) {
	    // Any failure while resolving the physical path falls back to the logical template.root
	    // value, used without translation.
	    m_sEffectiveTemplateRoot =  m_sTemplateRoot + "/";
	}	
    }

    
    /**
     * Terminate the instruction XSL element
     */
    public void terminate() {

	// clear internal fields
	m_sIdentifier = null;
    }


    /**
     * Returns whether the instruction XSL element is currently
     * initialized.
     *
     * @return true if element is initialized, false otherwise
     */
    public boolean isInitialized() {

	return m_sIdentifier != null;
    }


    /**
     * Execute instruction XSL element.
     *
     * @param env execution environment
     * @param instAtts instruction attributes
     * @param instParams parameters associated with this instruction
     * @param body content reader
     */
    public IXTSInstructionResult execute(
	XTSEnvironment   env,
	Map             instAtts,
	Map             instParams,
	Reader          body)
	throws XTSInstructionException {


	// first look at the parameters and determine whether 'enabled'
	// is present and set to false

	String paramValue = UXTSInstructionUtils.getParameter(ATT_NM_ENABLED,
							      instParams);


	// Only the exact value "false", after trimming and compared case-sensitively, disables
	// validation. Any other value, such as "FALSE", still validates.
	if(paramValue != null && paramValue.trim().equals(ATT_VL_FALSE))
	{
	    // If the schema validation is not enabled, just return the
	    // unaltered content.

	    return new XTSFilterTransformResult(this,body);
	}

	// held on to schema locations so that they can be added as
	// attributes to the root element before the document is re-parsed
	
	String sExternalLocation = getExternalSchemaLocation(env,instParams);
	// Both locations are resolved before the body is read, so a missing schema file fails the
	// instruction without consuming the content.
	String sExternalNoNSLocation = getExternalNoNamespaceSchemaLocation(env,instParams);

	// 1. Create a DOM from the XML document.

	// Use SAXReader 
	AXTSPoolObject poolObjSAXReader = null;
	Document doc = null;
	try {
	    
	    // An acquisition failure throws here, before the try/finally below, so put is never
	    // reached with a null pool object.
	    poolObjSAXReader = XTSSAXReaderPool.getInstance().acquire();
	}
	catch(XTSException xe) {
	    
	    Object args[] = { m_sIdentifier };
	    throw new XTSInstructionException("transformer.aquirereaderfailed", 
					      args,
					      xe);
	}

	try {
	    SAXReader saxReader = (SAXReader) poolObjSAXReader.get();
	    // This first parse only builds the tree. Schema checking happens in the second parse
	    // further down.
	    doc = saxReader.read(new InputSource(body));
	}
	catch(Exception xe) {
	    
	    Object args[] = { m_sIdentifier };
	    throw new XTSInstructionException("transformer.parsefailed", 
					      args,
					      xe);
	}
	finally {
	   // The reader goes back to the pool in finally, so a parse failure does not keep it checked
	   // out.
	   XTSSAXReaderPool.getInstance().put(poolObjSAXReader);
	}

	// 2. Add xsi namespace to the document.
	
	Element rootElem = doc.getRootElement();
	Namespace xsiNamespace =
	    new Namespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
	
	// The root declares the xsi prefix so that the serialized document binds the prefix used by
	// the attributes added below.
	rootElem.add(xsiNamespace);

	// 3. Add xsi:schemaLocation if external_schema_location
	//    present.  The value of external_schema_location is
	//    exactly the same as schemaLocation attribute and should
	//    be separated into 2 entries.

	if(sExternalLocation != null) {
	    // The value holds space-separated namespace/location pairs, already expanded by
	    // getExternalSchemaLocation.
	    rootElem.addAttribute(new QName(ATT_NM_EXTERNAL_SCHEMA_LOCATION,
					    xsiNamespace,
					    "xsi:schemaLocation"),
				  sExternalLocation);
	}

	// 4. Add xsi:noNamespaceSchemaLocation if
	//    external_no_ns_schema_location present. The one entry is
	//    added with the prefix xsi: and attribute name
	//    noNamespaceSchemaLocation.

	if(sExternalNoNSLocation != null) {
	    rootElem.addAttribute(new QName(ATT_NM_NO_NS_EXTERNAL_SCHEMA_LOCATION,
					    xsiNamespace,
					    "xsi:noNamespaceSchemaLocation"),
				  sExternalNoNSLocation);
	}


	// 5. Try to set the following SAX features: NAMESPACE_FEATURE,
	//    NAMESPACE_PREFIXES_FEATURE, VALIDATION_FEATURE. Failures
	//    to set the features are thrown away.

	SAXParserFactory factory = SAXParserFactory.newInstance();

	// 6. Create SAX parser and validation feature on.
	factory.setValidating(true);	
	// DTD validation and namespace awareness are requested at the factory. Schema validation is
	// switched on separately on the reader below.
	factory.setNamespaceAware(true);
         
	XMLReader reader = null; SAXParser parser = null;

	try {
	    // A failure to turn off external entities aborts the instruction, unlike the features
	    // below, whose failures are only traced.
	    factory.setFeature(EXTERNAL_GENERAL_ENTITIES_FEATURE, false);
	    factory.setFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
	}
	catch(Exception e) {
	    Object args[] = { m_sIdentifier };
	    throw new XTSInstructionException("transformer.parsefailed", 
					      args,
					      e);
	}

	try {
	    // If any of these calls fails, the remaining ones in this block are skipped. The parser is
	    // still created with whatever the factory accepted.
	    factory.setFeature(NAMESPACE_FEATURE, true);
	    factory.setFeature(NAMESPACE_PREFIXES_FEATURE, false);
            factory.setFeature(VALIDATION_FEATURE, true);
	}
	catch(Exception e) {
	    // we will ignore any error from this step because some
	    // parser may not support this feature
	    if (XTSTraceLoggerManager.getInstance().isEnabled[3][0]) {
	   
		IXTSLogger logger = 
		    XTSTraceLoggerManager.getInstance().getLogger(3, 0);
		
		StringBuffer msg = new StringBuffer();
   
		msg.append("SAX factory set feature failed...\n");
		msg.append("  message: ").append(e.getMessage()).append("\n");
		if(logger != null) {
		    logger.log(env,
			       8,
			       msg.toString(),
			       null,
			       null);
		}
	    }
	}
	
	try {
	    // Feature failures in this block are only traced. Registering this object as error handler makes
	    // every error, fatal error and warning end the parse.
	    parser = factory.newSAXParser();
	    reader = parser.getXMLReader();
	    reader.setEntityResolver(new SchemaEntityResolver(m_sEffectiveTemplateRoot));
	    reader.setErrorHandler(this);
	    reader.setFeature(FEATURE_VALIDATION_SCHEMA, true);
	}
	catch(Exception e) {
	    if(reader == null) {
		Object args[] = { m_sIdentifier };
		throw new XTSInstructionException("transformer.parsefailed", 
						  args,
						  e);
	    }
	    
	    // we will ignore any error from this step because some
	    // parser may not support this feature
	    if (XTSTraceLoggerManager.getInstance().isEnabled[3][0]) {
	   
		IXTSLogger logger = 
		    XTSTraceLoggerManager.getInstance().getLogger(3, 0);
		
		StringBuffer msg = new StringBuffer();
   
		msg.append("SAX reader set feature failed...\n");
		msg.append("  message: ").append(e.getMessage()).append("\n");
		if(logger != null) {
		    logger.log(env,
			       8,
			       msg.toString(),
			       null,
			       null);
		}
	    }
	}

	// 8. Parse the DOM as an XML file. This will use
	//    external_schema_location and
	//    external_no_ns_schema_location to introduced schemas to
	//    use if they are not already the default (and perhaps
	//    recoded in the schemaLocation attribute)
	
	String xml = doc.asXML();
	try {
	    
	    // The serialized tree is parsed, not the original body, because the xsi declaration and
	    // attributes exist only in the tree.
	    InputSource in = new InputSource(new StringReader(xml));
	    
	    // Set the system id to the effective template root so that
	    // relative paths will be resolved relative to this directory
	    
	    in.setSystemId(m_sEffectiveTemplateRoot);
	    reader.parse(in);
	}
	catch(SAXException se) {
	    
	    Object args[] = { m_sIdentifier };
	    // Warnings land here too, because the handler methods rethrow all three kinds of
	    // SAXParseException.
	    throw new XTSInstructionException("transformer.schemavalidate.validatefailed", 
					      args,
					      se);
	    
	}
	catch(IOException le) {
	    
	    Object args[] = { m_sIdentifier };
	    throw new XTSInstructionException("transformer.schemavalidate.failedtoreadcontents", 
					      args,
					      le);
	}

	// On success the re-serialized document is returned, including the added xsi declaration and
	// attributes, not the original text.
	return new XTSTransformResult(this,new StringReader(xml));
    }

    private String getExternalNoNamespaceSchemaLocation(XTSEnvironment env,
						       Map            instParams)
	throws XTSInstructionException
    {
	String sExternalNoNSLocation =
	    UXTSInstructionUtils.getParameter(ATT_NM_NO_NS_EXTERNAL_SCHEMA_LOCATION,
					      instParams);
	if(sExternalNoNSLocation != null) {
	    if(!sExternalNoNSLocation.startsWith(HTTP_PROTOCOL) &&
	       !sExternalNoNSLocation.startsWith(FILE_PROTOCOL)
		)
	    {
		// expand the path
		String sFileName = null;
		try {
		    sFileName =
			PathUtils.buildPath(sExternalNoNSLocation);
		    if(!XTSResourceManager.getInstance().exists(sFileName)) {
			// re-throw as an instruction exception
			String args[] = {
			    m_sIdentifier,
			    sFileName
			};
			// The not-found case reports the expanded name, while the catch blocks below report
			// the name as given.
			throw new XTSInstructionException("transformer.schemavalidate.fileopenfailed", 
							  args);
		    }
		    else {
			sExternalNoNSLocation = sFileName;
		    }
		}
		catch(IOException xe) {
		    String args[] = {
			m_sIdentifier,
			sExternalNoNSLocation
		    };
		    throw new XTSInstructionException("transformer.schemavalidate.fileopenfailed", 
						      args,
						      xe);
		}
		catch(XTSException xe) {
		    String args[] = {
			m_sIdentifier,
			sExternalNoNSLocation
		    };
		    throw new XTSInstructionException("transformer.schemavalidate.fileopenfailed", 
						      args,
						      xe);
		}
		
	    }
	}

	return sExternalNoNSLocation;
    }


    /**
     * Joins every schemaLocation parameter value into one list, then walks it as
     * namespace/location pairs. Example: values {"urn:a a.xsd", "urn:b b.xsd"} give "urn:a A urn:b
     * B", where A and B are the expanded, existence-checked paths. Returns null when the parameter
     * is absent, empty or all blank. An odd token count throws invalidschemalocationsyntax.
     */
    private String getExternalSchemaLocation(XTSEnvironment env,
					     Map            instParams)
	throws XTSInstructionException
    {
	String sExternalLocation = null;

	String paramValues[]  =
	    (String[]) instParams.get(ATT_NM_EXTERNAL_SCHEMA_LOCATION);

	// convert the paramValues to a single string term     
	      	
	if(paramValues != null && paramValues.length > 0) {
	    StringBuffer sExternalLocationBuf = new StringBuffer();
	    sExternalLocation = "";
	    // A trailing space follows each value so that adjacent values never run together. The
	    // tokenizer discards the extra spaces.
	    for(int i = 0; i < paramValues.length; i++) {
		sExternalLocationBuf.append(paramValues[i])
		    .append(" ");
	    }
	    sExternalLocation = sExternalLocationBuf.toString();
	}

	if(sExternalLocation != null) {
	    String sTouchedUpExternalLocation = null;
	    StringTokenizer st = 
		new StringTokenizer(sExternalLocation," ");
	    while(st.hasMoreTokens()) {
		String ns = st.nextToken();
		if(!st.hasMoreTokens()) {
		    // a namespace without a matching location is
		    // reported as invalid syntax
		    Object args[] = { ATT_NM_EXTERNAL_SCHEMA_LOCATION };
		    throw new XTSInstructionException("schemavalidate.invalidschemalocationsyntax",
									 args);
		}
		else {
		    // The first namespace starts the list without a leading space.
		    if(sTouchedUpExternalLocation == null) {
			sTouchedUpExternalLocation = ns;
		    }
		    else {
			sTouchedUpExternalLocation =
			    sTouchedUpExternalLocation + " " + ns;
		    }
		    String loc = st.nextToken();

		    if(loc.startsWith(HTTP_PROTOCOL) ||
		       loc.startsWith(FILE_PROTOCOL))
		    {
			sTouchedUpExternalLocation =
			    sTouchedUpExternalLocation +
			    " " +
			    loc;
		    }
		    else {
			// expand the path
			String sFileName = null;
			try {
			    sFileName =
				PathUtils.buildPath(loc);
			    if(!XTSResourceManager.getInstance().exists(sFileName)) {
				// re-throw as an instruction exception
				String args[] = {
				    m_sIdentifier,
				    sFileName
				};
				throw new XTSInstructionException("transformer.schemavalidate.fileopenfailed", 
								  args);
			    }
			    else {
				sTouchedUpExternalLocation =
				    sTouchedUpExternalLocation + " " + sFileName;
			    }
			}
			catch(IOException xe) {
			    String args[] = {
				m_sIdentifier,
				loc
			    };
			    throw new XTSInstructionException("transformer.schemavalidate.fileopenfailed", 
							      args,
							      xe);
			}
			catch(XTSException xe) {
			    String args[] = {
				m_sIdentifier,
				loc
			    };
			    throw new XTSInstructionException("transformer.schemavalidate.fileopenfailed", 
							      args,
							      xe);
			}
		    }
		}
	    }
	    sExternalLocation = sTouchedUpExternalLocation;
	}

	return sExternalLocation;
    }

    //
    // start ErrorHandler methods
    //

    public void error(SAXParseException e) throws SAXException {
	
	// Validation errors abort the parse instead of being collected.
	throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException {
	
	throw e;
    }

    public void warning(SAXParseException e) throws SAXException {
	
	// Warnings are treated like errors, so any warning also fails the instruction.
	throw e;
    }
}
