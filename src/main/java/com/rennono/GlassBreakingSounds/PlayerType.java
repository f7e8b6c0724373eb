/*
 * A plain two-constant enum with no fields or methods.
 */
package com.rennono.GlassBreakingSounds;

/**
 * How the player gets remote tracks: streamed while playing, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
