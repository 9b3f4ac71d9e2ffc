// Stand-in for outside code (the pogo SOAP engine's handler kit): the resources and attributes
// the engine offers its handlers (like a servlet context).
package com.norbevia.pogo.pdk;

import java.io.InputStream;
import java.util.Set;

public interface PogoEngineContext {
	/** The resource at a "/"-rooted path, or null. */
	InputStream getResourceAsStream(String path);

	/** Full paths of the entries directly under a "/"-ended path (folders end in "/"), or null. */
	Set<String> getResourcePaths(String path) throws NoSuchMethodException;

	Object getAttribute(String name);
}
