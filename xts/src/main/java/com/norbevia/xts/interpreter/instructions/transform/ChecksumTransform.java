package com.norbevia.xts.interpreter.instructions.transform;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.util.ByteArrayIOStream;

import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * This class is a transformer that takes the input reader and calculates a checksum on
 * its content.  The result.updateInputDocument() method is then called to add the checksum
 * to the input XML document.  If the appendTo parameter is supplied, the checksum element
 * is added to the node that matches that xpath.  Otherwise, the checksum element is added
 * to the root element.
 * The following parameters are supported:
 * appendTo - an xpath that identifies the node to insert the checksum into.  
 * id - an identifier to write as an attribute to the checksum element.
*/


public class ChecksumTransform extends AXTSInstruction implements IXTSTransformInstruction
{
	private static final String PARAM_APPENDTO = "appendTo";
	private static final String PARAM_ID = "id";
	
	//The instruction's name
	private String m_sIdentifier = null;	
	/**
	 * Not read by execute, which builds a fresh CRC32 on each call.
	 */
	private Checksum m_checksum = new CRC32();

		
	//================================================================
	//== I X % S I N S T R U C T I O N  
	//================================================================
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#getIdentifier()
	 */
	public String getIdentifier() 
	{
		return m_sIdentifier;
	}

	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#initialize(com.norbevia.xts.XTSEnvironment, java.lang.String, java.util.Map, java.util.Map)
	 */
	public void initialize(
		XTSEnvironment env,
		String identifier,
		Map instAtts,
		Map instParams)
		throws XTSInstructionException 
	{
		//keep the friendly name of the instruction
		m_sIdentifier = identifier;
	}
	
	
	public void terminate()
	{
		//Remove any resources
		m_sIdentifier = null;
	}
	
	
	/**
	 * Depends only on the identifier, so initializing with a null identifier leaves this false.
	 */
	public boolean isInitialized()
	{
		return m_sIdentifier != null;
	}
	
	
	/**
	 * @see com.norbevia.xts.interpreter.instructions.IXTSInstruction#execute(com.norbevia.xts.XTSEnvironment, java.util.Map, java.util.Map, java.io.Reader)
	 */
	public IXTSInstructionResult execute(XTSEnvironment env, Map instAtts, Map instParams, Reader body)
		throws XTSInstructionException	
	{
		Reader ret = null;
		String appendTo = UXTSInstructionUtils.getParameter(PARAM_APPENDTO, instParams);
		String id = UXTSInstructionUtils.getParameter(PARAM_ID, instParams);
		String checksumValue = null;
		try 
		{
			ByteArrayIOStream bio = new ByteArrayIOStream();
			// The body's characters are encoded as UTF-8, so the checksum covers UTF-8 bytes
			// rather than chars. Decoding with the same charset below hands the body on unchanged.
			Writer writer = new BufferedWriter(new OutputStreamWriter(bio, "UTF-8"));
			char buf[] = new char[4096];
			// Copies until end of stream. An empty body yields zero bytes and a checksum of "0".
			int charsRead = body.read(buf, 0, 4096);
			while (charsRead != -1)	{
				writer.write(buf, 0, charsRead);
				charsRead = body.read(buf, 0, 4096);
			}
			// Must flush before reading the buffer, or characters still held by the writer and
			// encoder would be missing from the checksum and the output.
			writer.flush();
			// convert() needs the stream still in output mode, so it comes before getBuf().
			ret = new InputStreamReader(bio.convert(), "UTF-8");
			// A fresh CRC32 per call keeps one run's bytes out of the next run's value.
			Checksum checksum = new CRC32();
			// Bounded by the written size, not by the length of the backing array.
			checksum.update(bio.getBuf(), 0, bio.getBufSize());
			// CRC32 gives an unsigned 32-bit value in a long, so the text is a decimal from 0 to
			// 4294967295 and never negative.
			checksumValue = java.lang.Long.toString(checksum.getValue());
		} 
		catch (Exception e) 
		{
			// Any failure, I/O or encoding, ends the call with this exception and no result.
			String[] args = { getClass().getName() };
			throw new XTSInstructionException("instruction.writetooutputstreamfailed", args, e);
		}
		
		return new ChecksumTransformResult(this, ret, appendTo, id, checksumValue);
	}

}
