package com.daltalin.satar;

/**
 * Implemented by AudioCacheService, which keeps the cache maps that the screen waits on.
 */
public interface PendingLoad {

    /**
     * Told when the status of a cache item changes.
     */
    interface StatusListener {
        /**
         * @param fromUri The item's key (its URI)
         * @param status The new status
         */
        void onStatusChanged(String fromUri, CacheItem.CacheItemState status);
    }
}
