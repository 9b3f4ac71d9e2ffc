package com.norbevia.xts.properties;

import com.norbevia.xts.XTSException;

import java.io.InputStream;
import java.util.Properties;

/**
 * This is the callback interface that needs to be implement by the host 
 * environment
 *  
 */
public interface IXTSPropertiesCallback
{
    //methods
    /**
     * Callback for the properties manager to get any additional set of 
     * properties from the host environment like servlet context.
     * 
     * @return
     * @throws XTSException
     */
    public Properties loadRuntimeProperties()
        throws XTSException;
    
    /**
     * Callback for the properties manager to load a properties at init time
     * from the host environment.
     * 
     * @param ResourceName
     * @return
     * @throws XTSException
     */
    public Properties loadProperties(String ResourceName)
        throws XTSException;
    
   /**
     * Callback for the resource bundle to load a catalog of resources at
     * inittime from the host environment.
     * 
     * @param ResourceName
     * @return
     * @throws XTSException
     */
    public InputStream loadResource(String ResourceName)
        throws XTSException;

}
