package com.renvanor.avc;

/**
 * What a download cache offers its clients.
 */
public interface AudioCacheApi {
    /**
     * Told each time an item of the cache changes state.
     */
    interface StatusListener {
        /**
         * Called after the new state is stored, outside the cache map's lock.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
