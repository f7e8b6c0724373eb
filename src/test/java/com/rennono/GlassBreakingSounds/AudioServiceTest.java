/*
 * Drives AudioService through the real screen under Robolectric. startScreen builds the screen,
 * captures each MediaPlayer created and appends every STATE_CHANGED broadcast's state string to
 * states. Helpers tap, click or pick menu items and then settle the host, and idle advances the
 * main looper's virtual clock, so playback time, blinking and track ends happen without real
 * waiting. Tests check the service state, the current track and the screen's labels and seek bar
 * together.
 */
package com.rennono.GlassBreakingSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven from the screen: play, pause, next/previous, track end, seek, stop, share, errors, deferred play. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the service's extras, also used to build the extras of the deferred-play intent.
     */
    private static final String EXTRA = "com.example.GlassBreakingSounds.extra.";

    private Host host;
    private Audio334996 screen;
    private AudioService service;
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<String> states = new ArrayList<>();

    @Before
    public void startScreen() {
        host = new Host();
        // Recording every player lets tests reach a player's shadow and count how many were made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter("com.example.GlassBreakingSounds.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
        screen = Robolectric.buildActivity(Audio334996.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        host.settle();
        service = host.service(AudioService.class);
    }

    @Test
    public void tapPlaysThenPauseBlinksAndPlayResumes() {
        tap(0);
        // One tap broadcasts exactly two states: preparing, then playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Window Pane", text(R.id.track_title));
        // The bar's max of 1000 matches the track length shown as "0:01".
        assertEquals("0:01", text(R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(1000, bar.getMax());

        // 300 ms of play before pausing gives a non-zero position to compare against.
        idle(300);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        int paused = service.getPosition();
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current-time label blinks: hidden after 500 ms, shown again after
        // another 500, and the position stays put.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(paused, service.getPosition());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Resuming continues from the paused spot, and the size check below shows the same player
        // is reused.
        assertTrue(service.getPosition() >= paused);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(1, players.size());
    }

    @Test
    public void nextPreviousAndTrackEndFollowRepeatAndShuffle() {
        // Row order, from the titles asserted here: 0 Window Pane, 1 Wine Glass, 2 Bottle Smash.
        tap(0);
        click(R.id.next);
        assertPlaying("Wine Glass");
        click(R.id.prev);
        assertPlaying("Window Pane");

        menu(R.id.repeat_mode_single);
        // Repeat single plays the same track again at its end.
        endTrack();
        assertPlaying("Window Pane");

        menu(R.id.repeat_mode_all);
        tap(2);
        // Repeat all wraps from the last row, 2, back to the first.
        endTrack();
        assertPlaying("Window Pane");

        menu(R.id.repeat_mode_off);
        tap(2);
        endTrack();
        // With repeat off, the end of the last track stops playback and keeps it as the current
        // item.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Bottle Smash", service.getCurrentItem().title);

        menu(R.id.shuffle_mode_on);
        // The shuffle order comes from the playlist, and the track after order[0] must be
        // order[1], not the next row.
        List<Integer> order = service.getActivePlaylist().shuffleOrder;
        tap(order.get(0));
        endTrack();
        assertEquals(order.get(1).intValue(), service.getActivePlaylist().getCurrentPosition());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void seekBarDragSeeksAndTheBarFollowsPlayback() {
        tap(0);
        idle(500);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands in for a drag to 200 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 200, true);
        host.settle();
        assertEquals(200, service.getPosition());
        assertEquals(200, bar.getProgress());
        idle(500);
        // The bar keeps moving after the seek, and the seek does not pause playback.
        assertTrue(bar.getProgress() > 200);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void optionsMenuSharesWhatPlaysAndStops() {
        tap(1);
        idle(400);
        menu(R.id.share);
        // Share starts an ACTION_SEND activity whose text names the current track.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Wine Glass"));

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stop resets the position to -1, the label to "0:00" and the bar to empty.
        assertEquals(-1, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void failingSourceShowsTheErrorAsTitle() {
        tap(0);
        // An error from the player stops the service and replaces the title with an "Unable to
        // play" message.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Window Pane", text(R.id.track_title));

        // With no media info for any source, the next tap fails before playing and must show the
        // same kind of message.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Wine Glass", text(R.id.track_title));
    }

    @Test
    public void deferredPlayStartsWhenItsPlaylistIsLoaded() {
        String filename = "Audio334996_playlist.json";
        // Waits until the screen has saved its playlist, so the fresh service can load it from
        // that file.
        host.runUntil(() -> new File(host.app.getFilesDir(), filename).exists(), 10000);
        String playlistId = service.getActivePlaylist().playlistId;
        // A second, separate service starts with no playlist loaded, so the play request cannot
        // run yet.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();

        Intent play = new Intent(fresh.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
        // The PendingIntent wraps the playlist manager's load intent for the saved file, which is
        // how the service gets the playlist.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio334996_PlaylistManager.createLoadIntent(host.app, filename), PendingIntent.FLAG_IMMUTABLE));
        fresh.onStartCommand(play, 0, 1);
        // Right after the command nothing plays; play waits until the playlist with the matching
        // id arrives.
        assertEquals(AudioService.State.Stopped, fresh.getState());

        host.runUntil(fresh::isPlaying, 10000);
        assertEquals(playlistId, fresh.getActivePlaylist().playlistId);
        // Index 2 is the third row, Bottle Smash.
        assertEquals("Bottle Smash", fresh.getCurrentItem().title);
    }

    private void tap(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The row must already be laid out; findViewHolderForAdapterPosition gives null otherwise,
        // and this line would throw.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private void endTrack() {
        // Idling for the track's full length lets the player reach its end.
        idle(Host.TRACK_MILLIS);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
    }

    private String text(int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }
}
