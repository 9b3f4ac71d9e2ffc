package com.norbevia.xts.request;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.configuration.XTSConfigurationException;
import com.norbevia.xts.output.XTSConstants;
import com.norbevia.xts.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.NameValuePair;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * <p>
 * <code>XTSBusRequestUtil</code> is used to convert the incoming request in an output service xml request, or
 * to convert a set of headers to a Bus soap header.
 * </p>
 *
 */
final public class XTSBusRequestUtil
{
    // SOAP Header names
    public static final String SOAP_HEADER = "Header";
    public static final String BIBUS_HEADER = "biBusHeader";
    public static final String BIBUS_HDRSESSION = "hdrSession";
    private static final String BIBUS_ENVIRONMENTVARS = "environmentVars";
    private static final String BIBUS_FORMFIELDVARS = "formFieldVars";
    private static final String BIBUS_COOKIEVARS = "cookieVars";
    private static final String BIBUS_USERPREFERENCE = "userPreferenceVars";
    public static final String BIBUS_SETCOOKIEVARS = "setCookieVars";
    public static final String BIBUS_CAM = "CAM";
    public static final String BIBUS_CAF = "CAF";
    public static final String CAM_CAMPASSPORT = "CAMPassport";
    public static final String CAM_ID = "id";

    // XTS request names
    private static final String ROOT = "root";
    private static final String ENVELOPE = "envelope";
    public static final String HEADER = "header";
    private static final String HTTP = "http";
    private static final String ENV = "env";
    private static final String USER = "user";
    private static final String COOKIES = "cookies";
    private static final String SET_COOKIES = "setCookies";
    public static final String PARAM = "param";
    private static final String COOKIE = "cookie";
    public static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String FORMAT = "format";
    private static final String MAXAGE = "maxAge";
    public static final String DOMAIN = "domain";
    private static final String PATH = "path";
    private static final String SECURE = "secure";
    public static final String CREDENTIAL = "credential";

    /**
     * DOM helper for XTSInput xml generation.
     *
     * @param busDoc
     * @return
     *            <root>
     *                <envelope>
     *                    <http>
     *                    <output>
     *                        <params>
     *                    <user>
     *                        <params>
     *                    <credential>
     *                        <param>
     *                    <cookies>
     */
    private static Element getXTSInputRoot(Document busDoc)
    {
        Element rootEl = DocumentHelper.createElement(ROOT);
        // Declares the output spec namespace on root without placing root or its children in it.
        rootEl.add(XTSConstants.XTS_OUTPUT_SPEC_NAMESPACE);
        return rootEl;
    }

    /**
     * Returns a DOM representing the soap incoming request envelope.
     *
     * @param soapEnvelope
     *  A DOM representing the soap envelope to be used in xml.
     * @return
     *  a DOM representing the envelope, null otherwise.
     */
    private static Element getXTSEnvelopeElement(Element soapEnvelope)
    {
        if (soapEnvelope != null)
        {
            Element envEl = DocumentHelper.createElement(ENVELOPE);
            // A copy is added because a dom4j node already attached to the bus document cannot be
            // given a second parent. The bus document is left untouched.
            envEl.add(soapEnvelope.createCopy());
            return envEl;
        }
        return null;
    }

    private static Element getXTSHeaderElement(Element soapHeader)
    {
      if (soapHeader != null )
      {
         Element headerEl = DocumentHelper.createElement(HEADER);
         // appendContent deep-copies the children of the SOAP Header, not the Header element
         // itself. biBusHeader therefore becomes a direct child of header, and getRequestLocale
         // relies on that nesting.
         headerEl.appendContent(soapHeader);
         return headerEl;
      }
      return null;
    }

    /**
     * For each biBus parameter, generates a param xml element with a name attribute,
     * to be inserted in a parent element.
     * @param parent
     * @param paramList
     */
    private static void buildXTSParamList(Element parent, List paramList)
    {
        // Entries without a name child are skipped. format is optional, and the value, when
        // present, becomes the text of param, so a name-only entry gives an empty param.
        for (int i = 0; i < paramList.size(); i++)
        {
            Element curVar = (Element) paramList.get(i);
            Element name = curVar.element(NAME);
            if (name != null)
            {
               Element param = DocumentHelper.createElement(PARAM);
               param.addAttribute(NAME, name.getText());
               Element format= curVar.element(FORMAT);
               if (format != null)
               {
                  param.addAttribute(FORMAT, format.getText());
               }
               Element value= curVar.element(VALUE);
               if (value != null)
               {
            	   param.addText(value.getText());
               }
               parent.add(param);
            }
        }
    }

    /**
     * DOM helper for Http env xml generation.
     * Populates required attributes for the XTS input.
     *
     * @param hdrSession
     *  the bus session header.
     * @return a representing the http environment.
     */
    private static Element getXTSHTTPElement(Element hdrSession)
    {
        if (hdrSession != null)
        {
            Element httpEl = null;
            Element envVars = hdrSession.element(BIBUS_ENVIRONMENTVARS);
            if (envVars != null)
            {
               httpEl = DocumentHelper.createElement(HTTP);
               buildXTSParamList(httpEl, envVars.elements());
            }
            return httpEl;
        }
        return null;
    }


    /**
     * DOM helper for env form field var xml generation.
     * Populates required attributes for the XTS input.
     *
     * @param hdrSession
     *  the bus session header.
     * @return a representing the form field vars.
     */
    private static Element getXTSEnvElement(Element hdrSession)
    {
        if (hdrSession != null)
        {
            Element envEl = null;
            Element ffVars = hdrSession.element(BIBUS_FORMFIELDVARS);
            if (ffVars != null)
            {
               envEl = DocumentHelper.createElement(ENV);
               buildXTSParamList(envEl, ffVars.elements());
            }
            return envEl;
        }
        return null;
    }

    /**
     * DOM helper for user preference var xml generation.
     *
     * @param user profile element
     * @return
     */
    private static Element getXTSUserElement(Element userPreference)
    {
        if (userPreference != null)
        {
            Element userEl = DocumentHelper.createElement(USER);
            buildXTSParamList(userEl, userPreference.elements());
            return userEl;
        }
        return null;
    }

    /**
     * DOM helper for credential xml generation.
     * The CAM element is copied into a param of the credential element.
     *
     * @param CAM element
     * @return
     */
    public static Element getXTSCredentialElement(Element CAM)
    {
        if (CAM != null)
        {
           //<credential>
           //     <param name="CAMProviderTypeParam">...
           //     <param name="CAMProviderNamespaceParam">...
           //     <param name="CAMProviderIDParam">...
           //     <param name="CAMPassport"><String>...</String...
           //</credential>
        	Element param = DocumentHelper.createElement(PARAM);
        	// The param is named after the element itself, so a CAM element gives param name="CAM"
        	// holding a full copy of it.
        	param.addAttribute(NAME, CAM.getName());
        	param.add(CAM.createCopy());
            Element credentialEl = DocumentHelper.createElement(CREDENTIAL);
            credentialEl.add(param);
           return credentialEl;
        }
        return null;
    }

    //<bus:cookieVars SOAP-ENC:arrayType="bus:cookieVar[1]" xsi:type="SOAP-ENC:Array">
    //    <item xsi:type="bus:cookieVar">
    //        <name xsi:type="xsd:string">cc</name>
    //        <value xsi:type="xsd:string">cv</value>
    //    </item>
    //</bus:cookieVars>
    private static void buildXTSCookieList(Element parent, List cookieList)
    {
        // Same rule as the param list: no name child, no cookie. path, maxAge, domain and secure
        // become attributes only when present. The value becomes the text.
        for (int i = 0; i < cookieList.size(); i++)
        {
            Element curVar = (Element) cookieList.get(i);
            Element name = curVar.element(NAME);
            if (name != null)
            {
               Element cookie = DocumentHelper.createElement(COOKIE);
               cookie.addAttribute(NAME, name.getText());
               Element path= curVar.element(PATH);
               if (path != null)
               {
                  cookie.addAttribute(PATH, path.getText());
               }
               Element maxAge= curVar.element(MAXAGE);
               if (maxAge != null)
               {
                  cookie.addAttribute(MAXAGE, maxAge.getText());
               }
               Element domain= curVar.element(DOMAIN);
               if (domain != null)
               {
                  cookie.addAttribute(DOMAIN, domain.getText());
               }
               Element secure= curVar.element(SECURE);
               if (secure != null)
               {
                  cookie.addAttribute(SECURE, secure.getText());
               }
               Element value= curVar.element(VALUE);
               if (value != null)
               {
                  cookie.addText(value.getText());
               }
               parent.add(cookie);
            }
        }
    }

    /**
     * DOM helper for cookies xml generation.
     *
     * @param hdrSession
     * @return
     */
    private static Element getXTSCookieElement(Element hdrSession)
    {
        if (hdrSession != null)
        {
            Element cookieEl = null;
            Element cookieVars = hdrSession.element(BIBUS_COOKIEVARS);
            if (cookieVars != null)
            {
               cookieEl = DocumentHelper.createElement(COOKIES);
               buildXTSCookieList(cookieEl, cookieVars.elements());
            }
            return cookieEl;
        }
        return null;
    }


    /**
     * DOM helper for SetCookie xml generation.
     *
     * @param hdrSession
     * @return
     */
    private static Element getXTSSetCookieElement(Element hdrSession)
    {
        if (hdrSession != null)
        {
            Element setCookieEl = null;
            Element setCookieVars = hdrSession.element(BIBUS_SETCOOKIEVARS);
            if (setCookieVars != null)
            {
               setCookieEl = DocumentHelper.createElement(SET_COOKIES);
               buildXTSCookieList(setCookieEl, setCookieVars.elements());
            }
            return setCookieEl;
        }
        return null;
    }


    /**
     * Converts Bus SOAP request to an XTSInput.
     *
     * @param busDoc
     *  the bus request.
     * @return a dom representing the xml rendering of the data.
     * @throws XTSException
     */
    public static Document convertBusRequestToXTSInput(Document busDoc) throws XTSException
    {
        if (busDoc == null)
        {
            throw new XTSException("request.emptyrequest");
        }
        Element soapEnvelope = busDoc.getRootElement();
        // Each level is looked up only when the one above exists. A request with no SOAP Header
        // still converts, giving a root that holds only the envelope copy.
        Element soapHeader = soapEnvelope != null ? soapEnvelope.element(SOAP_HEADER) : null;
        Element biBusHeader = soapHeader != null ? soapHeader.element(BIBUS_HEADER) : null;
        Element hdrSession = biBusHeader != null ? biBusHeader.element(BIBUS_HDRSESSION) : null;
        Element userPreference = biBusHeader != null ? biBusHeader.element(BIBUS_USERPREFERENCE) : null;
        Element CAM = biBusHeader != null ? biBusHeader.element(BIBUS_CAM) : null;

        // Children are added in a fixed order: envelope, header, http, env, user, credential,
        // cookies, setCookies. A missing source part only omits its child. getRequestLang and
        // getRequestLocale look up header, http and env by these names directly under the root.
        Element rootEl = getXTSInputRoot(busDoc);
        if (rootEl == null)
        {
            return null;
        }

        Element child = getXTSEnvelopeElement(soapEnvelope);
        if (child != null)
        {
            rootEl.add(child);
        }
        child = getXTSHeaderElement(soapHeader);
        if (child != null)
        {
            rootEl.add(child);
        }
        child = getXTSHTTPElement(hdrSession);
        if (child != null)
        {
            rootEl.add(child);
        }
        child = getXTSEnvElement(hdrSession);
        if (child != null)
        {
            rootEl.add(child);
        }
        child = getXTSUserElement(userPreference);
        if (child != null)
        {
            rootEl.add(child);
        }
        child = getXTSCredentialElement(CAM);
        if (child != null)
        {
            rootEl.add(child);
        }
        child = getXTSCookieElement(hdrSession);
        if (child != null)
        {
            rootEl.add(child);
        }
        child = getXTSSetCookieElement(hdrSession);
        if (child != null)
        {
            rootEl.add(child);
        }
        return DocumentHelper.createDocument(rootEl);
    }

    /*
          <bus:setCookieVars SOAP-ENC:arrayType="bus:setCookieVar[1]" xsi:type="SOAP-ENC:Array">
            <item xsi:type="bus:setCookieVar">
              <value xsi:type="xsd:string">value0</value>
              <name xsi:type="xsd:string">name0</name>
            </item>
           </bus:setCookieVars>

    */

    private static final Namespace XSI = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    private static final Namespace XSD = new Namespace("xsd", "http://www.w3.org/2001/XMLSchema");
    private static final Namespace SOAP_ENC = new Namespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
    private static final QName XSI_TYPE = new QName("type", XSI);
    public static final QName SOAPENC_ARRAYTYPE = new QName("arrayType", SOAP_ENC);
    /**
     * Creates the bus setcookie vars header, from a Set-Cookie header value
     *
     * Parses the Set-Cookie into meaningful elements
     * General format of the Set-Cookie field is:
     * <code>
     *   field-name :field_value
     *   where
     *   field-name = "Set-Cookie
     *   and the field value is name=value ; parameters...
     *
     *     name=value
     *     where
     *        name and value are of type <string>
     *        name may be up to 4kb
     *        value :
     *          The Web browser decodes the value before it returns the cookie to the origin server.
     *  Parameters
     *    Expires=date
     *      If this parameter is present, the Web browser saves the cookie and serves it up as part of the HTTP request when either the current date on the system has passed the specified date or when the HTTP session ends. If this parameter is absent, the Web browser keeps the cookie until the current session ends.
     *    Max-Age=max-age-in-seconds
     *      Equivalent to expires.
     *    version
     *       Integer how version of the state management spec the cookie
     *    Domain=domain-name
     *      If this parameter is present, the Web browser sends only hosts within this domain the cookie in the client request. If this parameter is absent, the Web browser sends the cookie only to the origin server.
     *    Path=path-name
     *      If this parameter is present, the Web browser sends the cookie only to URLs under the specified path. If this parameter is absent, the Web browser uses the default.
     *
     *   If both Expires and Max-Age are present, Max-Age has precedence.When you omit both the expires and Max-Age,
     *   the cookie expires at the end of the client session
     *
     *   Secure    If this parameter is present, the Web browser sends the cookie only over HTTPS.
     *
     *   Comment   documents the cookie.
     *
     *   Note: Multiple Set-Cookie fields may be grouped in separate headers or in one header, and/or the same cookie may be referenced multiple times.
     *   For example, value1 and value3 may be either in the same header or in separate Set-Cookie headers;
     *      Set-Cookie: name0=name=value1, name=value2;
     *                  name1=value3;
     *         ....
     *      Set-Cookie: name0=name3=value0;
     *                   name1=value1
     *  Each name/value pair is stored in a Name and Value child element.
      */
    public static Element createBusSetCookieElement(String headerValue) throws XTSException
    {
        Element result = null;
        HeaderElement[] headers = parse(headerValue);
        if (headers == null)
        {
            return null;
        }
        // An empty or blank header produces no tokens, so the method returns null just as it does
        // for a null header.
        if (headers.length > 0)
        {
            result = DocumentHelper.createElement(BIBUS_SETCOOKIEVARS);
            //<bus:setCookieVars SOAP-ENC:arrayType="bus:setCookieVar[1]" xsi:type="SOAP-ENC:Array">
            result.add(XSI);
            result.add(XSD);
            result.add(SOAP_ENC);
            result.addAttribute(XSI_TYPE, "SOAP-ENC:Array");
            // The array type carries no element count. The bus prefix used in these attribute
            // values is not declared on this element.
            result.addAttribute(SOAPENC_ARRAYTYPE, "bus:setCookieVar[]");
        }

        for (int i = 0; i < headers.length; i++)
        {
            Element item = DocumentHelper.createElement("item");
            item.addAttribute(XSI_TYPE, "bus:setCookieVar");
            // result is set at this point because the loop only runs when headers is non-empty.
            result.add(item);

            Element name = DocumentHelper.createElement("name");
            name.addAttribute(XSI_TYPE, "xsd:string");
            name.addText(headers[i].getName());
            item.add(name);

            Element value = DocumentHelper.createElement("value");
            value.addAttribute(XSI_TYPE, "xsd:string");
            // A cookie segment without an equals sign has a null value, which is written as empty
            // text.
            value.addText(headers[i].getValue()==null ? "" : headers[i].getValue());
            item.add(value);

            NameValuePair[] pairs = headers[i].getParameters();
            if (pairs != null)
            {
                for (int j = 0; j < pairs.length; j++)
                {
                    String pairName = pairs[j].getName();
                    String pairValue = pairs[j].getValue() == null ? "" : pairs[j].getValue();
                    // Attribute names match case-insensitively, but only the listed ones are
                    // renamed. Expires falls through to the last branch and keeps the spelling it
                    // had in the header.
                    if (pairName.equalsIgnoreCase("Comment"))
                    {
                        Element param = DocumentHelper.createElement("comment");
                        param.addAttribute(XSI_TYPE, "xsd:string");
                        param.addText(pairValue);
                        item.add(param);
                    }
                    else if (pairName.equalsIgnoreCase("Domain"))
                    {
                        Element param = DocumentHelper.createElement("domain");
                        param.addAttribute(XSI_TYPE, "xsd:string");
                        param.addText(pairValue);
                        item.add(param);
                    }
                    else if (pairName.equalsIgnoreCase("Max-Age"))
                    {
                        Element param = DocumentHelper.createElement("maxAge");
                        param.addAttribute(XSI_TYPE, "xsd:int");
                        param.addText(pairValue);
                        item.add(param);
                    }
                    else if (pairName.equalsIgnoreCase("Path"))
                    {
                        Element param = DocumentHelper.createElement("path");
                        param.addAttribute(XSI_TYPE, "xsd:string");
                        param.addText(pairValue);
                        item.add(param);
                    }
                    else if (pairName.equalsIgnoreCase("Secure"))
                    {
                        Element param = DocumentHelper.createElement("secure");
                        param.addAttribute(XSI_TYPE, "xsd:string");
                        // Secure is a flag: the element is written without text and any value
                        // given with it is dropped.
                        item.add(param);
                    }
                    else if (pairName.equalsIgnoreCase("Version"))
                    {
                        Element param = DocumentHelper.createElement("version");
                        param.addAttribute(XSI_TYPE, "xsd:int");
                        param.addText(pairValue);
                        item.add(param);
                    }
                    else
                    {
                        // any other attribute is copied under its own name
                        Element param = DocumentHelper.createElement(pairName);
                        param.addAttribute(XSI_TYPE, "xsd:string");
                        param.addText(pairValue);
                        item.add(param);
                    }

                }
            }
        }
        return result;
    }

    /**
    * Parses a header <tt>String</tt> into an array of {@link HeaderElement}s,
     * one for each comma separated cookie in the <tt>String</tt>.
    *
    * @param headerValue the header <tt>String</tt> to parse
     *
     * @return array of {@link HeaderElement}s, or null if the header is null
     */
     private static HeaderElement[] parse(String headerValue)
         throws XTSException
     {
         if (headerValue == null)
         {
             return null;
         }

         Vector elements = new Vector();

         /*parse each cookie*/
        StringTokenizer tokenizer = new StringTokenizer(headerValue.trim(), ",");
        // The header is split on commas because several cookies may share one Set-Cookie value.
        // Commas also occur inside quoted values and Expires dates, so tokens are glued back
        // together below. Example: a=1; Path=/, b="x,y"; Secure gives two elements: a=1 with
        // Path=/, and b=x,y with a Secure parameter whose value is null.
        while (tokenizer.countTokens() > 0)
         {
              StringBuilder nextToken = new StringBuilder(tokenizer.nextToken());
              // A token with an odd number of quotation marks ends inside a quoted value, so
              // following tokens are appended, with their comma restored, until the quotes
              // balance.
              while(hasOddNumberOfQuotationMarks(nextToken.toString()) && tokenizer.hasMoreTokens()) {
                nextToken.append(",").append(tokenizer.nextToken());
              }
              // An Expires date has a comma right after the weekday name, so a token whose last
              // attribute is Expires and ends in a short or long weekday name is joined to the
              // next one. The check ignores case, is done once per token and only when another
              // token remains.
              if(tokenizer.hasMoreTokens()) {
                String s = nextToken.toString().toLowerCase();
                String lastAttr = s.substring(s.lastIndexOf(';') + 1).replace(" ", "");
                if (lastAttr.startsWith("expires=") && (s.endsWith("mon") || s.endsWith("tue") || s.endsWith("wed") || s.endsWith("thu") || s.endsWith("fri")
                        || s.endsWith("sat") || s.endsWith("sun") || s.endsWith("monday") || s.endsWith("tuesday") || s.endsWith("wednesday")
                        || s.endsWith("thursday") || s.endsWith("friday") || s.endsWith("saturday") || s.endsWith("sunday"))) {
                    nextToken.append(",").append(tokenizer.nextToken());
                }
              }
              String tmp = nextToken.toString().trim();
              // A pair is only emitted when a semicolon is reached, so a trailing semicolon is
              // added to flush the last pair, even when a quoted value is never closed.
              if (!tmp.endsWith(";"))
              {
                  tmp = tmp+ ";";
              }
            char[] header = tmp.toCharArray();
            String elementName = null;
            String elementValue = null;
            NameValuePair[] elementNVPairs = null;
            Vector paramlist = new Vector();
            boolean inAString = false;
            int startPos = 0;


            for (int i = 0; i < header.length; i++)
            {
                if (header[i] == ';' && (!inAString || i == header.length - 1))
                {
                    NameValuePair pair = parsePair(header, startPos, i);
                    // The first segment is the cookie's own name and value. An empty name there
                    // rejects the whole header with output.invalidcookie. Later segments with an
                    // empty name are dropped silently.
                    if (startPos == 0)
                    {
                        // cookie name-value pair
                        if (pair == null)
                        {
                            Object[] args = {new String(header)};
                            throw new XTSException("output.invalidcookie", args);
                        }
                        elementName = pair.getName();
                        elementValue = pair.getValue();
                    }
                    else
                    {
                        // cookie attribute-value pairs
                        if (pair != null)
                        {
                            paramlist.addElement(pair);
                        }
                    }
                    startPos = i + 1;
                }
                else if (header[i] == '"')
                {
                    // Outside a string every quotation mark opens one. Inside a string a mark
                    // preceded by a backslash does not close it, so the semicolon in "a\"b;c"
                    // stays part of the value.
                    if (!inAString || (i <= 0 || header[i - 1] != '\\'))
                    {
                        inAString = !inAString;
                    }
                }

            }
            // elementNVPairs stays null when the cookie has no attributes, so getParameters can
            // return null.
            if (paramlist.size() > 0)
            {
                elementNVPairs = new NameValuePair[paramlist.size()];
                paramlist.copyInto(elementNVPairs);
                paramlist.removeAllElements();
            }

            HeaderElement element = new HeaderElement(elementName, elementValue, elementNVPairs);
            elements.addElement(element);

         }
         HeaderElement[] headerElements = new HeaderElement[elements.size()];
         elements.copyInto(headerElements);
         return headerElements;
     }

    /**
     * Checks whether a given string contains an odd number of quotation marks.
     *
     *
     * @param string the string to search through.
     *
     * @return true if the string contains an odd number of quotation marks, false if it contains an even number or none at all.
     */
    private static final boolean hasOddNumberOfQuotationMarks(String string){
      boolean odd = false;
      int start = -1;
      // Every quotation mark counts, escaped ones included, so this can disagree with the
      // backslash rule used when splitting on semicolons.
      while ((start = string.indexOf('"',start+1)) != -1) {
        odd = !odd;
      }
      return odd;
    }

     /**
      * Parses a NAME=VALUE pair from the character array.
      *
      * @param header  the character array to parse
      * @param start  the offset to start parsing from
      * @param end  the offset to stop parsing at
      *
      * @return  a parsed NameValuePair object, or null if the name is empty.
      */
     private static final NameValuePair parsePair(char[] header, int start, int end){
         // strip leading and trailing whitespace
         String name = new String(header, start, end - start).trim();
         String value = null;
         // Only the first equals sign splits, so a=b=c gives name a and value b=c. With no equals
         // sign, or nothing after it, the value is null.
         int index = name.indexOf("=");
         if (index >= 0)
         {
             if (index + 1 < name.length())
             {
                 value = name.substring(index + 1).trim();
                 // Surrounding quotes are removed only when both ends carry one. Inner quotes and
                 // backslashes are kept as they are.
                 if (value.startsWith("\"") && value.endsWith("\""))
                 {
                  value = value.substring(1, value.length() -1);
                }
             }
             name = name.substring(0, index).trim();
         }

         // An empty name, as in =x or a blank segment between two semicolons, makes the pair
         // unusable and the caller decides what to do.
         if (name == null  || name.length() == 0)
         {
             return null;
        }

         return new NameValuePair(name, value);
     }


    /**
    * Get the request language from the incoming request
    *
    */
    public static final String getRequestLang(Document root)
    {
        String lang = null;

        // Expects a document shaped like the output of convertBusRequestToXTSInput. A null
        // document fails here.
        Element userEnv = root.getRootElement().element(ENV);
        if(userEnv != null)
        {
        	List paramEleList = userEnv.elements(PARAM);
        	for(int i=0;i<paramEleList.size();i++) {
        		Element paramEle = (Element)paramEleList.get(i);
        		String att = paramEle.attributeValue(NAME);
        		// Matching is case-sensitive and there is no break, so the last lang param wins.
        		if(att != null && att.equals("lang")) {
        			lang = paramEle.getTextTrim();
        		}
        	}
        	
        }
        
        return lang;
    }
    public static final Locale getRequestLocale(Document root, String lang, Locale rLoc)
    {
    	Locale locale = null;
    	
    	// Precedence: explicit lang, then productLocale from the user preferences, then
    	// HTTP_ACCEPT_LANGUAGE, then rLoc, then the server locale, then English. The result is
    	// never null.
    	if(lang != null && lang.length() != 0) {
    		locale = LocaleUtils.parseHttpLocaleList(lang, true);
    	}
    	else {
    		Element userPreference = null;
    		Element header = root.getRootElement().element(HEADER);
            if (header != null) {
            	Element busHdrEle = header.element(BIBUS_HEADER);
            	if(busHdrEle != null) {
            		userPreference = busHdrEle.element(BIBUS_USERPREFERENCE);
            	}
            } 
            // HTTP_ACCEPT_LANGUAGE is consulted only when there is no userPreferenceVars element
            // at all. Preferences that lack productLocale do not fall through to it.
            if(userPreference != null) {
                List varList = userPreference.elements();
                for(int i=0; i<varList.size(); i++)
                {
                	Element varEle = (Element)varList.get(i);
                	// The preferences are the raw bus elements copied under header, so name and
                	// value are child elements here rather than the param attributes used in env.
                	Element varEleNameEle = varEle.element(NAME);
                	if(varEleNameEle != null) {
                		String varEleName = varEleNameEle.getTextTrim();
                		if(varEleName != null && varEleName.equals("productLocale")) {
                			Element varEleValueEle = varEle.element(VALUE);
                			if(varEleValueEle != null)
                			{
                				lang = varEleValueEle.getTextTrim();
            					break;
                			}
                		}
                	}
                }
            }
            else {
                Element httpEnv = root.getRootElement().element(HTTP);
                // The accept-language value is read from the http (environment var) params.
                if(httpEnv != null)
                {
                	List paramEleList = httpEnv.elements(PARAM);
                	for(int i=0;i<paramEleList.size();i++) {
                		Element paramEle = (Element)paramEleList.get(i);
                		String att = paramEle.attributeValue(NAME);
                		if(att != null && att.equals("HTTP_ACCEPT_LANGUAGE")) {
                			lang = paramEle.getTextTrim();
                			break;
                		}
                	}
                }
            }
            
            if (lang != null && lang.length() > 0) {
                 locale = LocaleUtils.parseHttpLocaleList(lang, false);          
            }
        }
    	
    	if(locale == null) {
    		locale = rLoc;
    	}
    	
    	if(locale == null) {
    		// A configuration failure is treated like a missing server locale, leaving English as
    		// the last resort.
    		try {
				locale = XTSConfigManager.getInstance().getServerLocale();
			} catch (XTSConfigurationException e) {
                // ignore exception
				locale = null;
			}
    	}
    	
    	if(locale == null) {
    		locale = Locale.ENGLISH;
    	}
    	
    	return locale;
    }

    /**
    * Generate locale look up list
    *
    */
    public static final ArrayList getRequestLocaleLookupList(Locale locale, boolean bContentLocale)
    {
    	return LocaleUtils.createLookupList(locale, bContentLocale);
    }
}
