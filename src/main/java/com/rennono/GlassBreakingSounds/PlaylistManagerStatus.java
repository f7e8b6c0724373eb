/*
 * Names each step of loading, expanding and saving and its outcome; since the name is what is
 * stored, renaming a constant changes the stored value.
 */
package com.rennono.GlassBreakingSounds;

/**
 * What the playlist manager is doing or last finished doing: loading, expanding or saving the
 * playlist, and how that ended. It is stored by name in the manager's preferences.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    NOT_FOUND,
    ERROR_LOADING,
    STALE,
    FRESH,
    CANCELLED_LOADING,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
