/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView and offers transport
 * controls, shuffle and repeat. A per-track context menu offers track info, setting a ringtone,
 * notification or alarm sound, sharing, and managing cached downloads. Playback runs in
 * AudioService and the metadata cache in AudioCacheService; onStart binds both and registers local
 * broadcast receivers, and onStop unbinds, unregisters and, for expandable playlists not yet
 * saved, asks the playlist manager to save. The playlist is either built in onCreate from resource
 * arrays or loaded and expanded by the playlist manager service, which reports back through
 * PlaylistManagerReceiver. Each time a playlist or a service connection arrives, the screen
 * reconciles its playlist with the service's active one and runs any pending auto-play. A
 * CacheSyncTask then brings cache entries in line with files on storage and with the playback
 * state.
 */
package com.rennono.GlassBreakingSounds;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio334996 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuCreator {

    private static boolean showControls = true;
    /**
     * One checker instance is held statically and shared by every instance of this screen;
     * isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady when a swatch colour other than -1 arrives, and painted onto
     * the music controls bar as its background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether text from the
     * service may replace the title.
     */
    private String statusText;
    /**
     * Taken from the binder in audioServiceConnection and set to null in onDestroy. It stays null
     * until the first connection, so nearly every control checks it before sending an intent to
     * the service.
     */
    private AudioService audioService;
    // Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects; onStart binds the cache service only while it is
     * false and onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The sync task currently executing, if any; startCacheSync and onStop cancel it before
     * replacing it or leaving the screen.
     */
    private Audio334996.CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated when dialog 2 is first created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; saved with the instance state and
     * reapplied after the dialog has laid out its text.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the info dialog, filled by applyTrackInfo, saved and restored with the
     * instance state and rendered by onPrepareDialog; a section whose value is null or empty is
     * hidden. applyTrackInfo writes empty strings to artist, album and year.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog 3 is up. A non-null value is
     * saved as a parcelable, and onCreate treats it as a reason to restore the track info state.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch returned null tags; onPrepareDialog skips a new
     * fetch for that uri and shows empty info instead. It is written from the fetch callback and
     * saved across recreation.
     */
    volatile String lastBadUri;
    /**
     * True when Playlist.isExpandable reports that the playlist comes from the playlist manager;
     * it decides whether onRestart reloads or expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track index is waiting, the first track is played once both the
     * playlist and the audio service are present; each attempt clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the options menu exists or when the refresh action was
     * removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested while refreshMenuItem was null;
     * onCreateOptionsMenu replays the request once the item exists. It is also saved across
     * recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; set to true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by the dialog's OK button
     * or by cancelling it, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. Playlist manager broadcasts replace it, and the audio connection
     * swaps in the service's own instance when isSamePlaylist matches, so both then share one
     * object.
     */
    private Playlist playlist;
    /**
     * A sync task created while no playlist was present; it waits here until a playlist broadcast
     * calls startCacheSync, and a cache service disconnect drops it.
     */
    private CacheSyncTask pendingMetadataTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from ContextHelper.getAccentColor, and it is
     * passed to ContextHelper.getAppTitle when share text falls back to the app title.
     */
    int accentColor = -1;
    /**
     * Request code of the sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm)
     * and the list position it applies to; -1 means nothing is pending. Both outlive the
     * asynchronous permission steps and are reset to -1 when a step ends or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast shortToast = null;
    /**
     * Tint colours for the control bar. applyToolbarColors replaces both: the active one goes to
     * play, pause, previous, next and the time labels and to shuffle or repeat when on, the
     * inactive one to shuffle or repeat when off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect;
     * serviceBindingStarted is set as soon as bindService is called, so onStart and playTrackAt do
     * not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;
    /**
     * Switches for which entries the track context menu offers and whether share appears as a
     * toolbar action; all start true.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase of the blinking current-time label; each blink run shows the label when
     * true, hides it when false, then flips the value.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; used to move dialog work out of fetch callbacks and dialog preparation.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; consumed by whichever
     * of refreshPlaylistAdapter and onServiceConnected first sees both a playlist and the service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection for the playback service. The binder is cast to ServiceBinder and its reference
     * can yield null, which is why the steps below test audioService again before using it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on each connection. It refreshes the controls, then reconciles playlists: a
        // non-empty service playlist that isSamePlaylist with this one replaces the local object
        // so both share position and state; an absent or empty service playlist receives the local
        // one; a different non-empty service playlist is left alone. Pending auto-play then
        // starts, an explicit index taking precedence over autoPlayPending.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder object
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                scheduleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getActivePlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same reset of trackPosition and the play request is done by
                        // playTrackAt and by the pause and stop context actions whenever this
                        // screen hands work to the service.
                        audioService.trackPosition = 0;
                        audioService.setPlayRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setActivePlaylist(playlist);
                    audioService.trackPosition = 0;
                    audioService.setPlayRequested(false);
                }

                // Both auto-play markers are cleared after use, so a later reconnect does not
                // restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored preferences, which getShuffleMode and getRepeatMode read
            // before any playlist or service value.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value, so calls made before
            // the next connection still go to that object.
            serviceBound = false;
        }
    };

    /**
     * The shared metadata cache is kept under "audio_cache.dat". If the service currently has
     * another file open, that file is saved before the switch, so its entries are not
     * lost.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Runs on each connection: selects the shared cache file, folds in this screen's own cache
        // file when one is found, then starts a sync.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder object
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                // The boolean passed to selectCache differs by case: a loaded cache with no name
                // gets true, a loaded cache under another name (saved first) or no loaded cache at
                // all gets false. A loaded cache already named audio_cache.dat is left untouched.
                if (audioCacheService.cache != null) {
                    if (!cacheFile.equals(audioCacheService.currentCacheName)) {
                        if (audioCacheService.currentCacheName == null || audioCacheService.currentCacheName.length() <= 0) {
                            audioCacheService.selectCache(cacheFile, true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentCacheName);
                            audioCacheService.selectCache(cacheFile, false);
                        }
                    }
                } else {
                    audioCacheService.selectCache(cacheFile, false);
                }
            }

            // If the service does not report this screen's own cache file as not found and that
            // file is not the open cache, AudioCacheLoader is started with its filename and the
            // MERGE_AND_DELETE extra set to true.
            String activityCacheFile = "Audio334996_cache.dat";
            if (activityCacheFile.length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, activityCacheFile)
                    && !activityCacheFile.equals(audioCacheService.currentCacheName)) {
                Intent serviceIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                serviceIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME", activityCacheFile);
                serviceIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(serviceIntent);
            }

            // Started after the cache file is selected so the sync reads entries from it; with no
            // playlist yet the task is parked in pendingMetadataTask.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the parked task stops a later playlist broadcast from starting a sync
            // against a cache service that is no longer connected.
            cacheServiceBound = false;
            pendingMetadataTask = null;
        }
    };

    // toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs through the BlinkTimer's handler after its delay; while playback is paused,
        // repeated runs alternate the current-time label between visible and invisible. resetBlink
        // stops the timer and forces the label visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once per second; it re-posts itself only while isPlaying is true, so
     * polling ends on its own after a pause or stop. A position of -1 means none and the label
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text: the title, then a parenthesised list of whichever of artist, album and
     * year are non-empty, then the uri when the item reports a sharable uri. Without a title only
     * the uri is used. The result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {

        String metadata = "";

        if (audioItem != null) {

            String title = audioItem.title;

            if (title != null && title.length() > 0) {

                metadata += title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Example: title "Crash", artist empty, album "Shards", year "2012" gives "Crash
                // (Shards, 2012)"; with only the artist set it gives "Crash (Artist)"; with none
                // of the three there are no parentheses.
                if (haveArtist || haveAlbum || haveYear) {

                    metadata += " (";

                    if (haveArtist) {
                        metadata += artist;
                        if (haveAlbum) {
                            metadata += ", " + album;
                        }
                        if (haveYear) {
                            metadata += ", " + year;
                        }
                    } else if (haveAlbum) {
                        metadata += album;
                        if (haveYear) {
                            metadata += ", " + year;
                        }
                    } else if (haveYear) {
                        metadata += year;
                    }

                    metadata += ")";
                }

                if (audioItem.hasSharableUri()) {
                    if (metadata.length() > 0) {
                        metadata += " ";
                    }
                    metadata += audioItem.uri;
                }

            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    metadata = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, metadata);
    }

    /**
     * The sound type and item are stored before anything else, so asynchronous paths can finish
     * the job later: the rationale dialog, the system permission prompt and onActivityResult.
     */
    private void handleSoundPermission(int type, int itemPosition) {

        // When the permission is requested without a rationale, the type itself is the request
        // code, and these fields stay set until onRequestPermissionsResult reads and clears them.
        pendingRequestCode = type;
        pendingItemPosition = itemPosition;

        // WRITE_EXTERNAL_STORAGE is checked at run time; when already granted, the sound is set at
        // once and the pending fields are reset.
        int result = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if (result == PackageManager.PERMISSION_GRANTED) {

            // request codes 1, 2 and 3 map to sound types 1, 2 and 4
            switch (type) {
                case 1:
                    setSoundFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemPosition = -1;

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

            // Rationale path: OK requests the permission with pendingRequestCode as the request
            // code, so onRequestPermissionsResult sees 1, 2 or 3; Cancel, any other button or
            // dismissing the dialog drops the pending request.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio334996.this, new String[]{
                                    "android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
            });

        } else {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing a maximum age in
     * milliseconds; callers pass 86400000 (24 hours) or 0. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long cacheMaxAge) {
        Intent serviceIntent = new Intent("com.example.GlassBreakingSounds.Audio334996.PlaylistManager.action.LOAD",
                null, this, Audio334996_PlaylistManager.class);
        serviceIntent.putExtra("com.example.GlassBreakingSounds.PlaylistManager.extra.FILENAME",
                "Audio334996_playlist.json");
        serviceIntent.putExtra("com.example.GlassBreakingSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAge);
        startService(serviceIntent);
    }

    private void applyTrackInfo(AudioItem audioItem, StreamInfo tags) {
        // Tags count as present only when non-null and not the same reference as
        // StreamInfo.empty().
        boolean haveTags = tags != null && tags != StreamInfo.empty();

        if (haveTags) {
            String newline = System.getProperty("line.separator");
            // A non-empty stream description is appended to the title after a blank line, using
            // the platform line separator.
            if (tags.getDescription().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + tags.getDescription();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Builds a five-line stream status block: online or offline from a non-zero status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate, each
            // through its own format string.
            trackInfoShoutcast = (tags.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + newline
                    + getString(R.string.metadata_current_listeners, tags.currentListeners, tags.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, tags.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, tags.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, tags.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are reset to empty so their sections stay hidden; the description
        // comes from the playlist item, not from the tags.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from a fetch callback or from the asset error path. It clears the task and pending
     * item at once, then posts the dialog work to the main-thread handler: remove progress dialog
     * 3, fill the fields, reset the scroll to the top and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio334996.this.removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {

        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * SHUFFLE keeps whatever drawable is already set and only switches to the active tint;
     * SEQUENTIAL and any other value reset the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's active playlist, updates the
     * icon, stores the enum name under PLAYLIST_MODE and shows the message when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getActivePlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                boolean copiedPlaylist = false;

                // To keep both lists in one order, the local shuffle order is copied into the
                // service playlist when its length equals the service's item count or the service
                // has no items; otherwise the service shuffles on its own. Example: a 12-entry
                // local order copies into a 12-item service playlist but not into a 10-item one.
                if (playlist != null
                        && (playlist.shuffleOrder != null)
                        && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {

                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copiedPlaylist = true;
                }

                if (!copiedPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes the preference synchronously before returning, so getShuffleMode reads the
        // new name on its next call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {

            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, refreshes the icon and stores the
     * enum name under REPEAT_MODE, which loadRepeatPref reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String confirmMessage,
                                   DialogInterface.OnClickListener confirmCallback,
                                   DialogInterface.OnCancelListener cancelCallback) {

        new AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, confirmCallback)
                .setNegativeButton(android.R.string.cancel, confirmCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while playback runs and the
     * service's active playlist is this one, play otherwise. Both views are looked up lazily and
     * kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps that name to.
     */
    private boolean hasCachedFile(String filename) {
        return audioCacheService != null
                && (filename != null && filename.length() > 0)
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * A null uri is never treated as new.
     */
    private boolean isDifferentFromLastBad(String uri) {
        // While no failure is recorded, any non-null uri counts as different.
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Used when the app may not change system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult then continues with the storage
     * permission step; any other outcome drops the pending request.
     */
    private void requestSettingsPermission(int type, int itemPosition) {

        pendingRequestCode = type;
        pendingItemPosition = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));
                        startActivityForResult(intent, 50);

                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * Makes defaultPlaylist the service's active playlist while carrying over the service's
     * current track and player state. When the local and service playlists differ, it goes on only
     * if the service playlist isSamePlaylist as defaultPlaylist; otherwise it returns without
     * handing anything over.
     */
    private void syncPlaylistFromService(Playlist defaultPlaylist) {

        if (audioService != null && defaultPlaylist != null) {

            Playlist servicePlaylist = audioService.getActivePlaylist();
            if (servicePlaylist != null) {

                Playlist.validate();

                boolean samePlaylist = true;

                // The same instance counts as the same playlist; otherwise every listed field must
                // match by ObjectUtils.equal. The instanceof test is false when playlist is null.
                if (playlist != servicePlaylist) {
                    if (playlist instanceof Playlist) {
                        Playlist current = playlist;
                        samePlaylist = ObjectUtils.equal(servicePlaylist.name, current.name)
                                && ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                && ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                                && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equal(servicePlaylist.expanderState, current.expanderState)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equal(servicePlaylist.lastUpdated, current.lastUpdated)
                                && ObjectUtils.equal(servicePlaylist.items, current.items)
                                && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                    } else {
                        samePlaylist = false;
                    }
                }

                if (!samePlaylist) {

                    if (!servicePlaylist.isSamePlaylist(defaultPlaylist)) {
                        return;
                    }

                    // Search order: the service playlist's current position when its item matches
                    // the service's current item; else the first item of defaultPlaylist equal to
                    // the current item; else the first whose uri matches ignoring case; else -1.
                    int bestTrack = servicePlaylist.getCurrentPosition();

                    findTrack:
                    {
                        if (bestTrack == -1
                                || !AudioItem.isSame(servicePlaylist.getItem(bestTrack), audioService.getCurrentItem())) {

                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {

                                findItem:
                                {
                                    if (defaultPlaylist.items != null && audioItem != null) {
                                        int size = defaultPlaylist.items.size();
                                        for (bestTrack = 0; bestTrack < size; bestTrack++) {
                                            if (audioItem.equals(defaultPlaylist.items.get(bestTrack))) {
                                                break findItem;
                                            }
                                        }
                                    }
                                    bestTrack = -1;
                                }

                                if (bestTrack == -1) {
                                    String uri = audioItem.uri;
                                    if (defaultPlaylist.items != null && uri != null) {
                                        int size = defaultPlaylist.items.size();
                                        for (bestTrack = 0; bestTrack < size; bestTrack++) {
                                            // Example: current uri "Sounds/A.OGG", no item equal
                                            // to the current item, item 2 of defaultPlaylist with
                                            // uri "sounds/a.ogg": the loop breaks out of findTrack
                                            // with bestTrack 2.
                                            if (uri.equalsIgnoreCase(defaultPlaylist.items.get(bestTrack).uri)) {
                                                break findTrack;
                                            }
                                        }
                                        bestTrack = -1;
                                    } else {
                                        bestTrack = -1;
                                    }
                                }
                            } else {
                                bestTrack = -1;
                            }
                        }
                    }

                    // A position not valid for defaultPlaylist, including -1, leaves its current
                    // position unchanged.
                    if (defaultPlaylist.isValidPosition(bestTrack)) {
                        defaultPlaylist.setCurrentPosition(bestTrack);
                    }
                }

                defaultPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no active playlist, so defaultPlaylist is
            // installed there as a fresh one.
            audioService.setActivePlaylist(defaultPlaylist);
            audioService.trackPosition = 0;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (shortToast == null) {
                shortToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (shortToast != null) {
                shortToast.setText(text);
                shortToast.show();
            }
        }
    }

    /**
     * -1 means no swatch text colour: the active colour then comes from the toolbar theme's text
     * colour when that attribute resolves. The inactive colour starts equal to the active one and,
     * with a toolbar theme, becomes that theme's secondary text colour derived from it.
     */
    private void applyToolbarColors(int toolbarTextColor) {

        if (toolbarTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            activeIconColor = toolbarTextColor;
        }

        inactiveIconColor = activeIconColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId),
                    activeIconColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and telephony when a ringtone is asked for; each failure shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setSoundFromItem(int itemPosition, int soundType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {

            AudioItem selectedItem = null;
            if (playlist.isValidPosition(itemPosition)) {
                selectedItem = playlist.getItem(itemPosition);
            }

            if (selectedItem == null) {
                Toast.makeText(Audio334996.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();

            } else if (selectedItem.type.isLiveStream()) {
                Toast.makeText(Audio334996.this,
                        getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

            } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Audio334996.this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            } else {

                Intent intent = new Intent(Audio334996.this,
                        SetRingtoneService.class);
                intent.putExtra("com.example.GlassBreakingSounds.SetRingtoneService.AUDIO_ITEM",
                        selectedItem);
                intent.putExtra("com.example.GlassBreakingSounds.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.example.GlassBreakingSounds.SetRingtoneService.RINGTONE_TYPE", soundType);

                Audio334996.this.startService(intent);
            }

        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then, when the adapter has an item at that row and the service is
     * known, hands the playlist to the service and sends its play action with TRACK_INDEX through
     * startService. Without a bound service it also binds with the same intent and the connection
     * refreshes the seek bar; otherwise the bar is refreshed here.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentPosition(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {

            audioService.setActivePlaylist(playlist);
            audioService.trackPosition = 0;
            audioService.setPlayRequested(false);

            Intent trackIntent = new Intent(audioService.getPlayAction(),
                    null, Audio334996.this, audioService.getClass());
            trackIntent.putExtra("com.example.GlassBreakingSounds.extra.TRACK_INDEX", position);
            startService(trackIntent);

            // Clearing the kept title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindingStarted = true;
                bindService(trackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Callers in this screen pass only the three RingtoneManager types below; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so saved state and later comparisons
     * see it.
     */
    private void setTrackTitle(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An expander
     * carrying only folder, modes and id is registered as the manager's current playlist, and the
     * EXPAND intent names the arrays for files, titles, descriptions and types plus the JSON file
     * to save to. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.example.GlassBreakingSounds.Audio334996.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio334996_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);

        expander.folder = "Audio334996/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio334996_PlaylistManager.setCurrentPlaylist(
                expander.build());

        intent.putExtra("com.example.GlassBreakingSounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio334996_track_files);
        intent.putExtra("com.example.GlassBreakingSounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio334996_track_titles);
        intent.putExtra("com.example.GlassBreakingSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio334996_track_descriptions);
        intent.putExtra("com.example.GlassBreakingSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio334996_track_types);
        intent.putExtra("com.example.GlassBreakingSounds.PlaylistManager.extra.FILENAME",
                "Audio334996_playlist.json");
        intent.putExtra("com.example.GlassBreakingSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or hands the existing one the current playlist, restores
     * the saved scroll index, then resolves pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter audioListAdapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(audioListAdapter);
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // restore from preferences
        restoreScrollPosition();

        if (playlist != null && audioService != null) {

            boolean foundCorrectPlaylist;

            // An explicit index plays only if the service is stopped, or paused on another
            // playlist, so a user's pause on this playlist is kept; the index is consumed either
            // way. Example: index 3 with the service paused on this playlist plays nothing and
            // resets the index to -1.
            if (autoPlayTrackIndex >= 0) {
                foundCorrectPlaylist = playlist.isSamePlaylist(audioService.getActivePlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !foundCorrectPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;

            } else {
                // With no auto-play pending the method ends here.
                if (!autoPlayPending) {
                    return;
                }

                foundCorrectPlaylist = playlist.isSamePlaylist(audioService.getActivePlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !foundCorrectPlaylist)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
     * file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.GlassBreakingSounds.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Because loadRepeatPref supplies OFF as its default, its result is null only when no
     * preferences object is returned; only then do the playlist, the service and finally OFF
     * decide.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                // set default repeat mode here
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default inside loadShufflePref and as
     * the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                // set default shuffle mode here
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // The stored text must be a RepeatMode constant name, as setRepeatMode writes it; any
            // other text makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule: the stored text must be a ShuffleMode constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Reads listIndex from the activity-private preferences, 0 when absent, and scrolls there
     * without an offset.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current track.
     */
    private void saveScrollPosition() {

        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentPosition());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's active playlist isSamePlaylist with this one, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getActivePlaylist());
    }

    /**
     * Below API 23 WRITE_SETTINGS needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The scheduled flag keeps a second call from posting the blink runnable twice.
     */
    private void scheduleBlink() {
        if (blinkTimer != null) {
            if (!blinkTimer.scheduled) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.delayMillis);
                blinkTimer.scheduled = true;
            }
        }
    }

    /**
     * Read-only media does not count as mounted here.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item the request is remembered in progressRunning and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Looks the seek bar up again on each call. With the service on this playlist it enables the
     * bar, sets its range to the track duration, fills the title and time labels, starts polling
     * while playing and installs the drag listener. Otherwise it disables and zeroes everything,
     * shows no_track, stops blinking and redraws the list.
     */
    private void updateSeekBar() {

        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Text from the service replaces the title only when no title was set or the
                    // title shows no_track, so error text or text from broadcasts stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String text = "0:00";
                    // A position or duration of -1 means unknown: the bar goes to 0 and the label
                    // reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);

                    duration = audioService.getDuration();
                    text = "0:00";
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(text);

                    // Each call made while playing posts progressUpdater again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // programmatic setProgress calls pass fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts a CacheSyncTask, cancelling one that runs. Until this screen has its playlist the
     * task waits in pendingMetadataTask, and the playlist's arrival starts it.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        pendingMetadataTask = new CacheSyncTask();
        // doInBackground and onPostExecute reach this screen only through this field.
        pendingMetadataTask.activity = this;
        if (playlist != null) {
            cacheSyncTask = pendingMetadataTask;
            pendingMetadataTask = null;
            cacheSyncTask.execute();
        }
    }

    /**
     * Publishes the current playlist as the manager's current one, then sends SAVE for the JSON
     * file; the manager's PLAYLIST_SAVED broadcast causes no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.GlassBreakingSounds.Audio334996.PlaylistManager.action.SAVE",
                null, this, Audio334996_PlaylistManager.class);
        intent.putExtra("com.example.GlassBreakingSounds.PlaylistManager.extra.FILENAME",
                "Audio334996_playlist.json");
        Audio334996_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the current-time view; before it has been found nothing is stopped.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the list position, which
     * onContextItemSelected reads back. Groups: 6 info, 1 ringtone (only with telephony), 2
     * notification, 3 alarm, 4 share. With a null item the header uses a generic title and no info
     * entry is added.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidPosition(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio334996_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the app may now write
     * settings and a request is pending, it continues with the storage permission step; otherwise
     * the pending request is dropped. Every result also reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    handleSoundPermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Set up click listeners for the buttons
    @Override
    public void onClick(View v) {

        // Null views are ignored; each branch either sends an intent to the service or updates the
        // local playlist.
        if (v != null) {

            int id = v.getId();

            if (id == R.id.play) {

                // Play hands this playlist to the service and starts its current position, or 0
                // without a playlist, with player type 0.
                if (audioService != null) {
                    audioService.setActivePlaylist(playlist);
                    audioService.trackPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio334996.this,
                            audioService.getClass());
                    playIntent.putExtra("com.example.GlassBreakingSounds.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentPosition() : 0);
                    playIntent.putExtra("com.example.GlassBreakingSounds.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio334996.this,
                            audioService.getClass()));
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio334996.this,
                            audioService.getClass()));
                }

            } else if (id == R.id.prev) {

                // When the service plays this playlist the service moves to the previous track;
                // otherwise only the local cursor moves and the list redraws.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio334996.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio334996.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Two-state toggle between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String confirmMessage;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    confirmMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    confirmMessage = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(shuffleMode, confirmMessage);

            } else if (id == R.id.indicator_repeat) {

                String confirmMessage;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        confirmMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, confirmMessage);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        confirmMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, confirmMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        confirmMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, confirmMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list position set in onCreateTrackMenu and the group id selects the
     * action; -1 and unknown groups go to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemPosition = item.getItemId();

        if (itemPosition != -1) {

            int groupId = item.getGroupId();

            switch (groupId) {
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            // The fetch starts in onPrepareDialog for dialog 3, which reads
                            // pendingTrack.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // ringtone
                    if (showRingtoneMenu) {
                        // Setting a sound needs two grants in turn: WRITE_SETTINGS through the
                        // settings screen, then storage through handleSoundPermission. The group
                        // id doubles as the permission request code.
                        if (canWriteSettings()) {
                            handleSoundPermission(1, itemPosition);
                        } else {
                            requestSettingsPermission(1, itemPosition);
                        }
                    }
                    break;

                case 2:
                    // notification sound
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            handleSoundPermission(2, itemPosition);
                        } else {
                            requestSettingsPermission(2, itemPosition);
                        }
                    }
                    break;

                case 3:
                    // alarm sound
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            handleSoundPermission(3, itemPosition);
                        } else {
                            requestSettingsPermission(3, itemPosition);
                        }
                    }
                    break;

                case 4:
                    // share
                    if (showShareMenu) {

                        Intent intent = null;

                        if (playlist != null) {

                            AudioItem selectedItem = playlist.getItem(itemPosition);
                            if (selectedItem != null) {

                                String metadata = getNowPlayingText(selectedItem);

                                // An empty result falls back to the app title wrapped in the
                                // listening_to string.
                                if (metadata.length() == 0) {
                                    metadata = getString(R.string.listening_to,
                                            ContextHelper.getAppTitle(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, metadata);

                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11:
                    // cache the track and play it when ready
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {

                            // The play intent and the reload intent get separate ids from
                            // NotificationIds.nextId so their PendingIntents stay distinct. The
                            // play intent carries the position, player type 0, the playlist id,
                            // the manager's preference name, the title when present, and a
                            // PendingIntent that reloads the playlist JSON.
                            int requestCode = NotificationIds.nextId();

                            String trackTitle = audioItem.title;

                            Intent playIntent = new Intent("com.example.GlassBreakingSounds.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.example.GlassBreakingSounds.extra.TRACK_INDEX", itemPosition);
                            playIntent.putExtra("com.example.GlassBreakingSounds.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.example.GlassBreakingSounds.extra.PLAYLIST_ID",
                                        playlist.playlistId);
                            }
                            playIntent.putExtra("com.example.GlassBreakingSounds.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio334996_PlaylistManager.getPrefsName());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.example.GlassBreakingSounds.extra.TITLE", trackTitle);
                            }

                            Intent playlistLoadIntent = Audio334996_PlaylistManager.createLoadIntent(this,
                                    "Audio334996_playlist.json");
                            playIntent.putExtra("com.example.GlassBreakingSounds.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.nextId(),
                                            playlistLoadIntent, 0));

                            PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            if (playTrackIntent != null) {

                                // A bound cache service downloads directly and is given the
                                // PendingIntent for playback; otherwise AudioCacheService is
                                // started with the DOWNLOAD action, AUTOPLAY true and the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false,
                                            true, playTrackIntent);

                                } else {
                                    Intent serviceIntent = new Intent("com.exampledev.GlassBreakingSounds.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY_INTENT",
                                            playTrackIntent);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // cache the track
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {

                            // Same two routes as group 11, without auto-play.
                            if (audioCacheService == null) {

                                Intent serviceIntent = new Intent("com.exampledev.GlassBreakingSounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY", false);
                                startService(serviceIntent);

                            } else {
                                audioCacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // cancel a queued or running download
                    if (playlist != null && audioCacheService != null) {

                        AudioItem audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = audioCacheService.cache.getStatus(uri);
                                // Only QUEUED and DOWNLOADING entries are cancelled; the request
                                // goes to FileDownloader with the uri, the current time and the
                                // open cache file name.
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.exampledev.GlassBreakingSounds.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheService.currentCacheName);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Groups 16 and 17 act only when the row is the current track of the service's
                // playlist and that playlist is this one.
                case 16:
                    // pause
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getActivePlaylist())
                            && playlist.isCurrent(itemPosition)) {

                        audioService.trackPosition = 0;
                        audioService.setPlayRequested(false);

                        startService(new Intent(audioService.getPauseAction(), null, Audio334996.this,
                                audioService.getClass()));
                    }
                    break;

                case 17:
                    // stop
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getActivePlaylist())
                            && playlist.isCurrent(itemPosition)) {

                        audioService.trackPosition = 0;
                        audioService.setPlayRequested(false);

                        startService(new Intent(audioService.getStopAction(), null, Audio334996.this,
                                audioService.getClass()));
                    }
                    break;

                case 18:
                    // rewind to the start of the track
                    if (audioService != null && playlist != null) {

                        boolean update = false;

                        // For the current track the service seeks to 0 and the stored progress
                        // resets; for another row only the stored progress resets, and only with a
                        // bound cache service. The list redraws when either happened.
                        if (playlist.isSamePlaylist(audioService.getActivePlaylist())
                                && playlist.isCurrent(itemPosition)) {

                            audioService.trackPosition = 0;
                            audioService.setPlayRequested(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(itemPosition), 0);
                            }

                            update = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemPosition), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // remove from cache
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null) {

                            // As with downloads, a bound cache service deletes directly; otherwise
                            // AudioCacheService is started with the DELETE action.
                            if (audioCacheService == null) {

                                Intent serviceIntent = new Intent("com.exampledev.GlassBreakingSounds.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);

                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up controls and list, restores saved state, then obtains a playlist: expandable
     * playlists are requested from the manager, others are built here from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio334996_activity_title);

        // The controls come from a ViewStub; with NO_ID as the inflated id, the inflated root
        // keeps the id from its layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View viewStubContent = stub.inflate();
            if (viewStubContent == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; recyclerView is used directly from here on.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ContextHelper.getAccentColor(this);
        }

        // restore if available
        boolean restoreTrackInfo;

        // Track-info state survives rotation. restoreTrackInfo becomes true when the dialog was open
        // or a fetch was pending; the playlist load below then uses a max age of 0 instead of 24 h.
        if (savedInstanceState != null) {
            // Keys here must match the ones written in onSaveInstanceState.
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track starts off at each creation; an explicit index from the
        // intent is what triggers auto-play here.
        autoPlayPending = false;

        // While the manager is already loading or expanding, nothing new is started and its
        // broadcast delivers the playlist.
        if (!Audio334996_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L);

            } else {
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.folder = "Audio334996/playlist_0";

                expander.state = Playlist.Expander.State.RUNNING;

                Resources resources = getResources();

                String[] playlistMediaUris = resources.getStringArray(R.array.Audio334996_track_files);
                String[] playlistTitles = resources.getStringArray(R.array.Audio334996_track_titles);
                String[] playlistDescriptions = resources.getStringArray(R.array.Audio334996_track_descriptions);
                String[] playlistTypes = resources.getStringArray(R.array.Audio334996_track_types);

                expander.items = null;

                expander.state = Playlist.Expander.State.RUNNING;

                buildItems:
                {
                    // Items are built only when all four arrays exist and have the same length;
                    // otherwise items stays null. Example: 5 files, 5 titles, 5 descriptions but 4
                    // types gives no items. Each type string must be an AudioItem.Type constant
                    // name or valueOf throws.
                    if (playlistMediaUris != null
                            && playlistTitles != null && playlistDescriptions != null
                            && playlistTypes != null
                            && playlistMediaUris.length == playlistTitles.length
                            && playlistMediaUris.length == playlistDescriptions.length
                            && playlistMediaUris.length == playlistTypes.length) {

                        int initialSize = playlistMediaUris.length;
                        expander.items = new ArrayList<>(initialSize);
                        for (int i = 0; i < initialSize; i++) {

                            // allow for interruption
                            if (expander.state == Playlist.Expander.State.CANCELLED) {
                                break buildItems;
                            }

                            String mediaUri = playlistMediaUris[i];
                            AudioItem.Type type = AudioItem.Type.valueOf(playlistTypes[i]);

                            AudioItem.Builder builder = new AudioItem.Builder();

                            builder.uri = mediaUri;
                            builder.title = playlistTitles[i];
                            builder.description = playlistDescriptions[i];
                            builder.type = type;

                            AudioItem item = builder.build();
                            expander.items.add(item);
                        }
                    }

                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.Expander.State.DONE;
                }

                // Modes come from the stored preferences, and the class name serves as playlist
                // id, as in expandPlaylist.
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start computes the expandable flags; a restored one keeps the saved values.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio334996_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours are used until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            // Dialog 3 is the progress shown during a fetch. Cancelling it cancels the task and
            // removes the dialog, so the next showDialog(3) builds a new one.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            // Dialog 2 holds the inflated info layout; onPrepareDialog fills it each time it is
            // shown.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is promoted to an always-visible action with its icon, or removed from the menu.
        if (showShareAction) {

            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a spinner requested before
        // the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch and drops the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled with returnValue true stop here; all others, including the two shuffle items,
     * also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        boolean returnValue = false;

        if (itemId == R.id.goto_current_track) {
            returnValue = true;

            // Scrolls the current track to the top only when the service is on this playlist and
            // playing or paused; otherwise a toast says there is no current track.
            if (isPlayingCurrentPlaylist() && (audioService.isPlaying() || audioService.isPaused())) {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentPosition(), 0);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

        } else if (itemId == R.id.refresh) {
            returnValue = true;

            // The scroll index is saved first so refreshPlaylistAdapter can restore it after the
            // expanded playlist arrives.
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                returnValue = true;
            }

        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                returnValue = true;
            }

        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                returnValue = true;
            }

        } else if (itemId == R.id.share) {
            returnValue = true;

            String metadata = "";

            // Prefers the service's now-playing text unless it is empty or no_track, then appends
            // the current item's uri when sharable; without a loaded track it uses the local
            // current item; an empty result falls back to the app title.
            if (audioService != null && audioService.isTrackLoaded()) {

                String nowPlayingText = audioService.getNowPlayingText();

                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    metadata = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasSharableUri()) {

                    if (metadata.length() > 0) {
                        metadata += " ";
                    }
                    metadata += audioItem.uri;
                }

            } else if (playlist != null
                    && playlist.getCurrentPosition() != -1) {

                metadata = getNowPlayingText(playlist.getCurrentItem());
            }

            if (metadata.length() == 0) {
                metadata = getString(R.string.listening_to, ContextHelper.getAppTitle(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, metadata);
            startActivity(intent);

        } else if (itemId == R.id.shuffle_mode_off) {

            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (itemId == R.id.shuffle_mode_on) {

            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (itemId == R.id.stop) {
            returnValue = true;

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio334996.this,
                        audioService.getClass()));
            }
        }

        if (returnValue) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position each time the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * For dialog 2 fills the layout from the stored fields; for dialog 3 starts the info fetch for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        TextView textView;

        if (dialogId == 2) {

            if (showingTrackInfo && trackInfoView != null) {

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView
                            .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description each have a heading, a
                // divider and a text view; all three are shown when the value is non-empty and
                // hidden otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the stored offset applies after the description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (dialogId == 3) {

            final AudioItem audioItem = pendingTrack;

            // Without a pending item the progress dialog is removed on a later pass, not while it
            // is being prepared.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // Live streams: a uri other than the last failed one is fetched by UrlTrackInfoTask;
            // the last failed one gets empty info at once.
            if (audioItem.type.isLiveStream()) {

                if (isDifferentFromLastBad(audioItem.uri)) {
                    pendingTrack = audioItem;
                    TrackInfoTask.TrackInfoTaskReceiver receiver = new TrackInfoTask.TrackInfoTaskReceiver() {
                        public void onTrackInfoReceived(StreamInfo tags) {
                            // lastBadUri records the uri of a failed fetch and is cleared by a
                            // successful one, so only the most recent failure is remembered.
                            lastBadUri = tags == null ? audioItem.uri : null;
                            showTrackInfo(audioItem, tags);
                        }
                    };

                    UrlTrackInfoTask urlTask = new UrlTrackInfoTask(receiver);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                    return;
                }

                showTrackInfo(audioItem, StreamInfo.empty());
                return;
            }

            pendingTrack = audioItem;
            TrackInfoTask.TrackInfoTaskReceiver receiver = new TrackInfoTask.TrackInfoTaskReceiver() {
                public void onTrackInfoReceived(StreamInfo tags) {
                    showTrackInfo(audioItem, tags);
                }
            };

            // Assets are opened under the playlist folder and read by AssetTrackInfoTask; other
            // items go to FileTrackInfoTask by uri.
            if (audioItem.isAsset()) {

                // read the asset
                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(receiver);
                trackInfoTask = assetTask;

                try {
                    String assetName = audioItem.uri;
                    // A dialog restored over rotation is prepared before the playlist is loaded
                    // again; until then the folder is the one this screen gives its playlists.
                    String path = playlist != null ? playlist.folder : "Audio334996/playlist_0";
                    // Example: folder "Audio334996/playlist_0" and uri "crash.ogg" give
                    // "Audio334996/playlist_0/crash.ogg"; a null or empty folder leaves the uri
                    // alone.
                    String fullPath = path != null && !"".equals(path) ? path + "/" + assetName : assetName;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});

                } catch (IOException e) {
                    e.printStackTrace();

                    // If the asset cannot be opened, the info dialog still appears, with empty
                    // tags.
                    trackInfoTask = null;
                    pendingTrack = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        });
                    }
                }
                return;
            }

            FileTrackInfoTask fileTask = new FileTrackInfoTask(receiver);
            trackInfoTask = fileTask;
            fileTask.execute(new String[]{audioItem.uri});
        }
    }

    /**
     * Checks the sub-items that match the current shuffle and repeat modes before the menu shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int modeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set the ringtone, notification or alarm sound for pendingItemPosition when
     * the first result is a grant; an empty result array counts as refused. The pending request is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists: an EXPANDED status starts a fresh expansion, SAVED
        // reloads the JSON with a 24-hour maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistManagerStatus status = Audio334996_PlaylistManager.getStatus(this);

            // see what we need to do
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the info dialog's scroll offset is read from the live
     * view while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a binding exists or is pending, binds
     * the cache service, and registers four local receivers, each at most once per start and stop
     * cycle. The seek bar is refreshed last.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindingStarted) {

            serviceBindingStarted = true;

            Intent playIntent = new Intent("com.example.GlassBreakingSounds.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.example.GlassBreakingSounds.extra.PLAYER_TYPE", 0);

            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent("com.exampledev.GlassBreakingSounds.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.GlassBreakingSounds.broadcast.STATE_CHANGED");
            filter.addAction("com.example.GlassBreakingSounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.GlassBreakingSounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.GlassBreakingSounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.GlassBreakingSounds.broadcast.ERROR");
            // LocalBroadcastManager delivers only broadcasts sent within this app's process.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio334996.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.GlassBreakingSounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.GlassBreakingSounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio334996.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio334996.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.GlassBreakingSounds.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new Audio334996.AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager already reports SAVED, cancels the sync,
     * unbinds both services and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && Audio334996_PlaylistManager.getStatus(this) != PlaylistManagerStatus.SAVED) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are cleared together, so the next onStart binds again. A binding
        // whose connection has not arrived yet is released too.
        if (serviceBound || serviceBindingStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Kept view references are dropped so the next start looks them up again, and the refresh
        // spinner is hidden.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        // -1 means no background colour; the text colour is applied either way.
        if (color != -1) {

            toolbarColor = color;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles this playlist's cache entries with files on storage and with the service's state,
     * off the main thread; the result says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio334996 activity;

        @Override
        protected final Object doInBackground(Object... params) {

            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean hasExternalStorage = false;
                String state = Environment.getExternalStorageState();

                // Storage counts as present when mounted, including read-only.
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    hasExternalStorage = true;
                }

                // Queued downloads are requested only while on Wi-Fi.
                boolean useWifi = NetworkChecker.isWifiConnected();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService
                            .getActivePlaylist());
                    AudioItem serviceTrack;
                    if (playingThisPlaylist) {
                        serviceTrack = activity.audioService.getCurrentItem();
                    } else {
                        serviceTrack = AudioItem.empty();
                    }

                    int size = activity.playlist.size();

                    // The loop checks isCancelled on each pass, so cancel(true) stops it between
                    // tracks.
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            // The service's track is matched by uri after AudioItem.normalizeUri,
                            // ignoring case.
                            boolean isPlayingTrack = serviceTrack != null
                                    && track.uri != null && serviceTrack.uri != null
                                    && AudioItem
                                    .normalizeUri(track.uri)
                                    .equalsIgnoreCase(
                                            AudioItem.normalizeUri(serviceTrack.uri));

                            if (activity.audioCacheService.hasItemEntry(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A kept entry whose file is missing, or whose storage is absent,
                                // is cleared with false. An entry not kept but marked DOWNLOADED
                                // is cleared with true when its file exists, and reset to NONE
                                // otherwise.
                                if (cacheItem.keep) {

                                    // should be cached
                                    if (!(hasExternalStorage &&
                                            activity.hasCachedFile(cacheItem.filename))) {
                                        // item is not cached
                                        activity.audioCacheService.clearItem(url, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // item is not marked 'keep'
                                    if ((hasExternalStorage &&
                                            activity.hasCachedFile(cacheItem.filename))) {
                                        // the item is cached, not marked keep, force-delete
                                        activity.audioCacheService.clearItem(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued entries of cacheable, non-live tracks are requested on
                                // Wi-Fi; an entry left as PLAYING or STREAMING that is not the
                                // service's current track becomes STOPPED.
                                if (useWifi && status == CacheItem.CacheStatus.QUEUED) {

                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(track.uri);
                                    }

                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    if (!(playingThisPlaylist && isPlayingTrack)) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service state; any other state leaves it as it is.
                            if (playingThisPlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without the audio service only the file checks run and play states are
                    // untouched.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;

                            if (activity.audioCacheService.hasItemEntry(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.keep) {

                                    // should be cached
                                    if (!(hasExternalStorage &&
                                            activity.hasCachedFile(cacheItem.filename))) {
                                        // item is not cached
                                        activity.audioCacheService.clearItem(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    // item is not marked 'keep'
                                    if ((hasExternalStorage &&
                                            activity.hasCachedFile(cacheItem.filename))) {
                                        // the item is cached, not marked keep, force-delete
                                        activity.audioCacheService.clearItem(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The adapter redraws only when the pass finished without cancellation and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's broadcasts to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the local playlist is replaced: true when the service has no
                // playlist or plays the same playlist as the old local one, false without a
                // service.
                boolean trackWasPlaying = audioService == null ? false
                        : audioService.getActivePlaylist() == null || audioService.getActivePlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio334996_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // The loaded playlist takes the stored modes instead of its own.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistFromService(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved again at once.
                    savePlaylist();

                    if (trackWasPlaying) {
                        audioService.setActivePlaylist(playlist);
                        audioService.trackPosition = 0;
                    }

                    // we have refreshed, no need to wait for audioservice receiver
                    updateSeekBar();

                    // Starts a sync that was parked while no playlist was present.
                    if (pendingMetadataTask != null) {
                        startCacheSync();
                    }

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        scheduleBlink();
                    }
                }

            } else if ("com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is expanded from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, without the save and the seek bar refresh; the spinner is
                // hidden whether or not a playlist came back.
                boolean trackWasPlaying = audioService == null ? false
                        : audioService.getActivePlaylist() == null || audioService.getActivePlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio334996_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistFromService(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (trackWasPlaying) {
                        audioService.setActivePlaylist(playlist);
                        audioService.trackPosition = 0;
                    }

                    if (pendingMetadataTask != null) {
                        startCacheSync();
                    }
                }

                hideRefreshAction();

            } else if (!"com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.GlassBreakingSounds.Audio334996.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR broadcasts whose status is ERROR_EXPANDING hide the spinner; the
                // status must be a PlaylistManagerStatus constant name. PLAYLIST_SAVED causes no
                // action.
                String statusName = intent.getStringExtra(
                        "com.example.GlassBreakingSounds.PlaylistManager.extra.STATUS");

                if (statusName != null) {

                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.GlassBreakingSounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.GlassBreakingSounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Syncs the cache again each time the cache service has loaded a cache file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Applies playback broadcasts, ignoring all of them while the service's active playlist is
     * another one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.GlassBreakingSounds.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.example.GlassBreakingSounds.extra.STATE");
                intent.getIntExtra("com.example.GlassBreakingSounds.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.State constant.
                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state) {
                    // Stopped resets bar, time and buttons and blanks the title unless it already
                    // shows no_track.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        resetBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the now-playing text and the pause button before playback
                    // starts.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused shows play and starts the blinking time label.
                    case Paused:

                        updatePlayPauseButtons(false);

                        scheduleBlink();

                        break;

                    // Playing refreshes the whole bar, which restarts polling.
                    case Playing:

                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        resetBlink();

                        break;

                    default:
                        break;
                }

                // The list redraws after every state change so row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.example.GlassBreakingSounds.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates apply only when the seek bar reference is set; a missing extra
                // gives 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.example.GlassBreakingSounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.example.GlassBreakingSounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra(
                        "com.example.GlassBreakingSounds.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; non-empty text while the service is stopped becomes
                // "" unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {

                    text = "";
                }

                setTrackTitle(text);

            } else if ("com.example.GlassBreakingSounds.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra(
                        "com.example.GlassBreakingSounds.extra.ERROR_MESSAGE");

                // Errors without a message leave the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
