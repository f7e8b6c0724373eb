/*
 * Holds one static equality helper; a null first argument never has equals called on it.
 */
package com.rennono.GlassBreakingSounds;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Returns true when both are null, or when a is non-null and equals b.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
