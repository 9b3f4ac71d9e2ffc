/*
 * Carries a SOAP fault as an exception. It passes the fault and header readers, SOAP version and
 * envelope flag to XTSSoapFaultException and exposes the three envelope-copy accessors as public
 * by delegating to it.
 */
package com.norbevia.xts.interpreter.instructions.request;

import java.io.Reader;
import java.util.Locale;

import org.dom4j.Element;

public final class XTSBusException extends XTSSoapFaultException
{
	/**
	 * Instantiate a new bus exception from a SOAP fault
	 */
	public XTSBusException(String key, Reader faultReader, Reader hdrReader, int soapVer, boolean includeEnvelope)
	{
		super(key, faultReader, hdrReader, soapVer, includeEnvelope);
	}
	
	public Element getSoapEnvElementCopy(Locale locale, int soapVer)
	{
		return super.getSoapEnvElementCopy(locale, soapVer);
	}
	
	public StringBuffer getSoapEnvStringBufferCopy()
	{
		return super.getSoapEnvStringBufferCopy();
	}
	
	public Reader getSoapEnvReaderCopy()
	{
		return super.getSoapEnvReaderCopy();
	}
}
