package com.norbevia.xts.properties;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.manager.AXTSManager;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.configuration.XTSConfigurationException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This is the main properties class. Properties are loaded in the following
 * order: 1- Factory default 2- configuration properties 3- runtime properties
 * and optional property files 4- overrides
 *  
 */
public final class PropertiesManager
    extends AXTSManager
{
    //constants
    private static final String m_identifier = "PropertiesManager";
    private static final String PROPERTIES_EXT = ".properties";
    private static final String XTS_PROPERTIES_FILENAME = "xts.properties";
    private static final String MULTIPLE_PROPFILE_PROPERTIES = "resource.propertiesfiles";
    private static final String MACRO_START = "$(";
    private static final String MACRO_END = ")";
    /**
     * Depth limit for nested macro lookups. A cycle such as a=$(b), b=$(a) stops after 51 nested
     * lookups, where the key name itself is returned. getProperty("a") then yields "b" instead of
     * recursing forever.
     */
    private static final int MACRO_MAX = 50;

    //member data
    private static final PropertiesManager m_instance = new PropertiesManager();
    private Properties m_oProperties = null;

    //methods
    /**
     * Return the singleton instance for this manager
     * 
     * @return PropertiesManager The singleton instance
     */
    public static PropertiesManager getInstance()
    {
        return m_instance;
    }

    /**
     * Private contructor
     */
    private PropertiesManager()
    {
        m_oProperties = new Properties();
        // Factory defaults are loaded at construction, but getProperty still returns null until
        // initialize completes.
        addProperties(FactoryDefault.getProperties());
    }

    /**
     * Check that the configuration manager is initialized.
     * 
     * @throws XTSException
     */
    protected boolean dependenciesCheck()
        throws XTSException
    {
        if(XTSConfigManager.getInstance().isInitialized())
        {
            return true;
        }
        return false;
    }

    /**
     * Only initialize(IXTSPropertiesCallback, Properties) may initialize this manager.
     */
    protected void initialize_Impl()
        throws XTSException
    {
        //not supported
        throw new UnsupportedOperationException("Please use initialize(IXTSPropertiesCallback, Properties)");
    }

    protected void terminate_Impl()
        throws XTSException
    {
        // Terminating restores the factory defaults instead of leaving the set empty.
        m_oProperties.clear();
        addProperties(FactoryDefault.getProperties());
    }

    /**
     * Return the identifier string for this manager.
     * 
     * @return String The identifier
     */
    public String getIdentifier()
    {
        return m_identifier;
    }

    /**
     * Initilize the manager. Load the configuration properties, the runtime
     * properties, xts.properties and any extra property file named in
     * resource.propertiesfiles
     * 
     * @param callback
     * @param overrides 
     * @throws XTSException
     */
    public void initialize(IXTSPropertiesCallback callback, Properties overrides)
        throws XTSException
    {
        if(!dependenciesCheck())
        {
            String[] args ={getIdentifier()};
            throw new XTSException("manager.depinitfailed", args);
        }

        Properties prop = null;

        // Clearing first drops keys from a previous run. Each later addProperties overwrites
        // earlier keys, so precedence rises in this order: factory defaults, configuration,
        // runtime properties, xts.properties, listed files, overrides.
        m_oProperties.clear();
        addProperties(FactoryDefault.getProperties());

        //load merged property from configuration
        prop = XTSConfigManager.getInstance().getProperties();
        if(prop != null)
        {
            addProperties(prop);
        }

        //load runtime properties from the host environment
        if(callback != null)
        {
            prop = callback.loadRuntimeProperties();
            if(prop != null)
            {
                addProperties(prop);
            }
        }

        //attempt to load xts.properties
        if(callback != null)
        {
            prop = callback.loadProperties(XTS_PROPERTIES_FILENAME);
            if(prop != null)
            {
                addProperties(prop);
            }
        }

        //attempt to load other properties file from the filelist in property
        //resource.propertiesfiles
        if(callback != null)
        {
            String propFileList = null;
            if(overrides != null)
            {
                // The file list is read from overrides first: overrides are merged last, so they
                // could not otherwise choose which files load. Failing that, it comes from what
                // has been merged so far, including xts.properties.
                propFileList = overrides.getProperty(MULTIPLE_PROPFILE_PROPERTIES);
            }
            if(propFileList == null)
            {
                propFileList = m_oProperties.getProperty(MULTIPLE_PROPFILE_PROPERTIES);
            }
            
            if(propFileList != null)
            {
                StringTokenizer token = new StringTokenizer(propFileList, ",");
                while(token.hasMoreTokens())
                {
                    // A later file overrides keys from an earlier one. A file for which the
                    // callback returns null is skipped.
                    prop = callback.loadProperties(token.nextToken().trim() + PROPERTIES_EXT);
                    if(prop != null)
                    {
                        addProperties(prop);
                    }
                }
            }
        }

        //add any extra overriding properties passed in to this method
        if(overrides != null)
        {
            addProperties(overrides);
        }

        // Set only after every source is merged, so lookups made during loading return null.
        m_bInitialized = true;

        if(XTSTraceLoggerManager.getInstance().isEnabled[3][0])
        {
            IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
            if(logger != null)
            {
                logger.log(null,
                		   0,
                		   getIdentifier(), 
                		   null, 
                		   null);
            }
        }
    }
    
    /**
     * @param callback
     * @param overrides
     * @throws XTSException
     */
    public void reinitialize(IXTSPropertiesCallback callback, Properties overrides)
    	throws XTSException
    {
    	terminate();
    	initialize(callback, overrides);
    }

    /**
     * This method returns a property identified by its key.
     * 
     * @param key
     * @return property
     */
    public String getProperty(String key)
    {
        return getProperty(key, 0);
    }

    /**
     * This method returns a property identified by its key. Take a level
     * parameter to keep tracks of recursion settings. If level is too high, it
     * is probably due to a loop in the properties so we don't substitute
     * anything. This method will try to substitute macros.
     * 
     * @param key
     * @param level
     * @return property
     */
    private String getProperty(String key, int level)
    {
        if(!m_bInitialized)
        {
            return null;
        }
        String val = null;
        if(level > MACRO_MAX)
        {
            return key;
        }

        //first try in runtime properties
        val = m_oProperties.getProperty(key);
        // Keys absent from the merged set fall back to the configuration manager. A configuration
        // error yields null rather than an exception.
        if(val == null)
        {
            //then try in launch properties
            try
            {
                val = XTSConfigManager.getInstance().getProperty(key);
            }
            catch(XTSConfigurationException e)
            {
                return null;
            }
        }

        //found in either properties, substitute macro
        if(val != null)
        {
            // Macros are expanded on each lookup and never stored, so changing a referenced key
            // changes every value that uses it.
            val = substituteMacro(val, level).toString();
        }
        return val;
    }

    /**
     * Substitute macro's in a value.
     * 
     * @param value
     * @param level
     * @return
     */
    private StringBuffer substituteMacro(String value, int level)
    {
        // Expands the first "$(name)" and rescans the whole result, so values brought in by a
        // macro are expanded too. With root=/opt, "$(root)/t" gives "/opt/t". An undefined or
        // empty name is replaced by nothing, so "$(none)/t" gives "/t". A "$(" with no ")" after
        // it leaves the value unchanged.
        int start = value.indexOf(MACRO_START), end = 0;

        //no macro found
        if(start == -1)
        {
            return new StringBuffer(value);
        }
        end = value.indexOf(MACRO_END, start);
        //no end macro. return value as it is
        if(end == -1)
        {
            return new StringBuffer(value);
        }

        //found the macro start, add the beginning of the value to a new string
        StringBuffer ret = new StringBuffer();
        ret.append(value.substring(0, start));

        String macro = value.substring(start + MACRO_START.length(), end);
        if(macro.length() > 0)
        {
            //get the macro property from the properties manager
            String newvalue = getProperty(macro, level + 1);
            if((newvalue != null) && (newvalue.length() > 0))
            {
                ret.append(newvalue);
            }
        }
        //add the end of the value
        ret.append(value.substring(end + 1));

        //repass the new string to substitute macros
        return substituteMacro(ret.toString(), level);
    }

    /**
     * This method return a set of properties matching a certain pattern as a
     * HashMap. Will return one instance for each matching properties.
     * 
     * @param pattern
     * @return properties
     */
    public HashMap getPropertiesMap(String pattern)
    {
        // The pattern is a plain prefix. Only keys in the merged set are listed, so keys held only
        // by the configuration manager never appear; values have their macros expanded.
        HashMap ret = new HashMap();

        if(!m_bInitialized)
        {
            return ret;
        }

        String key = "";
        Enumeration propNames = m_oProperties.propertyNames();
        while(propNames.hasMoreElements())
        {
            key = (String) propNames.nextElement();
            if(key.startsWith(pattern))
            {
                ret.put(key, getProperty(key));
            }
        }
        return ret;
    }
    
    /**
     * This method return all the properties held by this manager, with
     * macros substituted.
     * @return Hashmap of All Properties key, value pairs
     */
    public HashMap getAllProperties()
    {
    	HashMap m = new HashMap();
    	
    	if(!m_bInitialized)
        {
            return m;
        }
        String name = null;
        String value = null;
        
        Enumeration keys = m_oProperties.propertyNames();
        
        while (keys.hasMoreElements()) {
            name = (String) keys.nextElement();
            value = getProperty(name);
            m.put(name, value);
          }
        
        return m;
    }

    /**
     * This method adds an entire Properties object to the manager. It adds the
     * object anonymously to the existing properties, even if it already exists.
     * Useful when overlaying / merging properties coming from different sources
     * such as factory default, files, request, etc.
     * 
     * @param prop
     */
    private void addProperties(Properties prop)
    {
        String name = "";
        Enumeration keys = prop.propertyNames();
        while(keys.hasMoreElements())
        {
            name = (String) keys.nextElement();
            // propertyNames also walks the source's own defaults, so those are copied as well.
            // Existing keys are overwritten.
            m_oProperties.setProperty(name, prop.getProperty(name));
        }
    }

}
