/*
 * Wraps a stream and throws StreamSizeException once the total bytes returned exceeds maxsize; a
 * limit of zero or less is refused at construction.
 */
package com.norbevia.xts.util;

import java.io.IOException;
import java.io.InputStream;

public class SizeLimitedInputStream extends InputStream
{

	private long maxsize = 0;
	private long bytesread = 0;
	
	
	private InputStream in = null;
	
	public SizeLimitedInputStream(InputStream in, long maxsize) throws IOException 
	{
		
		this.in = in;
		
		if(maxsize > 0)
		{
			this.maxsize = maxsize; 
		}
		else
		{
			throw new StreamSizeException();
		}
	}
	
	public int read(	byte[] b, int off, int len	) throws IOException
	{
		
		int nbytes = in.read(b, off, len);
		
		if(nbytes > 0)
		{
			bytesread = bytesread + nbytes; 
			
			// The check runs after bytes are already in b. Example: maxsize 10, reads of 8 then 4
			// reach 12 and throw.
			if( bytesread > maxsize)
			{
				throw new StreamSizeException();
			}
		}
		
		return nbytes;
		
	}
	
	public int read() throws IOException 
	{
		
		int c = in.read();
		
		if(c != -1)
		{
			bytesread++;
			
			if( bytesread > maxsize)
			{
				throw new StreamSizeException();
			}
		}
		
		return c;
	}
	
	public void close() throws IOException
	{
		in.close();
	}
	
	
	
}
