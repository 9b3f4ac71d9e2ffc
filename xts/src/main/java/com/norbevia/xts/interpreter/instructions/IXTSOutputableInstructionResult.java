/*
 * Instruction result that can also describe its output: an attachment stream, status and protocol
 * headers, and a default MIME type, each with a supported query.
 */
package com.norbevia.xts.interpreter.instructions;

import java.io.InputStream;

import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;

public interface IXTSOutputableInstructionResult extends IXTSInstructionResult
{
	/**
	 * Each option is a distinct bit, so getSupportedOptionsBitMap can OR them together; for
	 * example, OPTION_XML | OPTION_PART is 0x05.
	 */
	public int OPTION_XML			  = 0x01;
	public int OPTION_CONTENT		  = 0x02;
	public int OPTION_PART			  = 0x04;
    public int OPTION_XML_MULTIPART   = 0x08;
    public int OPTION_MULTIPART       = 0x10;

	public boolean attachmentsSupported();
	public int getSupportedOptionsBitMap();
	public boolean statusHeaderSupported();
	public boolean protocolHeaderSupported();	
	
	public InputStream getAttachmentInputStream() throws XTSInstructionException;
	public InternetHeaders getStatusHeaders() throws XTSInstructionException;
	public InternetHeaders  getProtocolHeaders() throws XTSInstructionException;
	public ContentType getDefaultMimeType() throws XTSInstructionException;
}
