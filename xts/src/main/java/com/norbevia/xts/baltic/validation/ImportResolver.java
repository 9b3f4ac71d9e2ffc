/*
 * Maps namespaces to resource file names and, when the validator asks for a namespace, opens the
 * mapped resource as a character reader. Callers register pairs through addLocation, and
 * xmlDocument later reads the same map and asks XTSResourceManager for the stream. It returns null
 * when the namespace is unregistered, when the resource is missing or when the resource manager
 * throws. Each of those cases is logged to the trace logger when that logger is enabled.
 */
package com.norbevia.xts.baltic.validation;

import com.norbevia.validator.api.IImportResolver;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.resource.XTSResourceManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents an ImportResolver implementation.
 * It supplies the location of a Xml Application Documents
 * to the validator.
 */
public class ImportResolver implements IImportResolver
{ 
    /**
     * Namespace to resource file name; a later addLocation for the same namespace replaces the
     * earlier name. A plain HashMap, so registrations and lookups are not synchronized with each
     * other.
     */
    private Map   m_NamespaceLocations = new HashMap();
    
    public ImportResolver()
    {
    }
    
    /**
     * Connect file name representing namespace, to the IImportResolver.
     */
    public Reader xmlDocument( String namespace )
    {
        Reader reader = null;
        
        String sFileName = null;
        try
        {

            // A namespace with no registered file yields null here and falls through to the
            // undeclared-namespace log, and the method returns null.
            sFileName = (String)m_NamespaceLocations.get( namespace );
            
            if( sFileName != null )
            {
                InputStream is = XTSResourceManager.getInstance().getResource( sFileName );

                if( is != null )
                {
                    // No charset is named, so the platform default encoding decodes the resource;
                    // nothing here closes the reader, so that is left to the caller.
                    reader = new InputStreamReader( is );
                }
                else
                {
                    IXTSLogger traceLogger = null;
                    if (XTSTraceLoggerManager.getInstance().isEnabled[0][0])
                    {
                        traceLogger  = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
                        if (traceLogger != null)
                        {
                            traceLogger.log(null,
                                           8,
                                           "XTS Error:  Validator ImportResolver cannot find " + sFileName,
                                           null,
                                           null);
                        }
                    }
                }
            }
            else
            {
                IXTSLogger traceLogger = null;
                if (XTSTraceLoggerManager.getInstance().isEnabled[0][0])
                {
                    traceLogger  = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
                    if (traceLogger != null)
                    {
                        traceLogger.log(null,
                                       8,
                                       "XTS Error: Validator ImportResolver undeclared namespace " + namespace,
                                       null,
                                       null);
                    }
                }
            }
        }
        catch( XTSException e )
        {
         // sFileName is already set when the resource manager throws, so the message names the
         // file that failed.
         IXTSLogger traceLogger = null;
            if (XTSTraceLoggerManager.getInstance().isEnabled[0][0])
                {
                    traceLogger  = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
                    if (traceLogger != null)
                    {
                        traceLogger.log(null,
                                       8,
                                       "XTS Error:  with " + sFileName + " " + e.getMessage(),
                                       null,
                                       null);
                    }
                }
         }
        
        // Non-null only when a registered resource was actually found.
        return( reader );
    }

    public void addLocation( String namespace, String fileName )
    {
        m_NamespaceLocations.put( namespace, fileName );
    }
}
