/*
 * Adds a setSoapHeader element to the request document's output protocol header as a param. When
 * that header, or a setSoapHeader param already in the output, carries setCookieVars items, it
 * also writes the cookie vars, copies of CAM and CAF, and a credential into the request's header
 * and root. setSoapHeader drives the work and calls mergeSetCookieVarsElement to fold in cookie
 * vars from earlier params. The merge uses existed to skip items already present, matched by name
 * and domain.
 */
package com.norbevia.xts.util;

import com.norbevia.xts.output.XTSConstants;
import com.norbevia.xts.request.XTSBusRequestUtil;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/*
*   util class for setting output header
*/
public final class XTSOutputHeaderUtil
{
	/*
	*	Check whether the setCookieVar item is already existed
	*/
	private static boolean existed(Element e, String name, String domain)
	{
		String itemName;
		String itemDomain;
		Element domainElement;
		List eleList = e.elements();
		for (int i = 0; i < eleList.size(); ++i)	
		{
			// A child without a name element makes element("name") return null and getText throw
			// NullPointerException; here it propagates, while in mergeSetCookieVarsElement it is
			// caught.
			itemName = ((Element)eleList.get(i)).element("name").getText();
			itemDomain = null;
			domainElement = ((Element)eleList.get(i)).element("domain");
			if (domainElement != null)
				itemDomain = domainElement.getText();

			if (itemName == null || !itemName.equals(name))
				continue;
			
			// An item matches only when its name is equal and both domains are absent or both are
			// equal, so an item with a domain never matches a lookup without one.
			if (itemDomain == null && domain == null)
				return true;

			if (itemDomain != null && domain != null && itemDomain.equals(domain))
				return true;
		}	
		
		return false;
	}

	/*
	*	Merge the setCookieVar items of source into overrides,
	*		skipping items already present in overrides
	*/
	private static Element mergeSetCookieVarsElement(Element source, Element overrides)
	{
		// If either side is null, the other is returned unchanged and no copy is made.
		if (source == null)
			return overrides;
		if (overrides == null)
			return source;

		Element itemElement;
		// Items are added to overrides in place, so its entries win on duplicates and the caller's
		// element is changed.
		Element dest = overrides;
		String itemName;
		String itemDomain;	
		Element domainElement;
		boolean modified = false;
		try {
			List eleList = source.elements();
			for (int i = 0; i < eleList.size(); ++i)	
			{
				itemElement = (Element) eleList.get(i);
				itemName = itemElement.element("name").getText();
				itemDomain = null;
				domainElement = itemElement.element("domain");
				if (domainElement != null)
					itemDomain = domainElement.getText();

				// existed checks dest, which already includes items copied earlier in this loop,
				// so a repeated name and domain in source is added once.
				if (itemName == null || existed(dest, itemName, itemDomain))
					continue;

				dest.add( itemElement.createCopy() );
				modified = true;
			}

			if (modified) {
				eleList = dest.elements();
				// The arrayType is reset to the merged count; for example, 2 existing items plus 1
				// new one give bus:setCookieVar[3].
				dest.addAttribute( XTSBusRequestUtil.SOAPENC_ARRAYTYPE, "bus:setCookieVar["+eleList.size()+"]" );
			}
		}	
		catch(Exception e) {
			// Items added before the failure stay in overrides; only the arrayType update may be
			// skipped.
			dest = overrides;
		}

		return dest;
	}

	/*
	* Merge setSoapHeader var set in inputInfo into request 
	*/
	public static void setSoapHeader(Element soapHeader, Document rootDoc)
	{
		if ( soapHeader == null || rootDoc == null)
			return;

		Element soapHdrSetCookieVarsElem = null;
		boolean bUpdateHeader = false;
		Element camCopy = null;
		Element cafCopy = null;
		Element credentialElem = null;

		Element biBusHdrElem = soapHeader.element("biBusHeader");
		if (biBusHdrElem != null)
		{
			Element hdrSessionElem = biBusHdrElem.element("hdrSession");
			if (hdrSessionElem != null)
			{
				soapHdrSetCookieVarsElem = hdrSessionElem.element("setCookieVars");	
				// The request header is rewritten only if setCookieVars has at least one item.
				if (soapHdrSetCookieVarsElem != null && soapHdrSetCookieVarsElem.element("item") != null)
				{
					bUpdateHeader = true;
				}
			}

			if (bUpdateHeader)
			{
				Element camElem = biBusHdrElem.element("CAM");
				if (camElem != null)
				{
					camCopy = camElem.createCopy();
					credentialElem = XTSBusRequestUtil.getXTSCredentialElement(camElem);	
					Element cafElem = biBusHdrElem.element("CAF");
					// CAF is copied only when CAM exists, and the credential comes from that CAM.
					if (cafElem != null)
						cafCopy = cafElem.createCopy();
				}
			}
		}

		Element rootElem = rootDoc.getRootElement();

		Element output = rootElem.element("output");
		Element protocolHeader = null;
		if (output == null)
		{	
			output = rootElem.addElement("output");		
			protocolHeader = output.addElement(XTSConstants.ELEM_NM_PROTOCOLHEADER);
		}	
		else
		{
			protocolHeader = output.element(XTSConstants.ELEM_NM_PROTOCOLHEADER);	
			if (protocolHeader == null)
				protocolHeader = output.addElement(XTSConstants.ELEM_NM_PROTOCOLHEADER);
			else
			{
				List setSoapHdrParamList = XTSConstants.getParamSetSoapHeaderList( protocolHeader );	
				for (int j =0; j < setSoapHdrParamList.size(); j++)
				{
					Element outputSetSoapHdr = (Element)setSoapHdrParamList.get(j);
					// Earlier setSoapHeader params are detached so only the new one remains, and
					// their cookie vars are merged in below with the new header's items taking
					// precedence.
					outputSetSoapHdr.detach();
					Element outputHdrElem = outputSetSoapHdr.element("Header");
					if (outputHdrElem != null)
					{
						Element outputBiBusHdrElem = outputHdrElem.element("biBusHeader");
						if (outputBiBusHdrElem != null)
						{
							Element outputHdrSessionElem = outputBiBusHdrElem.element("hdrSession");
							if (outputHdrSessionElem != null)
							{
								Element outputSetCookieVarsElem = outputHdrSessionElem.element("setCookieVars");
								if (outputSetCookieVarsElem != null && outputSetCookieVarsElem.element("item") != null)
								{
									// If the new header had no setCookieVars, the merge returns
									// the output's element itself.
									soapHdrSetCookieVarsElem = mergeSetCookieVarsElement(outputSetCookieVarsElem, soapHdrSetCookieVarsElem);
									bUpdateHeader = true;
								}
							}
						}
					}
				}
			}
		}	

		Element paramElement = protocolHeader.addElement(XTSConstants.ELEM_NM_PARAM);
		paramElement.addAttribute("name", "setSoapHeader");
		paramElement.add( soapHeader );

		// now apply the soapHeader setCookieVar to request rootElement /header /credential
		if (bUpdateHeader)
		{
			// A copy is used because the original stays inside soapHeader, which was just attached
			// to the output.
			Element setCookieVarsCopy = soapHdrSetCookieVarsElem.createCopy();
			Element header = rootElem.element("header");
			Element biBusHeader = null;
			if (header == null)
				header = rootElem.addElement("header");
			else
				biBusHeader = header.element("biBusHeader");

			Element sessionHeader = null;
			if (biBusHeader == null)
			{
				biBusHeader = header.addElement("biBusHeader");
				sessionHeader = biBusHeader.addElement("hdrSession");	
			}
			else
			{
				sessionHeader = biBusHeader.element("hdrSession");	
				if ( sessionHeader == null )
					sessionHeader = biBusHeader.addElement("hdrSession");	
				else
				{
					Element oldSetCookieElement = sessionHeader.element("setCookieVars");
					// An old element is removed only when a replacement exists, so missing pieces
					// keep their previous values.
					if (oldSetCookieElement != null && setCookieVarsCopy != null)
						oldSetCookieElement.detach();

					Element oldCAMElement = biBusHeader.element("CAM");
					// The old CAF is removed only when CAM is replaced and a new CAF copy exists.
					if (oldCAMElement != null && camCopy != null)
					{
						oldCAMElement.detach();
						Element oldCAFElement = biBusHeader.element("CAF");
						if (oldCAFElement != null && cafCopy != null)
						{
							oldCAFElement.detach();
						}
					}
				}
			}	

			if (setCookieVarsCopy != null)
				sessionHeader.add( setCookieVarsCopy );	

			if (camCopy != null)
			{
				biBusHeader.add( camCopy );	
				if (cafCopy != null)
					biBusHeader.add( cafCopy );	
			}
			
			Element oldCredentialElement = rootElem.element("credential");
         	// The root credential is replaced only when one was extracted from the new CAM.
         	if (oldCredentialElement != null && credentialElem != null)
            	oldCredentialElement.detach();

			if (credentialElem != null)
				rootElem.add(credentialElem);	
		}
	}
}
