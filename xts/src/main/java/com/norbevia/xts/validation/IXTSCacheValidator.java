/*
 * Joins the validator and cache object contracts without adding any members.
 */
package com.norbevia.xts.validation;

import com.norbevia.xts.common.cache.IXTSCacheObject;

public interface IXTSCacheValidator extends IXTSValidator, IXTSCacheObject
{

}
