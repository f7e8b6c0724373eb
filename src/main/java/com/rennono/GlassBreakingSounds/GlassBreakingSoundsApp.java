/*
 * Application.onCreate runs before any activity or service, so NetworkChecker always has a
 * context.
 */
package com.rennono.GlassBreakingSounds;

import android.app.Application;

/**
 * The application: at each process start, the screen's or a service's, it hands its context to
 * NetworkChecker.
 */
public class GlassBreakingSoundsApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
    }
}
