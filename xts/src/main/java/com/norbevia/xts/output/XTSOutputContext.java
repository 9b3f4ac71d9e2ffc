package com.norbevia.xts.output;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;

import java.util.List;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.xml.sax.Attributes;

/**
 *
 * An object created to hold common information relevant to an XTSOutputter implementation. It is
 * constructed using the attributes of the instruction <xts:output> or the ones contained by
 * a protocol specific object.
 *
 */
public final class XTSOutputContext
{
	public static final int OPTION_NONE = 0;
	public static final int OPTION_XML = 1;  //out with envelope
	public static final int OPTION_CONTENT = 2;  //out without envelope
    public static final int OPTION_PART = 4;
	public static final int OPTION_XML_MULTIPART = 8;
	public static final int OPTION_MULTIPART = 16;

	public static final String PROPERTY_OPTION = "option";
	public static final String PROPERTY_PROTOCOLHEADER = "protocolHeader";
	public static final String PROPERTY_PROTOCOLHEADERSELECT="protocolHeaderSelect";
	public static final String PROPERTY_PARTID = "partId";
	public static final String PROPERTY_CONTENTID = "contentId";
	public static final String PROPERTY_ID = "id";
	public static final String PROPERTY_MIMETYPE ="mimeType";
	public static final String PROPERTY_CACHECONTROL = "cacheControl";

	private static final String MIMETYPE_DEFAULT = "text/xml; charset=utf-8";

	/**
	 * A new object starts in OPTION_XML mode; every constructor can replace it.
	 */
	private int m_iOptionMode = OPTION_XML;
	private String m_sMimeType;
	private String m_sContentId;
	private String m_sPartId;
	private boolean m_bProtocolHeader;
	private String m_sProtocolHeaderSelect;
	private String m_sOptionString;
	private String m_sCacheControl;

	/**
	 * Constructs an XTSOutputContext object with default values.
	 *
	 */
	public XTSOutputContext()
	{
		m_iOptionMode = OPTION_XML;
		m_sMimeType = null;
		m_sContentId = null;
		m_sPartId = null;
		m_bProtocolHeader = false;
		m_sProtocolHeaderSelect = null;
		m_sOptionString = null;
		m_sCacheControl = null;
	}

	/**
	 * Constructs an XTSOutputContext object initialized with the specified attributes. Note
	 * that any attributes included in the attribute list which are not properties of XTSOutputContext
	 * are ignored.
	 *
	 * @param atts An instance of org.xml.sax.Attributes containing the attributes to use for
	 * this XTSOutputContext object. 
	 *
	 * @throws com.norbevia.xts.XTSException if a parameter is invalid.
	 *
	 */
	public XTSOutputContext(Attributes atts) throws XTSException
	{
		// Fields keep their declared initial values: option OPTION_XML, and mime type, option
		// string and ids null.
		int attlen = atts.getLength();
		for (int i=0; i<attlen; i++)
		{
			setProperty(atts.getLocalName(i),atts.getValue(i));
		}
	}

	/**
	 * Constructs an XTSOutputContext object initialized using the specified Element object
	 * which contains one or more properties defined for this object and an option mode.
	 *
	 * @param instrElem An Element object representing the output instruction element
	 * from the XTS parameter document which contains the properties initialized with
	 * values to use for this XTSOutputContext object.
	 * @param defaultOption The option mode to use for this XTSOutputContext object
	 * if no option mode is defined on the specified Element object.
	 *
	 * @throws com.norbevia.xts.XTSException if a parameter is invalid.
	 */
	public XTSOutputContext(Element instrElem, int defaultOption) throws XTSException
	{
		// The default option is set first so that an option attribute on the element can override
		// it. A default with no string form throws before any attribute is read.
		m_iOptionMode = defaultOption;
		m_sOptionString = getOptionString(defaultOption);
		m_sMimeType = null;
		m_sContentId = null;
		m_sPartId = null;
		m_bProtocolHeader = false;
		m_sProtocolHeaderSelect = null;

		Attribute att = null;
		List attsList = instrElem.attributes();
		int attlen = attsList.size();
		for (int i=0; i<attlen; i++)
		{
			att = (Attribute)attsList.get(i);

			setProperty(att.getName(),att.getValue());
		}

		// The default is applied after all attributes, so this constructor always leaves a mime
		// type set. The Attributes constructor applies no default, so its mime type stays null
		// unless a mimeType attribute is given.
		if(m_sMimeType==null){
			m_sMimeType = MIMETYPE_DEFAULT;
		}
	}

	/**
	 * Sets the value of the specified property for this XTSOutputContext object. If the property
	 * does not match one of the properties defined for this object, 
	 * it is ignored.
	 *
	 * @param property The name of the property to set.
	 * @param value The value of the specified property.
	 *
	 * @throws com.norbevia.xts.XTSException if the specified property value is invalid.
	 *
	 */
	public void setProperty(String property, String value) throws XTSException
	{
		// Property names are matched exactly and case-sensitively, and names that are not known
		// are ignored. A null property name throws NullPointerException, as does a null value for
		// a known property that reads it.
		if (property.equals(PROPERTY_OPTION))
		{
			// Each accepted value gives one mode, and both xml-part and xml-multipart give
			// OPTION_XML_MULTIPART. Any other value throws before the mode or the option string is
			// changed.
			if(value.equals("xml")){
				m_iOptionMode = OPTION_XML;
			}else if(value.equals("content")){
				m_iOptionMode = OPTION_CONTENT;
			}else if(value.equals("part")){
            	m_iOptionMode = OPTION_PART;
			}else if(value.equals("xml-part") || value.equals("xml-multipart")){
            	m_iOptionMode = OPTION_XML_MULTIPART;
			}else if(value.equals("multipart")){
				m_iOptionMode = OPTION_MULTIPART;
			}else{
				String[] args = {value};
				throw new XTSException("output.invalidoptionvalue",args);
			}
			// The option string keeps the value exactly as given. So xml-part stays xml-part here,
			// although getOptionString(int) would give xml-multipart for the same mode.
			m_sOptionString = value;
		}
		else if (property.equals(PROPERTY_PROTOCOLHEADER))
		{
			// Only a case-insensitive true sets the flag. Any other value leaves the current
			// setting as it is and never clears it.
			if(value.equalsIgnoreCase(Boolean.TRUE.toString())){
				m_bProtocolHeader = true;
			}
		}
		else if (property.equals(PROPERTY_PROTOCOLHEADERSELECT))
		{
			// A blank or whitespace-only selection is stored as null, which means all headers.
			// Other values are stored trimmed.
			m_sProtocolHeaderSelect = value.trim().length()==0?null:value.trim();
		}
		else if (property.equals(PROPERTY_PARTID))
		{
			m_sPartId = value;
		}
		else if (property.equals(PROPERTY_CONTENTID))
		{
			m_sContentId = value;
		}
		else if (property.equals(PROPERTY_MIMETYPE))
		{
			setMimeType(value);
		}
		else if (property.equals(PROPERTY_ID))
		{
			// id only fills partId and contentId while they are still null. partId and contentId
			// always overwrite, so an explicit partId or contentId wins whatever the attribute
			// order.
			if (m_sPartId == null)
			{
				m_sPartId = value;
			}

			if (m_sContentId == null)
			{
				m_sContentId = value;
			}
		}
		else if (property.equals(PROPERTY_CACHECONTROL)){
			m_sCacheControl = value;
		}
	}

	/**
	 * Returns the cache control directive.
	 *
	 * @return The value of the cache control directive.
	 *
	 */
	public String getCacheControl(){
		return m_sCacheControl;
	}
	
	/**
	 * Returns the option mode specified for this XTSOutputContext object.
	 *
	 * @return the option type specified for this XTSOutputContext object.
	 *
	 * @see #OPTION_XML
	 * @see #OPTION_XML_MULTIPART
	 * @see #OPTION_CONTENT
	 *
	 */
	public int getOption()
	{
		return m_iOptionMode;
	}

	/**
	 * Returns the mime type specified for this XTSOutputContext object.
	 *
	 * @return the mime type specified for this XTSOutputContext object.
	 *
	 */
	public String getMimeType()
	{
		return m_sMimeType;
	}
    
    
    // Parses the mime type and adds a utf-8 charset to text types that have none; falls back to the default on parse errors.
	private void setMimeType(String type)
	{
		// Example: text/html becomes text/html; charset=utf-8. application/pdf, and text types
		// that already name a charset, keep their parameters.
		try {
			// verify and format
			ContentType ct = new ContentType(type);
			if (ct.getPrimaryType().equals("text") &&
				(null == ct.getParameterList() ||
				 null == ct.getParameterList().get("charset"))){
				ct.setParameter("charset","utf-8");
			}
			m_sMimeType = ct.toString();
		} catch (ParseException e) {
			m_sMimeType = MIMETYPE_DEFAULT;
			if (XTSTraceLoggerManager.getInstance().isEnabled[3][0])
			{
				StringBuffer msg = new StringBuffer();
				msg.append("Default mime type: ");
				msg.append(MIMETYPE_DEFAULT);
				msg.append(" will be used due to parsing error: ");
				msg.append(e.getMessage());
				msg.append("\n");

				IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
				if (logger != null)
				{
					logger.log(null,8,msg.toString(),null,null);
				}
			}
		}
	}
	
	

	/**
	 * Returns the contentId specified for this XTSOutputContext object.
	 *
	 * @return The contentId specified for this XTSOutputContext object.
	 *
	 */
	public String getContentId()
	{
		return m_sContentId;
	}

	/**
	 * Returns the partId specified for this XTSOutputContext object.
	 *
	 * @return The partId specified for this XTSOutputContext object.
	 *
	 */
	public String getPartId()
	{
		return m_sPartId;
	}

	/**
	 * Returns a flag which indicates if the this XTSOutputContext object specifies that
	 * protocol headers are to be included.
	 *
	 * @return true if protocol headers are to be included, otherwise returns false.
	 *
	 */
	public boolean isProtocolHeader()
	{
		return m_bProtocolHeader;
	}

	/**
	 * Returns a list of protocol headers (as a comma separated string) which are to be included
     * as protocol headers, or returns null if all available headers are to be included.
	 *
	 * @return a list of protocol headers to be included, or returns null if all headers
	 * are to be included.
	 *
	 */
	public String getProtocolHeaderSelect()
	{
		return m_sProtocolHeaderSelect;
	}

	/**
	 * Returns the output option string for this XTSOutputContext object.
	 *
	 * @return the output option string for this XTSOutputContext object.
	 *
	 */
	public String getOptionString(){
		return m_sOptionString;
	}

	/**
	 * Only these four modes have a string form. OPTION_NONE, OPTION_MULTIPART and any other value
	 * throw, so passing them as defaultOption to the Element constructor fails.
	 */
	private static String getOptionString(int option) throws XTSException{
		switch(option){
			case OPTION_XML: return "xml";
			case OPTION_CONTENT: return "content";
			case OPTION_PART: return "part";
			case OPTION_XML_MULTIPART: return "xml-multipart";
			default:
				String[] args = {Integer.toString(option)};
				throw new XTSException("output.unrecognizedoptionparam",args);
		}

	}

}
