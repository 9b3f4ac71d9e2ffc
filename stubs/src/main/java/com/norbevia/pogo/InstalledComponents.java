// Stand-in for outside code (the pogo SOAP engine): the engine context attribute named after
// this class; maps a dispatcher name ("system" for this one) to its installed component names.
package com.norbevia.pogo;

import java.util.HashMap;
import java.util.Set;

public class InstalledComponents extends HashMap<String, Set<String>> {
	public static final String ATTRIBUTE = InstalledComponents.class.getName();
	public static final String SYSTEM = "system";
}
