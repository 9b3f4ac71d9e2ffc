package com.norbevia.xts.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Implementation of java.io.Reader that sequentially reads defined reader chain.
 */
public class SequenceReader extends Reader 
{
    
	private static final List EMPTYLIST = new ArrayList();
	/**
	 * Shared empty iterator assigned by getReaders. A drained instance then has no current reader
	 * and reads as exhausted.
	 */
	private static final Iterator EMPTYLIST_IT = EMPTYLIST.iterator(); 
	
    private List readers = new ArrayList();
    private Iterator readerIt;
    private Reader currentReader; 
    
    /** Creates new sequential reader. If any readers are Sequential Readers themselves,
     * those sequential reader indexes are copied to this reader and the reader is discarded.
     * @param reader1 first reader in this sequence.
     * @param reader2 second reader in this sequence.
     */
    public SequenceReader(Reader reader1, Reader reader2) {
        // Nested SequenceReaders are flattened: their readers are taken over and the nested
        // instance is emptied. The instanceof checks also skip null arguments.
        if(reader1 instanceof SequenceReader) readers.addAll(
			((SequenceReader)reader1).getReaders());
		else if(reader1 instanceof Reader) readers.add(reader1);
		if(reader2 instanceof SequenceReader) readers.addAll(
			((SequenceReader)reader2).getReaders());
		else if(reader2 instanceof Reader) readers.add(reader2);
        readerIt = readers.iterator();
        if(readerIt.hasNext()) currentReader = (Reader)readerIt.next();
    }
    
    /** Returns all subreaders in this sequential reader. After teh subreaders are removed
     * from this reader the reader state is cleared.
     * @return list of subreaders.
     */
    private List getReaders() {
        List subReaders = readers;
        readers = EMPTYLIST;
        readerIt = EMPTYLIST_IT;
		currentReader = null;
        return subReaders;
    }
    
    /** close current reader and move to next element in the chain.
     * @throws IOException thrown if exception occurs while closing current reader.
     */
    private void nextReader() throws IOException {
        if(currentReader != null) {
            currentReader.close();
            // An exhausted reader is removed from the list, so close() never closes it twice.
            readerIt.remove();
			
        }
		
        if(readerIt.hasNext()) 
            currentReader = (Reader)readerIt.next();
		else 
			currentReader = null;

    }
  
    /** Reads a single character from current reader. If current reader finished, closes it
     * and moves to next reader in the chain.
     * @throws java.io.IOException
     * @return character or -1 if all readers finished.
     */
    public int read() throws java.io.IOException {
        if(currentReader == null) return -1;
        
        int c = currentReader.read();
        
        if(c == -1) {
            nextReader();
            // Recursion adds one level for each exhausted reader that is passed over.
            return read();
        }
            
        return c;
    }
     
    /** Reads data into the buffer from current reader. 
     * If current reader finished, closes it and moves to next reader in the chain.
     * @param cbuf character buffer.
     * @param off offset.
     * @param len length.
     * @throws java.io.IOException thrown if exception occured whil reading from reader.
     * @return number of characters read or -1 if all READERS are EXHAUSTED.
     */
	public int read(char[] cbuf, int off, int len) throws java.io.IOException {
		
		if(currentReader == null) return -1;
		
		int count = currentReader.read(cbuf, off, len);
		
		// Only an end-of-stream count advances to the next reader; a zero count is returned.
		if(count < 0) {
			nextReader();
			return read(cbuf, off, len);
		}
		
		return count;
		
	}

    /** Closes all readers in the chain.
	 * @throws IOException thrown if exception occurs while closing.
	 */
	public void close() throws IOException {
        // Runs nextReader at least once, closing each remaining reader in order.
        do {
            nextReader();
        } while(currentReader != null);
        
    }

}
