/*
 * Runs an Android service that holds the currently selected audio cache map, starts downloads into
 * it and relays loader, saver, downloader and updater results to the rest of the app as local
 * broadcasts. download() starts the FileDownloader service, raises a shared foreground
 * notification and records the URL in pendingDownloads and activeDownloads. FileDownloaderReceiver
 * then moves each entry through DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. When the count falls
 * back to zero it saves the map if it changed and drops the foreground state. Loads and saves go
 * through the AudioCacheLoader and AudioCacheSaver services and are tracked by loadingFilename and
 * savingFilename so repeated requests are dropped. Maps are shared by file name through the static
 * cacheMaps registry.
 */
package com.rennono.GlassBreakingSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheManager methods act on whatever map `cache` holds at the time of the call, so they
 * follow every switch made by selectCache or by a merge-and-delete load.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Fetched in onCreate and used to update the download notification in place while progress
     * arrives.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so text and progress set on it in one
     * call carry over into the next build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification; raised by
     * startForegroundNotification, lowered as downloads finish, clamped at zero, and at zero the
     * service saves if changed and leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * URLs of downloads started or reported as started; reset to null whenever it becomes empty,
     * which is why every reader goes through isPendingDownload or checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered once in onCreate and unregistered in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Cache file currently being loaded, or empty when idle; startLoading skips a name equal to
     * it, and loader replies for other names are ignored. It stays null until onCreate sets it.
     */
    private String loadingFilename;
    /**
     * Cache file currently being saved, or empty when idle; startSaving skips a name equal to it,
     * and saver replies for other names are ignored.
     */
    private String savingFilename;
    /**
     * A cache file to load once the pending save finishes; each saver outcome starts loading it
     * and then clears it.
     */
    private String queuedFilename = "";
    /**
     * Time of the last status change or merge; hasChangedSinceSave compares it with
     * lastSaveMillis.
     */
    private long lastChangeMillis;
    /**
     * Time the last matching save completed.
     */
    private long lastSaveMillis;

    /**
     * Extra listener that broadcastStatusListener forwards to when it is not null.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * Static, so maps registered here outlive any one service instance; created lazily on the
     * first registration and concurrent so lookups from other threads see whole entries.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * First constructor argument for every AudioCacheMap this service creates, and the value
     * defaultCacheSize returns.
     */
    private static final int DEFAULTCACHESIZE = 1024;

    /**
     * Name of the selected cache file; download() stamps it on each request so downloader replies
     * can tell whether they belong to the selected cache.
     */
    String currentCacheName = "";

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Selected map; onCreate attaches the status listener, selectCache and merge-and-delete loads
     * replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULTCACHESIZE, deleteListener);

    /**
     * Attached to whichever map is selected; it marks the cache as changed and broadcasts
     * STATUS_CHANGE carrying the status name and the entry key.
     */
    private AudioCacheManager.StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {

            // Stamping here makes hasChangedSinceSave true after any status change, so the next
            // saveIfChanged writes the map.
            lastChangeMillis = System.currentTimeMillis();

            // local broadcast
            Intent localIntent = new Intent();
            localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.STATUS", status.name());
            localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FILE", key);
            localBroadcastManager.sendBroadcast(localIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    static int defaultCacheSize() {
        return DEFAULTCACHESIZE;
    }

    /**
     * Each call adds one to the count while reusing the same notification id, so several downloads
     * share one foreground notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored; a null map removes the name from the registry instead of
     * storing it.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * The filename must not be null; an empty name returns false without reading preferences,
     * otherwise it returns the flag markNotFound stored for that name.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Handles AudioCacheSaver replies; each of the three outcomes applies only when it names the
     * file in savingFilename, clears that field and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.exampledev.GlassBreakingSounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME");
                // Comparing with savingFilename drops late replies for a save that a newer request
                // replaced.
                if (filename != null && filename.equals(savingFilename)) {

                    // After this stamp hasChangedSinceSave is false until the next status change.
                    lastSaveMillis = System.currentTimeMillis();

                    // local broadcast
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localIntent);

                    // Cleared before the queued load starts so a later save request for the same
                    // name is not dropped as a duplicate.
                    savingFilename = "";

                    // load the queued cache once saving is done
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.exampledev.GlassBreakingSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Reports the cancelled save by file name, then continues as a completed save
                    // does, minus the timestamp and SAVED broadcast.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // load the queued cache once saving is done
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.exampledev.GlassBreakingSounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save broadcasts a generic error with an empty FILE extra and leaves
                    // lastSaveMillis unchanged, so the data still counts as unsaved.
                    broadcastError();
                    savingFilename = "";

                    // load the queued cache once saving is done
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes chosen by the MERGE_AND_DELETE extra: folding
     * a separate cache file into the selected cache, or finishing a load of the selected cache
     * itself.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.exampledev.GlassBreakingSounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode the loaded file is absorbed into the selected cache and then
                    // deleted, rather than becoming a cache of its own.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev.GlassBreakingSounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        if (filename != null && filename.length() > 0) {
                            // Merging the selected cache into itself is skipped, as is a name with
                            // no registered map; in those cases no LOADED broadcast is sent.
                            if (!filename.equals(currentCacheName)) {
                                AudioCacheMap map = getCacheMap(filename);
                                if (map != null) {
                                    // adopt the loaded map as the current cache
                                    if (map != null) {
                                        // The adopted map reports deletions and status changes
                                        // through this service from here on.
                                        map.deleteListener = deleteListener;
                                        map.statusListener = broadcastStatusListener;

                                        // Entries already held by the selected map, such as
                                        // downloads in progress, are merged into the loaded map so
                                        // that adopting it does not lose them.
                                        if (map != cache) {
                                            if (cache != null) {
                                                // merge newly loaded information with any in-progress info in current cache
                                                map.mergeFrom(cache);
                                            }
                                        }
                                        // The adopted map is registered under currentCacheName,
                                        // not under the merged file's name, whose registry entry
                                        // is removed below.
                                        cache = map;
                                        // reregister
                                        registerCacheMap(currentCacheName, cache);
                                    }

                                    // finally, delete the cache file
                                    File cacheFile = getFileStreamPath(filename);
                                    // The merged cache file sits in the app's private files
                                    // directory; it is deleted on a background task and the
                                    // outcome is not reported.
                                    String path = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onResult(boolean success) {
                                                // the result of this deletion is not reported
                                            }
                                        });
                                        task.execute(path);
                                    }

                                    // Flagging the name means isNotFound reports true for it from
                                    // now on, and dropping the registry entry releases the map
                                    // under its old name.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }

                                    // Success is set only when a registered map was found and
                                    // adopted.
                                    success = true;
                                }
                            }
                        }

                        // The merge counts as a change, so the next saveIfChanged writes the
                        // combined cache.
                        if (success) {
                            lastChangeMillis = System.currentTimeMillis();

                            // local broadcast
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A load only takes effect for the selected cache. selectCache then adopts
                        // the registered map and merges in-progress entries. If no map is
                        // registered under the name, selectCache makes an empty one, and its
                        // startLoading call does nothing because loadingFilename still holds this
                        // name until it is cleared below.
                        if (filename.equals(currentCacheName)) {
                            // switch to the loaded cache map, merging in-progress info
                            selectCache(filename, true);

                            // was queued cache list waiting to be loaded?
                            if (filename.equals(queuedFilename)) {
                                // already loaded
                                queuedFilename = "";
                            }

                            // Loading counts as a change, so the loaded contents are written at
                            // the next saveIfChanged.
                            lastChangeMillis = System.currentTimeMillis();

                            // local broadcast
                            broadcastLoaded(filename);

                            // Cleared only after selectCache has run, which keeps the duplicate
                            // guard in startLoading active during the switch.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.exampledev.GlassBreakingSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME");
                // A cancellation is reported only for the load this service is waiting on.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.exampledev.GlassBreakingSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev.GlassBreakingSounds.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only recorded; no broadcast is sent and
                // loadingFilename is left as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.exampledev.GlassBreakingSounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev.GlassBreakingSounds.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped; otherwise they are handled as a missing file
                // is, with a generic error broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. Events for the selected cache always act, and events tagged
     * with another cache still act on the selected map when it already has an entry for the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.AUDIO_CACHE_FILENAME");
            // True only when the reply carries the same cache name that download() stamped while
            // this cache was selected; after a switch, replies for earlier requests count as
            // foreign.
            final boolean inCurrent = (filename != null && filename.equals(currentCacheName));
            if ("com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI");
                // A download the downloader reports as started is recorded as pending; the count
                // is not raised here, only in download().
                if (key != null && key.length() > 0 && (inCurrent || AudioCacheService.this.cache.hasEntry(key))) {

                    String path = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(key);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI", key);
                    localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }
            // A finished download is first applied to the selected map if it belongs there, then
            // forwarded to the updater if it was requested for another cache.
            if ("com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (inCurrent || AudioCacheService.this.cache.hasEntry(key)) {
                        String path = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.TO_PATH");
                        // The entry is marked to be kept before its status becomes DOWNLOADED.
                        cache.setKeep(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY", false);
                        // Autoplay sends the PendingIntent handed to download(); if the intent was
                        // cancelled, the send is skipped without an error broadcast.
                        if (autoplay) {
                            PendingIntent piAutoplay = intent.getParcelableExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY_INTENT");
                            if (piAutoplay != null) {
                                try {
                                    piAutoplay.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // unable to send
                                }
                            }
                        }

                        // Worked out before the key is removed from the set below; checking
                        // afterwards would always give false for a key that was pending.
                        boolean wasPendingDownload = inCurrent || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // local broadcast
                        broadcastDownloaded(key, path);

                        // With two downloads started the count is 2; the first completion brings
                        // it to 1 and the notification stays; the second brings it to 0, which
                        // saves if changed and removes the notification with stopForeground(true).
                        if (wasPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download made for another cache file is passed to AudioCacheUpdater with
                    // the original extras plus the cache name, key and path, so that file records
                    // it; this also runs when the selected map had an entry for the key.
                    if (!inCurrent) {
                        // record the download in the cache it was requested for
                        final String pathString = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.TO_PATH");
                        // The forward needs a cache name, a key and a target path; if any is
                        // missing, the download is not recorded anywhere else.
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && pathString != null && !pathString.isEmpty()) {

                            final Intent updaterIntent = new Intent("com.exampledev.GlassBreakingSounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.KEY", key);
                            updaterIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.PATH", pathString);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // show the reported progress in the download notification
                String key = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI");
                // Progress updates the shared notification. The file name is cut from TO_PATH at
                // the last '/' or, if there is none, the last '\'; "/a/b/c.mp3" shows "c.mp3", and
                // a path with neither separator is shown whole.
                if (key != null && key.length() > 0 && (inCurrent || AudioCacheService.this.cache.hasEntry(key))) {
                    final long bytesRead = intent.getLongExtra("com.exampledev.GlassBreakingSounds.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.exampledev.GlassBreakingSounds.extra.TOTAL_BYTES", 0);
                    String path;
                    String filenameOnly = "";
                    path = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.TO_PATH");
                    if (path != null) {
                        int slashpos = path.lastIndexOf('/');
                        if (slashpos < 0) {
                            slashpos = path.lastIndexOf('\\');
                        }
                        if (slashpos >= 0) {
                            filenameOnly = path.substring(slashpos + 1);
                        }
                        else {
                            filenameOnly = path;
                        }
                    }
                    // The progress set here stays on the shared builder; download() resets only
                    // the content text when it builds the next notification.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filenameOnly)
                        .setProgress((int)totalBytes, (int)bytesRead, false)
                        .build();
                    // Using the id passed to startForeground replaces the foreground notification
                    // instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download marks the entry CANCELLED and releases its hold on the
                // foreground state if this service was counting it.
                String key = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI");
                if (key != null && key.length() > 0 && (inCurrent || AudioCacheService.this.cache.hasEntry(key))) {
                    cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    // Replies for the selected cache lower the count even when the key is missing
                    // from pendingDownloads; the clamp keeps the count from going below zero.
                    if (inCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI");
                // A downloader error sends its message in the FILE extra, unlike
                // broadcastErrorMessage, which uses ERROR_MESSAGE; without a message the generic
                // empty error is sent.
                if (key != null && key.length() > 0 && (inCurrent || AudioCacheService.this.cache.hasEntry(key))) {
                    cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // local broadcast
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                    else {
                        broadcastError();
                    }

                    if (inCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in another cache file; the count
     * and pending set change only for keys this service still lists as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.exampledev.GlassBreakingSounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent piAutoplay = intent.getParcelableExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY_INTENT");
                        if (piAutoplay != null) {
                            try {
                                piAutoplay.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // unable to send
                            }
                        }
                    }

                    // Checked before removal for the same reason as in the downloader receiver.
                    boolean wasPendingDownload = isPendingDownload(key);
                    if (wasPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // local broadcast
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A download not started here is still reported as DOWNLOADED, but the
                        // foreground count is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.exampledev.GlassBreakingSounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only releases the pending slot; no broadcast is sent.
                    boolean wasPendingDownload = isPendingDownload(key);
                    if (wasPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.exampledev.GlassBreakingSounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update likewise releases the pending slot with no error broadcast.
                    boolean wasPendingDownload = isPendingDownload(key);
                    if (wasPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, or before anything has
     * been registered at all.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes the flag that isNotFound reads, with the same preferences file and "notfound_"
     * prefix; apply() commits to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Always saves the selected map, under whatever name is given, which may differ from
     * currentCacheName.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The map is registered under the file name before the saver starts, and only the name travels
     * in the intent. A second request for the name being saved is dropped, while a different name
     * replaces savingFilename, so replies about the earlier save are then ignored.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        // avoid duplicate requests
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filename, map);
                    intent.putExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * This and the next setters pass straight to the selected map and do nothing once onDestroy
     * has set cache to null.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Reports a finished download with its source URL and target path.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI", from);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * selects the named cache map, creating it and requesting a load if it is not registered yet
     */
    final void selectCache(String filename, boolean mergeNewMap) {

        // Registered maps are reused, so switching back to a cache already in memory does not
        // reload it from disk.
        AudioCacheMap map = getCacheMap(filename);
        // An unregistered name gets a fresh empty map that is registered and then loaded in the
        // background; entries in the previous map are not carried over in this branch.
        if (map == null) {
            // create new
            cache = new AudioCacheMap(DEFAULTCACHESIZE, deleteListener);
            cache.statusListener = broadcastStatusListener;
            registerCacheMap(filename, cache);
            // request load
            startLoading(filename);
        }
        else {
            // reuse existing
            map.deleteListener = deleteListener;
            // The reused map reports through this service from now on.
            map.statusListener = broadcastStatusListener;

            // merge newly loaded information with any in-progress info in current cache
            if (mergeNewMap) {
                // Merging happens only on request, and never when the registered map is already
                // the selected one.
                if (cache != null) {
                    if (map != cache) {
                        map.mergeFrom(cache);
                    }
                }
            }

            cache = map;
        }

        // Set last; the new-map branch hands startLoading the name directly, so it does not depend
        // on this field.
        currentCacheName = filename;
    }

    /**
     * Same as download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(String url) {
        return download(url, false , false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or newly
     * started, and false when there is no cache, the URL is empty or NetworkChecker.canDownload()
     * refuses.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Checked before the URL itself; isPendingDownload returns false for null, so a null URL
        // falls through to the checks below.
        if (isPendingDownload(url)) {
            // don't need duplicate downloads
            return true;
        }

        if (cache != null && url != null && url.length() > 0) {
            // A cache hit needs the file on disk; an entry marked cached whose file is gone falls
            // through and is downloaded again.
            if (!overwrite && cache.isCached(url)) {
                String path = cache.getPath(url);
                if (new File(path).exists()) {
                    cache.setStatus(url, CacheItem.CacheStatus.READY);

                    // local broadcast
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // When this check refuses, no status, notification or pending entry is changed.
            if (NetworkChecker.canDownload()) {
                cache.setStatus(url, CacheItem.CacheStatus.QUEUED);

                // ensure directory is ready
                final File dirFile = new File(cache.getDirectory());
                // The directory is created before the temp path is made; mkdirs leaves an existing
                // directory as it is.
                dirFile.mkdirs();

                // The temp path is stored on the entry, while the downloader is given the final
                // path in TO_PATH.
                String tempPath = cache.createTempPath(url);
                cache.setTempPath(url, tempPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI", url);
                intent.putExtra("com.exampledev.GlassBreakingSounds.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.exampledev.GlassBreakingSounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY", autoplay);
                // This cache name comes back on every downloader reply and decides inCurrent
                // there.
                intent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                intent.putExtra("com.exampledev.GlassBreakingSounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.exampledev.GlassBreakingSounds.extra.OVERWRITE", overwrite);

                final ArrayList<String> ignoreTypes = new ArrayList<>();
                ignoreTypes.add("text/html");
                intent.putStringArrayListExtra("com.exampledev.GlassBreakingSounds.extra.UNACCEPTABLE_MIME_TYPES", ignoreTypes);

                // The foreground notification and the count go up only for a download that is
                // started, so each finished download can bring the count back down.
                final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                startForegroundNotification(notification);

                startService(intent);
                // Recorded after the service is started; FileDownloaderReceiver adds the URL again
                // on DOWNLOADING, which the set ignores as a duplicate.
                addPendingDownload(url);

                return true;
            }
        }
        return false;
    }

    /**
     * Needs a cache, a non-empty name, approval from NetworkChecker.canDownload() and a cached
     * entry; then it returns true at once, and the delete outcome arrives later by broadcast.
     */
    public final boolean deleteItem(String name) {
        if (cache != null) {
            if (name != null && name.length() > 0) {
                if (NetworkChecker.canDownload()) {
                    if (cache.isCached(name)) {
                        String path = cache.getPath(name);
                        if (path != null && path.length() > 0) {
                            final File file = new File(path);
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        // Only a successful delete resets the entry to not kept
                                        // and READY before DELETED is broadcast; a failure leaves
                                        // the entry as it was.
                                        if (success) {
                                            cache.setKeep(name, false);
                                            cache.setStatus(name, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(name, path);
                                        } else {
                                            broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            }
                            else {
                                // file already gone
                                cache.setKeep(name, false);
                                cache.setStatus(name, CacheItem.CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stops counting the entry as cached: it is no longer kept and its status is reset. With force
     * its file is deleted too, and the result is reported as a DELETED or ERROR broadcast.
     */
    public final void clearItem(final String url, boolean force) {
        if (cache != null && url != null && url.length() > 0) {
            cache.setKeep(url, false);
            cache.setStatus(url, CacheItem.CacheStatus.READY);
            if (force) {
                // The outcome is routed through deleteListener, so forced clears produce the same
                // DELETED or ERROR broadcasts as deletions reported by the map.
                final String path = cache.getPath(url);
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        deleteListener.onDeleteResult(url, path, success);
                    }
                });
                task.execute(path);
            }
        }
    }

    /**
     * Like the getters below, this passes through to the selected map, and the getters return an
     * empty item, false or "" when cache is null.
     */
    public final void setItemKeep(String name, boolean keep) {
        if (cache != null) {
            cache.setKeep(name, keep);
        }
    }

    public final CacheItem getItem(String name) {
        if (cache != null) {
            return cache.getItem(name);
        }
        return CacheItem.empty();
    }

    public final boolean hasItemEntry(String name) {
        if (cache != null) {
            return cache.hasEntry(name);
        }
        return false;
    }

    public final boolean containsItem(String name) {
        if (cache != null) {
            return cache.isCached(name);
        }
        return false;
    }

    public final String getItemPath(String name) {
        if (cache != null) {
            return cache.getPath(name);
        }
        return "";
    }

    public final String getItemFilename(String name) {
        if (cache != null) {
            return cache.getFilename(name);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * The FILENAME extra is all the loader receives; the result arrives through
     * AudioCacheLoaderReceiver.
     */
    final void startLoading(String filename) {
        // avoid duplicate requests
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);

                // A direct load of the queued name makes the queued load redundant, so the queue
                // is cleared.
                if (filename.equals(queuedFilename)) {
                    // already requested
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Saves under currentCacheName; while no cache is selected the name is empty and startSaving
     * ignores the request.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentCacheName, cache);
        }
    }

    /**
     * A change at 1000 ms with the last save at 900 ms gives true; once SAVED arrives at 1200 ms
     * it gives false until the next change.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeMillis > lastSaveMillis);
    }

    // Local broadcasts

    private void broadcastAlreadyInCache(String from, String to) {
        // Sent when download() finds the file already cached, with the same extras a DOWNLOADED
        // broadcast carries.
        Intent localIntent = new Intent();
        localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI", from);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Reports a finished load by cache file name.
     */
    final void broadcastLoaded(String name) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI", from);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Shared by the loader and saver receivers, so listeners cannot tell from the broadcast alone
     * whether a load or a save was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The message travels in ERROR_MESSAGE and the affected key in FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.exampledev.GlassBreakingSounds.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FILE", file);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    // Notifications

    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id matches the channel onCreate creates on Android 8 and later;
        // setOnlyAlertOnce keeps repeated progress updates silent.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use because the receivers set it back to null whenever it
     * empties.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Safe to call with a null URL or while no download is pending; both give false.
     */
    final boolean isPendingDownload(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    // Service lifecycle

    @Override
    public void onCreate() {
        super.onCreate();

        // Has to come first, since the receivers registered below and every broadcast depend on
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // need to create the notification channel if >= Android 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            final NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally supplies a map; this replaces it only if it is null or
        // the AudioCacheMap.EMPTY placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULTCACHESIZE, deleteListener);
        }
        // Attached here rather than at field initialization, since the listener's broadcasts need
        // localBroadcastManager.
        cache.statusListener = broadcastStatusListener;

        // Each receiver is registered only if not already present, so a repeated onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.exampledev.GlassBreakingSounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.exampledev.GlassBreakingSounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.exampledev.GlassBreakingSounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Initialized together with registration so that startSaving compares against an
                // empty name instead of null.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.exampledev.GlassBreakingSounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.exampledev.GlassBreakingSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.exampledev.GlassBreakingSounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.GlassBreakingSounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same initialization for the loading guard.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.exampledev.GlassBreakingSounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.exampledev.GlassBreakingSounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.exampledev.GlassBreakingSounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; START_NOT_STICKY below means the system does
        // not restart the service with a null intent.
        final String action = intent.getAction();

        if (action.equals("com.exampledev.GlassBreakingSounds.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.exampledev.GlassBreakingSounds.AudioCache.action.SAVE_CACHE")) {
            final String requestedFilename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to the selected cache; if no cache is
            // selected either, the empty name reaches startSaving, which ignores it.
            final String targetFilename = ((requestedFilename == null || requestedFilename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0 ? currentCacheName : requestedFilename);
            final boolean onlyIfChanged = intent.getBooleanExtra("com.exampledev.GlassBreakingSounds.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save happens only after a status change or load newer than
            // the last save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(targetFilename);
            }
        }
        else if (action.equals("com.exampledev.GlassBreakingSounds.AudioCache.action.LOAD_CACHE")) {
            final String requestedFilename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME");
            final String targetFilename = ((requestedFilename == null || requestedFilename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0 ? currentCacheName : requestedFilename);
            // Same name fallback as for saving; startLoading drops an empty name or a repeated
            // request.
            startLoading(targetFilename);
        }
        else if (action.equals("com.exampledev.GlassBreakingSounds.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.exampledev.GlassBreakingSounds.AudioCache.action.DOWNLOAD")) {
            // The return value of download is not used here; results reach listeners only through
            // local broadcasts.
            download(intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI"),
                    intent.getBooleanExtra("com.exampledev.GlassBreakingSounds.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.exampledev.GlassBreakingSounds.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI"));
        }

        // The service is not recreated after being killed; callers start it again with an explicit
        // action.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out the service itself as an AudioCacheManager inside a ServiceBinder.
        ServiceBinder<AudioCacheManager> binder = new ServiceBinder<AudioCacheManager>(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // indicate that it's ok to rebind later
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // called when the user has removed app from the task list
        //  (not called when service is stopped by some other means)
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // there are no further callbacks after destroying so let go of any references
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver receiver is already unregistered and savingFilename cleared, so this final
        // save is never skipped as a duplicate but its reply is no longer handled here;
        // startSaving still registers the map in the static registry before cache is dropped.
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners stops the map from calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this the getters return empty values and the setters do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
