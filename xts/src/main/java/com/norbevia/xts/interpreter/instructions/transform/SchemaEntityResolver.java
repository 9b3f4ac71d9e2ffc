package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.resource.XTSResourceManager;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Locates schema resources which avoids dependance on having internet 
 * access if the schema level specifies a DTD-like URL
 */

public class SchemaEntityResolver implements EntityResolver {
	public static final String FILE_PROTOCOL = "file://";
	public static final String HTTP_PROTOCOL = "http://";
	public static final String XTS_SCHEMAS_LOC = "/interpreter/instructions/transform/schemas/";
	public static final String XML_SCHEMA_DTD= XTS_SCHEMAS_LOC + "XMLSchema.dtd";
	public static final String DATATYPES_DTD = XTS_SCHEMAS_LOC + "datatypes.dtd";
	public static final String XML_XSD = XTS_SCHEMAS_LOC + "xml.xsd";
	
	private String m_sPathIdentifier = null;
	
	public SchemaEntityResolver(String pathIdentifier) {
		m_sPathIdentifier = pathIdentifier;
	}
	
	/**
	 * Implements EntityResolver interface, this method's function is  
	 * to resolve SYSTEM identifiers of XML Schema documents to local resource identifiers
	 * 
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
	 */
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
	{
		InputSource retSource = null;
		InputStream in = null;
		
		if (systemId == null) 
		{
			// Returning null tells the SAX parser to resolve the entity itself.
			return null;
		}
		
		//----------------------------------------------------------- 
		//check if protocol is http or file ie "http://", "file://"
		//-----------------------------------------------------------				
		try 
		{
			//check for http		
			if (systemId.startsWith(HTTP_PROTOCOL))
			{		
				// Only these two http ids are mapped. Any other http id, or one whose local copy
				// is missing, returns null and the parser fetches it normally.
				if (systemId.equals("http://www.w3.org/2001/xml.xsd"))
				{
					//see if we can find the schema locally
					in = XTSResourceManager.getInstance().getResource(XML_XSD);
				} 
				else if (systemId.equals("http://www.w3.org/2001/datatypes.dtd"))
				{
					//see if we can find the schema locally
					in = XTSResourceManager.getInstance().getResource(DATATYPES_DTD);					

				}
			}
			//check for file
			else if (systemId.startsWith(FILE_PROTOCOL))
			{
				//file://
				//get relative path of mapped schema document following the path identifier
				int pathPos = systemId.indexOf(m_sPathIdentifier);
				if (pathPos != -1)
				{
					String filename = systemId.substring(pathPos + m_sPathIdentifier.length());
			
					in = XTSResourceManager.getInstance().getResource(filename);
					// Fallbacks in order: the XMLSchema DTD by public id, the datatypes DTD, then
					// the same relative name under the schemas location.
					if(in == null) 
					{
						//XMLSchema only
						if (publicId != null && publicId.equals("-//W3C//DTD XMLSCHEMA 200102//EN"))
						{
							in = XTSResourceManager.getInstance().getResource(XML_SCHEMA_DTD);
						}
						//datatypes only
						else if (publicId != null && publicId.equals("datatypes"))
						{	
							in = XTSResourceManager.getInstance().getResource(DATATYPES_DTD);														
						} 
						else 
						{						
							// otherwise try the filename in the schemas location as last ditch effort
							in = XTSResourceManager.getInstance().getResource(XTS_SCHEMAS_LOC + filename);
						}
					}
				} 
			}
		} 
		catch (Exception e) 
		{
			//swallow exception
			in = null;
		}
		finally
		{
			// Runs after the catch, so any lookup error leaves in null and returns null.
			if (in != null)
			{				
				retSource = new org.xml.sax.InputSource(in);				
				// The path identifier, not the requested id, becomes the base for relative
				// references in the resolved document.
				retSource.setSystemId(m_sPathIdentifier);
			}
		}
			
		return retSource;
	}	
}
