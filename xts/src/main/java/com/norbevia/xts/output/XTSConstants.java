package com.norbevia.xts.output;

import com.norbevia.xts.XTSProcessor;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * A set of XTS Output specification related constants.
 * 
 */
public final class XTSConstants {

   /** Namespace URI */
   public static final String XTS_OUTPUT_SPEC_NAMESPACE_URI = "http://developer.norbevia.com/schemas/xts/output/";

   /** Namespace prefix */
   public static final String XTS_OUTPUT_SPEC_NAMESPACE_PREFIX = "xos";

   /** Namespace of the Output Specification */
   public static final Namespace XTS_OUTPUT_SPEC_NAMESPACE = new Namespace(
      XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE_PREFIX,
      XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE_URI);

   /** output */
   public static final String ELEM_NM_OUTPUT = "output";

   /** part */
   public static final QName ELEM_NM_PART =
      new QName("part", XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE);

   /** entityHeader */
   public static final QName ELEM_NM_ENTITYHEADER =
      new QName("entityHeader", XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE);

   /** entityBody */
   public static final QName ELEM_NM_ENTITYBODY =
      new QName("entityBody", XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE);

   /** param */
   public static final QName ELEM_NM_PARAM =
      new QName("param", XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE);

   /** content */
   public static final QName ELEM_NM_CONTENT =
      new QName("content", XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE);

   /** protocol Header */
   public static final QName ELEM_NM_PROTOCOLHEADER =
      new QName("protocolHeader", XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE);

   /** output Header */
   public static final QName ELEM_NM_OUTPUTHEADER =
      new QName("outputHeader", XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE);

   /** set usersession action element in protocol header */
   public static final QName ELEM_NM_SETUSERSESSION =
      new QName("setUserSession", XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE);

   /** status code element */
   public static final QName ELEM_NM_STATUSCODE = 
      new QName("statusCode", XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE);

   /** status element */
   public static final QName ELEM_NM_STATUS =
      new QName("status", XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE);

   /** Values for the option attribute of param element */
  
   public static final String ELEM_VL_PARAM_OPTION_PART = "part"; 
   public static final String ELEM_VL_PARAM_OPTION_XML = "xml";
   public static final String ELEM_VL_PARAM_OPTION_CONTENT = "content";
   public static final String ELEM_VL_PARAM_OPTION_XML_PART = "xml-part";
   public static final String ELEM_VL_PARAM_OPTION_XML_MULTIPART = "xml-multipart";
   
   /** multiple part is supposed to be a MIME Message */
   public static final String ELEM_VL_PARAM_OPTION_MULTIPART = "multipart";

   /** name attribute */
   public static final String ATT_NM_NAME = "name";
   
   /** mimeType attribute */
   public static final String ATT_NM_MIMETYPE = "mimeType";
   
   /** id attribute */
   public static final String ATT_NM_ID = "id";

   /** refId attribute */
   public static final String ATT_NM_REFID = "refId";
   
   /** invalidate attribute */
   public static final String ATT_NM_INVALIDATE = "invalidate";
   
   /** Content type attribute */
   public static final String ATT_VL_CONTENT_TYPE = "Content-Type";

   /** Content ID attribute */
   public static final String ATT_VL_CONTENT_ID = "Content-ID";
   
   /** Content length attribute */
   public static final String ATT_VL_CONTENT_LENGTH = "Content-Length";
   
   /** Content encoding attribute */
   public static final String ATT_VL_CONTENT_ENCODING = "Content-Encoding";
   
   /** Cache control attribute */
   public static final String ATT_VL_CONTENT_CACHECONTROL = "Cache-Control";
   
   /** Set-cookie attribute */
   public static final String ATT_VL_SET_COOKIE = "Set-Cookie";

   public static final String ATT_VL_LOCATION = "Location";
      
   /** option attribute */
   public static final String ATT_VL_PARAM_OPTION = "option";
   
   /** contentId attribute */
   public static final String ATT_VL_PARAM_CONTENTID = "contentId";

   /** partId attribute */
   public static final String ATT_VL_PARAM_PARTID = "partId";
   
   /** mimeType attribute */
   public static final String ATT_VL_PARAM_MIMETYPE = "mimeType";

   /** outputHeader */
   public static final String ATT_VL_PARAM_OUTPUTHEADER = "outputHeader";

   /** protocolHeader */
   public static final String ATT_VL_PARAM_PROTOCOLHEADER = "protocolHeader";

   /** setSoapHeader */
   public static final String ATT_VL_SETSOAPHEADER = "setSoapHeader";

   /** invalidate attribute value */
   public static final String ATT_VL_INVALIDATE_TRUE = "true";

   public static final String ATT_VL_PARAM_STATUSCODE = "statusCode";
   public static final String ATT_VL_PARAM_STATUSTEXT = "statusText";

   /** XTS_NAME_NAMESPACE:output-param element, used for capturing parameters in 
    * the XTS Output Specification
    */
   public static final QName QNAME_XTS_OUTPUT_PARAM =
      new QName("output-param", XTSProcessor.XTS_NAMESPACE);
   
   /** Prefix for a Mime header field */
   public static final String MIME_HEADER_FIELD_PREFIX = "Content-";
   
   /**
    * Gets the Content-Type parameter from a given header - returns null if the element is not found.
    * @param header
    * @return The Content-Type parameter 
    */
   public static Element getParamContentTypeElement( Element header )
   {
      // A null input gives null. Chained lookups such as getEntityHeaderParamContentTypeElement
      // therefore pass a missing entityHeader straight through.
      if ( header == null )
      {
         return null;
      }

      // dom4j elements(QName) returns direct children only, in document order, matched by
      // namespace URI and local name. A param in another namespace is not found.
      List paramList = header.elements( ELEM_NM_PARAM );

      for ( int i = 0; i < paramList.size(); i++ )
      {
         Element paramEle = ( Element )paramList.get( i );
         String att = paramEle.attributeValue( ATT_NM_NAME );
         // The name match is exact and case-sensitive, so "content-type" does not match. With
         // duplicates, the first one wins.
         if ( att != null && att.equals( ATT_VL_CONTENT_TYPE ))
         {
            return paramEle;
         }
      }

      return null;
   }

   /**
    * Gets the Cache-Control parameter from a given header - returns null if the element is not found.
    * @param header
    * @return The Cache-Control parameter 
    */
   public static Element getParamCacheControlElement( Element header )
   {
      if ( header == null )
      {
         return null;
      }

      List paramList = header.elements( ELEM_NM_PARAM );

      for ( int i = 0; i < paramList.size(); i++ )
      {
         Element paramEle = ( Element )paramList.get( i );
         String att = paramEle.attributeValue( ATT_NM_NAME );
         // Same rules as the Content-Type lookup: direct children only, exact name match, first
         // match wins.
         if ( att != null && att.equals( ATT_VL_CONTENT_CACHECONTROL ))
         {
            return paramEle;
         }
      }

      return null;
   }

   /**
    * Gets the Content-Type param element from the part
    * @param partEle
    * @return
    */
   public static Element getEntityHeaderParamContentTypeElement( Element partEle )
   {
      if ( partEle == null )
      {
         return null; 
      }
      
      // element(QName) returns the first entityHeader child or null. A null is handled by the
      // callee.
      return getParamContentTypeElement( partEle.element( ELEM_NM_ENTITYHEADER ) );
   }

   /**
    * Returns the last part in the output element
    * @param ele
    * @return
    */
   public static Element getPartLast( Element ele )
   {
      if ( ele == null )
      {
         return null;
      }

      // The last part is the final direct part child in document order.
      List partList = ele.elements( XTSConstants.ELEM_NM_PART );
      if ( partList.size() > 0 )
      {
         // size() - 1 is safe here because the size was checked above; e.g. three parts return
         // index 2.
         return ( Element )partList.get( partList.size() - 1 );
      }       
      return null;
   }
   
   /**
    * Gets the Content-ID param element from the first part of the output element
    * @param ele
    * @return
    */
   public static Element getPartEntityHeaderParamContentIDElement( Element ele )
   {
      if ( ele == null )
      {
         return null; 
      }
      
      // element(QName) takes the first part, unlike getPartLast, which takes the last.
      return getEntityHeaderParamContentIDElement( ele.element( ELEM_NM_PART ) );
   }

   /**
    * Obtain the XML element for the Content-ID header from the given parent element.
    * @param parentEle
    * @return
    */
   public static Element getParamContentIDElement( Element parentEle )
   {
      if ( parentEle == null )
      {
         return null;
      }

      List paramList = parentEle.elements( ELEM_NM_PARAM );

      for ( int i = 0; i < paramList.size(); i++ )
      {
         Element paramEle = ( Element )paramList.get( i );
         String att = paramEle.attributeValue( ATT_NM_NAME );
         // Matches the name "Content-ID" exactly; the first such param is returned.
         if ( att != null && att.equals( ATT_VL_CONTENT_ID ))
         {
            return paramEle;
         }
      }

      return null;

   }
   
   /**
    * Gets the Content-ID param element from the part
    * @param partEle
    * @return
    */
   public static Element getEntityHeaderParamContentIDElement( Element partEle )
   {
      if ( partEle == null )
      {
         return null; 
      }
      
      return getParamContentIDElement( partEle.element( ELEM_NM_ENTITYHEADER ) );
   }

   /**
    * Gets a list of all param elements with name attribute set to "setSoapHeader"
    * @param protocolHdr
    * @return A list of elements.
    */
   public static List getParamSetSoapHeaderList( Element protocolHdr )
   {
      // Never returns null, so callers can iterate directly. All matches are kept in document
      // order, unlike the single-element lookups.
      ArrayList ret = new ArrayList();

      if ( protocolHdr == null )
      {
         return ret;
      }

      List paramList = protocolHdr.elements( ELEM_NM_PARAM );

      for ( int i = 0; i < paramList.size(); i++ )
      {
         Element paramEle = ( Element )paramList.get( i );
         String att = paramEle.attributeValue( ATT_NM_NAME );
         if ( att != null && att.equals( ATT_VL_SETSOAPHEADER ))
         {
            ret.add( paramEle );
         }
      }
      
      return ret;

   }
   
   /**
    * Returns a list of all param elements named setSoapHeader in an output/protocolHeader section 
    * @param outputEle
    * @return list of elements
    */
   public static List getProtocolHeaderParamSetSoapHeaderList( Element outputEle )
   {
      if ( outputEle == null )
      {
         return new ArrayList();
      }

      // Only the first protocolHeader child is searched; setSoapHeader params in later ones are
      // not returned.
      return getParamSetSoapHeaderList( outputEle.element( XTSConstants.ELEM_NM_PROTOCOLHEADER  ) );
   }

   public static Element getStatusCodeElement( Element ele )
   {
      if ( ele == null )
      {
         return null;
      }
      
      // Direct child only; a statusCode nested deeper is not found.
      return ele.element( ELEM_NM_STATUSCODE );
   }

   public static Element getStatusElement( Element ele )
   {
      if ( ele == null )
      {
         return null;
      }
      
      return ele.element( ELEM_NM_STATUS );
   }

   public static Element getParamStatusCodeHeaderElement( Element protocolHdr )
   {
      if ( protocolHdr == null )
      {
         return null;
      }

      List paramList = protocolHdr.elements( ELEM_NM_PARAM );

      for ( int i = 0; i < paramList.size(); i++ )
      {
         Element paramEle = ( Element )paramList.get( i );
         String att = paramEle.attributeValue( ATT_NM_NAME );
         // Matches the name "statusCode"; the first such param among direct children wins.
         if ( att != null && att.equals( ATT_VL_PARAM_STATUSCODE ))
         {
            return paramEle;
         }
      }

      return null;
   }
      
   public static Element getParamStatusTextHeaderElement( Element protocolHdr )
   {
      if ( protocolHdr == null )
      {
         return null;
      }

      List paramList = protocolHdr.elements( ELEM_NM_PARAM );

      for ( int i = 0; i < paramList.size(); i++ )
      {
         Element paramEle = ( Element )paramList.get( i );
         String att = paramEle.attributeValue( ATT_NM_NAME );
         // Matches the name "statusText"; the first such param among direct children wins.
         if ( att != null && att.equals( ATT_VL_PARAM_STATUSTEXT ))
         {
            return paramEle;
         }
      }

      return null;
   }
}
