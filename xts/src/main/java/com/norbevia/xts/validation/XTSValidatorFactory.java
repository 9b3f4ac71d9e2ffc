package com.norbevia.xts.validation;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.AXTSCacheFactory;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.properties.PropertiesManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The XTS Validator Factory
 *
 * 
 */
public class XTSValidatorFactory extends AXTSCacheFactory {
	/**
	 * Factory identifier
	 */
	private final static String IDENTIFIER = "ValidatorFactory";

	/**
	 * Prefix to validation properties
	 */
	private final static String PROPERTY_PREFIX = "validation.class.";

	/**
	 * Validation cache size specifier
	 */
	private final static String CACHE_SIZE = "validationcache.size";

	/**
	 * The name attribute key
	 */
	public final static String ATTR_KEY1 = "name";

	/**
	 * Class instance
	 */
	private static XTSValidatorFactory instance = new XTSValidatorFactory();

	/**
	 * The map of known validations
	 */
	private HashMap validatorMap = new HashMap();

	/**
	 * The cache size configuration parameter
	 */
	private int cacheSize = 25;

	/**
	 * Gets the instance of XTSValidatorFactory
	 *
	 * @return XTSValidatorFactory
	 */
	public static XTSValidatorFactory getInstance() {
		// The instance is built when the class loads, so the validator map stays empty until
		// preInitialize_Impl has filled it.
		return instance;
	}

	/**
	 * Returns the configured cache size
	 *
	 * @return int
	 * @exception XTSCacheException
	 */
	protected int getCacheSize() throws XTSCacheException {
		// Stays 25 unless validationcache.size was set when preInitialize_Impl ran.
		return cacheSize;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see AXTSCacheFactory#getClassName()
	 */
	protected String getClassName(XTSEnvironment a_oEnvironment,
			Map a_oAttributes) throws XTSCacheException {

		// A missing "name" attribute gives a null key. Configured names are never null, so the
		// lookup below fails and the error carries a null parameter.
		String sKey = (String) a_oAttributes.get(ATTR_KEY1);

		String sClassName = (String) validatorMap.get(sKey);
		if (sClassName == null) {
			String[] params = { sKey };
			throw new XTSCacheException("validatorfactory.undefinedvalidation",
					params);
		}
		return sClassName;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see AXTSCacheFactory#generateHashKey(XTSEnvironment, Map)
	 */
	protected String generateHashKey(XTSEnvironment a_oEnvironment, Map a_oAttributes) throws XTSCacheException {
		// The environment is ignored, so the key is the validator name alone and every environment
		// asking for one name gets the same key.
		return (String)a_oAttributes.get(ATTR_KEY1);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see AXTSCacheFactory#preInitialize_Impl()
	 */
	protected void preInitialize_Impl() throws XTSCacheException {
		// get the cache size
		String sCacheSize = PropertiesManager.getInstance().getProperty(
				CACHE_SIZE);
		// An absent property keeps the default of 25. A non-numeric value aborts initialization
		// instead of falling back.
		if (sCacheSize != null) {
			try {
				cacheSize = Integer.parseInt(sCacheSize);
			} catch (NumberFormatException E) {
				throw new XTSCacheException("validatorfactory.cacheinitfailed",
						E);
			}
		}

		// get the sub properties that represent the validation classes
		HashMap propMap = PropertiesManager.getInstance().getPropertiesMap(
				PROPERTY_PREFIX);
		if (propMap.size() > 0) {
			String valClassName = null;
			String valName = null;
			Map.Entry pair = null;
			Iterator it = propMap.entrySet().iterator();
			while (it.hasNext()) {
				pair = (Map.Entry) it.next();
				valClassName = (String) pair.getValue();
				// Strips the prefix, so "validation.class.xml" becomes the name "xml", and the
				// property value is stored as its class name.
				valName = ((String) pair.getKey()).substring(PROPERTY_PREFIX
						.length());
				// put the classname in a hashmap under the name the user has
				// defined the validation by
				validatorMap.put(valName, valClassName);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see AXTSCacheFactory#postInitialize_Impl()
	 */
	protected void postInitialize_Impl() throws XTSCacheException {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see AXTSCacheFactory#preTerminate_Impl()
	 */
	protected void preTerminate_Impl() throws XTSCacheException {
		// Once cleared, isSupported returns false and getClassName throws for every name until
		// preInitialize_Impl runs again.
		validatorMap.clear();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see AXTSCacheFactory#postTerminate_Impl()
	 */
	protected void postTerminate_Impl() throws XTSCacheException {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see AXTSCacheFactory#getIdentifier()
	 */
	public String getIdentifier() {
		return IDENTIFIER;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see AXTSCacheFactory#isSupported(XTSEnvironment, Map)
	 */
	public boolean isSupported(XTSEnvironment a_oEnvironment,
			Map a_oAttributeMap) throws XTSCacheException {
		// Only checks that the name is configured; the class name stored for it is not checked
		// here.
		String sKey = (String) a_oAttributeMap.get(ATTR_KEY1);
		return validatorMap.containsKey(sKey);
	}
}
