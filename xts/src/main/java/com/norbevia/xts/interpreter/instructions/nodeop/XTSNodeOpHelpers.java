/*
 * Checks a select XPath before the append, delete and insert operations pass it to selectNodes,
 * rejecting any path that calls document or evaluate.
 */
package com.norbevia.xts.interpreter.instructions.nodeop;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XTSNodeOpHelpers
{
    /** Rejects select paths calling the document() or evaluate() functions */
    private static Pattern VALIDATION_MALICIOUSPATTERN_SELECTXPATH = Pattern.compile("([^\\w]|^)(document|evaluate)[\\s]*\\(");
    
    public static boolean validateSelectXpath(String selectXpath)
    {
        // Null or empty passes here; delete and insert reject a missing select themselves.
        if (selectXpath == null || "".equals(selectXpath))
            return true;
        
        Matcher matched;
        
        matched = VALIDATION_MALICIOUSPATTERN_SELECTXPATH.matcher(selectXpath);
        
        // For example, "a/document (x)" fails, while "mydocument(x)" passes because a word
        // character comes before the name.
        if (matched == null || matched.find() == false)
            return true;
        else
            return false;
    }
}
