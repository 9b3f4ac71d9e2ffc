/*
 * Declares what a resource reader supplies: named input streams from the class loader, from
 * templates or in general, and the template tree's root DirEnt.
 */
package com.norbevia.xts.resource;

import com.norbevia.xts.XTSException;

import java.io.InputStream;

public interface IXTSResourceReader
{

    InputStream getResourceFromClassLoader(String resourceName) throws XTSException;
    
    InputStream getResourceFromTemplates(String resourceName) throws XTSException;

    InputStream getResource(String resourceName) throws XTSException;

    DirEnt getTemplateRoot() throws XTSException;
}
