/*
 * Holds the mutable record the audio cache keeps for one file, with a copy constructor for taking
 * a snapshot and a factory for a blank entry.
 */
package com.rennono.GlassBreakingSounds;

/**
 * One entry of the audio cache: whether its file is kept, the file's name and path, its status,
 * a playback position and the temp path used while it downloads.
 */
public class CacheItem {

    /**
     * Where an entry stands, for its download and for its playback.
     */
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public boolean keep;
    public String filename;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * A new entry starts with status NONE, progress 0 and every path null.
     */
    public int progress;
    public String path;
    public String tempPath;

    CacheItem() {
    }

    /**
     * A copy of other's values.
     */
    CacheItem(CacheItem other) {
        // Every field is copied by value; strings and enum constants are immutable, so the copy
        // shares no mutable state with other.
        keep = other.keep;
        filename = other.filename;
        status = other.status;
        progress = other.progress;
        path = other.path;
        tempPath = other.tempPath;
    }

    /**
     * A new item with no file, not kept, status NONE.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
