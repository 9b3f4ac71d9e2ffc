package com.norbevia.xts.blockprocessor;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.properties.PropertiesManager;

import java.io.StringReader;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Compiles the single stylesheet child of a block into JAXP Templates once, then creates a fresh
 * Transformer for every process call. Templates may be shared across threads; a Transformer may
 * not. The factory is loaded by class name, so that implementation must be on the classpath.
 */
public final class JDBlockProcessor implements IXTSBlockProcessor
{   
	/**
	 * class name of the TransformerFactory implementation used to compile the stylesheets
	 */
	private static final String XSLT_CLASS_NAME = "jd.xml.xslt.trax.TransformerFactoryImpl";

	/**
	 * shared lock object
	 */
	private static Object m_oMutex = new Object();

	/**
	 * the transform template created by the compiler
	 */
	private Templates m_oCachedTemplate;

	/**
	 * a unique identification for a compile block in the engine
	 */
	private String m_sIdentifier;

	/**
	 * the uri manager used during execution, only set during compilation but used during processing
	 */
	private URIResolver m_oUriResolver;
	
	/**
	 * the xslt source code of the jd
	 */
	private String m_sSource;

	public JDBlockProcessor(){
		super();
		m_oCachedTemplate = null;
		m_sIdentifier = null;
		m_oUriResolver = null;
		m_sSource = null;
	}

	/**
	 * Clears everything except the identifier, so a reused instance must be compiled again before
	 * process.
	 */
	public void initialize(String identifier) throws XTSBlockProcessorException{
		
		m_sIdentifier = identifier;
		m_oUriResolver = null;
		m_oCachedTemplate = null;
		m_sSource=null;
	}
	
	/**
	 * Compile the block, that is
	 * build the transforms that will be used during the processing
	 */
	public void compile(XTSEnvironment env, Element oBlockElement, URIResolver oUriResolver, String sBlkId) throws XTSBlockProcessorException{
		
		// set the uri resolver
		m_oUriResolver = oUriResolver;

		// the block was already compiled
		if ( m_oCachedTemplate != null ) {
			String[] sParam = { m_sIdentifier };
			throw new XTSBlockProcessorException("blkprocessor.alreadycompiled"/*NOXLATE*/,sParam );
		}
		
		//get all child element, first child should be a stylesheet
		List elelist = oBlockElement.elements();
		
		// should be a single stylesheet element
		if ( elelist.size() != 1 ){
			// Zero children fail here too, so the block must hold exactly one element, the
			// stylesheet.
			String[] sParam = { m_sIdentifier	};
			throw new XTSBlockProcessorException("blkprocessor.multieleexception"/*NOXLATE*/,sParam );					
		}

		try{
			// get the stylesheet
			Element oStylesheetElement = (Element)elelist.get(0);

			// copy all declared namespaces prefix from the document
			// to the stylesheet so xpath nodes() tests inside stylesheet
			// have appropriate declarations
			List nsList = oBlockElement.declaredNamespaces();
			// The block's own namespace is added to the declared ones so its prefix is copied as
			// well. Matching is by prefix only, so a prefix the stylesheet already declares keeps
			// the stylesheet's URI. Example: the block declares xmlns:x="urn:a" and the stylesheet
			// has no x, so x="urn:a" is added; if the stylesheet declares x="urn:b", urn:b stays.
			nsList.add(oBlockElement.getNamespace());
			Namespace ns = null;
			List stylesheetNSList = oStylesheetElement.declaredNamespaces();
			stylesheetNSList.add(oStylesheetElement.getNamespace());
			Namespace stylesheetNS = null;

			for (int k=0;k<nsList.size();k++){
				ns  = (Namespace) nsList.get(k);
				boolean bFound = false;
				for ( int j=0; j<stylesheetNSList.size() && !bFound; j++) {
					stylesheetNS  = (Namespace)stylesheetNSList.get(j);
					if (stylesheetNS.getPrefix().equals(ns.getPrefix())){
						bFound = true;
					}
				}
				if (!bFound){
					oStylesheetElement = oStylesheetElement.addNamespace(ns.getPrefix(), ns.getURI());
				}
			}

			// get the string rep from the stylesheet rooted at the stylesheet node
			m_sSource = oStylesheetElement.asXML();
			
			// create the source for the transform
			StreamSource xsltsrc = new StreamSource(new StringReader(m_sSource));
			xsltsrc.setSystemId("xts://"+sBlkId/*NOXLATE*/);

			// build the factory
			TransformerFactory factory = (TransformerFactory) Class.forName(XSLT_CLASS_NAME).newInstance();
            // Used while compiling, for includes and imports. process sets the same resolver on
            // each transformer for loads made at run time.
            factory.setURIResolver(m_oUriResolver);

            // build the cached object
			m_oCachedTemplate = factory.newTemplates(xsltsrc);
			
			// at the end of this: either the cache template was created and ready to go   
			// or a transform configuration exception was thrown

			// eventually release resource (source code, ect...)
			{
				// The source text is kept only when the property is exactly "true". Otherwise
				// getSource returns null.
				String sDebugEnable = PropertiesManager.getInstance().getProperty("option.debugenable"/*NOXLATE*/);
				if (sDebugEnable==null || !sDebugEnable.equals("true"/*NOXLATE*/)){
					m_sSource=null;
				}
			}
		}
		catch(TransformerConfigurationException e){
			String[] sParam = { sBlkId, e.getMessage() };
			throw new XTSBlockProcessorException("blkprocessor.compileerror"/*NOXLATE*/,sParam , e );
		}
		catch(Exception e){
			// Any other exception in the try, not only a failed factory load, is reported under
			// this key naming the factory class.
			String[] sParam = { XSLT_CLASS_NAME };
			throw new XTSBlockProcessorException("transformer.instantiationerror"/*NOXLATE*/,sParam , e );
	    }		
	}

	public void process(XTSEnvironment env, Source oSource, Result oResult, boolean bIsCachedContext, String sBlkId) throws XTSBlockProcessorException
	{
		// the block was not yet compiled
		if ( m_oCachedTemplate == null ) {
			String[] sParam = { m_sIdentifier	};
			throw new XTSBlockProcessorException("blkprocessor.uncompiled"/*NOXLATE*/,sParam );					
		}

		try{
			Transformer transformer = null;

			// get the trasnformer out of the template
            transformer = m_oCachedTemplate.newTransformer();
            
            // trace the transformer class (category 3, id 0, debug level 8)
            if ( XTSTraceLoggerManager.getInstance().isEnabled[3][0] == true){
            	IXTSLogger oLogger =XTSTraceLoggerManager.getInstance().getLogger(3, 0);
            	if (oLogger!=null){
            		oLogger.log(env, 8, "XSLT transformer class: "+ transformer.getClass().getName(), null, null);
            	}
            }

			// drop the xml declaration when not in a cached context
			if (bIsCachedContext==false){
            	// Outside a cached context the output has no XML declaration; in a cached context
            	// the transformer's default applies.
            	transformer.setOutputProperty("omit-xml-declaration"/*NOXLATE*/, "yes"/*NOXLATE*/); 
            }
			// finally transform
			transformer.setURIResolver(m_oUriResolver);
			// Only stream and SAX results are accepted. Any other Result type is rejected before
			// any transformation runs.
			if ( oResult instanceof StreamResult ){
				transformer.transform(oSource,oResult);
			}
			else if ( oResult instanceof SAXResult ){
				transformer.transform(oSource,oResult);
			}
			else{
				Object[] sParam = { m_sIdentifier, oResult.getClass().getName() };
				throw new XTSBlockProcessorException("blkprocessor.unsupportedresulttype"/*NOXLATE*/,sParam );
			}			
		}
		catch(TransformerConfigurationException e){
			String[] sParam = { sBlkId, e.getMessage() };
			throw new XTSBlockProcessorException("blkprocessor.processerror"/*NOXLATE*/,sParam , e );
		}
		catch(TransformerException e){
			String[] sParam = { sBlkId, e.getMessage() };
			throw new XTSBlockProcessorException("blkprocessor.processerror"/*NOXLATE*/,sParam , e );
        }
	}
	
	/**
	 * After this, process fails as uncompiled until initialize and compile run again.
	 */
	public void terminate() throws XTSBlockProcessorException{
		m_sIdentifier = null;
		m_oUriResolver = null;
		m_oCachedTemplate = null;
		m_sSource = null;
	}

	public String getIdentifier(){
		return m_sIdentifier;
	}
	
	public String getSource(){
		return m_sSource;
	}
	
    public static final String MORPHLET_PACKAGE = "com.norbevia.xts.morphlets"/*NOXLATE*/;
}
