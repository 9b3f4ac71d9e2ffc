package com.norbevia.xts.configinfo;

import com.norbevia.xts.common.cache.IXTSCacheObject;

/**
 * Interface for the Configuration Information Cache Object
 * (object that holds specific information from the 
 * IBM Norbevia Configuration manager).
 */

public interface IXTSCacheConfigInfo extends IXTSConfigInfo, IXTSCacheObject
{
}
