package com.cynelia.anticatrepellentsound;

/**
 * What the audio cache offers to other components.
 */
public interface AudioCacheApi {
    /**
     * Told of each status set on a cache entry
     */
    interface StatusListener {
        /**
         * This runs on whatever thread called setStatus, after the entry already holds the new
         * status.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
