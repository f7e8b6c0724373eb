/*
 * Repeats a task on the main looper at a fixed delay until stopped, with handler, runnable and the
 * scheduled flag shared with the caller.
 */
package com.rennono.GlassBreakingSounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task repeatedly on the main thread, every delayMillis, while scheduled is set. The caller
 * starts it by posting runnable on handler and setting scheduled; stop() ends it.
 */
public final class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs the task, then posts itself again after delayMillis while scheduled is set.
     */
    public final Runnable runnable;
    public long delayMillis = 500L;
    public boolean scheduled;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public final void run() {
                task.run();
                // The flag is checked after the task, so a task that calls stop() ends the loop
                // without another post.
                if (scheduled) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    /**
     * Removes a pending run from the handler and clears scheduled.
     */
    public void stop() {
        handler.removeCallbacks(runnable);
        scheduled = false;
    }
}
