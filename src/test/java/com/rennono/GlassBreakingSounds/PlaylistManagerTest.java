/*
 * Drives the playlist manager service through the Audio334996 screen and by starting its intents
 * directly, then checks what it broadcasts, what it stores and how many rows the screen's list
 * shows. A receiver registered before each test records every broadcast as "NAME STATUS". The
 * status comes from the intent's extra when present, and otherwise from the status stored at that
 * moment. Tests wait on that record with Host.runUntil. When a test needs a saved playlist, it
 * writes the file into app storage first. cancelBehind holds a new manager's worker looper so that
 * a CANCEL intent is queued behind the job it must stop.
 */
package com.rennono.GlassBreakingSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's jobs (load, expand, save, refresh, cancel) as the screen Audio334996 drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Shared prefix of the manager's actions ("action.") and broadcasts ("broadcast."); the
     * receiver strips M + "broadcast.", so entries start with the bare name, e.g.
     * "PLAYLIST_LOADED".
     */
    private static final String M = "com.example.GlassBreakingSounds.Audio334996.PlaylistManager.";
    private static final String X = "com.example.GlassBreakingSounds.PlaylistManager.extra.";
    /**
     * Private file the screen's load reads and the save writes; write() and the existence check
     * use the same name.
     */
    private static final String FILE = "Audio334996_playlist.json";

    /**
     * JUnit builds a new test object for each test, so every test gets a new Host, and with it
     * wiped statics.
     */
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(X + "STATUS");
            heard.add(intent.getAction().substring((M + "broadcast.").length()) + " "
                    + (status != null ? status : status().name()));
        }
    };
    private ActivityController<Audio334996> controller;
    private Audio334996 screen;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other action the manager sends is not
        // heard.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + "broadcast." + name);
        }
        // A filter matches only if it lists every category the intent carries, so this lets
        // broadcasts that carry DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** The broadcast manager is static and outlives the test: its receivers must not hear the next one. */
    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Null when the test never started the screen.
        if (controller != null) {
            controller.pause().stop();
        }
    }

    @Test
    public void firstStartExpandsShippedTracksAndSavesThem() {
        start();
        // SAVED is stored only after the expansion and then the save have both run, so the file
        // and rows checked below exist by then.
        host.runUntil(() -> status() == PlaylistManagerStatus.SAVED, 10000);
        // Passing the record as the message shows every heard broadcast if the assertion fails.
        assertTrue(heard.toString(), heard.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
        assertEquals(3, rows());
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        Playlist playlist = Audio334996_PlaylistManager.getCurrentPlaylist();
        assertEquals("Window Pane", playlist.getItem(0).title);
        assertEquals(Audio334996.class.getName(), playlist.playlistId);
        assertEquals("Audio334996/playlist_0", playlist.folder);
        assertTrue(host.app.getSharedPreferences(Audio334996_PlaylistManager.getPrefsName(), Context.MODE_PRIVATE)
                .getAll().containsValue("SAVED"));
    }

    @Test
    public void nextStartShowsFreshFile() throws Exception {
        // A file saved just now is within any positive max age, so the screen shows it without
        // expanding.
        write(saved(System.currentTimeMillis()));
        start();
        assertTrue(heard.toString(), heard.contains("PLAYLIST_LOADED FRESH"));
        // One row, from the file's single "Saved" item, not the three shipped tracks.
        assertEquals(1, rows());
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        // 2 × 86400000 ms is two days old.
        write(saved(System.currentTimeMillis() - 2 * 86400000L));
        start();
        assertTrue(heard.toString(), heard.contains("PLAYLIST_NOT_LOADED STALE"));
        // The stale file is set aside and the three shipped tracks are expanded again.
        assertEquals(3, rows());
    }

    @Test
    public void loadOfEmptyNameOrUnreadableFileFails() throws Exception {
        // An empty name is reported as an ERROR broadcast; an unreadable file, as below, is
        // reported as PLAYLIST_NOT_LOADED instead, both with ERROR_LOADING.
        host.app.startService(load(""));
        host.runUntil(() -> heard.contains("ERROR ERROR_LOADING"), 10000);
        write("not json");
        host.app.startService(load(FILE));
        host.runUntil(() -> heard.contains("PLAYLIST_NOT_LOADED ERROR_LOADING"), 10000);
    }

    @Test
    public void refreshExpandsAgainWithProgressShown() {
        start();
        host.runUntil(() -> status() == PlaylistManagerStatus.SAVED, 10000);
        // The item is fetched before the click, so both checks read the same MenuItem.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The expanded action view is the progress shown while the refresh runs.
        assertTrue(refresh.isActionViewExpanded());
        // Two expansions: one from the first start and one from the refresh.
        host.runUntil(() -> heard.stream().filter(h -> h.startsWith("PLAYLIST_EXPANDED")).count() == 2, 10000);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        cancelBehind(load(FILE));
        host.runUntil(() -> heard.contains("ERROR CANCELLED_LOADING"), 10000);
        // Expansion needs a current playlist, so an empty one is set first.
        Audio334996_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", 0).build());
        cancelBehind(job("EXPAND"));
        host.runUntil(() -> heard.contains("ERROR CANCELLED_EXPANDING"), 10000);
        // Settling runs any late work, and the stored status must still be CANCELLED_EXPANDING
        // afterwards.
        host.settle();
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void saveWithoutPlaylistFails() {
        Audio334996_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(job("SAVE").putExtra(X + "FILENAME", FILE));
        host.runUntil(() -> heard.contains("ERROR ERROR_SAVING"), 10000);
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio334996.class).setup();
        screen = controller.get();
        // The list fills either from the saved file or from expansion, so waiting for any row
        // covers both paths.
        host.runUntil(() -> rows() > 0, 10000);
    }

    private int rows() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Before the screen sets an adapter, the count is 0.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private PlaylistManagerStatus status() {
        return Audio334996_PlaylistManager.getStatus(host.app);
    }

    private Intent job(String action) {
        return new Intent(M + "action." + action, null, host.app, Audio334996_PlaylistManager.class);
    }

    private Intent load(String filename) {
        // A max age of 86400000 ms is one day.
        return job("LOAD").putExtra(X + "FILENAME", filename).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
    }

    private static String saved(long savedAt) {
        // savedAt is epoch milliseconds and is compared against the max age; the one ASSET item is
        // titled "Saved".
        return "{\"savedAt\":" + savedAt + ",\"items\":[{\"uri\":\"a.ogg\",\"title\":\"Saved\",\"type\":\"ASSET\"}]}";
    }

    private void write(String text) throws Exception {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Queues job and then CANCEL on a new manager whose worker is held, so the cancel reaches the job. */
    private void cancelBehind(Intent job) throws Exception {
        // The manager is built outside Host's map, so its worker looper belongs to this instance
        // alone.
        Audio334996_PlaylistManager manager = Robolectric.buildService(Audio334996_PlaylistManager.class).create().get();
        // IntentService keeps its worker looper in this private field, and reflection is the only
        // way to reach it.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        ShadowLooper worker = shadowOf((Looper) looper.get(manager));
        // While the worker is paused, both intents are only queued and neither runs.
        worker.pause();
        manager.onStartCommand(job, 0, 1);
        // CANCEL gets start id 2, after the job's 1, so it is queued second.
        manager.onStartCommand(job("CANCEL"), 0, 2);
        // Unpausing lets the worker take the queued messages in order.
        worker.unPause();
    }
}
