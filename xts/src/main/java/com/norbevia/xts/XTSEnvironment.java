/*
 * Holds the state of one XTS request: caller ID, locale, time zone, mode, context strings, a
 * per-instance UID and the user capabilities. Output objects are parked in a map under fresh UID
 * strings by setContentStream. Each can be claimed once through getContentStream, and cleanup
 * releases whatever is still parked. setupUserCapabilities reads the capabilities from the
 * biBusHeader on first use and, when enabled, verifies them against their signature through a
 * cache-security object. It stores the resulting set in the field, so later calls return it
 * unchanged.
 */
package com.norbevia.xts;

import com.norbevia.i18n.TimeZone;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.output.XTSOutputObject;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.security.IXTSCacheSecurity;
import com.norbevia.xts.security.XTSSecurityFactory;
import com.norbevia.xts.util.soaputil;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public final class XTSEnvironment
{
    private Locale   m_locale = null;
    private TimeZone m_timezone = null;
    private ArrayList m_lookupList = null;
    private int m_mode = 0;
    
	private String m_compilePath = null;
	private String m_debugRequestPath = null;
	private String m_debugCompilePath = null;
    
    /**
     * Created once per instance, so getUID returns the same string for the life of this
     * environment, unlike createUID and setContentStream, which make a new one on every call.
     */
    private UID m_uid = new UID();
    /**
     * Maps UID strings from setContentStream to XTSOutputObject values; setContentStream and
     * getContentStream touch it only while holding its own lock.
     */
    private HashMap m_contentMap = new HashMap();
    private String m_morphletName = null;
    /**
     * The context strings and caller ID start as empty strings rather than null, so their getters
     * return "" until a setter is called.
     */
    private String m_requestContext = "";
    private String m_sessionContext = "";
    private String m_stepContext = "";
    private String m_subRequestContext = "";
    private String m_callerID = "";
    
    /* User capabilities of this request; null until set or read from the biBusHeader by setupUserCapabilities(). */
    private HashSet userCapabilities = null;
      
    //----------------------------------------------------
    public XTSEnvironment()
    {
    	m_callerID = "";
    }
    
    public XTSEnvironment(String callerID)
    {
    	m_callerID = callerID;
    }

    public String getCallerID()
    {
		return m_callerID;
	}
    
    public String getUID()
    {
    	return m_uid.toString();
    }

    public static String createUID()
    {
    	return new UID().toString();
    }    
    
    public void setRequestContext(String requestContext)
    {
        m_requestContext = requestContext;
    }
    
    public String getRequestContext()
    {
        return m_requestContext;
    }

    public void setSessionContext(String sessionContext)
    {
        m_sessionContext = sessionContext;
    }
    
    public String getSessionContext()
    {
        return m_sessionContext;
    }    
    
    public void setStepContext(String stepContext)
    {
        m_stepContext = stepContext;
    }
    
    public String getStepContext()
    {
        return m_stepContext;
    }
    
    public void setSubRequestContext(String subRequestContext)
    {
        m_subRequestContext = subRequestContext;
    }
    
    public String getSubRequestContext()
    {
        return m_subRequestContext;
    }
    
    public String setContentStream( XTSOutputObject obj )
    {
        // A new UID per call gives every stored object its own key, even when the same object is
        // stored twice; the key is the only handle the caller gets back.
        String uid = new UID().toString();
        synchronized (m_contentMap)
        {
        	m_contentMap.put(uid, obj);
        }
        return uid;
    }
    
    public XTSOutputObject getContentStream( String uid)
    {
        // A null key returns null at once without locking or touching the map.
        if(uid == null)
           return null;

        XTSOutputObject obj = null;
        synchronized (m_contentMap)
        {
        	// Removing rather than reading means a handle works once: a second call with the same
        	// uid, or an unknown uid, returns null.
        	obj = (XTSOutputObject) m_contentMap.remove(uid);
        }
    	return obj;		
    }

    public Locale getLocale()
    {
        return m_locale;
    }
    
    public void setLocale( Locale locale )
    {
        m_locale = locale;
    }

    public ArrayList getLookupList()
    {
        return m_lookupList;
    }
    
    public void setLookupList(ArrayList lookupList)
    {
        m_lookupList = lookupList;
    }
    
    public TimeZone getTimeZone()
    {
        return m_timezone;
    }
    
    public void setTimeZone( TimeZone timezone )
    {
        m_timezone = timezone;
    }
    
    public int getMode()
    {
        return m_mode;
    }
    
    public void setMode(int mode)
    {
        m_mode = mode;
    }
    
    public String getMorphletName()
    {
        return m_morphletName;
    }
    
    public void setMorphletName(String morphletName)
    {
        m_morphletName = morphletName;
    }
    
	public String getDebugRequestPath()
	{
		return m_debugRequestPath;
	}
	
	public void setDebugRequestPath(String debugRequestPath)
	{
		m_debugRequestPath = debugRequestPath;
	}

    /**
     * releases, cleans up, unlocks, all contained resources of this XTSEnvironment
     *
     */
    public void cleanup()
    {
        XTSOutputObject obj = null;
        // Only objects still in the map are released; an object already claimed through
        // getContentStream is no longer here, so its release is up to whoever claimed it.
        Iterator it = m_contentMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            obj = ((XTSOutputObject)m_contentMap.get(((String)pair.getKey())));
            obj.release();
        }
        // Clearing after the loop leaves the map empty, so a later getContentStream for any
        // earlier handle returns null.
        m_contentMap.clear(); 
    }

    /* Sets the user capabilities for this request. */
    public void setUserCapabilities(HashSet userCapabilities)
    {
    	this.userCapabilities = userCapabilities;
    }

    public HashSet getUserCapabilities()
    {
    	return userCapabilities;
    }

    /* Reads the user capabilities for this request from the biBusHeader, unless already set.
     * When the user capability check is enabled, the capabilities are verified against their signature.
     * A failed verification throws, unless a fault is already being handled; then, as when
     * verification is skipped, only the canReceiveDetailedErrors capability is kept. */
    public HashSet setupUserCapabilities(Element soapHeader, Document rootDoc) throws XTSException
    {
    	// Work is done only while the field is null; once set here or by setUserCapabilities, the
    	// stored set is returned unchanged.
    	if (userCapabilities == null)
    	{
        	String userCapabilitiesVerifyXML = null;
        	String tempStr = null;
        	boolean limitUserCapabilties = false;
    		Element biBusHeader = null;
    		
    		if (soapHeader != null)
    		{
    			// With a SOAP header, only a direct child element named biBusHeader is taken.
    			biBusHeader = soapHeader.element("biBusHeader");	        			
    		}
    		else
    		{
        		//without a SOAP header, look for the biBusHeader in the root document
        		biBusHeader = (Element) rootDoc.selectSingleNode("/root/*/*[local-name()='biBusHeader']");
    		}
    		
    		//if not found, search anywhere below the root
    		if (biBusHeader == null)
    		{
    			// Fallback for both branches: the first biBusHeader at any depth under /root,
    			// matched by local name so any namespace prefix fits.
    			biBusHeader = (Element) rootDoc.selectSingleNode("/root//*[local-name()='biBusHeader']");
    		}
    		
    		Element userCapabilityCacheEle = null;
    		if (biBusHeader != null)
    			userCapabilityCacheEle = biBusHeader.element("userCapabilityCache");
    		// Without a userCapabilityCache or its userCapabilities child, the field stays null
    		// and null is returned, so a later call searches again.
    		if (userCapabilityCacheEle != null)
        	{
        		Element userCapabilitiesEle = userCapabilityCacheEle.element("userCapabilities");
        		if (userCapabilitiesEle != null)
        		{
        			// The serialized userCapabilities element, exactly as it appears in the
        			// header, is what the signature is checked against.
        			userCapabilitiesVerifyXML = userCapabilitiesEle.asXML();
        			String signature = null;
        			Element signatureEle = userCapabilityCacheEle.element("signature");
        			if (signatureEle != null)
        				signature = signatureEle.getText();
        			
    				// Blanks replace nulls, so verifyUserCapabilities always receives non-null
    				// strings; a missing signature element is sent as "".
    				if (userCapabilitiesVerifyXML == null)
    					userCapabilitiesVerifyXML = "";
    				if (signature == null)
    					signature = "";
        			
                	//verify the capabilities unless the check is turned off in the properties
                	boolean noUserCapabilityCheck = "false".equals(PropertiesManager.getInstance().getProperty("option.usercapabilitycheck"));
                	// Only the exact property value "false" turns the check off; a missing
                	// property or any other value keeps verification on.
                	if (!noUserCapabilityCheck)
                	{
						HashMap attr = new HashMap();
						attr.put("name", "norbevia.cam");
						// If the factory yields no security object, nothing is verified and limit
						// mode stays off, so every item is kept.
						IXTSCacheSecurity security = (IXTSCacheSecurity) XTSSecurityFactory.getInstance().getObject(null, attr);
						if(security != null)
						{
				        	boolean verified = false;
				        	XTSException verifyException = null;
				        	String passportID = null;
				        	try
				        	{
				        		boolean ignoreVerification = false;
				            	passportID = soaputil.getPassportIDFromBusHeader(biBusHeader);
				            	// Both a null and an empty passport ID count as absent.
				            	if (passportID == null || "".equals(passportID))
				            	{
				            		//without a passport ID, skip verification if the envelope body already carries a fault
				            		ignoreVerification = (rootDoc.selectSingleNode("/root/envelope/*[local-name() = 'Envelope']/*[local-name() = 'Body']//*[local-name() = 'Fault']") != null ||
				            							  rootDoc.selectSingleNode("/root/command/envelope/*[local-name() = 'Envelope']/*[local-name() = 'Body']//*[local-name() = 'Fault']") != null);
				            	}
				            	
				            	if (!ignoreVerification)
				            	{
				            		verified = security.verifyUserCapabilities(signature, userCapabilitiesVerifyXML, passportID);
				            	}
				            	else
				            	{
				            		// A fault already in the envelope body is accepted as
				            		// verified, but only in limit mode.
				            		verified = true;
				            		limitUserCapabilties = true;
				            	}
				        	}
				        	catch (XTSException e)
				        	{
				        		// The original exception is kept so it can be rethrown below in
				        		// place of the generic violation key.
				        		verifyException = e;
				        	}
				        	
				            if (verified == false) 
				            {
				            	//while a fault is being handled, continue with limited capabilities instead of throwing
				            	boolean isHandlingFault = rootDoc.selectSingleNode(".//*[local-name() = 'Fault']") != null;

				            	// The fault search here covers the whole document, wider than the
				            	// envelope-body paths used for the passport check.
				            	if (!isHandlingFault)
				            	{
				            		// A thrown verification exception wins; a plain false result
				            		// gets the security.sessioncapabilityviolation key.
				            		XTSException e = (verifyException != null ? verifyException : new XTSException("security.sessioncapabilityviolation"));
				            	
				            		// The trace entry carries the message, its default-locale
				            		// text, the whole cache block, the verified XML and the
				            		// signature, written only when level 0 tracing is enabled.
				            		if (XTSTraceLoggerManager.getInstance().isEnabled[0][0])
				            		{
				            			IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(0,0);
				            			if (logger != null)
				            			{
				            				tempStr = (e.getMessage() != null ? e.getMessage() : "");
				            				if (Locale.getDefault() != null)
				            					tempStr = tempStr + "\n" + e.getLocalizedMsgString(Locale.getDefault());
				            				tempStr = tempStr + "\nStart of the userCapability XML block in the SOAP header[[[\n";
				            				tempStr = tempStr + userCapabilityCacheEle.asXML();
				            				tempStr = tempStr + "\n]]]End of the userCapability XML block in the SOAP header\n";
				            				tempStr = tempStr + "**userCapabilitiesVerifyXML value is: [[[" + userCapabilitiesVerifyXML + "]]]";
											tempStr = tempStr + "**Signature value is: [[[" + signature + "]]]";
				            			    
				            				logger.log(null, 8,tempStr.toString(),null, null);
				            			}
				            		}
				            		// Throwing here leaves userCapabilities null, so a retry
				            		// repeats the whole lookup and check.
				            		throw e;
				            	}
				            	limitUserCapabilties = true;
				            }
						}
                	}
        			
        			
        			// The set is built only once a userCapabilities element exists; an element
        			// with no item children yields an empty set, not null.
        			userCapabilities = new HashSet();
        			List userCapabilitiesList = userCapabilitiesEle.elements("item");
        			if (userCapabilitiesList != null) 
        			{
        				for (int i = 0; i < userCapabilitiesList.size(); i++) 
            			{
            				Element item = (Element) userCapabilitiesList.get(i);
            				String capability = item.getText();
            				// Example: items canReceiveDetailedErrors and canRunReports give both
            				// in normal mode, but only canReceiveDetailedErrors in limit mode.
            				if (limitUserCapabilties && 
            					!"canReceiveDetailedErrors".equals(capability))	//in limit mode only add canReceiveDetailedErrors capability
            					capability = null;
            				if (capability != null)
            					userCapabilities.add(capability);
            			}
        			}
        		}
        	}
    	}	
    	// May be null when no capabilities element was found; callers must handle that.
    	return userCapabilities;
    }

}
