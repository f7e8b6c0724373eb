/*
 * Two static lookups on a context: the theme's accent colour, resolved through ThemeUtils with -1
 * as the fallback, and the application's visible title, taken from its label.
 */
package com.rennono.GlassBreakingSounds;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Small lookups on a context: the theme's accent colour and the application's title.
 */
public final class ContextHelper {

    private ContextHelper() {
    }

    /**
     * Returns the theme's accent colour (colorAccent), or -1 when the theme has none.
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent, -1);
    }

    /**
     * Returns the application's label as plain text, or its package name when it has no label.
     * accentColor is the caller's accent colour; plain text carries no colour, so the title is the
     * same for every value.
     */
    public static String getAppTitle(Context context, int accentColor) {
        ApplicationInfo info = context.getApplicationInfo();
        // loadLabel is only tried when ApplicationInfo is present, so a null info falls through to
        // the package name.
        CharSequence label = info != null ? info.loadLabel(context.getPackageManager()) : null;
        // An empty label falls back to the package name just as a missing one does.
        if (label == null || label.length() == 0) {
            return context.getPackageName();
        }
        return label.toString();
    }
}
