/*
 * Checks the form fields of an incoming request inside the handler chain. invokeImpl takes the
 * request envelope from the message context and walks its form field elements. It passes each
 * cpstarget value to Validator.verify and aborts with a runtime exception when the result is null
 * or empty, while fields with other names pass unchecked. compose_impl records the engine context
 * before delegating to the base class.
 */
package com.norbevia.xts.baltic.validation;

import com.norbevia.caf.ext.CAFExtRuntimeException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.xts.ext.Validator;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * This class is an extension for validating POGO requests.
 */
public class XTSValidationHandler
     extends BasicHandler
{
    private PogoEngineContext pogoContext;
    
    public XTSValidationHandler()
    {
        super( null );
    }    
    
    
    public void invokeImpl( MessageContext mc ) throws PogoException
    {
    	// The property key is the configured root name plus ".envelope"; for example a root name
    	// of "request" reads "request.envelope".
    	BIBusEnvelope re = (BIBusEnvelope)mc.getProperty(getRequiredAttribute(null, "request_root_name") + ".envelope");

        Element item  = re.getFormFieldVars();

        Iterator it = item.elements().iterator();
        
        while ( it.hasNext() )
        {
            Element itemElement = (Element)it.next();
            
            Element anElement = itemElement.element( "name" );
            
            String value = "";
            
            if (anElement == null)
            {
                // Entries without a name child are skipped.
                continue;
            }
            
            String name = anElement.getText();

            if( "cpstarget".equals( name ) )
            {
                anElement = itemElement.element( "value" );
                
                if (anElement != null)
                {
                    value = anElement.getText();
                }
                else
                {
                    // A cpstarget field with no value child is checked as null rather than as an
                    // empty string.
                    value = null;
                }

                String verifiedValue = Validator.verify( "cpstarget", value);
                
                // A null or empty result rejects the whole request; a non-empty result is not
                // written back, so the form keeps its original value.
                if (verifiedValue == null || "".equals(verifiedValue))
                {
                    throw new CAFExtRuntimeException( 1 );
                }

                // Every cpstarget field is checked; later ones are examined as well.
                continue;
            }
        } 
    }

    public void start()
    {   
    }
    
    /**
     * Set the pogoContext for this object.
     */
    public void compose_impl(PogoEngine engine) throws PogoException
    {
        // The context is stored before the base class composes.
        pogoContext= engine.getContext();
        super.compose_impl(engine);
    }
}
