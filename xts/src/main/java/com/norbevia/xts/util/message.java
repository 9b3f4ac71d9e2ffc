package com.norbevia.xts.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class message {
	
	private static final int SMALL_BUFFER_SIZE = 1024;
	private static final int BUFFER_SIZE = 4096;
	private static final int BIG_BUFFER_SIZE = 65536;

	/**
	 * Skips blank lines; the result is trimmed, or null when EOF is reached first.
	 */
	public static String getFirstNonWhiteSpaceLine(InputStream is) throws IOException {
		byte[] buf = readLine(is);
		if (buf == null) return null;
		String line = new String(buf, "UTF-8");
		line = line.trim();
		while(line.length() == 0) {
			buf = readLine(is);
			if (buf == null) return null;
			line = new String(buf, "UTF-8");
			line = line.trim();
		}
		return line;
	}
	
	/**
	 * reads bytes from input stream until EOF or EOL.
	 * @param is InputStream.
	 * @return byte array containing the output from stream.
	 * if stream return -1 and byte array has no elements null is returned.
	 * @throws IOException
	 */
	public static byte[] readLine(InputStream is) 
		throws IOException {
		// The returned bytes keep the trailing LF (10). A last line without LF is still returned;
		// null only when nothing was read before EOF.
		ByteArrayOutputStream out = new ByteArrayOutputStream(SMALL_BUFFER_SIZE);
		int aByte = is.read();
		while (aByte != -1) {
			out.write(aByte);
			if (aByte == 10) break;
			aByte = is.read();
		}
		byte[] buf = out.toByteArray();
		if ((aByte == -1) && (buf.length == 0)) {
			return null;
		}
		return buf;
	}

}
