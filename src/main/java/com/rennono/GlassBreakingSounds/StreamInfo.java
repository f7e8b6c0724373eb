/*
 * Immutable holder for a track's info: server status, four listener counts, bitrate in kbps and a
 * never-null description. Values are set once in the constructor, and one shared all-zero instance
 * stands for no info at all.
 */
package com.rennono.GlassBreakingSounds;

/**
 * What is known about a track for the info dialog: a live stream server's status (listeners and
 * bitrate) with the song title as description, or a description built from a file's embedded tags.
 */
public class StreamInfo {

    /**
     * All counts and the status are 0 and the description is "", so it reads as an offline stream
     * with nothing known.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * The stream server's status: 0 when the stream is offline, any other value when it is online.
     */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;

    /**
     * Bitrate in kbps, 0 when unknown.
     */
    public final int bitrate;

    private final String description;

    /**
     * A null description is kept as an empty string.
     */
    public StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
                      int maxListeners, int bitrate, String description) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // Turning null into "" here is what lets getDescription promise a non-null result.
        this.description = description != null ? description : "";
    }

    /**
     * The song title of a live stream or the joined tags of a file; never null.
     */
    public String getDescription() {
        return description;
    }

    /**
     * The one shared instance that stands for "no info", so callers can compare references.
     */
    public static StreamInfo empty() {
        // Always the same object, so "info == StreamInfo.empty()" works, while a new StreamInfo
        // built with the same zero values is a different reference.
        return EMPTY;
    }
}
