package com.norbevia.xts.ext;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.configuration.XTSConfigurationException;
import com.norbevia.xts.resource.XTSResourceManager;
import com.norbevia.xts.util.LocaleUtils;
import com.ibm.cognos.i18n.util.Bidi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 *  XTSExt contains static helper functions for xts.
 */
public class XTSExt
{
    private static final int        BUFFER_SIZE = 256;
    private static final Checksum   checker = new CRC32();

    public static int LONG_FORMAT = 2;
    
    final static String CC_SESSION_PASSPORT_NAME = "pp";
    final static String PORTAL_PROTECTSESSIONCOOKIES = "portal.protectSessionCookies";
    final static String CC_SESSION_HASH_NAME = "ssshsh";
    final static String CC_SESSION_HASHKEY_SEPARATOR = "|";
    
    
    /**
     * URL encode a string in UTF-8 format
     * @param  s String to encode
     * @return url encoded string
     */
    public static String urlencode(String s) throws UnsupportedEncodingException
    {
        return URLEncoderDecoder.encode(s, "UTF-8", false);
    }
    
    /**
     * URL encode a string
     * @param  s String to encode
     * @param  enc encoding to use.  Ex: "UTF-8"
     * @return url encoded string
     */
    public static String urlencode(String s, String enc) throws UnsupportedEncodingException
    {
        return URLEncoderDecoder.encode(s, enc, false);
    }
    
    /**
     * URL encode a string
     * @param  s String to encode
     * @param  enc encoding to use.  Ex: "UTF-8"
     * @param  form "true" to use form encoding
     * @return url encoded string
     */
    public static String urlencode(String s, String enc, String form) throws UnsupportedEncodingException
    {
        return URLEncoderDecoder.encode(s, enc, Boolean.valueOf(form).booleanValue());
    }
    
    /**
     * Hook for additional URL encoding.
     * By default there is no extra encoding, so this function
     * simply returns the string.
     * @param s string to run through additional URL encoding
     * @return the string unchanged
     * @see   urlencode
     */
    public static String cmencode(String s)
    {
        return s;
    }
    
    /**
     * URL decode a string in UTF-8 format
     * @param  s String to decode
     * @return url decoded string
     */
    public static String urldecode(String s) throws UnsupportedEncodingException
    {
        return URLEncoderDecoder.decode(s, "UTF-8");
    }
    
    /**
     * URL decode a string
     * @param  s String to decode
     * @param  enc encoding to use.  Ex: "UTF-8"
     * @return url decoded string
     */
    public static String urldecode(String s, String enc) throws UnsupportedEncodingException 
    {
        return URLEncoderDecoder.decode(s, enc);
    }
    
    /**
     * Hook for additional URL decoding.
     * By default there is no extra decoding, so this function
     * simply returns the string.
     * @param s string to run through additional URL decoding
     * @return the string unchanged
     * @see   urldecode
     */
    public static String cmdecode(String s)
    {
        return s;
    }
    
    /**
     * HTML encode a string according to html rules converting angle brackets etc
     * @param s String to process
     * @return HTML encoded string
     */
    public static String htmlencode(String s)
    {
        // Each character expands to at most six characters ("&quot;"), so the buffer may still
        // grow once. Apostrophes are left as is here, unlike xmlencode.
        int rsize = s.length() * 4;
        StringBuffer sbuf = new StringBuffer(rsize);
        
        for (int i=0; i<s.length(); ++i)
        {
            char x = s.charAt(i);
            switch (x)
            {
                case '<': sbuf.append("&lt;"); break;
                case '>': sbuf.append("&gt;"); break;
                case '&': sbuf.append("&amp;"); break;
                case '\"': sbuf.append("&quot;");break;
                default: sbuf.append(x);
            }
        }
        return sbuf.toString();
    }

    /**
     * HTML decode a string according to html rules converting angle brackets etc
     * @param s String to process
     * @return HTML decoded string
     */
    public static String htmldecode(String s)
    {
        StringBuffer sbuf = new StringBuffer(s.length());
        
        int i = 0;
        while (i < s.length())
        {
            char x = s.charAt(i);
            if (x != '&')
            {
                sbuf.append(x);
                i++;
            }
            else if (s.startsWith("&lt;", i))
            {
                sbuf.append('<');
                i += 4;
            }
            else if (s.startsWith("&gt;", i))
            {
                sbuf.append('>');
                i += 4;
            }
            else if (s.startsWith("&amp;", i))
            {
                sbuf.append('&');
                i += 5;
            }
            else if (s.startsWith("&quot;", i))
            {
                sbuf.append('\"');
                i += 6;
            }
            else
            {
                sbuf.append('&');
                i++;
            }
        }
        return sbuf.toString();
    }
    
    /**
     * Javascript encode a string by converting all the necessary characters
     * into javascript escaped code.  For example this method converts
     * ' to \'.  
     * @param s String to process
     * @return Javascript encoded string
     */
    public static String javascriptencode(String s)
    {
        // Repeatedly strip closing script tags until none remain
        String s2;
       do {
            s2 = s;
            s = s.replaceAll("<\\/[sS][cC][rR][iI][pP][tT]", "");
        } while (!s.equals(s2));
        
        // Each character grows to at most two characters, so twice the length avoids any regrowth
        // of the buffer.
        int rsize = s.length() * 2;
        StringBuffer sbuf = new StringBuffer(rsize);
        
        for (int i=0; i<s.length(); ++i)
        {
            char x = s.charAt(i);
            switch (x)
            {
                case 8: sbuf.append("\\b"); break;
                case 9: sbuf.append("\\t"); break;
                case 10: sbuf.append("\\n"); break;
                case 11: sbuf.append("\\v"); break;
                case 12: sbuf.append("\\f"); break;
                case 13: sbuf.append("\\r"); break;
                case '\"': sbuf.append("\\\""); break;
                case '\'': sbuf.append("\\'"); break;
                case '\\': sbuf.append("\\\\"); break;
                // Angle brackets get a backslash too, so no tag can form inside an emitted string
                // literal.
                case '<': sbuf.append("\\<"); break;
                case '>': sbuf.append("\\>"); break;
                default: sbuf.append(x);
            }
        }
        return sbuf.toString();
    }    
    
    /**
     * Base64 encode a string
     * @param  s String to encode
     * @param  compress Determines whether or not to use gzipping algorithm
     * @return base64 encoded string or the original string if an error occured
     */
    public static String base64encode(String s, boolean compress)
    {
        try
        {
            byte[] buf = s.getBytes("UTF-8");
            
            if (compress)
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(
                s.length());
                GZIPOutputStream gzos = new GZIPOutputStream(bos);
                gzos.write(buf);
                gzos.close();
                buf = bos.toByteArray();
            }            
            return base64.encode(0, buf);
        }
        catch (Exception e) 
        {
            return s; 
        }
    }
    
    /**
     * Base64 decode a string
     * @param  s String to decode
     * @param  decompress Determines whether or not to use gzipping algorithm
     * @return base64 decoded string or the original if an error occured
     */
    public static String base64decode(String s, boolean decompress)
    {
        try
        {
            byte[] buf = base64.decode(0, s);
            
            if (decompress)
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                GZIPInputStream gzis = new GZIPInputStream(bis);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
                // Bytes are gathered in BUFFER_SIZE chunks and turned into text only at the end,
                // so a multi-byte UTF-8 character split across two chunks still decodes correctly.
                int nByteRead = 0;
                byte[] tmpbuf = new byte[BUFFER_SIZE];
                while((nByteRead=gzis.read(tmpbuf,0,BUFFER_SIZE)) != -1)
                {
                    bos.write(tmpbuf,0,nByteRead);
                }
                bos.close();
                gzis.close();
                return bos.toString("UTF-8");
            }
            else
            {
                return new String(buf, "UTF-8");
            }
        }
        catch (Exception e)
        {
            return s;
        }
    }

    /**
     * web64 encode a string (usually to a web url safe format)
     * @param  s String to encode
     * @param  compress Determines whether or not to use gzipping algorithm
     * @return web64 encoded string or the original if an error occured
     */
    public static String web64encode(String s, boolean compress)
    {
        try
        {
            byte[] buf = s.getBytes("UTF-8");
            
            if (compress)
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(
                s.length());
                GZIPOutputStream gzos = new GZIPOutputStream(bos);
                gzos.write(buf);
                gzos.close();
                buf = bos.toByteArray();
            }            
            // Same steps as base64encode, but calls base64 with mode 1 instead of 0.
            return base64.encode(1, buf);
        }
        catch (Exception e) 
        {
            return s; 
        }
    }
    
    /**
     * web64 decode a string - usually from a url safe format
     * @param  s String to decode
     * @param  decompress Determines whether or not to use gzipping algorithm
     * @return web64 decoded string or the original if an error occured
     */
    public static String web64decode(String s, boolean decompress)
    {
        try
        {
            // Must be given the same mode (1) that web64encode used.
            byte[] buf = base64.decode(1, s);
            
            if (decompress)
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                GZIPInputStream gzis = new GZIPInputStream(bis);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
                int nByteRead = 0;
                byte[] tmpbuf = new byte[BUFFER_SIZE];
                while((nByteRead=gzis.read(tmpbuf,0,BUFFER_SIZE)) != -1)
                {
                    bos.write(tmpbuf,0,nByteRead);
                }
                bos.close();
                gzis.close();
                return bos.toString("UTF-8");
            }
            else
            {
                return new String(buf, "UTF-8");
            }
        }
        catch (Exception e)
        {
            return s;
        }
    }
    
    /**
     * Generate a random GUID
     * @return GUID string value
     */
     public static String generateGUID()
     {
        return new RandomGUID(true).toString();
     }
    
    /**
     * Format a date string from UTC format, using the given timezone and locale
     * @param datestr - datetime string in UTC format
     * @param datetimePattern - the pattern into which we want to format the output date
     * @param timeZoneId - timezone ID
     * @param locale - locale string
     *
     * @return formatted date string in the given timezone
     */ 
    public static String formatDateFromUTC(String datestr, String datetimePattern, String timeZoneId,
                                            String locale ) throws Exception
    {
        return DateTimeFormatter.formatDateFromUTC(datestr, datetimePattern, timeZoneId, locale);
    }

    /**
     * Format a date string from UTC format, using the given timezone and locale
     * @param datestr - datetime string in UTC format
     * @param dateStyle - date format style
     * @param timeStyle - time format style
     * @param timeZoneId - timezone ID
     * @param locale - locale string
     *
     * @return formatted date string in the given timezone
     */
    public static String formatDateFromUTC(String datestr, int dateStyle, int timeStyle,
                                            String timeZoneId, String locale ) throws Exception
    {
        return DateTimeFormatter.formatDateFromUTC(datestr, dateStyle, timeStyle, timeZoneId, locale);
    }

    public static String formatDateOnlyFromUTC(String datestr, int dateStyle,
           String timeZoneId, String locale ) throws Exception
    {
        return DateTimeFormatter.formatDateFromUTC(datestr, dateStyle, timeZoneId, locale);
    }

    /**
     * Convert a local date,time string to a UTC date string using the given timezone
     * @param datestr - datetime string in the given timezone
     * @param timeZoneId - timezone ID
     * @return UTC date string
     */
    public static String formatDateToUTC(String datestr, String timeZoneId) throws Exception
    {
        return DateTimeFormatter.formatDateToUTC(datestr, timeZoneId);
    }

    /**
     * Get the location of AM/PM in the time format of a locale
     * @param locale
     * @return
     */
    public static String getAMPMLocation(String locale) throws Exception
    {
        return DateTimeFormatter.getAMPMLocation(locale);
    }

    public static String getCurrentDateTime(String timeZoneId)
    {
        return DateTimeFormatter.getCurrentDateTime(timeZoneId);
    }

    /** Get date information for the given timezone.
     *  @param timeZoneId timezone ID
     *  @param infoWanted identifies which portion of the date is requested
     */
    public static String getDateInformation(String timeZoneId, String infoWanted) throws Exception
    {
        return DateTimeFormatter.getDateInformation(timeZoneId, infoWanted);
    }

    /** Get a date offset from the given date
     *  @s1    - date string
     *  @value - offset amount
     *  @field - offset unit
     */
    public static String getDateTimeOffset(String s1, int value, String field) throws Exception
    {
        return DateTimeFormatter.getDateTimeOffset(s1, value, field);
    }


    /** Compare two dates
     *  @s1    - date string in UTC format
     *  @s2    - date string in UTC format
     */
    public static int dateTimeCmp(String s1, String s2) throws Exception
    {
        return DateTimeFormatter.dateTimeCmp(s1, s2);
    }

    /** Compare two dates using an offset
     *  @refDateUTC    - date string in UTC format
     *  @newDateUTC    - date string in UTC format
     *  @value         - offset amount    
     */
    public static int dateTimeOffsetCmp(String refDateUTC,
                                         String newDateUTC, 
                                         int value) throws Exception
    {
        return DateTimeFormatter.dateTimeOffsetCmp(refDateUTC, newDateUTC, value);
    }

    /**
     *
     * @param s
     * @param locale
     * @param style
     * @return
     * @throws Exception
     */
    public static String formatNumber(String s, String locale, int style) throws Exception
    {
        return NumberFormatter.format(s, null, locale, style);
    }

    /**
     *
     * @param s
     * @param pattern
     * @param locale
     * @param style
     * @return
     * @throws Exception
     */
    public static String formatNumber(String s, String pattern, String locale, int style) 
                                                            throws Exception
    {
        return NumberFormatter.format(s, pattern, locale, style);
    }
    
    private static final String invalidJavaSciptFieldName = "INVALIDFIELDNAME";

    /**
     * Checks to see if value contains chars that aren't alphanumeric or underscore
     * @param s
     * @return
     */
    public static String validateJavascriptName(String s)
    {
        int iLength = s.length();
        
        for (int index = 0; index < iLength; index++)
        {
            
            char aChar = s.charAt(index);
            // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII. A
            // leading digit and the empty string both pass unchanged.
            if (!( Character.isLetterOrDigit(aChar) || (aChar == '_')))
                return invalidJavaSciptFieldName;
        }
        
        return s;                                       
    }

    /**
     * Encode a string for XML usage by escaping reserved characters.
     * Only the following are escaped:
     *  &lt;
     *  &gt;
     *  &amp;
     *  &quot;
     *  &apos;
     *  &#xx; character references are not produced.
     * @param s String to encode
     * @return encoded value
     */
    public static String xmlencode(String s)
    {
        int rsize = s.length() * 4;
        StringBuffer sbuf = new StringBuffer(rsize);
        
        for (int i=0; i<s.length(); ++i)
        {
            char x = s.charAt(i);
            switch (x)
            {
                case '<': sbuf.append("&lt;"); break;
                case '>': sbuf.append("&gt;"); break;
                case '&': sbuf.append("&amp;"); break;
                case '\"': sbuf.append("&quot;");break;
                case '\'': sbuf.append("&apos;");break;
                default: sbuf.append(x);
            }
        }
        return sbuf.toString();
    }
    
    /**
     * Decode a string from XML.  Only the following predefined entities
     * are handled; any other '&' is kept as is
     *  &lt;
     *  &gt;
     *  &amp;
     *  &quot;
     *  &apos;
     * @param s String to decode
     * @return decoded value
     */
    public static String xmldecode(String s)
    {
        // Single pass, so "&amp;apos;" decodes to "&apos;". Numeric character references are
        // copied unchanged.
        StringBuffer sbuf = new StringBuffer(s.length());
        
        int i = 0;
        while (i < s.length())
        {
            char x = s.charAt(i);
            if (x != '&')
            {
                sbuf.append(x);
                i++;
            }
            else if (s.startsWith("&apos;", i))
            {
				sbuf.append('\''); 
                i += 6;
            }
            else if (s.startsWith("&lt;", i))
            {
                sbuf.append('<');
                i += 4;
            }
            else if (s.startsWith("&gt;", i))
            {
                sbuf.append('>');
                i += 4;
            }
            else if (s.startsWith("&amp;", i))
            {
                sbuf.append('&');
                i += 5;
            }
            else if (s.startsWith("&quot;", i))
            {
                sbuf.append('\"');
                i += 6;
            }
            else
            {
                sbuf.append('&');
                i++;
            }
        }
        return sbuf.toString();
    }

    /** get substring after last instance of the separator
     *  @s1 String
     *  @s2 separator string
     */
    public static String substringAfterLast(String s1, String s2)
    {
        // When the separator is absent, lastIndexOf gives -1 and the whole string is returned. For
        // example, ("a/b/c", "/") gives "c".
        int index = s1.lastIndexOf(s2);
        return index < 0 ? s1 : s1.substring(index + s2.length());
    }


    /** get substring before last instance of the separator
     *  @s1 String
     *  @s2 separator string
     */
    public static String substringBeforeLast(String s1, String s2)
    {        
        int index = s1.lastIndexOf(s2);
        // When the separator is absent, the result is the empty string. For example, ("a/b/c",
        // "/") gives "a/b".
        if (index < 0)
            index = 0;
        return s1.substring(0, index);
    }
    
    /**
     *  replace all occurrences of searchstr in src with replacestr. 
     *  @param src
     *  @param searchstr
     *  @param replacestr
     *  @return the resulting string
     */
    public static String replace(String src, String searchstr, String replacestr)
    {
        return replace(src,searchstr,replacestr,false);
    }
    
    /**
     *  replace all occurrences of searchstr in src with replacestr. 
     *  @param src
     *  @param searchstr
     *  @param replacestr
     *  @param ignoreCase
     *  @return the resulting string
     */
    public static String replace(String src, String searchstr, String replacestr, boolean ignoreCase)
    {
        int start, len, end;
        start = 0;
        len = searchstr.length();
        if (len == 0)
            return src;
        end = src.length() - len;
        
        StringBuffer result = new StringBuffer(src.length());
        
        // Matched text is skipped as a whole, so matches never overlap: replacing "aa" in "aaa"
        // with "b" gives "ba". The tail shorter than searchstr is copied after the loop.
        while (start <= end)
        {
            if (src.regionMatches(ignoreCase,start,searchstr,0,len))
            {
                result.append(replacestr);
                start += len;
            }
            else
            {
                result.append(src.charAt(start));
                start++;
            }
        }
        
        result.append(src.substring(start));        
        return result.toString();
    }

    /**
     * Converts a PP filter into parameters
     * @param s
     * @return
     */
    public static String convertPPFilter(String s)    
    {
        return PPFilterToParameter.GetParametersFromFilter(s);
    }
  
    /**
     * Convenience function to get a random number between 0 and 9999
     * @return random number
     */
    public static String random()
    {
        // Math.random() is below 1.0, so the result is 0 to 9999 inclusive.
        return Integer.toString((int)(Math.random() * 10000));
    }
    
    /**
     * Generate the CRC32 checksum of the UTF-8 bytes of a given string.
     * @param s
     * @return string value converted checksum of value
     * @exception UnsupportedEncodingException
     */
    public static String checksum(String s) throws UnsupportedEncodingException
    {
		 byte[] buf = s.getBytes("UTF-8");
         // The checker is one shared instance, so it is reset before every use. Otherwise the
         // checksum of an earlier call would feed into this one.
         synchronized (checker)
         {
             checker.reset();
             checker.update(buf,0,buf.length);
		     // CRC32 values are unsigned, so the result is a decimal between "0" and "4294967295".
		     return Long.toString(checker.getValue());
         }
    }
    
	/**
	 * Decodes the cc_session cookie into an xml string
	 * @param cc_session
	 * @param pd parameter delimiter
	 * @param vd value delimiter
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String decodeCCSession(String cc_session,  String pd, String vd) throws UnsupportedEncodingException
	{
        
        String snvp;
        StringBuffer result = new StringBuffer(cc_session.length() + 600);
        int ipd=0, ivd=0;
        
        // Walks the cookie one pd-separated pair at a time. For example, with pd ";" and vd "=",
        // the input "x=1;;y" gives <param name="x">1</param><param name="y"/>. The empty pair
        // between the two delimiters is dropped.
        while (cc_session.length() > 0)
        {
            ipd = cc_session.indexOf(pd);
            if (ipd == 0) 
            {
                // repetion of delimeter.  Throw the delimiter away.
                
                cc_session = cc_session.substring(1);
            }
            else
            {
                if (ipd != -1)
                {
                    snvp = cc_session.substring(0, ipd);
                    cc_session = cc_session.substring(ipd + 1);
                }
                else
                {
                    snvp = cc_session;
                    cc_session = "";
                }

                ivd = snvp.indexOf(vd);
                if (ivd == -1)
                {
                    result.append("<param name=\"");
                    result.append(XTSExt.xmlencode(snvp));
                    result.append("\"/>");
                }
                else
                {
                    result.append("<param name=\"");
                    result.append(XTSExt.xmlencode(snvp.substring(0, ivd)));
                    result.append("\">");
                    // If the parameter name starts with e_, then it needs to decoded.
                    if (snvp.startsWith("e_"))
                    {
                        result.append(XTSExt.xmlencode(
                            URLEncoderDecoder.decode(replace(replace(snvp.substring(ivd + 1),"*","%"),"%%","*"),"UTF-8")
                            ));
                    }
                    else
                    {
                        result.append(XTSExt.xmlencode(snvp.substring(ivd+1)));                      
                    }
                    result.append("</param>");
                }
            }                
        }
        return result.toString();
	}
    /****************
	  Add protection to cc_session cookie
	*****************/
    public static String protectCCSessionCookie(String cc_session, String CAMPassportId,  String pd, String vd, String options)
	{
		try
		{
			boolean protectSessionCookies = "true".equals(XTSConfigManager.getInstance().getProperty(PORTAL_PROTECTSESSIONCOOKIES));
			if (! protectSessionCookies )
			{
				return cc_session;
			}
			
			// Only the part of the prepared value before the first "|" is kept as the hash. The
			// cookie sent out is CC_SESSION_HASH_NAME, vd, the encoded hash, "|" and then the
			// unchanged cc_session.
			String signed =  validator("prepare", "cc_session", cc_session);
			int hash_separator = signed.indexOf(CC_SESSION_HASHKEY_SEPARATOR);			
			// Without a separator there is no hash to attach, so the cookie is returned
			// unprotected rather than failing.
			if (hash_separator == -1) 
			{
				return cc_session;
			} 
			
			String hash = signed.substring(0,hash_separator);		
		
			String hash_ccSessionEncoded = encodeCCSessionValue(hash);
		
			signed = CC_SESSION_HASH_NAME + vd + hash_ccSessionEncoded + CC_SESSION_HASHKEY_SEPARATOR + cc_session;		
			return signed;		
		}
		catch (Exception e) 
		{
			return cc_session;
		}
	}


	/***************************************************
	 * 
	 * @param cc_session the cc_session cookie
	 * @param CAMPassportId
	 * @param pd
	 * @param vd
	 * @return true if the cc_session cookie is valid
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
    public static boolean isCCSessionValid(String cc_session, String CAMPassportId, String pd, String vd) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
		boolean valid = true;    		
		
		// If either argument is null, no check is made and the session counts as valid.
		if ((cc_session != null) && (CAMPassportId !=null))
		{
			// The passport marker must appear as pd + "pp" + vd + the passport id after its last
			// ':', for example ";pp=abc" for id "x:abc" with pd ";" and vd "=". It is searched in
			// the whole cookie, hash prefix included.
			String passport_pp = pd + CC_SESSION_PASSPORT_NAME + vd + substringAfterLast(CAMPassportId, ":");
			valid = cc_session.indexOf(passport_pp) != -1;			
			
			if (valid) 
			{		
				try
				{
					boolean protectSessionCookies = "true".equals(XTSConfigManager.getInstance().getProperty(PORTAL_PROTECTSESSIONCOOKIES));
					if (protectSessionCookies) 
					{					
						// With protection on, a cookie without the hash prefix is rejected even
						// though it carries the passport marker.
						if (cc_session.startsWith(CC_SESSION_HASH_NAME + vd))
						{
							cc_session = cc_session.substring(CC_SESSION_HASH_NAME.length() + vd.length());
							
							// Splits at the first "|", matching the layout built by
							// protectCCSessionCookie: hash, "|", then the original cookie.
							int hash_separator = cc_session.indexOf(CC_SESSION_HASHKEY_SEPARATOR);
							if (hash_separator != -1)
							{							
								String hash = cc_session.substring(0,hash_separator);
								cc_session = cc_session.substring(hash_separator + CC_SESSION_HASHKEY_SEPARATOR.length());								
								
								// Reverses encodeCCSessionValue: '*' becomes '%' and then "%%"
								// becomes '*' before URL decoding, so "*2F" reads as "%2F" and
								// "**" as "*".
								String hash_ccSessionDecoded = URLEncoderDecoder.decode(replace(replace(hash,"*","%"),"%%","*"),"UTF-8");
								String unsignedv = validator("verify","cc_session", hash_ccSessionDecoded + CC_SESSION_HASHKEY_SEPARATOR + cc_session);
								// Both null and "" count as failed verification. An unknown
								// validator action also yields "".
								valid = (unsignedv == null || "".equals(unsignedv))? false : true ;	
							}
							else 
							{
								valid = false;
							}
						}
						else
						{
							valid = false;
						}
					}										
				}
				catch (Exception e) 
				{
					valid = false;
				}
			}
		}
		return valid;
    }
    
	/**
	 * Decodes the CRN cookie into a xml string
	 * @param CRN
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String decodeCRNCookie(String CRN) throws UnsupportedEncodingException
	{
		if (CRN == null || CRN.length() < 1) return "";
		
		// The whole cookie is URL-decoded once here, and each value is decoded again below, so
		// values are expected to be encoded twice.
		CRN = URLEncoderDecoder.decode(CRN,"UTF-8");
		StringBuffer result = new StringBuffer(CRN.length() + 512);
		     
		// StringTokenizer skips empty tokens, so "a=1&&b" yields the same two params as "a=1&b".
		StringTokenizer    st = new StringTokenizer(CRN, "&");
		while( st.hasMoreTokens() ) 
		{
			String token = st.nextToken();
			int eql = token.indexOf("=");
			String name = null;
			String value = null;			
			
			if (eql != -1)
			{
				name = token.substring(0, eql);
				value = token.substring(eql+1,token.length());
			} 
			else 
			{
				name = token;
			}
			
			// Tokens with an empty name, such as "=x", produce no output. A name without '='
			// produces an empty element.
			if (name != null && name.length() > 0)
			{
				result.append("<param name=\"");				
				result.append(XTSExt.xmlencode(name));
				result.append("\" type=\"CRN\">");
				if (value != null && value.length() > 0)
				{
					result.append(XTSExt.xmlencode(URLEncoderDecoder.decode(value,"UTF-8")));
				}
				result.append("</param>");
			}
		}					
		return result.toString();		
	}	
	
	public static String encodeCCSessionValue(String s) throws UnsupportedEncodingException
	{
        // After URL encoding, each literal '*' becomes "%%" and then every '%' becomes '*', so the
        // value carries no '%' at all. For example, a literal "*" ends up as "**" and an escape
        // such as "%2F" as "*2F". Decoding reverses this: '*' back to '%', then "%%" back to '*'.
        return XTSExt.replace(URLEncoderDecoder.encode(s,"UTF-8", false), "*", "%%").replace('%', '*');
	}


    /**********************************************************************************
     Protect functions
    **********************************************************************************/
	public static String protect(String value, String enc, String type, String context)
	{
			return Protect.protect(value, enc, type, context);
	}
	
	public static String cafaction(String actionValueList, String data)
	{
		return Protect.cafaction(actionValueList, data);
	}

    /** Executes a CAM cookie command on the given cookie */
    public static String camcookie_action(String action, String value) throws SecurityException, IllegalArgumentException, NoSuchMethodException, 
        IllegalAccessException, InvocationTargetException, Exception
    {
		try
		{
			return CCLCAMUtils.executeCAMCookieCommand(action, value);
		}
		catch (Exception e)
		{
			// The same Exception or Error object is rethrown after its trace is printed, so
			// callers still see the original failure.
			e.printStackTrace();
			throw e;
		}
		catch (Error e)
		{
			e.printStackTrace();
			throw e;
		}
    }

	
	/**
	 * Determines if the specified resource exists in the resource cache
	 * @param resourceName
	 * @return boolean indicating whether or not the resource already exists
	 */
	public static Boolean resourceExists(String resourceName) 
	{
		try
		{
			return XTSResourceManager.getInstance().exists(resourceName) ? Boolean.TRUE : Boolean.FALSE;
		}
		catch (XTSException e)
		{
			return Boolean.FALSE;
		}
	}

    
    public static String validator(final String action, final String identifier, final String value) 
    {
		// Any action other than "prepare" or "verify" returns "", which isCCSessionValid treats as
		// a failed check.
		if ( "prepare".equals( action ) )
		{
			return Validator.prepare ( identifier, value );
		}
		else if ( "verify".equals( action) ) 
		{
			return Validator.verify( identifier, value );
		}
		else
		{
			return "";
		}
    }
	
	public static String formatDuration(String value, String s, int style) throws Exception
	{
		// Only LONG_FORMAT is accepted; any other style throws before parsing.
		if (style != LONG_FORMAT) throw new RuntimeException(style + " is not a supported format style for the duration");
		XTSDuration xtsDuration = new XTSDuration(value);
		xtsDuration.setLocale(s);
		return xtsDuration.toString();
	}

	public static long durationToMilliseconds(String value) throws Exception
	{
		return XTSDuration.getMilliseconds(value);
	}

	public static String formatDuration(long value, boolean isDurationInSeconds, String s, int style) throws Exception
	{
		if (style != LONG_FORMAT) throw new RuntimeException(style + " is not a supported format style for the duration");
		// Seconds are scaled to milliseconds, so 90 seconds gives 90000.
		long nMilliSeconds = isDurationInSeconds ? value * 1000 : value;
		XTSDuration duration = new XTSDuration(nMilliSeconds);
		duration.setLocale(s);
		return duration.toString();
	}

	public static boolean isCacheEnabled() throws Exception
	{
		return XTSCMCacheService.getIsCacheServiceEnabled();
	}
	
	public static boolean isRTLLocale(String locale)
	{
		return Bidi.isLocaleRTL(locale);
	}

	public static boolean isRTLText(String txt, String locale)
	{
		return Bidi.isRTLText(txt, locale);
	}

	public static String getBTD(String text, String btd, String locale)
	{
		return Bidi.getBTD(text, btd, locale);
	}
	
	public static String enforceBTD(String text, String btd, String locale)
	{
		return Bidi.enforceBTD(text, btd, locale);
	}

	public static String enforceBTD(String text, String btd, String locale, boolean bEnforceBidi)
	{
		// With bEnforceBidi false, the text is returned untouched and Bidi is never called. The
		// same holds for the other overloads taking this flag.
		if (bEnforceBidi)
		{
			return Bidi.enforceBTD(text, btd, locale);
		}
		else
		{
			return text;
		}	
	}

	public static String enforceSegmentBTD(String text, String btd, String locale)
	{
		return Bidi.enforceSegmentBTD(text, btd, locale);
	}

	public static String enforceSegmentBTD(String text, String btd, String locale, boolean bEnforceBidi)
	{
		if (bEnforceBidi)
		{
			return Bidi.enforceSegmentBTD(text, btd, locale);
		}
		else
		{
			return text;
		}	
	}

	public static String sttInjectUCCIntoStr(String text, String options)
	{
		return Bidi.sttInjectUCCIntoStr(text, options);
	}

	public static String sttInjectUCCIntoStr(String text, String options, boolean bEnforceBidi)
	{
		if (bEnforceBidi)
		{
			return Bidi.sttInjectUCCIntoStr(text, options);
		}
		else
		{
			return text;
		}
	}

	public static String enforceSTT(String text, String options)
	{
		return Bidi.enforceSTT(text, options);
	}

	public static String enforceSTT(String text, String options, boolean bEnforceBidi)
	{
		if (bEnforceBidi)
		{
			return Bidi.enforceSTT(text, options);
		}
		else
		{
			return text;
		}
	}

	public static String enforceSegmentSTT(String text, String options, String locale)
	{
		return Bidi.enforceSegmentSTT(text, options, locale);
	}

	public static String enforceSegmentSTT(String text, String options, String locale, boolean bEnforceBidi)
	{
		if (bEnforceBidi)
		{
			return Bidi.enforceSegmentSTT(text, options, locale);
		}
		else
		{
			return text;
		}
	}	
	
	public static String mapProductLocaleForDojo(String locale)
	{
		// Only "no" is remapped, to "nb". Every other value, including null, passes through.
		if("no".equals(locale)) return "nb";
		return locale;
	}
	
	public static String mapProductLocale(String locale)
	{
		try 
		{
			String mappedLocale =  LocaleUtils.toNormalizedString(XTSConfigManager.getInstance().mapProductLocale(LocaleUtils.toLocale(locale)));
			// When no mapping exists, or configuration fails, the caller's locale string is
			// returned as given.
			if(mappedLocale == null) return locale;

			return mappedLocale;
		} 
		catch (XTSConfigurationException e) 
		{
			return locale;
		}	
	}

}
