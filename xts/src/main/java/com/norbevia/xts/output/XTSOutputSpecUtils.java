package com.norbevia.xts.output;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.util.xmlutil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 *  A utility class which can update an output specification element document by adding part
 *  elements and/or content elements to the document. Additionally, it can construct InputStream
 *  objects from the part elements contained in the document.
 *
 *  
 */
public final class XTSOutputSpecUtils 
{
	private static final String NEWLINE = "\r\n";
	private static final char OPEN_BRACKET_START = '<';
	private static final char OPEN_BRACKET_END = '>';
	private static final char[] CLOSE_BRACKET_START = {'<', '/'};
	private static final char CLOSE_BRACKET_END = '>';
	private static final char[] XMLNS = {'x','m','l','n','s'};
	private static final char EQUALS = '=';
	private static final char QUOTE = '"';
	private static final char SPACE = ' ';
	private static final char COLON = ':';

	/**
	 * Updates the specified output specification Element by adding the content and entity body
	 * elements specified by contentElem and outputContext into the specified output specification
	 * element. 
	 * 
	 * @param outputContext An XTSOutputContext object containing the part elements which are
	 * to be added to the specified output specification element.
	 * @param outputElem An Element containing the output specification to be updated.
	 * @param contentElem An element containing the content and entity body elements which are 
	 * to be added to the specified output specification element.
	 * @throws XTSException if the content element cannot be added.
	 *  
	 */
	public static void updateOutputSpec(XTSOutputContext outputContext, Element outputElem, Element contentElem) throws XTSException
	{
		//get part element, attach it to the outspec root. Create if it does not exist
		Element partElem = null;
		// With no part id, the part from XTSConstants.getPartLast is reused, and a new part is
		// appended only if that returns null. With a part id, the first part whose id attribute
		// matches is reused; otherwise a new part with that id is appended.
		String sPartId = outputContext.getPartId();
		if (sPartId == null){
			partElem = XTSConstants.getPartLast(outputElem);
			if(partElem==null){
				partElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_PART);
				outputElem.add(partElem);
			}
		}else{
			List partEleList = outputElem.elements(XTSConstants.ELEM_NM_PART);
			if(partEleList.size()>0){
				for(int i=0;i<partEleList.size();i++){
					Element outputPartEle = (Element)partEleList.get(i);
					String att = outputPartEle.attributeValue("id");
					if(att!=null&& att.equals(outputContext.getPartId())){
						partElem = outputPartEle;
						break;
					}
				}
			}

			if(partElem==null){
				partElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_PART);
				partElem.addAttribute("id", outputContext.getPartId());
				outputElem.add(partElem);
			}
		}

		//get entity header element, attach it the part. create if it does not exist
		Element entityHeaderElem = partElem.element(XTSConstants.ELEM_NM_ENTITYHEADER);
		if(entityHeaderElem==null){
			entityHeaderElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_ENTITYHEADER);
			partElem.add(entityHeaderElem);
		}

		//get content-ID param element under entity header element, if it exists
		Element paramElem = XTSConstants.getParamContentIDElement(entityHeaderElem);
		// Content-ID and Content-Type keep any value already present, so the first content added
		// to a part fixes them. The Content-ID text comes from the content element's refId
		// attribute.
		if (paramElem == null){
			//param element does not exist, create it and attach it to entity header
			paramElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_PARAM);
			paramElem.addAttribute("name","Content-ID");
			paramElem.addText(contentElem.attributeValue("refId"));
			entityHeaderElem.add(paramElem);
		}

		// param Content-Type element
		paramElem = XTSConstants.getParamContentTypeElement(entityHeaderElem);
		if (paramElem == null){
			//add content-type
			paramElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_PARAM);
			paramElem.addAttribute("name","Content-Type");
			String sMimeType = outputContext.getMimeType();
			// With no mime type, the Content-Type param is still added but holds no text.
			if(sMimeType!=null){
				paramElem.addText(sMimeType);
			}
			entityHeaderElem.add(paramElem);
		}

		//setting Cache-Control param element		
		String cacheControlSetting = outputContext.getCacheControl();
		// Unlike Content-ID and Content-Type, Cache-Control is overwritten by each later call that
		// has a non-empty value. A null or empty value leaves any existing param as it is.
		if(cacheControlSetting!=null && !"".equals(cacheControlSetting)){			
			Element cacheControlParamElem = XTSConstants.getParamCacheControlElement(entityHeaderElem);
			if(cacheControlParamElem != null){
				cacheControlParamElem.setText(cacheControlSetting);
			}else{
				cacheControlParamElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_PARAM);
				cacheControlParamElem.addAttribute("name", "Cache-Control");
				cacheControlParamElem.addText(cacheControlSetting);
				entityHeaderElem.add(cacheControlParamElem);
			}
		}		
		
		//get entity body element, attach it the part. create if it does not exist
		Element entityBodyElem = partElem.element(XTSConstants.ELEM_NM_ENTITYBODY);
		if(entityBodyElem==null){
			entityBodyElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_ENTITYBODY);
			partElem.add(entityBodyElem);
		}
		// A body with a refId points at a stored stream and cannot also hold inline content. This
		// check runs after the header params are added, so those changes remain in outputElem when
		// it throws.
		if(entityBodyElem.attributeValue("refId")!=null){
			//entity body is referencing a specific entity, can not add new info
			throw new XTSException("output.contentaddedtorefbody");
		}

		//add the content element to the entity body
		entityBodyElem.add(contentElem);
	}

	/**
	 * Creates a part Element using the attributes specified by the XTSOutputContext object
	 * and the content and entity body Element objects associated with the specified refId. 
	 * 
	 * @param outputContext An XTSOutputContext object used to specify the attributes for
	 * the part element returned.
	 * @param hdrs An InternetHeaders object containing the protocol headers generated
	 * by an HTTP response.
	 * @param refId A String which specifies the id of the content and entity body Element 
	 * object the part Element returned is to reference.
	 * @return An Element constructed using the attributes and elements specified.
	 *  
	 */
	public static Element createPartElement(XTSOutputContext outputContext, InternetHeaders hdrs, String refId)
	{
		// Children are ordered entity body first, then entity header. createPartElementAsString
		// writes the same order.
		Element partElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_PART);

		String partId = outputContext.getPartId();
		if (partId != null)
		{
			partElem.addAttribute("id", partId);
		}

		Element contentElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_ENTITYBODY);
		contentElem.addAttribute("refId", refId);
		partElem.add(contentElem);

		Element entityHeaderElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_ENTITYHEADER);
		partElem.add(entityHeaderElem);

		if (hdrs != null)
		{
			Header hdrObj = null;
			String hdrName = null;
			Element paramElem = null;
			String hdrValue = null;
			Enumeration allHdrs = hdrs.getAllHeaders();
			while (allHdrs.hasMoreElements())
			{
				hdrObj = (Header)allHdrs.nextElement();
				hdrName = hdrObj.getName();
				// Only headers whose names start with Content-, matched case-insensitively, are
				// copied into the part; all others are left out.
				if (hdrName.regionMatches(true, 0, "Content-", 0, 8))
				{
					paramElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_PARAM);
					paramElem.addAttribute("name", hdrName);

					hdrValue = hdrObj.getValue();
					if (hdrValue != null)
					{
						paramElem.addText(hdrValue);
					}
					entityHeaderElem.add(paramElem);
				}
			}
		}

		// Fallback params are added only when headers were given. With null hdrs the entity header
		// stays empty, even if the context has a mime type.
		if (hdrs != null && hdrs.getHeader("Content-ID",null) == null)
		{
			Element paramElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_PARAM);
			paramElem.addAttribute("name", "Content-ID");

			if (refId != null)
			{
				paramElem.addText(refId);
			}
			entityHeaderElem.add(paramElem);
		}

		// A Content-Type from the response headers takes precedence over the context mime type.
		if (hdrs != null && hdrs.getHeader("Content-Type",null) == null)
		{
			String userSpecifiedContentType = outputContext.getMimeType();
			if(userSpecifiedContentType!=null){
				Element paramElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_PARAM);
				paramElem.addAttribute("name", "Content-Type");
				paramElem.addText(userSpecifiedContentType);
				entityHeaderElem.add(paramElem);
			}
		}

		return partElem;
	}

	/**
	 * Creates a part xml text using the attributes specified by the XTSOutputContext object
	 * and the content and entity body Element objects associated with the specified refId. 
	 * 
	 * @param outputContext An XTSOutputContext object used to specify the attributes for
	 * the part element returned.
	 * @param hdrs An InternetHeaders object containing the protocol headers generated
	 * by an HTTP response.
	 * @param refId A String which specifies the id of the content and entity body Element 
	 * object the part xml text is to reference.
	 * @param buf The StringBuffer to which the part xml text is appended.
	 *  
	 */
	public static void createPartElementAsString(XTSOutputContext outputContext, InternetHeaders hdrs, String refId, StringBuffer buf)
	{
		// Builds as text the same part structure that createPartElement builds as elements.
		buf.append(OPEN_BRACKET_START);
		buf.append(XTSConstants.ELEM_NM_PART.getQualifiedName());
		buf.append(SPACE);
		buf.append(XMLNS);
		buf.append(COLON);
		buf.append("xos");
		buf.append(EQUALS);
		buf.append(QUOTE);
		buf.append("http://developer.norbevia.com/schemas/xts/output/");
		buf.append(QUOTE);

		String partId = outputContext.getPartId();
		if (partId != null) {
			buf.append(SPACE);
			buf.append("id");
			buf.append(EQUALS);
			buf.append(QUOTE);
			buf.append(partId);
			buf.append(QUOTE);
		}
		buf.append(OPEN_BRACKET_END);

		buf.append(OPEN_BRACKET_START);
		buf.append(XTSConstants.ELEM_NM_ENTITYBODY.getQualifiedName());
		buf.append(SPACE);
		buf.append("refId");
		buf.append(EQUALS);
		buf.append(QUOTE);
		buf.append(refId);
		buf.append(QUOTE);
		buf.append(OPEN_BRACKET_END);
		buf.append(CLOSE_BRACKET_START);
		buf.append(XTSConstants.ELEM_NM_ENTITYBODY.getQualifiedName());
		buf.append(CLOSE_BRACKET_END);

		buf.append(OPEN_BRACKET_START);
		buf.append(XTSConstants.ELEM_NM_ENTITYHEADER.getQualifiedName());
		buf.append(OPEN_BRACKET_END);

		if (hdrs != null){
			Header hdrObj = null;
			String hdrName = null;
			Enumeration allHdrs = hdrs.getAllHeaders();
			while (allHdrs.hasMoreElements()){
				hdrObj = (Header)allHdrs.nextElement();
				hdrName = hdrObj.getName();
				if (hdrName.startsWith("Content-")){
					buf.append(OPEN_BRACKET_START);
					buf.append(XTSConstants.ELEM_NM_PARAM.getQualifiedName());
					buf.append(SPACE);
					buf.append("name");
					buf.append(EQUALS);
					buf.append(QUOTE);
					buf.append(hdrName);
					buf.append(QUOTE);
					buf.append(OPEN_BRACKET_END);
					xmlutil.xmlencode(hdrObj.getValue(), buf);
					buf.append(CLOSE_BRACKET_START);
					buf.append(XTSConstants.ELEM_NM_PARAM.getQualifiedName());
					buf.append(CLOSE_BRACKET_END);
				}
			}
		}

		// As in createPartElement, a missing Content-ID or Content-Type is supplied only when hdrs
		// is not null.
		if (hdrs != null && hdrs.getHeader("Content-ID",null) == null)
		{
			buf.append(OPEN_BRACKET_START);
			buf.append(XTSConstants.ELEM_NM_PARAM.getQualifiedName());
			buf.append(SPACE);
			buf.append("name");
			buf.append(EQUALS);
			buf.append(QUOTE);
			buf.append("Content-ID");
			buf.append(QUOTE);
			buf.append(OPEN_BRACKET_END);
			buf.append(refId);
			buf.append(CLOSE_BRACKET_START);
			buf.append(XTSConstants.ELEM_NM_PARAM.getQualifiedName());
			buf.append(CLOSE_BRACKET_END);
		}

		if (hdrs != null && hdrs.getHeader("Content-Type",null) == null)
		{
			String userSpecifiedContentType = outputContext.getMimeType();
			if(userSpecifiedContentType!=null){
				buf.append(OPEN_BRACKET_START);
				buf.append(XTSConstants.ELEM_NM_PARAM.getQualifiedName());
				buf.append(SPACE);
				buf.append("name");
				buf.append(EQUALS);
				buf.append(QUOTE);
				buf.append("Content-Type");
				buf.append(QUOTE);
				buf.append(OPEN_BRACKET_END);
				buf.append(userSpecifiedContentType);
				buf.append(CLOSE_BRACKET_START);
				buf.append(XTSConstants.ELEM_NM_PARAM.getQualifiedName());
				buf.append(CLOSE_BRACKET_END);
			}
		}

		buf.append(CLOSE_BRACKET_START);
		buf.append(XTSConstants.ELEM_NM_ENTITYHEADER.getQualifiedName());
		buf.append(OPEN_BRACKET_END);

		buf.append(CLOSE_BRACKET_START);
		buf.append(XTSConstants.ELEM_NM_PART.getQualifiedName());
		buf.append(OPEN_BRACKET_END);
	}

	/**
	 * Creates a content Element with an refId attribute set to the value specified
	 * by the refId parameter.
	 * 
	 * @param outputContext An XTSOutputContext object used to specify the attributes for
	 * the part element returned.
	 * @param refId A String used as the value of the refId attribute for the Element returned.
	 * @return An Element with an refId attribute set to the value specified by the refId parameter.
	 *  
	 */
	public static Element createContentElement(XTSOutputContext outputContext, String refId)
	{
		Element contentElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_CONTENT);
		contentElem.addAttribute("refId", refId);

		String contentId = outputContext.getContentId();
		if (contentId != null)
		{
			contentElem.addAttribute("id", contentId);
		}
		return contentElem;
	}

	/**
	 * Creates a status element for the specified headers. 
	 * 
	 * @param iHdrs An InternetHeaders object containing the protocol headers which are
	 * to be converted into an XML Element object.
	 * @return An Element containing a status element which can be added to an XTS response
	 * document. 
	 *  
	 */
	public static Element createStatusHeaderElement(InternetHeaders iHdrs)
	{
		Element statusElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_STATUS);

			if (iHdrs != null)
			{
				Header hdrObj = null;
				Element paramElem = null;
				String hdrValue = null;
				Enumeration allHdrs = iHdrs.getAllHeaders();
				while (allHdrs.hasMoreElements())
				{
					hdrObj = (Header)allHdrs.nextElement();
					// Unlike the part methods, every header is copied here, not only Content-
					// headers.
					paramElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_PARAM);
					paramElem.addAttribute("name", hdrObj.getName());

					hdrValue = hdrObj.getValue();
					if (hdrValue != null)
					{
						paramElem.addText(hdrValue);
					}
					statusElem.add(paramElem);
				}
			}

		return statusElem;
	}

	/**
	 * Creates a protocol header element containing param elements for the headers specified. 
	 * 
	 * @param iHdrs An InternetHeaders object which contain the protocol headers to be converted
	 * into an Element object.
	 * @return an Element containing one param element for each of the headers specified.
	 *  
	 */
	public static Element createProtocolHeaderElement(InternetHeaders iHdrs)
	{
		Element protocolHeaderElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_PROTOCOLHEADER);

		if (iHdrs != null)
		{
			Header hdrObj = null;
			Element paramElem = null;
			String hdrValue = null;
			Enumeration allHdrs = iHdrs.getAllHeaders();
			while (allHdrs.hasMoreElements())
			{
				hdrObj = (Header)allHdrs.nextElement();
				// Every header is copied, not only Content- headers.
				paramElem = DocumentHelper.createElement(XTSConstants.ELEM_NM_PARAM);
				paramElem.addAttribute("name", hdrObj.getName());

				hdrValue = hdrObj.getValue();
				if (hdrValue != null)
				{
					paramElem.addText(hdrValue);
				}
				protocolHeaderElem.add(paramElem);
			}
		}
		return protocolHeaderElem;
	}

	/**
	 * Generate an InputStream object for the data specified by the partElem parameter.
	 * The resulting InputStream object can represent one or more parts from a message.
	 * 
	 * @param env An XTSEnvironment object which is used to retrieve previously generated
	 * content which is referenced by the specified part Element object.
	 * @param partElem An Element object specifying the part which is to be converted
	 * to an InputStream object.
	 * @param bIncludeHeaders A flag indicating if the resulting InputStream object
	 * should include protocol headers.
	 * @param contentObjList An array list which the method will add the XTSOUtputObject
	 * objects related to the data used to construct the InputStream which are required
	 * by the InputStream to provide data.
	 * @param servletResponse An object containing an http response message to add headers 
	 * too when generating a response to an HTTP request or null if no headers are to be added.
	 * @return an InputStream representing the data specified by the partElem parameter.
	 * @throws com.norbevia.xts.XTSException if a problem occurs retrieving content from
	 * referenced messages.
	 *  
	 */
	public static InputStream generateInputStream(XTSEnvironment env, Element partElem, boolean bIncludeHeaders,
			List contentObjList, HttpServletResponse servletResponse) throws XTSException
	{
		// A null part gives a null stream rather than an exception.
		if(partElem==null){
			return null;
		};

		InputStream in = null;

		//get the headers and convert them to result object
		if(bIncludeHeaders)
		{
			Element entityHeaderElem = partElem.element(XTSConstants.ELEM_NM_ENTITYHEADER);
			if(entityHeaderElem!=null)
			{
				String paramName = null;
				Element paramElem = null;
				List paramElemList = entityHeaderElem.elements(XTSConstants.ELEM_NM_PARAM);
				int numParams = paramElemList.size();

				// With a servlet response, the headers go to the response and the returned stream
				// holds only the body.
				if (servletResponse != null) // use servletResponse to add headers
				{
					for(int i=0;i<numParams;i++)
					{
						paramElem = (Element)paramElemList.get(i);
						paramName = paramElem.attributeValue("name");
						// Content-Length is never passed on, on either path.
						if(paramName !=null && !paramName.equals("Content-Length")) {
							servletResponse.addHeader(paramName, paramElem.getText());
						}
					}
				}
				else // build InputStream to hold headers
				{
					StringBuffer hdrs = new StringBuffer();
					for(int i=0;i<numParams;i++)
					{
						paramElem = (Element)paramElemList.get(i);
						paramName = paramElem.attributeValue("name");
						if(paramName !=null && !paramName.equals("Content-Length"))
						{
							// Example: params Content-Type=text/xml and Content-ID=a1 give
							// "Content-Type: text/xml\r\nContent-ID: a1\r\n\r\n". The empty line
							// ends the header block.
							hdrs.append(paramName + ": ");
							hdrs.append(paramElem.getText());
							hdrs.append(NEWLINE);
						}
					}
					hdrs.append(NEWLINE); //demarcate the end of the header
					// UTF-8 is always supported by the Java platform, so this catch is not
					// expected to run.
					try
					{
						in = new ByteArrayInputStream(hdrs.toString().getBytes("UTF-8"));
					}
					catch (UnsupportedEncodingException e)
					{
						throw new XTSException("request.inputstreamfailed",e);
					}
				}
			}
		}

		//get the content and convert it to result object
		Element entityBodyElem = partElem.element(XTSConstants.ELEM_NM_ENTITYBODY);
		// Without an entity body, the result is the header stream alone, or null when no header
		// stream was built.
		if(entityBodyElem==null)
		{
			return in;
		}

		//get the inputstream from this elem
		String refId = entityBodyElem.attributeValue("refId");
		// A body with a refId reads output stored earlier in the environment. A refId that is not
		// found throws.
		if(refId!=null){
			//try to find the referenced content in the content list
			XTSOutputObject obj = env.getContentStream(refId);
			if (obj == null)
			{
				String args[] = {refId};
				throw new XTSException("output.invalidrefid", args);
			}

			// When a header stream exists, it comes first in the combined stream.
			if(in==null){
				in = obj.getInputStream();
			}else{
				in = new SequenceInputStream(in, obj.getInputStream());
			}
			// The returned stream reads from this output object, so it is handed to the caller's
			// list and is not released here.
			if(contentObjList!=null){
				contentObjList.add(obj);
			}
		}else{
			XTSSAXContentHandler contentHandler = new XTSSAXContentHandler(env,contentObjList);
			// Inline content is written out as XML text and parsed again. If the handler returns
			// null, only the headers, or null, are returned.
			InputStream contentIn = contentHandler.getContentStream(new StreamSource(new StringReader(entityBodyElem.asXML())));
			if(contentIn!=null){
				if(in==null){
					in = contentIn;
				}else{
					in = new SequenceInputStream(in,contentIn);
				}
			}
		}

		return in;
	}

	/**
	 * Determines if the specified string is the name of mime header.
	 * 
	 * @param header A string to be tested.
	 * @return true if the specified string is the name of mime header, otherwise
	 * returns false.
	 *  
	 */
	public static boolean isMimeHeader(String header)
	{
		// A case-sensitive prefix test. A null header throws NullPointerException.
		return header.startsWith("Content-");
	}
	
}
