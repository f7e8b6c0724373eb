/*
 * Runs audio playback as an Android started service: onStartCommand routes transport intents to
 * handlePlay, pause, stop or a playlist step, and every new track goes through playCurrentItem,
 * which creates a fresh MediaPlayer, sets its source and prepares it asynchronously. onPrepared,
 * onCompletion and onError are that player's callbacks and act only for the player currently held,
 * so callbacks from a released one are dropped. state, currentItem, playRequested and
 * trackPosition are shared by these paths, and setState mirrors every state into the active
 * playlist and broadcasts it. A PLAY for a playlist the service does not hold is parked until
 * playlistLoaded or playlistExpanded delivers that playlist on the main thread through the static
 * instance.
 */
package com.rennono.GlassBreakingSounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the active playlist on a MediaPlayer. It is driven by started-service
 * intents, advances by the playlist's repeat and shuffle modes at a track's end and reports its
 * state, track and errors through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Player states; the names travel in the STATE_CHANGED broadcast.
     */
    public enum State {
        /**
         * Receivers get these names as strings through name(), so renaming a constant changes what
         * they see.
         */
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.example.GlassBreakingSounds.audio.action.PLAY";
    private static final String ACTION_START = "com.example.GlassBreakingSounds.audio.action.START";
    private static final String ACTION_PAUSE = "com.example.GlassBreakingSounds.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.example.GlassBreakingSounds.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.example.GlassBreakingSounds.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.example.GlassBreakingSounds.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.example.GlassBreakingSounds.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.example.GlassBreakingSounds.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.example.GlassBreakingSounds.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.GlassBreakingSounds.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.example.GlassBreakingSounds.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.GlassBreakingSounds.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.example.GlassBreakingSounds.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.GlassBreakingSounds.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.example.GlassBreakingSounds.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.GlassBreakingSounds.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.example.GlassBreakingSounds.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.example.GlassBreakingSounds.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.example.GlassBreakingSounds.broadcast.ERROR";

    /**
     * Name under which AudioCacheService.getCacheMap looks up the cache map consulted for remote
     * files.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, set in onCreate and cleared in onDestroy. Only the main thread reads
     * or writes it.
     */
    private static AudioService instance;

    /**
     * Position in ms at which the next prepared track starts; it is used once and reset to 0.
     */
    public int trackPosition;

    /**
     * A new player is made for each track and released before the next; null when none is held.
     */
    private MediaPlayer mediaPlayer;
    private State state = State.Stopped;
    private Playlist activePlaylist;
    private AudioItem currentItem;
    /**
     * Set by setDataSource when the source is the remote address itself; cleared whenever the
     * player is released.
     */
    private boolean streaming;
    /**
     * Whether onPrepared starts the track or leaves it Paused; set when a track starts preparing,
     * cleared by pause while preparing, stop and fail.
     */
    private boolean playRequested;
    /**
     * Kept from the last intent carrying the extra and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist id and track index of a PLAY that waits until playlistLoaded hands over that
     * playlist; null when no play waits.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no index, which playTrack turns into the playlist's current position.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // postToService reaches the running service through this field.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The field is cleared only while it still refers to this service, so a newer instance
        // stays reachable.
        if (instance == this) {
            instance = null;
        }
        // The player is released before the final Stopped broadcast, so receivers never see
        // Stopped with a live player.
        releasePlayer();
        playRequested = false;
        setState(State.Stopped);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * Carries out the transport action of the intent. START only keeps the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, or one with an unknown action, changes nothing and still returns
        // normally.
        String action = intent != null ? intent.getAction() : null;

        if (intent != null) {
            // Without the extra the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // STOP also drops a waiting PLAY, so a playlist that arrives later does not start
            // playing.
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Only when the playlist reports that it moved does a new track start; otherwise the
            // current one carries on.
            if (activePlaylist != null && activePlaylist.previous()) {
                playCurrentItem();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks a user step, unlike the AUTOMATIC step taken in onCompletion.
            if (activePlaylist != null && activePlaylist.next(Playlist.AdvanceMode.MANUAL)) {
                playCurrentItem();
            }
        }

        // The system does not recreate the service after killing it unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service does not hold asks for that playlist to be loaded and
     * waits for it; otherwise the requested track of the active playlist plays.
     */
    private void handlePlay(Intent intent) {

        // -1 when the intent names no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A PLAY without a playlist id, or with the active playlist's id, plays directly from the
        // active playlist.
        if (playlistId != null
                && (activePlaylist == null || !playlistId.equals(activePlaylist.playlistId))) {

            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;

            // Without a load intent the play still waits, and only a playlist with that id
            // delivered by playlistLoaded or playlistExpanded starts it.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load cannot run, so nothing would ever clear the waiting play; it is
                    // dropped here.
                    pendingPlaylistId = null;
                    pendingTrackIndex = -1;
                }
            }
            return;
        }

        // A direct play supersedes any play still waiting for another playlist.
        pendingPlaylistId = null;
        playTrack(index);
    }

    /**
     * Plays the track at index of the active playlist. An invalid index means the playlist's
     * current position, or 0 without one. A track that is paused resumes, and one that is still
     * preparing just starts once it is prepared.
     */
    private void playTrack(int index) {

        // With no playlist or an empty one nothing happens and the state stays as it was.
        if (activePlaylist == null || activePlaylist.size() == 0) {
            return;
        }

        // Example: index -1 with current position 3 plays track 3; if the current position is
        // invalid too, track 0 plays.
        if (!activePlaylist.isValidPosition(index)) {
            index = activePlaylist.getCurrentPosition();
            if (!activePlaylist.isValidPosition(index)) {
                index = 0;
            }
        }

        AudioItem item = activePlaylist.getItem(index);
        // The position is set first because playCurrentItem reads the playlist's current item.
        activePlaylist.setCurrentPosition(index);

        // Sameness is type plus uri, so requesting the track already loaded resumes it when Paused
        // or just asks it to start when Preparing; when Playing or Stopped it falls through and
        // restarts from the beginning.
        if (mediaPlayer != null && currentItem != null && AudioItem.isSame(item, currentItem)) {
            if (state == State.Paused) {
                mediaPlayer.start();
                setState(State.Playing);
                return;
            } else if (state == State.Preparing) {
                playRequested = true;
                return;
            }
        }

        playCurrentItem();
    }

    /**
     * Loads the active playlist's current item into a new MediaPlayer and prepares it
     * asynchronously; onPrepared starts it. A data source that cannot be set stops the player with
     * an ERROR broadcast.
     */
    private void playCurrentItem() {

        // The item comes from the playlist's current position, so callers move the position before
        // calling.
        AudioItem item = activePlaylist != null ? activePlaylist.getCurrentItem() : null;

        // The old player is released first, so only one player exists and late callbacks from the
        // old one fail the identity checks.
        releasePlayer();

        if (item == null) {
            playRequested = false;
            setState(State.Stopped);
            return;
        }

        currentItem = item;
        // TRACK_CHANGED goes out before the source is set, so it is sent even when fail follows.
        sendTrackChanged();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        try {
            setDataSource(mediaPlayer, item);
            // Set before prepareAsync so onPrepared starts the track unless a pause clears it
            // meanwhile.
            playRequested = true;
            setState(State.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(item);
        }
    }

    /**
     * Sets the item's source: an asset from the playlist's folder, a file path, the cached copy
     * of a remote file, or the remote address itself, which is then streamed.
     */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {

        // Reset first so a local or cached source reports not streaming.
        streaming = false;

        if (item.isAsset()) {
            String folder = activePlaylist != null ? activePlaylist.folder : null;
            // Example: folder "sounds" and uri "a.ogg" open "sounds/a.ogg"; with a null or empty
            // folder the uri alone is opened.
            String assetPath = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(assetPath);
            try {
                // Offset and length are passed because an asset descriptor covers a region of a
                // larger file; openFd throws an IOException, handled by the caller as a failure,
                // for an asset it cannot open as a descriptor.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed once setDataSource has returned; the player does not
                // need it open after that.
                afd.close();
            }

        } else if (item.type == AudioItem.Type.FILE) {
            player.setDataSource(item.uri);

        } else {
            // A cacheable URL item with a cached copy plays from the file; LIVE_STREAM items,
            // uncached ones and URL items without an http(s) uri play from the uri and count as
            // streaming.
            String cachedPath = item.isCacheable() ? getCachedPath(item.uri) : null;
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        }
    }

    /**
     * Path of the downloaded copy of uri in the audio cache, or null when none exists.
     */
    private String getCachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // A map entry counts only if its file still exists; a missing file falls back to
        // streaming.
        if (map != null && map.isCached(uri)) {
            String path = map.getPath(uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Starts the prepared track at trackPosition when a play waits for it; otherwise the track
     * stays loaded and paused.
     */
    @Override
    public void onPrepared(MediaPlayer player) {

        // A callback from a player that has since been released or replaced is dropped.
        if (player != mediaPlayer) {
            return;
        }

        // trackPosition is used once and reset, so the next track starts at 0 unless a seek during
        // its preparation sets it again.
        if (trackPosition > 0) {
            player.seekTo(trackPosition);
        }
        trackPosition = 0;

        // Example: a PAUSE while preparing clears playRequested, so the prepared track ends up
        // Paused at its start position.
        if (playRequested) {
            playRequested = false;
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    /**
     * Advances the playlist by its repeat and shuffle modes and plays the next track, or stops
     * when the playlist has ended.
     */
    @Override
    public void onCompletion(MediaPlayer player) {

        if (player != mediaPlayer) {
            return;
        }

        // The AUTOMATIC step lets the playlist apply its repeat and shuffle modes; when it reports
        // no next track, playback stops.
        if (activePlaylist != null && activePlaylist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    /**
     * A playback error stops the player and is reported as an ERROR broadcast.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            fail(currentItem);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance the playlist.
        return true;
    }

    /**
     * Stops the player and reports that item could not be played.
     */
    private void fail(AudioItem item) {

        releasePlayer();
        playRequested = false;
        setState(State.Stopped);

        String name = "";
        if (item != null) {
            // Example: title "" and uri "x.mp3" give "x.mp3"; a null item gives "".
            name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }

        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is formatted into the error_playing_track string resource.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, name));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Pausing only acts while Playing; while Preparing it withdraws the start, so onPrepared
        // leaves the track Paused; in other states it does nothing.
        if (state == State.Playing && mediaPlayer != null) {
            mediaPlayer.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            playRequested = false;
        }
    }

    private void stop() {
        // currentItem and the playlist's position are kept, so a later PLAY without an index
        // starts that track again.
        releasePlayer();
        playRequested = false;
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // Nulling the field after release is what makes later callbacks from this player fail
            // the identity checks.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        streaming = false;
    }

    /**
     * Sets the state, mirrors it in the active playlist and broadcasts STATE_CHANGED.
     */
    private void setState(State newState) {

        // The playlist's copy of the state lets holders of the playlist read the player's state
        // without the service.
        state = newState;
        if (activePlaylist != null) {
            activePlaylist.playerState = newState;
        }

        if (broadcastManager != null) {
            Intent intent = new Intent(BROADCAST_STATE_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATE, newState.name());
            intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts TRACK_CHANGED and the new track's NOW_PLAYING_TEXT_CHANGED.
     */
    private void sendTrackChanged() {

        Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
        trackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(trackIntent);

        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // getNowPlayingText reads currentItem, which playCurrentItem sets just before this call.
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a track is prepared, that is playing or paused.
     */
    public boolean isTrackLoaded() {
        // A player that exists while Preparing does not count, so position and duration are only
        // asked of a prepared player.
        return mediaPlayer != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * True when the loaded track plays from a remote address rather than a local copy.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Playback position in ms, or -1 when no track is prepared.
     */
    public int getPosition() {
        return isTrackLoaded() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Duration of the loaded track in ms, or -1 when no track is prepared.
     */
    public int getDuration() {
        return isTrackLoaded() ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Seeks the loaded track and broadcasts POSITION_CHANGED. While a track is still preparing,
     * the position is kept for when it is prepared.
     */
    public void seekTo(int ms) {

        // With no prepared track and nothing preparing, the seek is ignored and no broadcast is
        // sent.
        if (isTrackLoaded()) {
            mediaPlayer.seekTo(ms);
        } else if (state == State.Preparing) {
            // Stored for onPrepared, which seeks there before starting.
            trackPosition = ms;
        } else {
            return;
        }

        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current track's title, or its uri when it has none; "" without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // A track with neither title nor uri also gives "".
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /**
     * The item last loaded into the player, or null before any track was played.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getActivePlaylist() {
        return activePlaylist;
    }

    /**
     * Makes playlist the one that PLAY, NEXT and PREVIOUS act on; its player state is set to the
     * service's.
     */
    public void setActivePlaylist(Playlist playlist) {
        // Only the reference changes: nothing is loaded, played or stopped, and the next PLAY,
        // NEXT or PREVIOUS acts on this playlist.
        activePlaylist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * Sets whether a track that is preparing starts once it is prepared.
     */
    public void setPlayRequested(boolean playRequested) {
        this.playRequested = playRequested;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without an active playlist the defaults are OFF and SEQUENTIAL, and setRepeatMode does
        // nothing.
        return activePlaylist != null ? activePlaylist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (activePlaylist != null) {
            activePlaylist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return activePlaylist != null ? activePlaylist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters let other components build transport intents without access to the private
     * action constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Hands a freshly loaded playlist to the running service: it starts a play that waits for
     * this playlist, or replaces the service's copy of it. Safe to call from any thread.
     */
    public static void playlistLoaded(Playlist playlist) {
        postToService(playlist);
    }

    /**
     * Hands a freshly expanded playlist to the running service, in the same way as
     * playlistLoaded. Safe to call from any thread.
     */
    public static void playlistExpanded(Playlist playlist) {
        postToService(playlist);
    }

    /**
     * Runs receivePlaylist on the main thread for the service running at that time, if any.
     */
    private static void postToService(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Posting to the main looper makes both the read of instance and receivePlaylist run on
        // the main thread, as instance requires.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the runnable runs, not when it is posted, so a service
                // destroyed in between gets nothing and the playlist is dropped.
                AudioService service = instance;
                if (service != null) {
                    service.receivePlaylist(playlist);
                }
            }
        });
    }

    /**
     * Plays the waiting track when playlist is the one a deferred PLAY named; otherwise replaces
     * the active playlist when playlist is the same one.
     */
    private void receivePlaylist(Playlist playlist) {

        // setActivePlaylist must come before playTrack, which reads the active playlist; the
        // waiting fields are cleared first so the play cannot repeat.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(playlist.playlistId)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setActivePlaylist(playlist);
            playTrack(index);

        } else if (activePlaylist != null && activePlaylist != playlist
                && activePlaylist.isSamePlaylist(playlist)) {
            // Only a different object that isSamePlaylist reports as the active one replaces it;
            // the same object or an unrelated playlist is ignored.
            replaceActivePlaylist(playlist);
        }
    }

    /**
     * Swaps in a new copy of the active playlist, keeping the current position and the repeat and
     * shuffle modes.
     */
    private void replaceActivePlaylist(Playlist playlist) {

        Playlist old = activePlaylist;

        // The position carries over only when valid in the new copy; example: old position 5 with
        // a new copy of 4 items leaves the copy's own position.
        int position = old.getCurrentPosition();
        if (playlist.isValidPosition(position)) {
            playlist.setCurrentPosition(position);
        }

        playlist.repeatMode = old.repeatMode;
        playlist.shuffleMode = old.shuffleMode;
        // The old shuffle order is reused only when the sizes match; example: 10 old and 12 new
        // items in SHUFFLE mode get a fresh shuffle instead.
        if (old.shuffleOrder != null && old.shuffleOrder.size() == playlist.size()) {
            playlist.shuffleOrder = old.shuffleOrder;
        } else if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }

        // The service's state is copied into the new copy; the player is not restarted and
        // currentItem stays as it was.
        setActivePlaylist(playlist);
    }
}
