package com.norbevia.xts.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/** An utility InputStream that makes ameding MIME messages easier.
 */
public final class MultipartMimeInputStream extends InputStream 
{
	public static final String MIME_BOUNDARY_PREAMBLE = "--";
	public static final String MIME_BOUNDARY_POSTAMBLE = "--";
	
	InputStream m_isExternal = null;
	InputStream m_isInternal = null;
	
	String m_sOldBoundaryStart = null;
	String m_sOldBoundaryEnd = null;
	
	byte[] m_newBoundaryStartCRLF = null;
	byte[] m_newBoundaryEndCRLF = null;
	
	int m_nextByte = 0;
	
	boolean m_bIncludeBoundaryEnd = false;	
	boolean m_bReturnFirstPartOnly = true;
	
	boolean m_closeOnClose = true;
	
	boolean m_bEndAfterInternal = false;
	
	/** Creates a new MIME Input Stream.
	 * @param in InputStream to use as a base MIME message.
	 * @param oldBoundaryString Boundary string of original MIME message.
	 * @param closeOnClose true if the base stream is closed when this stream is closed.
	 */
	public MultipartMimeInputStream(
		InputStream in,
		String oldBoundaryString,
		boolean closeOnClose) throws UnsupportedEncodingException, IOException {

		super();
		m_isExternal = in;
		m_closeOnClose = closeOnClose;
		m_sOldBoundaryStart = MIME_BOUNDARY_PREAMBLE + oldBoundaryString;
		m_sOldBoundaryEnd = m_sOldBoundaryStart + MIME_BOUNDARY_POSTAMBLE;
		// Until setBoundaryString is called, boundaries are written back with the original
		// boundary string.
		m_newBoundaryStartCRLF = (m_sOldBoundaryStart + "\r\n").getBytes("UTF-8");
		m_newBoundaryEndCRLF = (m_sOldBoundaryEnd + "\r\n").getBytes("UTF-8");
		// One byte of lookahead is read here so read() can see a CR LF pair. This means the
		// constructor blocks until the first byte arrives.
		m_nextByte = m_isExternal.read();

	}
	
	/** Returns true if stream will stop when reached closing boundary string.
	 * If false the stream will continue with next boundary string as if it was
	 * current boundary string removed from the stream.
	 * @return boolean true/false, default true.
	 */
	public boolean getReturnFirstPartOnly() {
		return m_bReturnFirstPartOnly;
	}
	
	/** Sets boundary behaviour.
	 * @param bReturnFirstPartOnly if false it will try to read next boundary string. If true
	 * it will stop at first boundary string.
	 */
	public void setReturnFirstPartOnly(boolean bReturnFirstPartOnly) {
		m_bReturnFirstPartOnly = bReturnFirstPartOnly;
	}
	
	/**
	 * @param newBoundaryString boundary string to be used when new boundary instance is reached.
	 */	
	public void setBoundaryString(String newBoundaryString)
		throws UnsupportedEncodingException {
		m_newBoundaryStartCRLF = (MIME_BOUNDARY_PREAMBLE + newBoundaryString + "\r\n").getBytes("UTF-8");
		m_newBoundaryEndCRLF = (MIME_BOUNDARY_PREAMBLE + newBoundaryString + MIME_BOUNDARY_POSTAMBLE + "\r\n").getBytes("UTF-8");
	}
	
	public void setIncludeBoundaryEnd(boolean bInclude) {
		m_bIncludeBoundaryEnd = bInclude;
	}
	
	public boolean getIncludeBoundaryEnd() {
		return m_bIncludeBoundaryEnd;
	}
	
	public int available() throws IOException {
		return m_isExternal.available();
	}

	public void close() throws IOException {

		if (m_closeOnClose && m_isExternal != null)
			m_isExternal.close();
		if (m_isInternal != null)
			m_isInternal.close();

		m_isExternal = null;
		m_isInternal = null;

		m_sOldBoundaryStart = null;
		m_sOldBoundaryEnd = null;
		m_newBoundaryStartCRLF = null;
		m_newBoundaryEndCRLF = null;

		m_closeOnClose = true;
	}

	/**
	 * Marking is ignored, and reset and skip always throw.
	 */
	public synchronized void mark(int readlimit) {
	}

	public boolean markSupported() {
		return false;
	}
	
	

	public int read() throws IOException {
		int currentByte = m_nextByte;
		
		if (currentByte == -1) { 
			return -1;
		}
		
		if (m_isInternal == null) {
			m_nextByte = m_isExternal.read();
		} else {
			m_nextByte = m_isInternal.read();
			if (m_nextByte == -1) {
				m_isInternal.close();
				m_isInternal = null;
				m_nextByte = m_bEndAfterInternal ? -1 : m_isExternal.read();
			}
		}
			
		// Boundaries are recognised only on a line that follows CR LF, so the stream's first line
		// is never checked.
		if (!m_bEndAfterInternal && m_nextByte != -1 && currentByte == '\r' && m_nextByte == '\n') {
			
			// boundary tag starts here.
            ByteArrayIOStream out = new ByteArrayIOStream(128);
			
			// The candidate line is read straight from the base stream, up to and including its
			// '\n'.
			int aByte = m_isExternal.read();
			while (aByte != -1 && aByte != '\n'){
				out.write(aByte);
				aByte = m_isExternal.read();
			}
			
			if (aByte != -1) out.write(aByte);
			
			// Trimming removes the line break so the line can be compared with the bare boundary
			// text.
			String line = out.toString("UTF-8").trim();
			
			if (line.equals(m_sOldBoundaryStart)) {
				if (m_bReturnFirstPartOnly) {
					if (m_bIncludeBoundaryEnd) {
						// The CR LF already pending is still returned, so the output ends with
						// "\r\n--new--\r\n".
						m_isInternal = new ByteArrayInputStream(m_newBoundaryEndCRLF);
						m_bEndAfterInternal = true;
					} else {
						// Ending here also drops the pending CR LF, so the part ends without its
						// last line break.
						currentByte = -1;
						m_nextByte = -1;
					}
				} else {
					// The start boundary is swapped for the new one and reading continues into the
					// next part.
					m_isInternal = new ByteArrayInputStream(m_newBoundaryStartCRLF);
				}
				
			} else if (line.equals(m_sOldBoundaryEnd)) {
				if (m_bIncludeBoundaryEnd) {
					m_isInternal = new ByteArrayInputStream(m_newBoundaryEndCRLF);
				} else {
					currentByte = -1;
					m_nextByte = -1;
				}
				
			} else {
			
				// A line that is not a boundary is replayed unchanged through the internal stream.
				m_isInternal = out.convert();
			}
			

		}
	
		return currentByte;
	}

	public synchronized void reset() throws IOException {
		throw new IOException();
	}

	public long skip(long n) throws IOException {
		throw new IOException();
	}	

	protected void finalize() throws Throwable {			
		this.close();
	}
	
}
