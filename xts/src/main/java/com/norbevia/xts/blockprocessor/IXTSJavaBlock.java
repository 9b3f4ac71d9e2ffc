package com.norbevia.xts.blockprocessor;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Contract for Java code run as a pipeline block. The calling processor uses it in order:
 * initialize once with the block id, execute for each run, and terminate before the object is
 * discarded. isCacheable decides whether the pipeline up to the next block may be cached; the two
 * base classes answer true and false respectively.
 */
public interface IXTSJavaBlock
{		
 	/**
 	 * Method indicating if the java block is cacheable 
 	 * or not
 	 * 
 	 * @return true if the java blocks allows execution
 	 * of the pipeline up to the next block in a cached manner
 	 * (result does not change and caching the result is
 	 * not harmful)
 	 * false if the java blocks makes the pipeline dynamic
 	 * */
	public boolean isCacheable();
	
 	/**
 	 * Method called by the concrete block processor after 
 	 * instantiation so that the block can perform some
 	 * basic initialization.
 	 * 
 	 * @param sBlkId is the block identifier
 	 * See IXTSBlockProcessor.initialize for more details
 	 * on usage of this field
 	 */
	public void initialize(String sBlkId) throws XTSBlockProcessorException;
	
	/**
	 * Method called to execute the transform that corresponds
	 * to the java block.
	 * 
	 * SAX Events processing
	 * ---------------------
	 * To fire events the standard SAX and Lexical handler interfaces are
	 * obtained though the SAXResult.
	 * 
	 * Usage of the context or other XTSPipeline information
	 * -----------------------------------------------------
	 * The source object given to the java block could be used
	 * to extract information for example the system id and the
	 * input stream from a STreamSource.
	 * 
	 * @param oSource corresponding to the source to be transformed
     * @param oResult The SaxResult handling the SAX events. It is expected
     * that the java block implementation will use standard SAX event mechanism
     * for the propagation of its content.
     */	
	public void execute(Source oSource, Result oResult) throws XTSBlockProcessorException;
	
 	/**
 	 * Method called by the concrete block processor after 
 	 * use so that the block can perform some
 	 * basic clean up like release connection, memory, etc...
 	 */
	public void terminate() throws XTSBlockProcessorException;
}
