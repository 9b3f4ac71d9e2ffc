package com.norbevia.xts;

import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.LocaleUtils;
import com.norbevia.xts.util.XTSObjectCache;

import java.util.List;
import java.util.Locale;

/**
 * Maintains a cache of XTSObjects of the morphlets or templates that reside in the filesystem
 * There can be multiple files with the same name, but are localized, so there have been different XTSObjects for each
 */
public final class XTSObjectFactory 
{
    /**
     * When this property is absent, the cache keeps whatever size XTSObjectCache starts with.
     */
    private static final String CACHE_SIZE_PROPERTY_NAME = "templatecache.size";

    /**
     * This cache is static, so one cache serves every thread and environment.
     */
    private static XTSObjectCache m_oObjCache = new XTSObjectCache();

    /**
     * Every cache miss takes this lock, so only one morphlet is parsed at a time.
     */
    private static Object m_oMutexObj = new Object();
    
    /**
     * Initialize the cache, ie. set the cache size - derived from a properties value
     */
    public static void initialize() throws XTSException 
    {
        String sCacheSize = PropertiesManager.getInstance().getProperty( CACHE_SIZE_PROPERTY_NAME );
        // A non-numeric value fails initialization rather than falling back to a default size.
        if( sCacheSize != null )
        {
            try 
            {
                int iCacheSize = Integer.parseInt(sCacheSize);
                m_oObjCache.setCacheSize( iCacheSize );
            }
            catch( NumberFormatException e ) 
            {
                throw new XTSException( "objectfactory.cacheinitfailed", e );
            }
            catch( InterruptedException e ) 
            {
                throw new XTSException( "objectfactory.cacheinitfailed", e );
            }            
        }
        
        if( XTSTraceLoggerManager.getInstance().isEnabled[3][0] )
        {
            IXTSLogger traceLogger = XTSTraceLoggerManager.getInstance().getLogger( 3, 0 );
            if( traceLogger != null )
            {
                traceLogger.log( null, 0, "XTSObjectFactory", null, null );
            }
        }
        
    }
    
    /**
     * Clear all cached objects, used to reset the current cached state
     */
    public static void terminate() throws XTSException 
    {
        try 
        {
            m_oObjCache.clearCache();
        }
        catch( InterruptedException e ) 
        {
            throw new XTSException( "objectfactory.cachetermfailed", e );
        }

        if( XTSTraceLoggerManager.getInstance().isEnabled[3][0] )
        {
            IXTSLogger traceLogger = XTSTraceLoggerManager.getInstance().getLogger( 3, 0 );
            if( traceLogger != null )
            {
                traceLogger.log( null, 1, "XTSObjectFactory", null, null );
            }
        }

    }
    
    /**
     * Reinitialize the cached properties values
     */
    public static void reinitialize() throws XTSException 
    {
        // Clearing first forces every morphlet to be parsed again on its next request, under the
        // re-read cache size.
        terminate();
        initialize();
    }
    
    /**
     * Retrieves an XTSObject from the cache and returns it
     * The object is cached if not already, and returned.
     * The retrieved objects depends on the localization of the environment, so there may be multiple objects 
     * with the same name
     * 
     * @param env per thread environment information
     * @param name name of the morphlet to execute
     * @return instantiated XTSObject parsed from Morphlet
     */
    public static XTSObject getXTSObject(  XTSEnvironment env, String name ) throws XTSException 
    {
        
        IXTSLogger traceLogger = null;    
        if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] )
        {
            traceLogger = XTSTraceLoggerManager.getInstance().getLogger( 4, 0 );
            if( traceLogger != null )
            {
                traceLogger.log( env, 4, "XTSObjectFactory - getXTSObject", null, null );
            }
        }
        
        XTSObject oObj = null;
        try 
        {
            // The cache key includes the locale, so the same name requested under two locales is
            // parsed and cached twice.
            String sKey = generateCacheKey( env.getLocale(), name );
            oObj = (XTSObject)m_oObjCache.getObject( sKey );
            if( oObj == null )
            {
                // The lookup above avoids the lock on hits. The second lookup inside the lock
                // stops two threads that both missed from parsing the same morphlet twice.
                synchronized( m_oMutexObj )
                {
                    oObj = (XTSObject)m_oObjCache.getObject( sKey );
                    if( oObj == null )
                    {
                        try 
                        {
                            try 
                            {
                                // first try looking in JAR
                                oObj = new XTSObject(env, name, false);
                            }
                            catch( XTSException xtse )
                            {
                                if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] )
                                {
                                    if( traceLogger != null )
                                    {
                                        traceLogger.log( env, 2, "XTSObjectFactory - createObject", null, null );
                                    }
                                }            
                                // The JAR failure is dropped. Only a failure from the templates
                                // lookup is reported, wrapped below.
                                oObj = new XTSObject(env, name, true);
                                if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] )
                                {
                                    if( traceLogger != null )
                                    {
                                        traceLogger.log( env, 3, "XTSObjectFactory - createObject", null, null );
                                    }
                                }            
                            }
                        }
                        catch( XTSException e ) 
                        {
                            // Nothing is cached on failure, so the next request tries both sources
                            // again.
                            throw new XTSException( "objectfactory.objectcreationfailure", e );
                        }
                        // The object is cached only after construction finished, so other threads
                        // never see a half-built XTSObject.
                        m_oObjCache.addObject( sKey, oObj );
                    }
                }
            }
        }
        catch( InterruptedException e ) 
        {
            throw new XTSException( "objectfactory.lockinterrupted", e );
        }
        
        if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] )
        {
            if( traceLogger != null )
            {
                traceLogger.log( env, 5, "XTSObjectFactory - getXTSObject", null, null );
            }
        }
        return oObj;
    }

    /**
     * Put the morphlet name into the appropriate locale specific format so that objects with the same name
     * but in different locales are treated as separate entities in cache
     * 
     * @param locale environment locale
     * @param name name of the morphlet
     * @return cache key in locale specific format
     */
    private static String generateCacheKey( Locale locale, String name )
    {
        // A leading slash is ignored, so "/a/m.xml" and "a/m.xml" share one key, in the form
        // "<locale>-a/m.xml".
        if( name.startsWith( "/" ) )
            return LocaleUtils.toJavaString( locale ) + "-" + name.substring( "/".length() );
        else
            return LocaleUtils.toJavaString( locale ) + "-" + name;
    }

    /**
     * Preloads the morphlets into the cache
     * 
     * @param env per thread environment information
     * @param names list of morphlets to preload
     */
    public static void preload( XTSEnvironment env, List names )
	{
		String name = null;

		for( int i = 0; i < names.size(); i++ )
		{
			name = (String)names.get( i );
			try 
			{
				// The morphlet name is set on the shared env for each entry, so env keeps the last
				// name after the loop.
				env.setMorphletName( name );
				XTSObjectFactory.getXTSObject( env, name );
			}
			catch( XTSException e ) 
			{
				// A failing name is only printed and skipped, so the remaining names are still
				// preloaded.
				System.out.println( "Object factory initialization failed ("+ name +")." );
			}
		}
	}
}
