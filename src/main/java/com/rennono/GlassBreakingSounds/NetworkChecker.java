/*
 * Static holder for the application context, set by init, which answers connectivity questions
 * from ConnectivityManager's active network. Before init runs, both checks return false.
 */
package com.rennono.GlassBreakingSounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether downloads can run now, from the device's active network. The application
 * hands it its context at each process start.
 */
public final class NetworkChecker {

    /**
     * This is volatile so a thread that did not call init still sees the stored context.
     */
    private static volatile Context appContext;

    private NetworkChecker() {
    }

    /**
     * Keeps the application context used to reach the connectivity service.
     */
    public static void init(Context context) {
        if (context != null) {
            final Context application = context.getApplicationContext();
            // The application context is kept so that no activity is held. The given context is
            // the fallback when getApplicationContext returns null.
            appContext = (application != null ? application : context);
        }
    }

    /**
     * True when an active network is connected.
     */
    public static boolean canDownload() {
        final NetworkInfo info = getActiveNetworkInfo();
        // Any connected network type counts, mobile data included; only isWifiConnected restricts
        // to Wi-Fi.
        return (info != null && info.isConnected());
    }

    /**
     * True when the active network is Wi-Fi and connected.
     */
    public static boolean isWifiConnected() {
        final NetworkInfo info = getActiveNetworkInfo();
        return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected());
    }

    /**
     * The active network, or null when there is none or init has not been called.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        final Context context = appContext;
        if (context != null) {
            final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                return manager.getActiveNetworkInfo();
            }
        }
        return null;
    }
}
