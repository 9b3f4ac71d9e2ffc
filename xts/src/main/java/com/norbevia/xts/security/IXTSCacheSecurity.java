/*
 * Combines the security operations with cacheable-object behaviour, adding no members.
 */
package com.norbevia.xts.security;

import com.norbevia.xts.common.cache.IXTSCacheObject;

public interface IXTSCacheSecurity extends IXTSSecurity, IXTSCacheObject {

}
