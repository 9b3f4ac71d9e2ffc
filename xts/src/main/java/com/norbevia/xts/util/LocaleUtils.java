package com.norbevia.xts.util;

import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.configuration.XTSConfigurationException;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/** Utility class. Various utilities for converting between java and Http locales (HTTP ACCEPT-LANGUAGE).
 */
public final class LocaleUtils 
{

	
	/** Converts locale to java locale. 
	 * @param locale java.util.Locale to convert.
	 * @return String in java locale convension
	 */
	public static String toJavaString(Locale locale) {
		
		// A null locale maps to null rather than throwing.
		if(locale == null) return null;
		
		String country = locale.getCountry();
		
		if(country.length() == 0)
			return locale.getLanguage();
		
		StringBuffer ret = new StringBuffer();
		// Country is upper-cased and joined with '_'. For example, language "en" and country "CA"
		// give "en_CA".
		ret.append(locale.getLanguage()).append("_").append(country.toUpperCase());
		return ret.toString();
		
	}
	
	/** Converts locale to java locale string. Normalizes separator and case. 
	 * @param locale locale string to convert
	 * @return String in java locale convension
	 */
	public static String toJavaString(String locale) {
		
		if(locale == null) return null;
		
		locale = locale.trim();
		
		if(locale.length() == 0) return null;
		
		locale = locale.replace('-','_');
		
		int idx = locale.indexOf('_');
		
		// A bare language is only lower-cased. For example, " FR " gives "fr".
		if(idx == -1) return locale.toLowerCase();
		
		StringBuffer ret = new StringBuffer();
		// Only the first separator splits the string, and everything after it is upper-cased. For
		// example, "zh-hant-tw" gives "zh_HANT_TW".
		ret.append(locale.substring(0,idx).toLowerCase()).append("_").append(locale.substring(idx+1).toUpperCase());
		return ret.toString();
		
	}

	/** Converts locale to Http locale (Accept-Language) 
	 * @param locale java.util.Locale to convert.
	 * @return String in Http locale convension
	 */
	public static String toNormalizedString(Locale locale) {
		
		if(locale == null) return null;
		
		String country = locale.getCountry();
		
		if(country.length() == 0)
			return locale.getLanguage();
		
		StringBuffer ret = new StringBuffer();
		// Country is lower-cased and joined with '-', the Accept-Language style. For example,
		// "en_CA" gives "en-ca".
		ret.append(locale.getLanguage()).append("-").append(country.toLowerCase());
		return ret.toString();
		
	}

	/** Converts normalizes http locale string. Converts separator to '-' and converts to lowercase. 
	 * @param locale locale string to normalize
	 * @return normalized locale string.
	 */
	public static String toNormalizedString(String locale) {
		
		if(locale == null) return null;	
		
		locale = locale.trim();
		
		if(locale.length() == 0) return null;
		
		locale = locale.replace('_','-').toLowerCase();
		
		// Only the "ll-cc" prefix is kept. For example, "en_US_POSIX" becomes "en-us". A longer
		// first subtag is cut too, so "zh-hant" becomes "zh-ha".
		if(locale.length() > 5)
			locale = locale.substring(0,5);
		
		return locale;
	
	}
	
	/** Converts string to Locale
	 *  
	 * @param locale string to convert.
	 * @return Locale.
	 */
	public static Locale toLocale(String locale) {
	
		if(locale == null) return null;
		
		locale = locale.trim();	
	
		if(locale.length() == 0) return null;
		
		// Only '-' is treated as a separator, so this expects input already passed through
		// toNormalizedString. "en_US" would become a single language "en_us".
		int idx = locale.indexOf('-');
	
		if(idx == -1) return new Locale(locale.toLowerCase(), "");
	
		return new Locale(locale.substring(0,idx).toLowerCase(), locale.substring(idx+1).toUpperCase());
	
	}
	
	/** Parses HTTP Accept-Language header and returns first supported product locale or content locale. 
	 * Given the HTTP Locale List( Accept-Language header ) this method looks for first match between the 
	 * list of locales and 
	 * list of supported locales. If matching locale is found than it is returned. If not, the first
	 * non-empty configured mapping is returned, or null if there is none.
	 * @param localelist HTTP locale list
	 * @param content true if content locale match is required, false if product locale match is required.
	 * @return first matching locale, first mapped locale or null
	 */
	public static Locale parseHttpLocaleList(String localelist, boolean content) {
		
		if(localelist == null || localelist.length() == 0)
			return null;

		Locale firstNonEmptyMapping = null;
		
		StringTokenizer st = new StringTokenizer(localelist,",");
		
		while( st.hasMoreTokens() ) {
			
			String locale = st.nextToken().trim();
			
			// Quality values such as ";q=0.8" are dropped, so header order alone decides priority.
			int idx = locale.indexOf(";");
			

			if( idx != -1 ) {
				locale = locale.substring(0,idx);
			}
			
			// An empty token, such as the middle of "en,,fr", yields a null locale here, and that
			// null is passed on to validation.
			Locale lo = toLocale(toNormalizedString(locale));
			
			try {
				if(content) {
					
					if(XTSConfigManager.getInstance().validateContentLocale(lo)) {
						return lo;		
					}
					
					// Only the first non-null mapping is kept, and an exact match later in the
					// list still wins over it.
					if(firstNonEmptyMapping == null) {
						firstNonEmptyMapping = XTSConfigManager.getInstance().mapContentLocale(lo);						
					}
				}
				else { 
					
					if(XTSConfigManager.getInstance().validateProductLocale(lo)) {
						return lo;		
					}
					
					if(firstNonEmptyMapping == null) {
						firstNonEmptyMapping = XTSConfigManager.getInstance().mapProductLocale(lo);						
					}
					
				}
			} catch (XTSConfigurationException e) {
				// A configuration failure aborts the whole parse, discarding any mapping already
				// found.
				return null;
			}
			

		}
		
		return firstNonEmptyMapping;
		
	}	
	
	
	/**
	 * Builds the lookup order: the requested locale, its configured mapping, the server locale,
	 * then English. Duplicates are not removed, and a null locale skips the first two.
	 */
	public static ArrayList createLookupList(Locale locale, boolean content) {
		
		ArrayList ret = new ArrayList();
		
		if(locale != null) {
			ret.add(locale);
			
			// Try to map language based on configuration
			
			try {
				Locale mappedLocale = content ? 
						XTSConfigManager.getInstance().mapContentLocale(locale) : 
						XTSConfigManager.getInstance().mapProductLocale(locale); 
				
				if(mappedLocale != null) {
					ret.add(mappedLocale);
				}
			}
			catch (XTSConfigurationException e) {
				// ignore exception mapping locale is not critical for lookup
			}
		}
			
		try {
			Locale serverLocale = XTSConfigManager.getInstance().getServerLocale();
			if(serverLocale != null) ret.add(serverLocale);
		}
		catch (XTSConfigurationException e) {
			// ignore exception getting server locale is not critical for lookup
		}
		
		ret.add(Locale.ENGLISH);
				
		return ret;
	}

}
