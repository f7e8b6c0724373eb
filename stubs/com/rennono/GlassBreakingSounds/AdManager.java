// A stand-in for the ad service that lets the screen run: it has no ads, so it hides their place.
package com.rennono.GlassBreakingSounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Loads the screen's content ad into its container. With no ad to show, the container is hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Fills the container with a content ad; having none, it hides the container.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Forgets loaded ads so the next load starts afresh; no ad is ever kept here.
     */
    public static void reset() {
    }
}
