package com.norbevia.xts.output;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.IXTSOutputableInstructionResult;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.util.ReaderInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *  Encapsulates the data that is to be included in an XTS response. Data can be
 *  provided by an IXTSOutputableInstructionResult object or the result of another
 *  response, which is provided as an InputStream.
 *
 *  
 */
public final class XTSOutputObject 
{
	private static final int CONVERSION_BUFFER_SIZE = 4096;

	private InputStream m_in = null;
    private boolean m_bInMemory = false;
	/**
	 * Stays -1 until setStreamSize is called; this class never computes it.
	 */
	private int m_iStreamStize = -1;
	private IXTSOutputableInstructionResult m_instResultObj = null;
	private ArrayList m_childResultList = new ArrayList();

	/**
	 * Constructs an XTSOutputObject object using the specified InputStream to
	 * read its content from.
	 * 
	 * @param in An InputStream containing the content for this XTSOutputObject
	 * object.
	 *  
	 */
	public XTSOutputObject(InputStream in)
	{
		m_in = in;
	}

	/**
	 * Constructs an XTSOutputObject object using the specified IXTSOUtputableInstructionResult
	 * object to retrieve its content from.
	 * 
	 * @param instResultObj An IXTSOutputableInstructionResult
	 * object to associate with this XTSOutputObject object.
	 *  
	 */
	public XTSOutputObject(IXTSOutputableInstructionResult instResultObj)
	{
		m_instResultObj = instResultObj;
	}

	/**
	 * Constructs an XTSOutputObject object using the specified IXTSOUtputableInstructionResult
	 * object to retrieve its content from. Additionally, the specified List contain zero or more
	 * IXTSInstructionResult objects which have been used to construct this XTSOutputObject
	 * object and must be released when this object is released.
	 * 
	 * @param instResultObj An IXTSOutputableInstructionResult
	 * object to associate with this XTSOutputObject object.
	 * @param childResultList A List containing the IXTSInstructionResult objects
	 * which are used to construct the instructionResult object specified.
	 *  
	 */
	public XTSOutputObject(IXTSOutputableInstructionResult instResultObj, List childResultList)
	{
		m_instResultObj = instResultObj;
		// This object takes over the children: entries are copied and the caller's list is
		// cleared, so only this object releases them. A null list throws NullPointerException.
		m_childResultList.addAll(childResultList);
		childResultList.clear();
	}

	public boolean isInMemory(){return m_bInMemory;};
    public void setInMemory(boolean inMemory){ m_bInMemory=inMemory;};

	public int getStreamSize(){return m_iStreamStize;};
	public void setStreamSize(int streamSize){m_iStreamStize=streamSize;};

	/**
	 * Returns the content of this XTSOutputObject object as an InputStream.
	 * 
	 * @throws XTSException if a problem occurs during data conversion.
	 * @return an InputStream representing the content of this XTSOutputObject object.
	 *  
	 */
	public InputStream getInputStream() throws XTSException
	{
		if (m_instResultObj != null)
		{
			// Sources are tried in order: the result's input stream, then its attachment stream
			// when attachments are supported, then its reader encoded as UTF-8 bytes.
			InputStream in = m_instResultObj.getResult().getInputStream();

			if (in == null && m_instResultObj.attachmentsSupported())
			{
				in = m_instResultObj.getAttachmentInputStream();
			}

			if (in == null)
			{
				try
				{
					Reader reader = m_instResultObj.getResult().getReader();
					in = new ReaderInputStream(reader, "UTF-8");
				}
				catch (IOException e)
				{
					throw new XTSException("output.failedtoconvertreadertoinputstream", e);
				}
			}
			return in;
		}

		// With the stream constructor, the same stream is returned on every call.
		return m_in;
	}

	/**
	 * Releases any resources which have been used by this XTSOutputObject object.
	 * 
	 */
	public void release() {
		// Every failure is caught and only traced. A failure ends the loop, so any children not
		// yet reached are not released. With neither a result nor a stream the close throws
		// NullPointerException, which is traced the same way.
		try{
			if(m_instResultObj!=null){
				m_instResultObj.release();
			}
			else{
				m_in.close();
			}			
			if(m_childResultList != null){
				for(int i=0; i<m_childResultList.size(); i++){
					IXTSInstructionResult childResult = (IXTSInstructionResult)m_childResultList.get(i);
					childResult.release();
				}
			}		
		}		
		catch(Exception e){			
			if (XTSTraceLoggerManager.getInstance().isEnabled[3][0])
			{
				StringBuffer msg = new StringBuffer();
				msg.append("Failed to release output object: ").append(e.getMessage()).append("\n");

				IXTSLogger logger = XTSTraceLoggerManager.getInstance().getLogger(3, 0);
				if (logger != null)
				{
					logger.log(null,8,msg.toString(),null,null);
				}
			}
		}
	}
}
