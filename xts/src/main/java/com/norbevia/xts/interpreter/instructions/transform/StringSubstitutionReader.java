package com.norbevia.xts.interpreter.instructions.transform;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Replaces every occurrence of search with replace while streaming, using Knuth-Morris-Pratt
 * matching so that no input character is read twice. An empty replace deletes matches.
 */
public class StringSubstitutionReader extends FilterReader {


    /**
     * String to be matched
     */
    private String search;


    /**
     * String to replace the matched characters with
     */
    private String replace;


    /**
     * The offset index of the search string currently
     * being transmitted
     */
    private int searchOffSet = -1;


    /**
     * The offset index of the replace string current
     * being transmitted
     */
    private int replaceOffset = -1;


    /**
     * Prefix function. The general application of
     * a value at index n is the largest value of k
     * such that the subset from 0 to k equals the
     * subset from n-k to n.
     */
    private int[] prefixFunction;


    /**
     * Determines whether to use the current character in
     * the read method.
     */
    private boolean useCurrentChar = false;


    /**
     * Holds the character currently being read
     */
    private int currentChar;

    
    /**
     * Holds the number of characters matched in the
     * previous iteration of the read method
     */
    private int prevCharsMatched;
	

    /**
     * Holds the number of characters already matched
     */
    private int charsMatched;


    /**
     * Determines if the end of the stream has been reached
     */
    private boolean endOfStream = false;


    /**
     * Contructs a StringSubstitutionReader instance using the
     * specified parameters.
     *
     * @param rdr Reader to be wrapped
     * @param search String to be matched
     * @param replace String to substitute matches with
     */
    public StringSubstitutionReader(Reader rdr, String search, String replace) {

	super(rdr);
	this.search = search;
	this.replace = replace;
	computeKMPPrefixFunction();
    }


    /**
     * This method computes the Knuth-Morris-Pratt prefix function
     * from the search parameter.
     */
    private void computeKMPPrefixFunction() {

	prefixFunction = new int[search.length()];
	// An empty search string fails on this index, so callers must reject it first, as
	// StringSubstitutionTransform does.
	prefixFunction[0] = 0;
	int i;
	int matched = 0;
	for (i = 1; i < prefixFunction.length; i++) {
	    while (matched > 0 && search.charAt(matched) != search.charAt(i)) {
		matched = prefixFunction[matched-1];
	    }
	    if (search.charAt(matched) == search.charAt(i)) {
		matched++;
	    }
	    // Example: for "abab" the table is {0,0,1,2}.
	    prefixFunction[i] = matched;
	}
    }


    public int read() throws IOException {

	// Check if replacement string is to be transmitted.
	if (replaceOffset != -1) {

	    int c = replace.charAt(replaceOffset);
	    replaceOffset++;
	    if (replaceOffset == replace.length()) {
		replaceOffset = -1;
	    }
	    return c;

	    // Check if previously matched chars are to be transmitted.
	} else if (searchOffSet != -1) {

	    int c = search.charAt(searchOffSet);
	    searchOffSet++;
	    // After a mismatch, the fallback always leaves fewer chars matched than before, so at
	    // least one leading search char is emitted. Example: with search "aab", a third 'a' after
	    // "aa" falls back to 1, so 2-1=1 'a' is emitted and the current 'a' is retried.
	    if (searchOffSet == prevCharsMatched - charsMatched) {
		searchOffSet = -1;
	    }
	    return c;

	    // Traverse the string until match is found using the
	// Knuth-Morris-Pratt string matching algorithm.
	} else {	    

	    for (;;) {
		if (charsMatched < search.length()) {

		    // When retracting back to a matched character, its
		    // character is stored in a field.
		    if (useCurrentChar) {
			useCurrentChar = false;
		    } else {
			currentChar = in.read();
		    }
		    // -1 never equals a char, so at end of stream a pending partial match is flushed
		    // before -1 is returned.
		    if (currentChar == search.charAt(charsMatched)) {
			charsMatched++;

			// A mismatch with nothing matched is passed
			// through directly.
		    } else if (charsMatched == 0)  {
			return currentChar;
		    } else {
			prevCharsMatched = charsMatched;
			while ((charsMatched > 0) &&
			       (currentChar != search.charAt(charsMatched))) {
			    charsMatched = prefixFunction[charsMatched-1];
			}
			searchOffSet = 0;

			// Instead of looping, use the method itself to handle
			// searchOffSet.
			useCurrentChar = true;
			// Re-entering read emits the released search chars first; useCurrentChar then retries
			// the mismatched char without reading again.
			return read();
		    }
		} else {

		    // Replace all matched chars with string.
		    if (replace.length() > 0) {
			// With an empty replace, replaceOffset stays -1 and the loop carries on
			// matching, which drops the match.
			replaceOffset = 0;
		    }
		    charsMatched = 0;
		    if (replaceOffset == -1) {
			continue;
		    }
		    return read();
		}
	    }
	}
    }


    public int read(char[] text, int offset, int length) throws IOException {

	// Once end of stream has been seen, the wrapped reader is never read again.
	if (endOfStream) {
	    return -1;
	}
	int numRead = 0;
	for (int i = offset; i < offset + length; i++) {
	    int temp = read();
	    if (temp == -1) {
		endOfStream = true;
		break;
	    }
	    text[i] = (char) temp;
	    numRead++;
	}
	return (endOfStream && numRead == 0) ? -1 : numRead;
    }


    public long skip(long n) throws IOException {
	
	if (endOfStream) {
	    return 0;
	}
	long numSkipped = 0;
	while (numSkipped < n) {
	    if (read() == -1) {
		endOfStream = true;
		break;
	    }
	    numSkipped++;
	}
	return numSkipped;
    }
}
