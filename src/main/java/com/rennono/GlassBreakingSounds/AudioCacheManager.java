package com.rennono.GlassBreakingSounds;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache: entry status and progress, downloads,
 * removal, and where cached files live.
 */
public interface AudioCacheManager {

    /**
     * Told each time an entry's status is set.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    /**
     * Stores a playback position for the entry.
     */
    void setItemProgress(String filename, int progress);

    /**
     * Stores a playback position and a status for the entry together.
     */
    void setItemProgressStatus(String filename, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String filename, CacheItem.CacheStatus status);

    /**
     * Downloads the URL into the cache without autoplay; true when it is queued, pending or
     * already cached.
     */
    boolean requestDownload(String url);

    /**
     * Downloads the URL into the cache, sending pendingIntent when it is ready if autoplay is set;
     * true when it is queued, pending or already cached.
     */
    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    /**
     * Removes a kept entry's file and stops keeping it; true when the entry was kept.
     */
    boolean deleteItem(String name);

    void setItemKeep(String name, boolean keep);

    /**
     * The entry's values, or an empty item when there is none.
     */
    CacheItem getItem(String name);

    boolean hasItemEntry(String name);

    /**
     * True when the entry is kept, that is its download finished and was not removed.
     */
    boolean containsItem(String name);

    /**
     * The full path of the entry's file in the cache directory.
     */
    String getItemPath(String name);

    String getItemFilename(String name);

    String getCacheDirectory();
}
