package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.cache.XTSCacheException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.validation.IXTSCacheValidator;
import com.norbevia.xts.validation.XTSValidatorFactory;

import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Validate the elements of the content with a cache validator
 *
 */
public final class ValidatorTransform
    extends AXTSInstruction
    implements IXTSTransformInstruction {

    // instruction parameters and attributes
    private static final String ATT_NM_VALIDATOR_LOCATION = "validatorLocation";
    private static final String ATT_NM_ENABLED = "enabled";
    private static final String ATT_NM_ACTION = "action";
    private static final String ATT_NM_ACTION_PREPARE = "prepare";
    private static final String ATT_NM_NAMESPACE = "namespace";
    private static final String ATT_VL_FALSE = "false";

    private static String validatorComponentKey = "norbevia.validator";
    private static String VALIDATE_PASSED = "<status>Passed</status>";
    private static String VALIDATE_FAILED = "<status>Failed</status>";

    /**
     * Instruction identifier
     */
    private String m_sIdentifier = null;

    //
    // method implementation of method in IXTSTransformInstruction
    //
    /**
     * Get the instruction identifier
     *
     * @return the instruction identifier
     */
    public String getIdentifier() {

	return m_sIdentifier;
    }

    
    /**
     * Initialize the instruction XSL element
     *
     * @param env execution environment
     * @param identifier instruction identifier
     * @param instAtts instruction attributes
     * @throws XTSInstructionException
     */
    public void initialize(    XTSEnvironment   env,
			       String           identifier, 
			       Map              instAtts,
			       Map              instParams)
	throws XTSInstructionException
    {
	// store identifier
	m_sIdentifier = identifier;
    }

    
    /**
     * Terminate the instruction XSL element
     */
    public void terminate() {

	// clear internal fields
	m_sIdentifier = null;
    }


    /**
     * Returns whether the instruction XSL element is currently
     * initialized.
     *
     * @return true if element is initialized, false otherwise
     */
    public boolean isInitialized() {

	return m_sIdentifier != null;
    }


    /**
     * Execute instruction XSL element.
     *
     * @param env execution environment
     * @param instAtts instruction attributes
     * @param instParams parameters associated with this instruction
     * @param body content reader
     */
    public IXTSInstructionResult execute(
	XTSEnvironment   env,
	Map             instAtts,
	Map             instParams,
	Reader          body)
	throws XTSInstructionException {


	// first look at the parameters and determine whether 'enabled'
	// is present and set to false

	String paramValue = UXTSInstructionUtils.getParameter(ATT_NM_ENABLED,
							      instParams);


	// Only the exact value "false", after trimming, disables validation. Disabled content passes
	// through unread.
	if(paramValue != null && paramValue.trim().equals(ATT_VL_FALSE))
	{
	    // If the validation is not enabled, just return the
	    // unaltered content.

	    return new XTSFilterTransformResult(this,body);
	}

	// The result becomes "passed" only when a validator was obtained and prepare or verify
	// returned normally. Without a namespace parameter, a body or a validator, the content is
	// replaced by the failed status and is never read.
	String result = VALIDATE_FAILED;
	Element root = null;
	boolean doPrepare = false;
	String action = UXTSInstructionUtils.getParameter(ATT_NM_ACTION, instParams);
	// Any action other than exactly "prepare", after trimming, runs verify.
	if(action != null && action.trim().equals(ATT_NM_ACTION_PREPARE)) {
	    doPrepare = true;
	}

	String namespace = UXTSInstructionUtils.getParameter(ATT_NM_NAMESPACE, instParams);
	if(namespace != null) {
		IXTSCacheValidator validator = null;
		// run validation based on the component created, if enable
		try {
			if (body != null) {
				HashMap attr = new HashMap();
				attr.put("name", validatorComponentKey);
				validator = (IXTSCacheValidator)  XTSValidatorFactory.getInstance().getObject(env, attr);		
	    
				if (validator != null) {
					String paramValues[] = (String[]) instParams.get(ATT_NM_VALIDATOR_LOCATION);
					if ( paramValues != null && paramValues.length > 0	)	{
						for ( int i = 0; i < paramValues.length; i++ ) {
							// Each value is split on whitespace, and only its first two tokens are
							// used. Example: "ns path" gives addLocation("ns", "path"). A value
							// with a single token raises an exception that is reported as
							// instruction.executefailed.
							String[] entries = paramValues[i].split("\\s+");
							validator.addLocation(entries[0], entries[1]);
						}					
					}
					// transform input reader into a root parameter
					root = getRootParameter(body);
					if (doPrepare) {
						// prepare and verify receive the root's child elements, not the root
						// itself.
						validator.prepare(namespace, root.elements());
					}
					else {
						validator.verify(namespace, root.elements());
					}
					result = VALIDATE_PASSED;
				}
			}
		}
		catch(XTSCacheException xe) {	    
			final String[] args = { m_sIdentifier };
			throw new XTSInstructionException("instruction.executefailed", args, xe);
		}
		catch(Exception e) {
		    final String[] args = { m_sIdentifier };
		    throw new XTSInstructionException("instruction.executefailed", args, e);
		}
	}
	if (VALIDATE_PASSED.equals(result)) {
		// On success the output is the re-serialized root element, not the original text.
		return new XTSTransformResult(this,new StringReader(root.asXML()));	
	} else return new XTSTransformResult(this,new StringReader(result));
   }

    /**
     * Parses the body with a pooled SAX reader and returns its root element, detached from the
     * document.
     */
    private Element getRootParameter(Reader body) throws XTSInstructionException {
   	Element rootElem = null;
   	AXTSPoolObject reader = null;
    	try {
    		reader = XTSSAXReaderPool.getInstance().acquire();
    	}
    	catch(XTSException xe) {
           	throw new XTSInstructionException("protocol.xtsrequestfailed", xe);    	
	}
       	try {
      		rootElem = ((SAXReader)reader.get()).read(new InputSource(body)).getRootElement();
      		rootElem.detach();
       	}
       	catch(DocumentException e) {
           	throw new XTSInstructionException("protocol.xtsrequestfailed", e);
       	}
    	finally {
       		// The reader goes back to the pool even when parsing fails.
       		XTSSAXReaderPool.getInstance().put(reader);
	}
	return rootElem;
   }

}
