package com.norbevia.xts.ext;

import com.norbevia.pogo.contentmanager.cache.CMCacheService;

public class XTSCMCacheService {
    /**
     * Get the state of the CMCacheService, enabled or not.
     */
    public static boolean getIsCacheServiceEnabled() {
        // Asks CMCacheService on every call, so the result follows its current state.
        if (CMCacheService.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }
}
