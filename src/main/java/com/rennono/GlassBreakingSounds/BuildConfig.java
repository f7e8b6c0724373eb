package com.rennono.GlassBreakingSounds;

/**
 * Build constants of the app; the application id is the manifest's package.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.rennono.GlassBreakingSounds";
}
