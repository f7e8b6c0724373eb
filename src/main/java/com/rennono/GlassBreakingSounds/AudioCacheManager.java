/*
 * Declares only the callback through which AudioCacheMap reports status changes; it is held in
 * AudioCacheMap.statusListener.
 */
package com.rennono.GlassBreakingSounds;

/**
 * The audio cache as its service implements it; holds the listener told of entry status changes.
 */
public interface AudioCacheManager {

    /**
     * Told each time an entry's status is set.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
