/*
 * Handles only the SET_DOWNLOADED action, one request at a time on the worker thread. It takes the
 * map AudioCacheService has registered for AUDIO_CACHE_FILENAME, or else loads that file, marks
 * KEY kept and DOWNLOADED, and rewrites the whole file. The local reply carries KEY and
 * AUDIO_CACHE_FILENAME either way; on success it also passes on PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, so the listener can go on to play the file. Foreground state is entered per
 * request in onStartCommand and dropped in onDestroy, using AudioCacheSaver's notification.
 */
package com.rennono.GlassBreakingSounds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than the current one: marks the entry kept
 * and DOWNLOADED in that cache and writes its file, in the foreground, then broadcasts SAVED or
 * ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Goes to the foreground for every request, as each one is started with
     * startForegroundService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and null intents end without any broadcast.
        if (intent == null || !"com.exampledev.GlassBreakingSounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String cacheFilename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.KEY");

        boolean success = false;
        // An empty cache name or key skips all work and reports ERROR.
        if (cacheFilename != null && cacheFilename.length() > 0 && key != null && key.length() > 0) {
            try {
                // the registered map is the latest state of that cache; else its file, if any
                AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
                if (map == null) {
                    // A file that does not exist yields a new map at the default size, so the
                    // first download for a cache creates its file.
                    map = readCacheFile(cacheFilename);
                }
                // Both calls create the entry if it is missing; setStatus also tells the map's
                // statusListener, when the registered map has one.
                map.setKeep(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                // Written even when the registered map was used, so the file matches that map's
                // state.
                final FileOutputStream out = openFileOutput(cacheFilename, MODE_PRIVATE);
                try {
                    map.write(out);
                }
                finally {
                    out.close();
                }
                // Reached only when the write and close both succeed; any IOException, including a
                // malformed cache file, leaves this false.
                success = true;
            }
            catch (IOException e) {
                // reported as ERROR
            }
        }

        // local broadcast
        Intent localIntent = new Intent();
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.KEY", key);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        if (success) {
            localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCacheUpdater.broadcast.SAVED");
            // PATH and AUTOPLAY are copied from the request unchanged; AUTOPLAY defaults to false.
            localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.PATH", intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.PATH"));
            localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY", intent.getBooleanExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY", false));
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY_INTENT");
            // Added only when present, so receivers can test for the extra.
            if (autoplayIntent != null) {
                localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        else {
            localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy() {
        // Also removes the notification shown for the requests.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The map stored in the named file of the app's files, or a new empty one when there is no
     * such file.
     */
    private AudioCacheMap readCacheFile(String filename) throws IOException {
        final File file = getFileStreamPath(filename);
        if (!file.exists()) {
            return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
        final FileInputStream in = new FileInputStream(file);
        try {
            return AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
        }
        finally {
            in.close();
        }
    }
}
