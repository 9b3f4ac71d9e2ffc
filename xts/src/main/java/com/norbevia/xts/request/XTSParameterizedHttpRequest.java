package com.norbevia.xts.request;

import com.norbevia.xts.UXTSExceptionUtils;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSProcessor;
import com.norbevia.xts.application.XTSApplicationManager;
import com.norbevia.xts.application.XTSInterface;
import com.norbevia.xts.application.XTSInterfaceInfo;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XTSParameterizedHttpRequest extends AXTSHttpServletRequest
		implements IXTSHttpServletRequest
{
	
//METHODS
	
	   /**
	     * initialize
	     * <code>
	     * <br>public void initialize(HttpServletRequest request, HttpServletResponse response, String callerID);
	     * </code>
	     * <br>- interface method - see every implementation for description.
	     * 
	     * @param request the servlet request
	     * @param response the servlet response
	     * @param callerID the ID used to identify this call
	     */
	@Override
	public void initialize(HttpServletRequest request,
			HttpServletResponse response, String callerID) {
		super.initialize(request, response, callerID);
		
	}

    /**
     * createParameterizedHttpRootDocument<br>
     * <code>
     * protected Document createParameterizedHttpRootDocument();
     * </code>
     * <br>This method creates the root document object for this request and adds
     * an &lt;env/&gt; element to it. A parameterized http request
     * does not accept body information, so that aspect of the root document is not created.
     * <br>The &lt;env&gt; element has a &lt;param&gt; element for each named parameter and its value.
     * 
     * @return the root document
     */
    protected Document createParameterizedHttpRootDocument()
    {
    	Document doc = createHttpRootDocument();
    	
    	doc.getRootElement().add(createEnvElement());
    	return doc;
    }
	
	/**
	 * execute
	 * <code>
	 * <br>public void execute() throws XTSHttpServletRequestException;
	 * </code>
	 * <br>This method parses the request, performs any necesssary validity checks, and validates
	 * that all necessary information to execute the request is available, and then requests
	 * XTS to process the request. 
	 * <br>This method will throw an XTSHttpServletRequestExeption if there are problems.
	 * 
	 * @exception XTSHttpServletRequestException thrown if there are problems executing the request
	 */
	@Override
	public void execute() throws XTSHttpServletRequestException {

		Document rootDoc = createParameterizedHttpRootDocument();
		
		Object[] localeAndLookupList = XTSRequestUtil.getRequestLocaleAndLookupList(httpServletRequest());
		XTSEnvironment env = new XTSEnvironment(getCallerID());
		env.setLocale((Locale)localeAndLookupList[0]);
		env.setLookupList((ArrayList)localeAndLookupList[1]);
		env.setMode(getRequestMode());
		
		try {		
			
			IXTSLogger requestTraceLogger = null;
			// check the request trace flag
			if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
			{
				
				requestTraceLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
				if(requestTraceLogger!=null)
				{	
					requestTraceLogger.log(env, 4, "XTSParameterizedHttpRequest", null, null);
				}
			}		

			
			Element systemElement = null;
			Element processingElement = null;
			
			String morphlet = httpServletRequest().getParameter("m");
			if(morphlet != null)
			{
				if(!morphlet.startsWith("/"))
					morphlet = "/" + morphlet;
				systemElement = XTSApplicationManager.getInstance().searchSystemOptions(morphlet);
				processingElement = XTSApplicationManager.getInstance().searchProcessingOptions(morphlet);
			}
			else
			{
				String pathInfo = httpServletRequest().getPathInfo();
				if(pathInfo == null)
				{
					pathInfo = "/";
				}
				else if(!pathInfo.startsWith("/"))
				{
					pathInfo = "/"+pathInfo;
				}
				
				//get the matching interface set
				List iInfoList = XTSInterfaceInfo.searchInterfaceInfo(pathInfo);
				if(iInfoList.size() == 0)
				{
					String[] params = { pathInfo };
					sendHttpError(env, new XTSHttpServletRequestException("request.invalidpath", params));
					return;
				}
				
				//get the first interface in the group
				XTSInterfaceInfo iInfo = (XTSInterfaceInfo)iInfoList.get(0);
				morphlet = iInfo.getMorphlet();
				if(morphlet == null)
				{
					String[] params = { pathInfo };
					sendHttpError(env, new XTSHttpServletRequestException("request.invalidpath", params));
					return;
				}
				
				systemElement = XTSApplicationManager.getInstance().searchSystemOptions(morphlet);

				XTSInterface iface = iInfo.getXTSInterface();
				processingElement = iface.getProcessingOptions();
				
				//add any related interfaces
				Element ifaceRootElem = rootDoc.getRootElement().addElement("interfaces");
				for(int i=0;i<iInfoList.size();i++)
				{
					XTSInterfaceInfo info = (XTSInterfaceInfo)iInfoList.get(i);
					ifaceRootElem.add(info.toElement());
				}
			}
			
			if(systemElement != null)
				rootDoc.getRootElement().add(systemElement);
			
			if(processingElement != null)
				rootDoc.getRootElement().add(processingElement);
			
						
			try
			{			
				
				IXTSLogger executeTraceLogger = null;
				// check the execute flag
				if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
				{
					executeTraceLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
					if(executeTraceLogger!=null)
					{
						executeTraceLogger.log(env, 2, "XTSProcessor - execute", null, null);
					}
				}						
				
				
				env.setMorphletName(morphlet);
				
				IXTSLogger morphletTraceLogger = null;
				if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
				{
					morphletTraceLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
					if(morphletTraceLogger!=null)
					{
						morphletTraceLogger.log(env, 8, "execute morphlet name: " + morphlet, null, null);
						morphletTraceLogger.log(env, 8, "input document: " + rootDoc.asXML(), null, null);
					}
				}				
										
				//execute the request morphlet
				XTSProcessor.getInstance(getCallerID()).execute(morphlet, rootDoc, env);
				
				if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
					if(morphletTraceLogger!=null)
					{
						morphletTraceLogger.log(env, 8, "return document: " + rootDoc.asXML(), null, null);
					}								        
				
						
				if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
					if(executeTraceLogger!=null)
					{
						executeTraceLogger.log(env, 3, "XTSProcessor - execute", null, null);
					}
				
				
				Element outputElement = rootDoc.getRootElement().element("output");
				
				//send output	
				sendOutput(env, outputElement);
				
			} catch (XTSException e) {
				
				//if any error morphlet is specified, bind error information into 
				//the xts:http document and execute the error morphlet
				//retrieve the error morphlet name from the request morphlet's parameter field, 
				//once failed, fall off to the original method

				XTSException ex = e;
				boolean handledByErrorMorphlet = false;			

				String errorMorphlet = null;
				if(processingElement != null)
				{
			        List paramList = processingElement.elements("param");

			        for(int i = 0; i < paramList.size(); ++i) {
			            Element paramEle = (Element) paramList.get(i);

			            String att = paramEle.attributeValue("name");            

		                if(null == att) {
		                    continue;
		                }

			            if(att.equals("errorMorphlet")) {
			                errorMorphlet = paramEle.getTextTrim();
			                break;
			            }
			        }
				}	
				
				
				IXTSLogger errorTraceLogger = null;
				// check the error flag
				if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
				{
					errorTraceLogger = XTSTraceLoggerManager.getInstance().getLogger(4, 0);
					if(errorTraceLogger!=null)
					{	
						errorTraceLogger.log(env, 8, "error morphlet name: " + errorMorphlet, null, null);
					}
				}					
				
			    
				if(errorMorphlet != null && errorMorphlet.length() > 0)
				{
					try
					{
						Element errorEle = UXTSExceptionUtils.generateErrorXML(e, env.getLocale());
						rootDoc.getRootElement().add(errorEle);
						
						Element outputElement = rootDoc.getRootElement().element("output");
						
						if (outputElement != null)
						{
						    // clear any output produced by the failed morphlet
	                        List outputContentList = outputElement.elements();
	                        Element outputContent = null;
	                        int outputContentListSize = outputContentList.size();
	                        for(int i = 0; i < outputContentListSize; ++i) 
	                        {
	                            outputContent = (Element)outputContentList.get(i);
	                            outputContent.detach();	
	                        }						
						    
						}
						
						
						//execute error morphlet here
						env.setMorphletName(errorMorphlet);

						if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
							if(errorTraceLogger!=null)
							{
								errorTraceLogger.log(env, 8, "input document: " + rootDoc.asXML(), null, null);							
							}
						XTSProcessor.getInstance(getCallerID()).execute(errorMorphlet, rootDoc, env);
						
						if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
							if(errorTraceLogger!=null)
							{
								errorTraceLogger.log(env, 8, "return document: " + rootDoc.asXML(), null, null);
							}
						outputElement = rootDoc.getRootElement().element("output");
						sendOutput(env, outputElement);								

						handledByErrorMorphlet = true;
						
					} catch (XTSException errorMorphletEx)
					{
						ex = errorMorphletEx;
					}
				}
				

				
				if(!handledByErrorMorphlet)
				{
					sendHttpError(env, ex);
				}
			
			}

			
			if(XTSTraceLoggerManager.getInstance().isEnabled[4][0])
				if(requestTraceLogger!=null)
				{
					requestTraceLogger.log(env, 5, "XTSParameterizedHttpRequest", null, null);
				}				
			
			
		} finally {
			env.cleanup();
		}
	}

    /**
     * createEnvElement<br>
     * <code>
     * private Element createEnvElement();
     * </code>
     * <br>This method creates the env element and populates it with 
     * param elements for each name/value pair passed in the parameterized
     * http request.
     *
     * @return the env element for the request
     */
    private Element createEnvElement()
    {
        Element envElement =  DocumentHelper.createElement("env");
        
        // add parameter elements 
		for(Enumeration keys = httpServletRequest().getParameterNames(); keys.hasMoreElements(); ) 
		{
			String name = (String)keys.nextElement();
			String[] values = httpServletRequest().getParameterValues(name);
			for (int i = 0; i < values.length; i++)
			{
			    envElement.add(XTSRequestUtil.createParamElement(name, values[i]));
			}
		}

        return envElement;
    }
    
    /**
     * getRequestMode<br>
     * <code>
     * private int getRequestMode();
     * </code>
     * <br>This method determine the required XTS Mode for the request.
     * It uses the <code>mode</code> parameter if present, and any cookies
     * named <code>XTS_DEBUG</code>. The test (1), debug (2) and restart (4)
     * flags are cumulative; without any of them the mode is 0.
     * 
     * @return the mode for this request
     */
    private int getRequestMode()
    {
    	int xtsMode = 0;
    	String mode = httpServletRequest().getParameter("mode");
    	if(mode != null)
    	{
    		StringTokenizer tokenizer = new StringTokenizer(mode,",");
    		while(tokenizer.hasMoreTokens())
    		{
    			String token = tokenizer.nextToken();
                if(token.equalsIgnoreCase("test")) {
                    xtsMode |= 1;
                } else if(token.equalsIgnoreCase("debug")) {
                    xtsMode |= 2;
                }
                else if(token.equalsIgnoreCase("restart")) {
                    xtsMode |= 4;
                }
    		}
    	}
		Cookie[] cookies=httpServletRequest().getCookies();
		if(cookies != null)
		{
			for(int i=0;i<cookies.length;i++) {
				if((cookies[i].getName().equals("XTS_DEBUG"))
					&&(cookies[i].getValue().equals("true")))
				{
                    xtsMode |= 2;
				}
			}
		}
		return xtsMode;
    }
    /**
     * sendHttpError<br>
     * <code>
     * private void sendHttpError(XTSEnvironment env, XTSException xtsException);
     * </code>
     * <br>This method sends an XTSException to the requestor. 
     * It accepts the XTS environment and the exception that occurred,
     * formats the error details as plain text and sends them to the requestor.
     *  
     * @param env the XTS environment for this request
     * @param xtsException the exception that occurred
     */
    private void sendHttpError(XTSEnvironment env, XTSException xtsException) throws XTSHttpServletRequestException {
    
    	Element errorElement = UXTSExceptionUtils.generateErrorXML(xtsException, env.getLocale());
    	String errorString = sendHttpError(env, errorElement);
        // if sendHttpError() didn't return a string, use the exception's getMessage()
        if((errorString == null)||(errorString.equalsIgnoreCase("null"))) {
        	errorString = xtsException.getMessage();
        }
        // write a plain text response
        try 
        {
			httpServletResponse().setContentType("text/plain; charset=utf-8");
			
			ServletOutputStream sos = httpServletResponse().getOutputStream();
			sos.write(errorString.getBytes("UTF-8"));
			sos.flush();
			sos.close();
			
        }
        catch (IOException e) 
        {
            throw new XTSHttpServletRequestException("http.errormsgfailed", e);
        }
    }
    
    /**
     * sendHttpError<br>
     * <code>
     * private String sendHttpError(XTSEnvironment env, Element errorElement);
     * </code>
     * <br>This method receive the exception detail information as an XML element
     * and parse it into string which presents the detailed error information after 
     * being written into the output.
     * 
     * @param env the XTS environment for this request
     * @param errorElement the element containing error details
     * @return the error text
     */
    private String sendHttpError(XTSEnvironment env, Element errorElement)
						throws XTSHttpServletRequestException
    {
    	StringBuffer errorString = new StringBuffer();
    	
		Element faultCodeEle = errorElement.element("faultcode");
		if(faultCodeEle != null)
		{
			errorString.append(faultCodeEle.getTextTrim());
		}
		
		errorString.append(System.getProperty("line.separator"));

		Element faultStringEle = errorElement.element("faultstring");
		if(faultStringEle != null)
		{
			errorString.append(faultStringEle.getTextTrim());
		}
		
		errorString.append(System.getProperty("line.separator"));

		Element detailEle = errorElement.element("detail");
		if(detailEle != null)
		{
			List exList = detailEle.elements("exception");
	        for(int i = 0; i < exList.size(); ++i) 
	        {
	            Element exEle = (Element) exList.get(i);

	            Element exCodeEle = exEle.element("exceptionCode");
	    		if(exCodeEle != null)
	    		{
	    			errorString.append(" ");
	    			errorString.append(exCodeEle.getTextTrim());
	    		}
	    		
	    		Element exMsgEle = exEle.element("exceptionMsg");
	    		if(exMsgEle != null)
	    		{
	    			String msg = exMsgEle.getTextTrim();
	    			if((msg != null) &&
	    				(msg.length() != 0) && 
	    				(!msg.equalsIgnoreCase("null")))
	                {
	    				errorString.append(" : ");
	    				errorString.append(msg);
	                }
	    		}
	    		
	    		Element exDetailEle = exEle.element("exceptionDetail");
	    		if(exDetailEle != null)
	    		{
	    			List errorElementList = exDetailEle.elements("error");
	    			if(errorElementList.size()>0){
	    				for(int j=0;j<errorElementList.size();j++) {
	    					errorString.append(sendHttpError(env,(Element)errorElementList.get(j)));
	    				}
	    			} else {
	    				String exceptionDetail = exDetailEle.getText();
	    				if((exceptionDetail.length() != 0) && 
	    					(!exceptionDetail.equalsIgnoreCase("null"))) 
	    				{
	    					errorString.append(" : ");
	    					errorString.append(exceptionDetail);
	    				}
	    			}
	    		}
	    		errorString.append(System.getProperty("line.separator"));
	        }
		}    	
    	return errorString.toString();
    }

}
