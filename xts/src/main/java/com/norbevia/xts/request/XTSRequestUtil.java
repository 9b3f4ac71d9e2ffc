package com.norbevia.xts.request;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.configuration.XTSConfigurationException;
import com.norbevia.xts.util.LocaleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XTSRequestUtil {
    private static String COOKIE_SEPARATOR = ",";
    private static String COOKIE_ATTRIBUTE_SEPARATOR = ";";
    private static String COOKIE_PARAM_COMMENT = "Comment";
    private static String COOKIE_PARAM_DOMAIN = "Domain";
    private static String COOKIE_PARAM_EXPIRES = "Expires";
    private static String COOKIE_PARAM_MAXAGE = "Max-age";
    private static String COOKIE_PARAM_PATH = "Path";
    private static String COOKIE_PARAM_SECURE = "Secure";
    private static String COOKIE_PARAM_VERSION = "Version";
    private static String COOKIE_PARAM_VERSION_VALUE_0 = "0";
    private static String COOKIE_PARAM_VERSION_VALUE_1 = "1";



    public static Element createParamElement(String name, String value) {
        Element paramElement = DocumentHelper.createElement(
                                    "param");

        paramElement.addAttribute(
                "name",
                name);

        if(null != value) {
            paramElement.addText(value);
        }

        return paramElement;
    }

    public static Element createCommandFromOperation(Element operation)
    {
        Element cmdEle = DocumentHelper.createElement(
                                "command");

        if(operation != null) {
            cmdEle.add(operation.createCopy());
        }

        return cmdEle;
    }

    /**
     * Given the string value of the Set-Cookie/Set-Cookie2 header, parse the string to get 
     * array of cookies
     *
     * Set-Cookie example:
     * Set-Cookie: name1=value1[;Comment="...."][;Domain="..."][;Expires="..."][;Max-age="..."][;Path="..."][;Secure]
     *
     * Set-Cookie example with multiple definitions:
     * Set-Cookie: name1=value1; Comment="..."; Domain="...";Max-Age="90",name2=value2; Max-Age="686"; Path="/wcs";Secure; Version="0", name3=value3
     * 
     * @param headerValue string value of the Set-Cookie response header
     * @return array of cookies defined in the headerValue
     * @throws XTSException if anything goes wrong. Not really worth doing anything at this point
     */
    public static Cookie[] parseSetCookieHeader(String headerValue) throws XTSException
    {
    	// let's see if we even get multiple cookie defs...
    	StringTokenizer tk = new StringTokenizer(headerValue, COOKIE_SEPARATOR, false);
    	if (!tk.hasMoreTokens())
    	{
    		return new Cookie[] { parseCookieDef(headerValue) };
    	}
    		
        // STEP 1: break out into cookie definitions, you should have something like this:
        //	     name1=value1; Comment="..."; Port="80"; Domain="....";Max-Age="90"
        //       name2=value2; Max-Age="686"; Path="/wcs";Secure; Version="0"
    	
    	// cookie definition (1 Set-Cookie or Set-Cookie2 header has multiple comma separated cookie definitions )
    	ArrayList cookies = new ArrayList();
    	String cookie = null;
    	StringBuffer cookieBuf = new StringBuffer();
    	
    	while (tk.hasMoreTokens())
    	{
    		cookieBuf.append(tk.nextToken());
    		
            // FIRST - if there is an odd # of quotes, then we need to token the next one
            //   something like this: AAAAA"BBBB"CCCC"DDDD"EEE"FFF should get EEE"FFF with the next token
            //   doesn't matter where the quotes are in respect to commas
    		cookie = cookieBuf.toString();
    		
    		// count the number of quotes in the string
    		boolean bGotCookieDef = true;
            for (int quotePos = cookie.indexOf('"'); quotePos != -1; quotePos = cookie.indexOf('"', quotePos+1))
            	bGotCookieDef = !bGotCookieDef;
    		
    		if (bGotCookieDef)
    		{
		    	// "," is used both to separate cookie definitions and inside the Expires value,
		    	// e.g. Expires="Wed, 10-Jan-2001 00:00:00 GMT". If the Expires value does not
		    	// contain its comma yet, the next token belongs to this definition.
		    	int expiresPos = cookieBuf.toString().toLowerCase(Locale.ENGLISH).indexOf("expires=");
		    	if (expiresPos != -1)
		    	{
		    		String expiresValue = cookieBuf.toString().substring(expiresPos + "Expires=".length());
		    		int equalsPos = expiresValue.indexOf(",");
		    		if (equalsPos == -1)
		    			bGotCookieDef = false;
		    	}
    		}
	    		
    		// Case #1: we need to concatenate the next token to make a full definition
    		// Case #2: No more tokens. we have an incomplete definition, but parse what we have
    		if (!bGotCookieDef && tk.hasMoreTokens())
    		{
    			cookieBuf.append(COOKIE_SEPARATOR);
    			continue;
    		}
    		
    		// Let's bank what we have so far...
       		cookies.add(parseCookieDef(cookieBuf.toString().trim()));
    	
    		cookieBuf = new StringBuffer();
    	}
    	    	
    	return (Cookie[])cookies.toArray(new Cookie[cookies.size()]);
    }
    
    
    /**
     * Given a cookie definition string , returns an instance of javax.servlet.http.Cookie.
     * The cookie definition is split using the semicolon   
     * and it sets the properties of the cookie object with the tokens 
     *  
     * @param cookieDef string value of one of the cookie definitions of the Set-Cookie/Set-Cookie2 response header
     * @return the cookie defined in cookieDef
     * @throws XTSException if anything goes wrong. Not really worth doing anything at this point
     */
    private static Cookie parseCookieDef(String cookieDef) throws XTSException
	{
    	Cookie cookie = null;

    	StringTokenizer tk = new StringTokenizer(cookieDef, COOKIE_ATTRIBUTE_SEPARATOR, false);
   		String cookieText = null;

    	StringBuffer cookieBuf = new StringBuffer();
    	
		while (tk.hasMoreTokens())
		{
			cookieBuf.append(tk.nextToken());
    		
            // FIRST - if there is an odd # of quotes, then we need to token the next one
            //   something like this: AAAAA"BBBB"CCCC"DDDD"EEE"FFF should get EEE"FFF with the next token
    		cookieText = cookieBuf.toString();
    		
    		// count the number of quotes in the string
    		int quotePos = cookieText.indexOf('"');
    		int quoteCount = 0;
    		while (quotePos != -1)
    		{	    		
    			quotePos = cookieText.indexOf('"', quotePos+1);
    			quoteCount++;
    		}

    		boolean bGotCookieDef = true;
    		if (quoteCount == 0 || quoteCount == 2)
    			bGotCookieDef = true;
    		else if (quoteCount == 1)
    			bGotCookieDef = false;
    		else
    		{
    			Object[] args = {cookieBuf.toString()};
    			throw new XTSException("output.invalidcookie",args);
    		}
    		
    		if (bGotCookieDef)
    		{
    			int equalsPos = cookieBuf.toString().indexOf('=');
    	    	// throw an "invalid cookie" exception if the name=value pair has no '='
    	    	if (equalsPos == -1 && cookie == null)
    	        {
        			Object[] args = {cookieBuf.toString()};
        			throw new XTSException("output.invalidcookie",args);
    	        }
    	    	
    	    	String name;
    	    	String value;
    	    	if (equalsPos == -1)
    	    	{
    	    		// attribute without a value, e.g. Secure
    	    		name = cookieBuf.toString();
    	    		value = "";
    	    	}
    	    	else
    	    	{
    	    		name = cookieBuf.toString().substring(0, equalsPos);
    	    		value = cookieBuf.toString().substring(equalsPos+1);
    	    	}
    	    	
    	    	if (cookie == null)
    	    		cookie = new Cookie(name, value);
    	    	else
    	    		setCookieProperty(cookie, name.trim(), value.trim());
        		
        		cookieBuf = new StringBuffer();
    		}
    		else
    		{
    			cookieBuf.append(';');
    			continue;
    		}    		
		}

		return cookie;
	}
    
    /**
     * Given a cookie property, sets the value to the property of the cookie.  
     *  
     * @param cookie Cookie object to which the property value to be set
     * @param property Name of the property to be set
     * @param value Value to be set to the property.
     * @throws XTSException if anything goes wrong. Not really worth doing anything at this point
     */
    private static void setCookieProperty(Cookie  cookie, String property, String value) throws XTSException
	{
		if (property.equalsIgnoreCase(COOKIE_PARAM_COMMENT))
		{
			cookie.setComment(value);
		}
		else if (property.equalsIgnoreCase(COOKIE_PARAM_DOMAIN))
		{
			cookie.setDomain(value);
		}
		else if (property.equalsIgnoreCase(COOKIE_PARAM_MAXAGE))
		{
            int maxage = 0;
			int quotepos = value.indexOf('"');
			if (quotepos != -1)
			{
				if (value.charAt(value.length() - 1) != '"')
				{
					Object[] args = {value, property,cookie.getName()};
					throw new XTSException("output.invalidcookieparametervalue",args);
				}
				value = value.substring(quotepos + 1, value.indexOf('"', quotepos + 1));
			}
	
			try
			{
				maxage = Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				Object[] args = {value, property,cookie.getName()};
				throw new XTSException("output.invalidcookieparametervalue",args,e);
			}
	
			cookie.setMaxAge(maxage);
		}
		else if (property.equalsIgnoreCase(COOKIE_PARAM_EXPIRES))
		{	
			// Expires uses the format "EEE, dd-MMM-yyyy HH:mm:ss zzz" 
			
			// strip surrounding quotes if present
			int quotepos = value.indexOf('"');
			if (quotepos != -1)
			{
				if (value.charAt(value.length() - 1) != '"')
				{
					Object[] args = {value, property, cookie.getName()};
					throw new XTSException("output.invalidcookieparametervalue",args);
				}
				value = value.substring(quotepos + 1, value.indexOf('"', quotepos + 1));
			}
			
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);			
			Date date = null;
			try
			{
				date = simpleDateFormat.parse(value);
			}
			catch (Exception e)
			{
				Object[] args = {value, property, cookie.getName()};
				throw new XTSException("output.invalidcookieparametervalue",args,e);
			}

			// maxAge is the difference between the expired date and now
			// If the expired date is less than now, set the max age to 0 
			long age = date.getTime() - System.currentTimeMillis();
			if (age < 0L)
				cookie.setMaxAge(0);
			else 
				cookie.setMaxAge((int)Math.min(age / 1000L, (long)Integer.MAX_VALUE));	
		}
		else if (property.equalsIgnoreCase(COOKIE_PARAM_PATH))
		{
			cookie.setPath(value);
		}
		else if (property.equalsIgnoreCase(COOKIE_PARAM_SECURE))
		{
			cookie.setSecure(true);
		}
		else if (property.equalsIgnoreCase(COOKIE_PARAM_VERSION))
		{
			if (value.equals(COOKIE_PARAM_VERSION_VALUE_0))
				cookie.setVersion(0);
			else if (value.equals(COOKIE_PARAM_VERSION_VALUE_1))
				cookie.setVersion(1);
			else
			{
				Object[] args = {value, property, cookie.getName()};
				throw new XTSException("output.invalidcookieparametervalue",args);				
			}
		}
		else
		{
			Object[] args = {property, cookie.getName()};
			throw new XTSException("output.invalidcookieparameter",args);
		}
	
	}
	
    /**
     * Used to retrieve the request locale and the lookup list for a request.
     * Returned in an object array [0] ==> Locale, [1] ==> Lookup List
     * 
     * @param request the servlet request
     * @return the locale and lookup list
     */
    public static final Object[] getRequestLocaleAndLookupList(HttpServletRequest request)
    {
    	Object[] ret = new Object[2];
    	
        //properties
        boolean useContentMapping =false;

        //local variables
        Locale locale =null;

        // first look to see if there is a lang parameter.
        String formLang = request.getParameter("lang");
        // if there is, then create the parse a locale list using the lang,
        // this will have an aggressive content mapping.
        useContentMapping = ((formLang != null) && (formLang.length() > 0));
        if((formLang != null) && (formLang.length() > 0)) 
        {
            locale = LocaleUtils.parseHttpLocaleList(formLang, true);
        }
        // Otherwise use the Locale list from the request header to parse a locale
        else 
        {
            String acceptLang = 
                request.getHeader("Accept-Language");
            if((acceptLang != null) && (acceptLang.length() > 0)) 
            {
                locale = LocaleUtils.parseHttpLocaleList(acceptLang, false);
            }            
        }

        // if we were not able to create the locale by looking at lang parameter and
        // the accept lang header.
        if(locale == null) 
        {
            // go for the server locale.
            try 
            {
                locale = XTSConfigManager.getInstance().getServerLocale();
            } 
            catch (XTSConfigurationException e) 
            {
                // we are only using the server locale as a default,
                // so we can fall off thru
                locale = null;
            }
        }

        // if we failed getting the locale here, just grab English.
        if(locale == null) 
        {
            locale = Locale.ENGLISH;
        }

        // at this point we should have the locale here. create the lookup list for this.
        ArrayList lookupList = LocaleUtils.createLookupList(locale, useContentMapping);

        ret[0] = locale;
        ret[1] = lookupList;
        return ret;
    }    
    
    /**
     * Extracts the request locale from the servlet request data.
     * If the servlet request data is invalid, then the server locale is used.
     * If this fails too, then ENGLISH is used.
     *
     * @param request the servlet request
     * @return the locale for this request
     */
    public static final Locale getRequestLocale(HttpServletRequest request)
    {
    	Object[] ret = getRequestLocaleAndLookupList(request);
    	return (Locale)ret[0];
    }      
}
