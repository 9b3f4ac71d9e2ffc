/*
 * Wires the validator library into the XTS cache framework and runs it over command input.
 * initialize_Impl reads two properties. When validation is switched off nothing else is built, and
 * verify and prepare return at once. Otherwise it creates the validator factory, passes it the
 * mandatory flag and registers an ImportResolver whose namespace locations are filled through
 * addLocation. For each call, verify and prepare load the namespace's document through loadDoc,
 * open a verify session on it and feed it the input list wrapped as InputParameters. Library
 * failures are written to the audit and trace loggers when they are enabled, then rethrown as
 * XTSValidatorException.
 */
package com.norbevia.xts.baltic.validation;

import com.norbevia.validator.api.Document;
import com.norbevia.validator.api.ValidatorException;
import com.norbevia.validator.api.ValidatorFactory;
import com.norbevia.validator.api.VerifyException;
import com.norbevia.validator.api.VerifySession;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.cache.AXTSFastCacheObject;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSAuditLoggerManager;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.validation.IXTSCacheValidator;
import com.norbevia.xts.validation.XTSValidatorException;

import java.io.Reader;
import java.util.List;
import java.util.Map;

/**
 * The purpose of this class is to provide the glue logic for using the Validator library.
 */
public class NorbeviaValidator
     extends AXTSFastCacheObject
     implements IXTSCacheValidator
{
    private static final String IDENTIFIER = "norbevia.validator";
    // check to see if this feature is turned on
    // by default it is
    private static final String ENABLE = "validation.enable";
    // whether a document must be present in the Validator
    // by default it is not
    private static final String MANDATORY = "validation.mandatory";

    /**
     * The instance of the Validator factory.
     */
    private ValidatorFactory m_oValidatorFactory = null;

    /**
     * Also registered with the factory; stays null when validation is disabled, which makes
     * addLocation do nothing.
     */
    private ImportResolver m_oImportResolver  = null;

    /**
     * True until initialize_Impl reads the property; only that method clears it.
     */
    private boolean enabled = true;

    public NorbeviaValidator()
    {
    }

    /**
     * This method returns the unique identifier.
     *
     */
   public String getIdentifier()
   {
       return IDENTIFIER;
   }


    /**
     * This method is called by initialize and initializes the object.
     */
   protected void initialize_Impl(XTSEnvironment env, Map atts)
            throws XTSCacheException
   {
        // is this feature on
        String sEnabled = PropertiesManager.getInstance().getProperty(ENABLE);

        // A missing property keeps validation on; any other value than exactly "true", such as
        // "TRUE" or "yes", turns it off.
        if (sEnabled != null && !sEnabled.equals("true"))
        {
            enabled = false;
        }
        else
        {
            boolean mandatory = false;
            String sMandatory = PropertiesManager.getInstance().getProperty(MANDATORY);
            // The opposite default: only the exact string "true" makes documents mandatory, and a
            // missing or different value leaves it false.
            if ( sMandatory != null && (sMandatory.equals("true") ) )
            {
                mandatory = true;
            }
            try
            {
                m_oValidatorFactory = ValidatorFactory.newInstance();
                
                if (m_oValidatorFactory != null)
                {
                    // The flag is handed to the factory before any document or session is created
                    // from it.
                    m_oValidatorFactory.put(0, mandatory);
                    // Tells the Validator where to look up appdata.
                    m_oImportResolver = new ImportResolver();
                    // The resolver is registered with the factory and also kept in the field, so
                    // loadDoc can call it directly and addLocation can add namespaces after
                    // initialization.
                    m_oValidatorFactory.addImportResolver(m_oImportResolver);
                }
            }
            catch(ValidatorException e)
            {
                throw new XTSCacheException("cognosvalidator.initializefailed", e);
            }
        }
   }


    /**
     * Loads the validator document for a namespace, falling back to the
     * import resolver when the validator does not know the namespace.
     */
    private Document loadDoc( String namespace ) throws XTSValidatorException
    {
      Document doc = null;
            
      try
      {

          // A fresh document is created on every call; nothing is cached between verify or prepare
          // calls.
          doc = m_oValidatorFactory.createDocument();
          
          // The library's own lookup is tried first, and only when it reports failure is the file
          // registered through addLocation read.
          if ( !doc.loadFromNamespace( namespace ) )
          {
              Reader reader = m_oImportResolver.xmlDocument( namespace );

              // The reader from xmlDocument is null when no file is registered or found, and it is
              // passed on as it is.
              doc.loadFromXML( reader );
          }
      }
      catch( ValidatorException e )
      {
          // Document creation and loading failures reach verify and prepare as
          // XTSValidatorException, not as ValidatorException.
          throw new XTSValidatorException("cognosvalidator.verifyfailed", e);
      }
      
      return doc;
    }

    public void addLocation( String namespace, String fileName )
    {
        // Before initialization, or with validation disabled, the location is dropped without
        // notice.
        if( m_oImportResolver != null )
        {
            m_oImportResolver.addLocation( namespace, fileName );
        }
    }

    /**
     * This method invokes validator to verify input data for security threats.
     * @param namespace - a namespace representing the command.
     * @param inputParams - list of inputParameters for the command namespace.
     */
    public void verify( String namespace, List inputParams ) throws XTSValidatorException
    {

        // With validation disabled every input is accepted without loading any document.
        if( enabled )
        {
            try
            {
                Document doc = loadDoc( namespace );
                
                VerifySession verifySession = m_oValidatorFactory.createVerifySession( doc );
            
                // The first element of the list fixes attribute or element form for every entry.
                InputParameters inputParameters = new InputParameters( inputParams );
            
                verifySession.verify( inputParameters );
            }
            catch( VerifyException e )
            {
                // The same message is built separately for the audit logger and the trace logger,
                // each only when that logger is enabled.
                if (XTSAuditLoggerManager.getInstance().isEnabled[0][1]) 
                {
                    IXTSLogger logger = XTSAuditLoggerManager.getInstance().getLogger(0, 1);
                    if (logger != null)
                    {                        
                        StringBuffer msg = new StringBuffer();
                        msg.append( "cognosvalidator.securityrejection" );
                        msg.append( "\n [failure details]" ).append( e.getFailureDetails());
                        msg.append( "\n [validator details]" + e.getValidatorDetails() );
                        logger.log(null,
                                     2,
                                     "failure",
                                     msg.toString(),
                                     null);
                    }
                }
                
                IXTSLogger traceLogger = null;
                if (XTSTraceLoggerManager.getInstance().isEnabled[0][0]) 
                {
                    traceLogger = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
                    if (traceLogger != null)
                    {                        
                        StringBuffer msg = new StringBuffer();
                        msg.append("cognosvalidator.securityrejection");
                        msg.append( "\n [failure details]" ).append( e.getFailureDetails());
                        msg.append( "\n [validator details]" + e.getValidatorDetails() );
                        traceLogger.log(null,
                                       8,
                                       msg.toString(),
                                       null,
                                       null);
                    }
                }
                // The thrown exception carries only the key and not the VerifyException, so the
                // failure and validator details reach the logs but not the caller.
                throw new XTSValidatorException("cognosvalidator.securityrejection" );
                
            }
            catch( ValidatorException e )
            {
                // Other validator failures, including those raised while loading the document or
                // creating the session, are logged under the verifyfailed key.
                if (XTSAuditLoggerManager.getInstance().isEnabled[0][1]) 
                {
                    IXTSLogger logger = XTSAuditLoggerManager.getInstance().getLogger(0, 1);
                    if (logger != null)
                    {                        
                        StringBuffer msg = new StringBuffer();
                        msg.append( "cognosvalidator.verifyfailed" );
                        msg.append( e.getMessage() );
                        logger.log(null,
                                     2,
                                     "failure",
                                     msg.toString(),
                                     null);
                    }
                }
                
                IXTSLogger traceLogger = null;
                if (XTSTraceLoggerManager.getInstance().isEnabled[0][0]) 
                {
                    traceLogger = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
                    if (traceLogger != null)
                    {                        
                        StringBuffer msg = new StringBuffer();
                        msg.append("cognosvalidator.verifyfailed");
                        msg.append( e.getMessage() );
                        traceLogger.log(null,
                                       8,
                                       msg.toString(),
                                       null,
                                       null);
                    }
                }
                // Unlike the rejection branch, this one keeps the library exception as the cause.
                throw new XTSValidatorException("cognosvalidator.verifyfailed", e);
                
            }
            
        }
    }

    /**
     * This method invokes validator to prepare to verify input data for security threats.
     * @param namespace - a namespace representing the command.
     * @param inputParams - list of inputParameters for the command namespace.
     */
    public void prepare( String namespace, List inputParams ) throws XTSValidatorException
    {
        // The same steps as verify up to the session, but ending in prepare; there is no separate
        // branch for a rejection here.
        if( enabled )
        {
            try
            {
                Document doc = loadDoc( namespace );
                
                VerifySession verifySession = m_oValidatorFactory.createVerifySession( doc );
            
                InputParameters inputParameters = new InputParameters( inputParams );
            
                verifySession.prepare( inputParameters );
            }
            catch( ValidatorException e )
            {
                if (XTSAuditLoggerManager.getInstance().isEnabled[0][1]) 
                {
                    IXTSLogger logger = XTSAuditLoggerManager.getInstance().getLogger(0, 1);
                    if (logger != null)
                    {                        
                        StringBuffer msg = new StringBuffer();
                        msg.append( "cognosvalidator.preparefailed" );
                        msg.append( e.getMessage() );
                        logger.log(null,
                                     2,
                                     "failure",
                                     msg.toString(),
                                     null);
                    }
                }
                
                IXTSLogger traceLogger = null;
                if (XTSTraceLoggerManager.getInstance().isEnabled[0][0])
                {
                    traceLogger = XTSTraceLoggerManager.getInstance().getLogger(0, 0);
                    if (traceLogger != null)
                    {                        
                        StringBuffer msg = new StringBuffer();
                        msg.append("cognosvalidator.preparefailed");
                        msg.append( e.getMessage() );
                        traceLogger.log(null,
                                       8,
                                       msg.toString(),
                                       null,
                                       null);
                    }
                }
                // The library exception is kept as the cause, as in verify's general failure
                // branch.
                throw new XTSValidatorException("cognosvalidator.preparefailed", e);
            }
        }
    }
}
