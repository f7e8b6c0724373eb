/*
 * Runs each save on the IntentService worker thread, one at a time. It looks up the map
 * AudioCacheService holds under the FILENAME extra, writes it with AudioCacheMap.write into the
 * app's private file of that name, and broadcasts the outcome locally with FILENAME attached.
 * onStartCommand enters the foreground before each request is queued and onDestroy leaves it;
 * createForegroundNotification is shared with AudioCacheUpdater for the same purpose.
 */
package com.rennono.GlassBreakingSounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files, in the foreground, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Goes to the foreground for every request, as each one is started with
     * startForegroundService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, within the time Android allows
        // after startForegroundService; every request reuses the same notification id.
        startForeground(R.id.audio_cache_saver_notification, createForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME");
        // When this is null, nothing is written and ERROR is sent.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        String result = "com.exampledev.GlassBreakingSounds.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                // MODE_PRIVATE truncates the file, so it holds only this write.
                final FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    map.write(out);
                }
                finally {
                    out.close();
                }
                // Set only after close succeeds, so a failure while closing still reports ERROR.
                result = "com.exampledev.GlassBreakingSounds.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e) {
                // reported as ERROR
            }
        }

        // local broadcast
        Intent localIntent = new Intent();
        localIntent.setAction(result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Builds the quiet notification that keeps a cache writer in the foreground, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification createForegroundNotification(Context context) {
        // setOnlyAlertOnce keeps repeated startForeground calls from alerting again, and
        // setOngoing stops the user from swiping it away.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }
}
