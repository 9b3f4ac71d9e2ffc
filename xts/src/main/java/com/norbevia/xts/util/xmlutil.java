package com.norbevia.xts.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

public class xmlutil
{
    private static final int BUFFER_SIZE = 4096;
    public static final String m_defaultXMLHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    public static final String m_defaultXMLHeaderStart = "<?xml version=\"1.0\" encoding=\"";
    public static final String m_defaultXMLHeaderEnd = "\"?>\n";
    private static byte[] m_defaultXMLHeaderStartBytes = null;
    private static byte[] m_defaultXMLHeaderEndBytes = null;
    public static byte[] m_defaultXMLHeaderByte = null;
    /**
     * UTF-8 is a charset every Java platform must support, so the catch is not expected to run. If
     * it did, the start and end arrays would stay null and getXMLHeaderBytes would throw.
     */
    static
    {
        try
        {
            m_defaultXMLHeaderByte = m_defaultXMLHeader.getBytes("UTF-8");
            m_defaultXMLHeaderStartBytes = m_defaultXMLHeaderStart.getBytes("UTF-8");
            m_defaultXMLHeaderEndBytes = m_defaultXMLHeaderEnd.getBytes("UTF-8");
        }
        catch(java.io.IOException ioe)
        {
            ioe.printStackTrace(System.err);
        }
    }
    
    public static String getDefaultXMLHeader()
    {
        return m_defaultXMLHeader;
    }
    
    /**
     * Builds the same declaration as m_defaultXMLHeader with the given encoding name in it, all as
     * UTF-8 bytes. With "UTF-8" the parts are 30 + 5 + 4 = 39 bytes, byte for byte equal to
     * m_defaultXMLHeaderByte. A null encoding throws NullPointerException.
     */
    public static byte[] getXMLHeaderBytes(String encoding) throws java.io.UnsupportedEncodingException
    {
        byte[] encodingBytes = encoding.getBytes("UTF-8");
        byte[] headerBytes = new byte[m_defaultXMLHeaderStartBytes.length
                                      + encodingBytes.length + m_defaultXMLHeaderEndBytes.length];
        System.arraycopy(m_defaultXMLHeaderStartBytes,0,headerBytes,0,
                m_defaultXMLHeaderStartBytes.length);
        // The encoding name goes right after the start part, and the end part follows the name.
        System.arraycopy(encodingBytes,0,headerBytes,
                m_defaultXMLHeaderStartBytes.length,encodingBytes.length);
        System.arraycopy(m_defaultXMLHeaderEndBytes,0,headerBytes,
                m_defaultXMLHeaderStartBytes.length + encodingBytes.length,
                m_defaultXMLHeaderEndBytes.length);
        return headerBytes;
    }
    
    /**
     * Returns null for a null node. The compact format adds no indentation or newlines; the pretty
     * one does.
     */
    public static String getXML(org.dom4j.Node node, boolean suppressDeclaration,boolean pretty) throws java.io.IOException
    {
        if (node == null)
            return null;
        StringWriter sw = new StringWriter(BUFFER_SIZE);
        org.dom4j.io.XMLWriter writer = null;
        if (pretty)
            {
        org.dom4j.io.OutputFormat prettyformat = org.dom4j.io.OutputFormat.createPrettyPrint();
        prettyformat.setSuppressDeclaration(suppressDeclaration);  
        writer = new org.dom4j.io.XMLWriter(sw,prettyformat);
            }
        else
            {
                org.dom4j.io.OutputFormat compactformat = new org.dom4j.io.OutputFormat();
            compactformat.setSuppressDeclaration(suppressDeclaration);
            writer = new org.dom4j.io.XMLWriter(sw,compactformat);
            }
        writer.write(node);
        // close flushes the writer, so it must come before sw.toString() or the tail of the output
        // can be missing.
        writer.close();        
        return(sw.toString());
    }

    /**
     * The encoding goes into the format, where it sets both the declaration's encoding attribute
     * and the charset of the returned bytes.
     */
    public static byte[] getXML(org.dom4j.Node node, boolean suppressDeclaration,
	String encoding, boolean pretty) throws java.io.IOException
    {
	if (node == null)
		return null;
	ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);		
	org.dom4j.io.XMLWriter writer = null;
	if (pretty)
		{
		org.dom4j.io.OutputFormat prettyformat = org.dom4j.io.OutputFormat.createPrettyPrint();			
		prettyformat.setSuppressDeclaration(suppressDeclaration);			
		prettyformat.setEncoding(encoding);
		writer = new org.dom4j.io.XMLWriter(out,prettyformat); 
		}
	else
		{			
		org.dom4j.io.OutputFormat compactformat = new org.dom4j.io.OutputFormat();				
		compactformat.setSuppressDeclaration(suppressDeclaration);	
		compactformat.setEncoding(encoding);		
		writer = new org.dom4j.io.XMLWriter(out,compactformat);
		}
	writer.write(node);
	// Same as above: closing flushes into out, so it must come before toByteArray.
	writer.close();		
	return out.toByteArray();
    }

    static final char[] XML_PROLOG_START = new char[]{'<','?','x','m','l'};
    
    static final char[] XML_PARTIAL_DOCTYPE = new char[]{'C','T','Y','P','E'};
    
    /**
     * Strips a leading "<?xml ...?>" declaration. Input that does not start with exactly "<?xml"
     * comes back unchanged, with the chars already read handed back ahead of the rest. After the
     * declaration, whitespace, comments and processing instructions are kept: "<?xml
     * version=\"1.0\"?>\n<!-- c -->\n<root/>" comes back as "\n<!-- c -->\n<root/>". If a DOCTYPE
     * follows, everything up to and including the first '>' after it is dropped, so "<?xml
     * ...?><!DOCTYPE a><a/>" comes back as "<a/>".
     */
    public static Reader removeXMLProlog(Reader reader) throws IOException
    {
        char[] prologStart = new char[XML_PROLOG_START.length];
        // A read of fewer than five chars cannot match, so it takes the else branch with only the
        // chars actually read.
        int bytesRead = reader.read(prologStart);
        if( bytesRead == -1 )
        {
            return reader;
        }
        if( Arrays.equals(prologStart,XML_PROLOG_START) )
        {
            // skip up to the first '?' and the character after it
            char[] prologChar = new char[1];
            bytesRead = reader.read(prologChar);
            while( bytesRead != -1 )
            {
                if( prologChar[0] != '?' )
                {
                    bytesRead = reader.read(prologChar);
                    continue;
                }
                bytesRead = reader.read(prologChar);
                break;
            }
            // End of input inside the declaration: the reader is returned with nothing buffered.
            if( bytesRead == -1 )
            {
                return reader;
            }
        }
        else // prologStart is not xml prolog.
        {
            return new SequenceReader(new java.io.StringReader(new String(prologStart,0,bytesRead)),reader);
        }
        
        // determine whether the document is prefixed
        // with DOCTYPE declaration and/or comments
        
        StringBuffer copyBuffer = new StringBuffer("");
        
        char[] aChar = new char[1];
        char lastChar = ' ';
        char secondlastChar = ' ';
        
        bytesRead = reader.read(aChar);

        // Reaching end of input at any point of the scan returns the reader itself, without the
        // chars buffered so far.
        if (bytesRead == -1)
        {
            return (reader);
        }
        
        copyBuffer.append(aChar);
        
        boolean comment_inprogress = false;
        boolean pi_inprogress = false;
        boolean doctype_inprogress = false;
        
        boolean done = false; //Set to true when the first normal tag is reached.
        
        do
        {
            // readloop: [
            //check whether this is the start of DOCTYPE or comments
            
            switch (aChar[0])
            {
                case '<':
                    break;
                case '!':
                    if (lastChar == '<')
                    {
                        // possible start of a comment declaration an attribute declaration
                        // or a partial document type declaration
                        char[] doctypetest = new char[2];
                        bytesRead = reader.read(doctypetest);
                        if (bytesRead == -1)
                        {
                            //reach the end while we are looking for some tag, so just return the reader
                            return (reader);
                        }
                        copyBuffer.append(doctypetest);
                        if (bytesRead != 2)
                        {
                            break;
                        }
                        if (doctypetest[0] == 'D' && doctypetest[1] == 'O')
                        {
                            char[] doctypeStart = new char[XML_PARTIAL_DOCTYPE.length];
                            bytesRead = reader.read(doctypeStart);
                            if (bytesRead == -1)
                            {
                                //reach the end while we are looking for some tag, so just return the reader
                                return (reader);
                            }
                            if (Arrays.equals(doctypeStart, XML_PARTIAL_DOCTYPE))
                            {
                                doctype_inprogress = true;
                            }
                        }
                        else if (doctypetest[0] == '-' && doctypetest[1] == '-')
                        {
                            // start of comments
                            comment_inprogress = true;
                        }
                        
                        // The two peeked chars become the latest history. After "<!--", lastChar
                        // and secondlastChar are then both '-', which the '>' case checks to find
                        // "-->".
                        secondlastChar = aChar[0];
                        lastChar = doctypetest[0];
                        aChar[0] = doctypetest[1];
                    }
                    break;
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                    break;
                case '?':
                    if (lastChar == '<')
                    {
                        // start of processing instruction
                        pi_inprogress = true;
                    }
                    break;
                case '>':
                    if (doctype_inprogress)
                    {
                        // end of document type
                        return (reader);
                    }
                    if (comment_inprogress && lastChar == '-' && secondlastChar == '-')
                    {
                        // end of comment
                        comment_inprogress = false;
                        break;
                    }
                    if (pi_inprogress && lastChar == '?')
                    {
                        // end of processing instruction
                        pi_inprogress = false;
                    }
                    break;
                default:
                    // Any char other than '<', '!', '?', '>' or whitespace, outside a comment, PI
                    // or DOCTYPE, ends the scan. For "<root" that is the 'r', so the buffer then
                    // ends with "<r".
                    if (!(doctype_inprogress || comment_inprogress || pi_inprogress))
                    {
                        // first normal document tag, break from the read loop
                        done = true;
                    }
                    break;
            }
            
            if ( ! done )
            {
                secondlastChar = lastChar;
                lastChar = aChar[0];
                bytesRead = reader.read(aChar);
                if (bytesRead == -1)
                {
                    //reach the end while we are looking for some tag, so just return the reader
                    return (reader);
                }
                copyBuffer.append(aChar);
            }
            
        }
        while ( ! done ); // ] loop
        
        // The buffered chars, including the first tag's '<' and its first letter, were already
        // consumed from the reader, so they must be handed back ahead of the rest.
        return new SequenceReader(new StringReader (copyBuffer.toString()),reader);
        
    } //end removeXMLProlog
    
    /**
     * Removes a DOCTYPE, with any internal subset, from the prolog and keeps everything else. A
     * null reader is returned as null. Every exit hands back the buffered chars, so at end of
     * input nothing but a DOCTYPE is lost. An XML declaration stays in place; its "<?" only opens
     * a processing instruction.
     */
    public static Reader removeDOCTYPEInProlog(Reader reader) throws IOException
    {
    
        if (reader == null)
        {
            return reader;
        }
        
        StringBuffer copyBuffer = new StringBuffer("");
        
        char[] aChar = new char[1];
        char lastChar = ' ';
        char secondlastChar = ' ';
        
        int bytesRead = reader.read(aChar);
        if( bytesRead == -1 )
        {
            // didn't read anything at all - return original reader
            return reader;
        }

        copyBuffer.append(aChar);
    
        boolean comment_inprogress = false;
        boolean pi_inprogress = false;
    
        boolean done = false; //Set to true when we finish
    
        do
        {
            // readloop: [
            //check whether this is the start of DOCTYPE or comments
    
            switch (aChar[0])
            {
                case '<':
                    break;
                case '!':
                    if (lastChar == '<')
                    {
                        // we have a '<!' so we need to check whether a DOCTYPE or a comment starts here
                        char[] patternTest = new char[2];
                        // readMax stops short only at end of input, so a count below 2 means the
                        // input ended inside "<!".
                        bytesRead = readMax(patternTest,2,reader);
                        if( bytesRead != 2 )
                        {
                            if( bytesRead > 0 )
                                copyBuffer.append(patternTest,0,bytesRead);
                            return new SequenceReader(new StringReader(copyBuffer.toString()),reader);
                        }
                        copyBuffer.append(patternTest);
                        if( patternTest[0] == 'D' && patternTest[1] == 'O')
                        {
                            // we've got what could be a doctype in hand. lets test some more
                            char[] doctypeStart = new char[XML_PARTIAL_DOCTYPE.length];
                            bytesRead = readMax(doctypeStart,XML_PARTIAL_DOCTYPE.length,reader);
                            if( bytesRead != XML_PARTIAL_DOCTYPE.length )
                            {
                                if( bytesRead > 0 )
                                    copyBuffer.append(doctypeStart,0,bytesRead);
                                return new SequenceReader(new StringReader(copyBuffer.toString()),reader);
                            }
                            if( Arrays.equals(doctypeStart, XML_PARTIAL_DOCTYPE) )
                            {
                                // we have a complete doctype, remove its "<!DO" from the buffer
                                copyBuffer.delete(copyBuffer.length()-4,copyBuffer.length());
                                // read up to and including the closing bracket of the doctype,
                                // with a depth counter to deal with nested '<' '>'.
                                // The first '<' was consumed with the check for '<!' above.
                                int brackets = 1; // we've already seen one open bracket
                                char[] ch = new char[1];
                                do
                                {
                                    int n = reader.read(ch, 0, 1);
                                    if( -1 == n )
                                    {
                                        // the doctype runs off the end of the document
                                        break;
                                    }
                                    // Depth for "<!DOCTYPE a [<!ELEMENT a ANY>]>": 1, then '<'
                                    // gives 2, the inner '>' gives 1, and the final '>' gives 0.
                                    // The loop ends after the closing '>' of the whole
                                    // declaration.
                                    if( ch[0] == '<' )
                                        brackets++;
                                    else if( ch[0] == '>' )
                                        brackets -=1;
                                }
                                while( brackets != 0 );
                                // the removed chars must not count as a comment start, so reset them
                                lastChar = ' ';
                                secondlastChar = ' ';
                                break; // we consumed the doctype, so break here
                            }
                            else
                            {
                                // not a doctype: keep the chars read and stop looking
                                if ( bytesRead > 0 )
                                {
                                    copyBuffer.append(doctypeStart,0,bytesRead);
                                    // The text started with "<!DO" but is not a DOCTYPE, so the
                                    // scan stops and the chars read so far are handed back.
                                    done = true;
                                }
                            }
                        }
                        else if (patternTest[0] == '-' && patternTest[1] == '-')
                        {
                            // start of comments <!--
                            comment_inprogress = true;
                        }
    
                        secondlastChar = aChar[0];
                        lastChar = patternTest[0];
                        aChar[0] = patternTest[1];
                    }
                    break;
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                    break;
                case '?':
                    if (lastChar == '<')
                    {
                        // start of processing instruction
                        pi_inprogress = true;
                    }
                break;
                case '>':
                    if (comment_inprogress && lastChar == '-' && secondlastChar == '-')
                    {
                        // end of comment
                        comment_inprogress = false;
                        break;
                    }
                    if (pi_inprogress && lastChar == '?')
                    {
                        // end of processing instruction
                        pi_inprogress = false;
                    }
                    break;
                default:
                    if (!(comment_inprogress || pi_inprogress))
                    {
                        // first normal document tag, break from the read loop
                        done = true;
                    }
                    break;
            }
    
            if ( ! done )
            {
                secondlastChar = lastChar;
                lastChar = aChar[0];
                bytesRead = reader.read(aChar);
                if (bytesRead == -1)
                {
                    //reach the end while we are looking for some tag, so just return what we've read.
                    return new SequenceReader(new StringReader(copyBuffer.toString()),reader);
                }
                copyBuffer.append(aChar);
            }
    
        }
        while ( ! done ); // ] loop
        
        return new SequenceReader(new StringReader (copyBuffer.toString()),reader);
    
    } //end removeDOCTYPEInProlog
    
    /**
    * This method is the same as Reader.read(), except it only reads at most <tt>max</tt>
    * chars, instead of filling the buffer completely.
    */
    private static int readMax(char[] buf, int max, Reader reader)
        throws java.io.IOException
    {
        char[] aChar = new char[1];
        int i = 0;
        int count = 0;
        while( i < max )
        {
            int bytesRead = reader.read(aChar);
            if( bytesRead == -1 )
                break;
            buf[i++] = aChar[0];
            count += bytesRead;
        }
        return count;
    }
    
    /**
     * Escapes all five XML special chars, so the output fits element text and attributes in either
     * quote style. A null value throws NullPointerException.
     */
    public static void xmlencode(String value, StringBuffer sbuf)
    {
        for(int i=0;i<value.length();i++)
        {
            char x = value.charAt(i);
            switch(x)
            {
            case '&':
                sbuf.append("&amp;");
                break;
            case '\'':
                sbuf.append("&apos;");
                break;
            case '"':
                sbuf.append("&quot;");
                break;
            case '<':
                sbuf.append("&lt;");
                break;
            case '>':
                sbuf.append("&gt;");
                break;
            default:
                sbuf.append(x);
                break;
            }
        }
    }
    /**
     * Must keep the same mapping as the StringBuffer version above.
     */
    public static void xmlencode(String value, Writer buf) throws IOException
    {
        for(int i=0;i<value.length();i++)
        {
            char x = value.charAt(i);
            switch(x)
            {
            case '&':
                buf.write("&amp;");
                break;
            case '\'':
                buf.write("&apos;");
                break;
            case '"':
                buf.write("&quot;");
                break;
            case '<':
                buf.write("&lt;");
                break;
            case '>':
                buf.write("&gt;");
                break;
            default:
                buf.write(x);
                break;
            }
        }
    }
    
    /**
     * Leaves apostrophes as they are, so the output fits text and double-quoted attributes but not
     * single-quoted ones.
     */
    public static void xmlencode2(String value, StringBuffer sbuf)
    {
        for(int i=0;i<value.length();i++)
        {
            char x = value.charAt(i);
            switch(x)
            {
            case '&':
                sbuf.append("&amp;");
                break;
            case '"':
                sbuf.append("&quot;");
                break;
            case '<':
                sbuf.append("&lt;");
                break;
            case '>':
                sbuf.append("&gt;");
                break;
            default:
                sbuf.append(x);
                break;
            }
        }
    }
    
    /**
     * Decodes only the five named entities, in one pass: "&amp;lt;" becomes "&lt;", not "<".
     * Numeric references such as "&#60;" stay as they are. Decoding the output of xmlencode gives
     * back the original string.
     */
    public static String xmldecode(String value)
    {
        StringBuffer sbuf = new StringBuffer(value.length());
        for(int i=0;i<value.length();)
        {
            char x = value.charAt(i);
            switch(x)
            {
            case '&':
                if (value.startsWith("&apos;",i))
                {
                    sbuf.append('\'');
                    i=i+6;
                }
                else if (value.startsWith("&lt;",i))
                {
                    sbuf.append('<');
                    i=i+4;
                }
                else if (value.startsWith("&gt;",i))
                {
                    sbuf.append('>');
                    i=i+4;
                }
                else if (value.startsWith("&amp;",i))
                {
                    sbuf.append('&');
                    i=i+5;
                }
                else if (value.startsWith("&quot;",i))
                {
                    sbuf.append('\"');
                    i=i+6;
                }
                else
                {
                    // A '&' that starts no known entity is copied as is, and scanning resumes at
                    // the next char.
                    sbuf.append('&');
                    i++;
                }
                break;
            default:
                sbuf.append(x);
                i++;
                break;
            }
        }
        return(sbuf.toString());
    }

    /**
     * Gives the text to write in place of an entity that the parser expanded: ch[start..start+len)
     * holds the expansion of entityRef ("&name;"). Callers write the result unescaped into XML
     * that is parsed again, so the expansion is escaped once: for the five predefined entities
     * this is the reference itself ("&lt;", "&amp;", ...).
     */
    public static String outEntityReference(String entityRef, char[] ch, int start, int len)
    {
        StringBuffer sbuf = new StringBuffer(len + 8);
        xmlencode(new String(ch, start, len), sbuf);
        return sbuf.toString();
    }
}
