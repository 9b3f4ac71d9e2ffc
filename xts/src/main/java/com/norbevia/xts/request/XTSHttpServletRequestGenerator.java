package com.norbevia.xts.request;

import com.norbevia.xts.properties.PropertiesManager;
import com.norbevia.xts.util.XTSObjectCache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The generator that dynamically loads and returns an
 * <code>IXTSHttpServletRequest</code> object. A cache is used to store
 * implementation class objects for fast lookup. The loading of
 * implementation classes is threadsafe.
 */
public class XTSHttpServletRequestGenerator {
    /**
     * The handler type is appended to this prefix to form both the property name and the cache
     * key.
     */
    private static final String PROPERTY_PREFIX = "httpservletrequest.class.";

    /**
     * Holds Class objects keyed by property name, not class name. Once cached, a later change to
     * the property's value is not seen by createHandler.
     */
    private static XTSObjectCache m_oObjCache = new XTSObjectCache();
    /**
     * Guards only the load-and-add step; cache reads happen outside it.
     */
    private static Object m_oMutexObj = new Object();

    /**
     * Check if request handler is defined
     * 
     * @param handler
     *            Type of request e.g. <code>models</code>.
     * 
     * @return Return true or false
     */
    public static boolean isHandlerDefined(String handler) {
        // derived property name from type
        String prop = PROPERTY_PREFIX + handler;
        // get the class name of implementation class
        String handlerClassName = PropertiesManager.getInstance().getProperty(prop);

        // the handler is defined only if it is mapped
        if (handlerClassName == null) {
            // Only the mapping is checked; a mapped class that cannot be loaded still counts as
            // defined.
            return false;
        } else
            return true;
    }

    /**
     * Create a request to be handled. Request doesn't need to implement server
     * side code. it should be responsible for getting request in and sending
     * request out.
     * 
     * @param handler
     *            Type of request e.g. <code>models</code>.
     * @param request
     *            The servlet request.
     * @param response
     *            The servlet response.
     * @param xts_req_identifier
     *            the xts_req_identifier for the incoming HTTP Request Header
     * 
     * @return Return an implementation of <code>IXTSHttpServletRequest</code>
     *         interface.
     * 
     * @throws XTSHttpServletRequestException
     *             if error occurs while attempting to load class for the
     *             handler.
     */
    public static IXTSHttpServletRequest createHandler(String handler, HttpServletRequest request,
            HttpServletResponse response, String xts_req_identifier) throws XTSHttpServletRequestException {

        // derived property name from type
        String prop = PROPERTY_PREFIX + handler;
        // get the class name of implementation class
        String handlerrClassName = PropertiesManager.getInstance().getProperty(prop);

        // throws a HttpServletRequest exception if it isn't mapped
        if (null == handlerrClassName) {
            // Unmapped types fail here, before any cache access.
            throw new XTSHttpServletRequestException("request.unknownimplementation", new String[] { handler });
        }

        Class requestHandlerClass = null;
        // The XTSObjectCache calls here declare InterruptedException, which is why it is caught
        // around the cache lookup.
        try {
            // try to find the class instance in the cache
            requestHandlerClass = (Class) m_oObjCache.getObject(
                    prop);
            // instance need to be created if it isn't in cache
            if (null == requestHandlerClass) {
                // an object lock for issuing short sequential instances.
                synchronized (m_oMutexObj) {
                    // double check if instance is there because other threads
                    // may have already updated the cache after we found that
                    // the instance is not in the cache earlier.
                    requestHandlerClass = (Class) m_oObjCache.getObject(prop);
                    // load the class for the first time
                    if (null == requestHandlerClass) {
                        try {
                            // A ClassNotFoundException leaves nothing in the cache, so every later
                            // call retries the load.
                            requestHandlerClass = Class.forName(handlerrClassName);
                            // cache the loaded class under its property name
                            m_oObjCache.addObject(
                                prop, requestHandlerClass);
                        } catch (ClassNotFoundException e) {
                            throw new XTSHttpServletRequestException("request.classloaderror",
                                    new String[] { handlerrClassName }, e);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new XTSHttpServletRequestException("request.lockgeneratorcachefailed", e);
        }
        IXTSHttpServletRequest requestHandler = null;

        // Only the Class is cached; every call builds a new instance, which needs an accessible
        // no-argument constructor.
        try {
            // create an instance of IXTSHttpServletRequest
            requestHandler = (IXTSHttpServletRequest) requestHandlerClass.newInstance();
        } catch (IllegalAccessException e) {
            throw new XTSHttpServletRequestException("request.illegalaccesserror",
                    new String[] { handlerrClassName }, e);
        } catch (InstantiationException e) {
            throw new XTSHttpServletRequestException("request.instantiationerror",
                    new String[] { handlerrClassName }, e);
        }
        // initialize the object
        requestHandler.initialize(request, response, xts_req_identifier);
        return requestHandler;
    }
}
