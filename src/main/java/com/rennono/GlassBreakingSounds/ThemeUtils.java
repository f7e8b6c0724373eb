/*
 * Reads values from Android themes. Every colour lookup, whether it starts from a Context or a
 * Theme, ends in getColor, which obtains a one-attribute TypedArray, returns the fallback for a
 * missing or unreadable value and always recycles the array. resolveResourceId reads ids the same
 * way: obtain, read, recycle. obtainTheme builds a separate Theme, so a style can be layered on
 * without changing the context's own theme.
 */
package com.rennono.GlassBreakingSounds;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and resource ids from theme attributes. A colour attribute that refers to a
 * ColorStateList resolves to the list's default colour.
 */
public final class ThemeUtils {

    /**
     * The class holds only static helpers, so nothing can create an instance of it.
     */
    private ThemeUtils() {
    }

    /**
     * Returns the colour that the context's theme gives the attribute, or 0 when the theme has none.
     */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /**
     * Returns the colour that the context's theme gives the attribute, or fallback when the theme has
     * none.
     */
    public static int resolveColor(Context context, int attr, int fallback) {
        return getColor(context.getTheme(), attr, fallback);
    }

    /**
     * Returns the resource id (for example a style) that the context's theme gives the attribute, or 0
     * when the attribute is not set.
     */
    public static int resolveResourceId(Context context, int attr) {
        // A one-element attribute array puts the requested value at index 0 of the TypedArray.
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return array.getResourceId(0, 0);
        } finally {
            // Recycling in finally returns the TypedArray to the framework even when getResourceId
            // throws.
            array.recycle();
        }
    }

    /**
     * Returns a new theme: a copy of the context's theme with the given style applied over it, so
     * the style's values win.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the context theme first, so applyStyle only changes the style's own
        // attributes; passing true lets the style replace values the copy already had.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * Returns the theme's primary text colour (android:textColorPrimary), black when it has none.
     */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * Returns the theme's secondary text colour (android:textColorSecondary), or fallback when it has
     * none.
     */
    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Reads a colour attribute from the theme. A plain colour and a ColorStateList's default colour are
     * both returned as is; a missing or non-colour value gives fallback.
     */
    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
        try {
            // An attribute the theme never defines returns the fallback before any resource
            // lookup.
            if (!array.hasValue(0)) {
                return fallback;
            }
            ColorStateList colors = array.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : fallback;
        } catch (Resources.NotFoundException | UnsupportedOperationException e) {
            // A reference that cannot be read as a colour is treated like a missing one instead of
            // reaching the caller.
            return fallback;
        } finally {
            array.recycle();
        }
    }
}
