/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. A load
 * intent reads stored playlist data, checks its age and stores the result as the static current
 * playlist. An expand intent adds tracks from string-array resources to that playlist and can then
 * save it, and a save intent writes the current playlist to a file. Each step records a status in
 * the volatile field and in shared preferences, so other components can query progress through the
 * static helpers, and reports its outcome through local broadcasts. Cancel intents are handled on
 * the main thread in onStartCommand, which sets flags that the worker checks between steps.
 */
package com.rennono.GlassBreakingSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio334996_PlaylistManager extends IntentService {
    /**
     * The intent action picks the branch in onHandleIntent; ACTION_CANCEL is also intercepted
     * earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.example.GlassBreakingSounds.Audio334996.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.GlassBreakingSounds.Audio334996.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.example.GlassBreakingSounds.Audio334996.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example.GlassBreakingSounds.Audio334996.PlaylistManager.action.CANCEL";

    /**
     * The same preferences file is read by getStatus and exposed by getPrefsName; under
     * PREF_STATUS it holds the enum constant name of the latest status.
     */
    private static final String PREFS_NAME = "com.example.GlassBreakingSounds.Audio334996.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.example.GlassBreakingSounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.GlassBreakingSounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.GlassBreakingSounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.GlassBreakingSounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.GlassBreakingSounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.GlassBreakingSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.GlassBreakingSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.GlassBreakingSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * EXTRA_STATUS carries the status name in error and not-loaded broadcasts, so receivers can
     * tell which stage ended the work.
     */
    private static final String EXTRA_STATUS = "com.example.GlassBreakingSounds.PlaylistManager.extra.STATUS";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.ERROR";

    /**
     * The string passed to super names the IntentService worker thread.
     */
    public Audio334996_PlaylistManager() {
        super("Audio334996_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, because that check runs
     * only when maxAgeMillisecs > 0; the one-day default in onHandleIntent applies only when the
     * extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio334996_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent; every broadcast
     * helper relies on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError reads this field to fill EXTRA_STATUS.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; the cancel path in onStartCommand and onDestroy writes
     * its state from the main thread.
     */
    private volatile Playlist.Storage playlistFile;  // should only be null when no load has happened
    private volatile Playlist.Expander playlistExpander;  // should only be null when no expansion has happened

    // Status transitions:
    //   LOADING -> {NOT_FOUND, ERROR_LOADING, STALE, FRESH, CANCELLED_LOADING}
    //   EXPANDING -> {ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED}
    //   SAVING -> {SAVED, ERROR_SAVING}

    private volatile boolean cancelled;  // is loading or expanding a playlist cancelled?

    /**
     * Static, so it outlives any single service instance; set after a successful load or
     * expansion, and read by the expand and save branches.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null unless the file loads, is not cancelled or FAILED, and is fresh enough; status
     * is set to STALE, FRESH, NOT_FOUND or ERROR_LOADING, or stays LOADING when the storage is
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.Storage();
        if(playlistFile != null) {
            try {
                // The time is taken before load, so a slow read does not add to the measured age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(!playlistFile.isCancelled() && playlistFile.state != Playlist.Storage.State.FAILED) {
                    long ageMillisecs = now - playlistFile.timestamp;
                    // Example: maxAgeMillisecs 86,400,000 (one day) and a timestamp two days old
                    // give an age of 172,800,000, which is larger, so the status is STALE and null
                    // is returned; a negative age, meaning a timestamp after now, is also treated
                    // as stale.
                    if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast; an IOException reaches the same ending through the unset saved flag.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Replacing playlistFile here means onDestroy sees status SAVING and leaves this
            // write's state alone.
            playlistFile = new Playlist.Storage(playlist);
            if(playlistFile == null) return;
            try {
                playlistFile.save(this, filename);
                saved = true;
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(filename);
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if(!saved) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field and the preferences together, so a static getStatus call from
     * another component sees the new value.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences playlistManagerPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable here because setStatus runs on
                // the worker thread during intent handling.
                editor.commit();
            }
        }
    }

    /**
     * With no stored key the result is UNKNOWN; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(playlistManagerPrefs != null &&
           playlistManagerPrefs.contains(PREF_STATUS)) {
            status = PlaylistManagerStatus.valueOf(playlistManagerPrefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null arguments are left out of the broadcast, so receivers must handle a missing filename or
     * playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the service instance, so they work
     * without binding; they report the last written value, which can be a finished or interrupted
     * state.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Storage still pending or running is marked cancelled unless a save is in progress, so a
        // write is not cut short by destruction.
        if(status != PlaylistManagerStatus.SAVING &&
           playlistFile != null &&
           (playlistFile.state == Playlist.Storage.State.PENDING ||
            playlistFile.state == Playlist.Storage.State.RUNNING)) {
            playlistFile.state = Playlist.Storage.State.CANCELLED;
        }
        if(playlistExpander != null &&
           (playlistExpander.state == Playlist.Expander.State.PENDING ||
            playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets this extra to 0, so the one-day default applies
                // only to intents built elsewhere.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000/*1 day*/);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel intent can arrive on the main thread while loadPlaylist runs; any of
                // these flags turns the result into CANCELLED_LOADING even when a playlist was
                // built.
                if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null) {
                    // broadcast
                    if(playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before sending, so a receiver calling
                        // getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }

                // Reached with status STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the storage
                // failed; that status is sent as EXTRA_STATUS.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Expansion needs a playlist from an earlier load or expansion in this process.
                Playlist playlist = getCurrentPlaylist();
                if(playlist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.playlistId;

                // A missing extra yields 0, which is not a valid resource id, so callers must
                // supply all four array ids for getStringArray to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources resources = null;
                Playlist expandedPlaylist = null;

                if(cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                } else if(playlist != null) {
                    resources = getResources();
                    if(resources != null) {
                        // The expander is seeded with the existing id and creation date, and the
                        // metadata is copied over, so the expanded playlist keeps the original's
                        // identity.
                        playlistExpander = new Playlist.Expander(playlist.playlistId, playlist.dateCreated);
                        if(playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.folder = playlist.folder;
                            playlistExpander.tags = playlist.tags;
                            playlistExpander.description = playlist.description;
                            playlistExpander.sourceUrl = playlist.sourceUrl;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build because a cancel from onStartCommand can interrupt the
                // expander while tracks are added.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(expandedPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // AudioService gets the expanded playlist before receivers hear of it, and it then
                // replaces the static current playlist.
                setStatus(PlaylistManagerStatus.EXPANDED);
                AudioService.playlistExpanded(expandedPlaylist);
                if(expandedPlaylist != null) {
                    // broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Saving runs after the expanded broadcast, so receivers see EXPANDED first and
                // then SAVED or an error.
                if(saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // The static current playlist may be null, in which case savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio334996_PlaylistManager.getCurrentPlaylist(), filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so cancellation takes effect while the worker is still busy;
        // stopSelf then leads to onDestroy.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null) {
                playlistFile.state = Playlist.Storage.State.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
