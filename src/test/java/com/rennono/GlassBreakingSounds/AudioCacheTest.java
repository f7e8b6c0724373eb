/*
 * Tests AudioCacheService and AudioCacheMap end to end against a loopback HttpServer. The server
 * serves fixed audio bytes, a slowly trickled variant, an HTML page and a 404. Every cache and
 * download broadcast is recorded in events for later assertions. Jobs come from the screen's
 * context menu, direct service calls or started-service commands, and the tests check statuses,
 * files on disk and the saved cache maps. Each test gets a fresh server and Host from setUp, and
 * tearDown settles pending work before the server stops.
 */
package com.rennono.GlassBreakingSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.rennono.GlassBreakingSounds.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The audio cache's jobs, from the screen's menu or the service, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the cache's action, broadcast and extra names used below.
     */
    private static final String X = "com.exampledev.GlassBreakingSounds.";
    /**
     * 40000 bytes. Every audio body is served from it, and downloaded files are compared to it
     * byte for byte.
     */
    private static final byte[] OGG = "OggS".repeat(10000).getBytes();

    /**
     * Copy-on-write lets seen and statuses iterate over the list while new events are appended.
     */
    private final List<Intent> events = new CopyOnWriteArrayList<>();
    /**
     * Runs the HTTP handlers on their own threads, so a slow response does not hold up other
     * requests; tearDown shuts it down.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private Host host;
    private HttpServer server;
    private AudioCacheService cache;
    private ActivityController<Audio334996> controller;

    @Before
    public void setUp() throws IOException {
        // Every test runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 picks a free port, and url reads the real one back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html" : "audio/ogg");
            try (OutputStream out = exchange.getResponseBody()) {
                // /missing answers 404 but still sends a body. The slow path declares length 0,
                // which this server sends chunked, so the client never learns the total size in
                // advance.
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, slow ? 0 : OGG.length);
                // The slow path writes 100 pieces of 1024 bytes with 50 ms pauses, about 5 s,
                // before the full body: 142400 bytes in all. That leaves time for a cancel to
                // arrive mid-download.
                for (int i = 0; slow && i < 100; i++) {
                    out.write(OGG, 0, 1024);
                    out.flush();
                    Thread.sleep(50);
                }
                out.write(OGG);
            } catch (IOException | InterruptedException e) {
                // A client that hangs up mid-write, such as a cancelled download, ends up here,
                // and closing the exchange frees the handler thread.
                exchange.close();
            }
        });
        server.setExecutor(pool);
        server.start();
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // Captures download progress plus every cache broadcast. The DEFAULT category is added so
        // that broadcasts carrying that category still match the filter.
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each progress broadcast is replaced by the progress notification's current and
                // maximum at that moment, such as "40000/40000", so tests check what the
                // notification showed.
                if (intent.getAction().endsWith("PROGRESS")) {
                    Bundle n = shadowOf(host.app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification).extras;
                    intent = new Intent("PROGRESS").putExtra("n",
                            n.getInt(Notification.EXTRA_PROGRESS) + "/" + n.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
                events.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Settling first lets queued work finish before the server it talks to goes away.
        host.settle();
        server.stop(0);
        pool.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the screen on a saved playlist of four downloadable tracks: a.ogg, slow.ogg, page, missing. */
    private void start() throws IOException {
        // Row order fixes the positions used by menu: 0 a.ogg, 1 slow.ogg, 2 page, 3 missing.
        String[] uris = {url("/a.ogg"), url("/slow.ogg"), url("/page"), url("/missing")};
        String[] types = {"URL", "URL", "URL", "URL"};
        Playlist playlist = new Playlist.Expander(Audio334996.class.getName(), 1)
                .addTracks(uris, uris, uris, types).build();
        // The playlist is saved under the screen's playlist filename before the activity is built,
        // so the screen starts on it.
        new Playlist.Storage(playlist).save(host.app, "Audio334996_playlist.json");
        controller = Robolectric.buildActivity(Audio334996.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waiting for currentCacheName means the screen has already selected its cache, so later
        // jobs are recorded in audio_cache.dat.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && "audio_cache.dat".equals(cache.currentCacheName), 10000);
    }

    /**
     * Group ids, as the tests show: 11 download and play, 12 download, 13 cancel, 14 play, 16
     * pause, 19 remove; position is the track's row.
     */
    private void menu(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // The screen must report the item as handled; a false return fails the test at the menu
        // step.
        assertTrue(controller.get().onContextItemSelected(item));
    }

    /** Stops and restarts the screen, which binds the cache service again and so runs CacheSyncTask. */
    private void resync() {
        controller.pause().stop().restart().resume();
    }

    private boolean seen(String action, String text) {
        for (Intent event : events) {
            // Matching uses the string form of all the extras, so text can be a file path, a
            // filename or part of a message such as "HTTP 404".
            if (event.getAction().endsWith(action) && String.valueOf(event.getExtras()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects, in broadcast order, the status extra of each event whose file extra is key, for
     * example "[QUEUED, DOWNLOADING, DOWNLOADED]"; events for other files are skipped.
     */
    private String statuses(String key) {
        List<String> list = new ArrayList<>();
        for (Intent event : events) {
            if (key.equals(event.getStringExtra(X + "extra.FILE"))) {
                list.add(event.getStringExtra(X + "extra.STATUS"));
            }
        }
        return list.toString();
    }

    private AudioCacheMap saved(String filename) {
        try (InputStream in = new FileInputStream(host.app.getFileStreamPath(filename))) {
            // 16 is the size limit of the map read back. A missing or unreadable file counts as an
            // empty map, so checks on it simply fail.
            return AudioCacheMap.read(in, 16);
        } catch (IOException e) {
            return AudioCacheMap.EMPTY;
        }
    }

    private File cached(String key) throws IOException {
        // Marking the entry kept gives the key a cache entry and a path, and keeps it from being
        // evicted.
        cache.setItemKeep(key, true);
        return audioFile(cache.getItemPath(key));
    }

    private static File audioFile(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // Creates any missing parent directories and writes the 40000 bytes, replacing an existing
        // file.
        return Files.write(file.toPath(), OGG).toFile();
    }

    private File writeCache(String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = host.app.openFileOutput(filename, 0)) {
            map.write(out);
        }
        return host.app.getFileStreamPath(filename);
    }

    private void command(String action) {
        // The action is X + "AudioCache.action." + action, for example SAVE_CACHE or LOAD_CACHE.
        host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class));
    }

    @Test
    public void downloadKeepsTheFileAndSavesTheCache() throws Exception {
        start();
        String a = url("/a.ogg");
        String b = url("/b.ogg");
        // Group 12 at row 0 downloads a.ogg.
        menu(12, 0);
        host.runUntil(() -> seen("SAVED", "audio_cache.dat"), 10000);
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(a));
        // The last progress the notification showed must equal the full body, 40000/40000.
        assertTrue(seen("PROGRESS", OGG.length + "/" + OGG.length));
        assertArrayEquals(OGG, Files.readAllBytes(new File(cache.getItemPath(a)).toPath()));
        assertTrue(cache.containsItem(a) && saved("audio_cache.dat").isCached(a));

        events.clear();
        // Requesting a file that is already cached is accepted but only announces ALREADY_IN_CACHE
        // and the READY status.
        assertTrue(cache.requestDownload(a));
        host.settle();
        assertTrue(seen("ALREADY_IN_CACHE", a));
        assertEquals("[READY]", statuses(a));

        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the request is refused at once; the old network info is put back
        // right after.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.requestDownload(b));
        shadowOf(connectivity).setActiveNetworkInfo(online);

        assertTrue(cache.requestDownload(b));
        // b.ogg is not in the playlist, so success is judged by the saved map rather than by the
        // screen.
        host.runUntil(() -> saved("audio_cache.dat").isCached(b), 10000);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        start();
        // Group 11 downloads and then plays; isStreaming false shows that the local file is the
        // one playing.
        menu(11, 0);
        AudioService player = host.service(AudioService.class);
        host.runUntil(player::isPlaying, 10000);
        assertEquals(url("/a.ogg"), player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelAndFailedDownloadsLeaveNoFile() throws Exception {
        start();
        String slow = url("/slow.ogg");
        menu(12, 1);
        // The cancel is sent only once the slow body is mid-transfer, so it interrupts a running
        // download.
        host.runUntil(() -> cache.getItem(slow).status == CacheStatus.DOWNLOADING, 10000);
        menu(13, 1);
        host.runUntil(() -> cache.getItem(slow).status == CacheStatus.CANCELLED, 10000);
        menu(12, 2);
        menu(12, 3);
        // /page fails on its text/html type and /missing on its 404, and both error messages must
        // arrive.
        host.runUntil(() -> seen("ERROR", "text/html") && seen("ERROR", "HTTP 404"), 10000);
        assertEquals(CacheStatus.ERROR, cache.getItem(url("/missing")).status);
        // An empty directory listing shows that neither the cancelled download nor the failed ones
        // left a partial file.
        assertArrayEquals(new String[0], new File(cache.getCacheDirectory()).list());
    }

    @Test
    public void removeDeletesTheFileOrReportsThePath() throws Exception {
        start();
        String a = url("/a.ogg");
        File file = cached(a);
        menu(19, 0);
        host.runUntil(() -> seen("DELETED", file.getPath()), 10000);
        assertFalse(file.exists() || cache.containsItem(a));

        cache.setItemKeep(url("/slow.ogg"), true);
        File stuck = new File(cache.getItemPath(url("/slow.ogg")));
        // A directory with content inside, sitting at the file's path, cannot be deleted. This
        // forces the error that reports the path.
        new File(stuck, "inside").mkdirs();
        menu(19, 1);
        host.runUntil(() -> seen("ERROR", "Unable to delete " + stuck.getPath()), 10000);
    }

    @Test
    public void saveLoadAndTheFirstBindMergeRoundTripTheMap() throws Exception {
        String a = url("/a.ogg");
        String b = url("/slow.ogg");
        // A kept a.ogg, with its file on disk, goes into the screen's older cache file before the
        // screen starts.
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setKeep(a, true);
        audioFile(old.getPath(a));
        File screenCache = writeCache("Audio334996_cache.dat", old);
        start();
        // The first bind merges that file into the shared cache and then deletes it.
        host.runUntil(() -> cache.containsItem(a) && !screenCache.exists(), 10000);

        cache.setItemProgressStatus(b, 42, CacheStatus.STOPPED);
        command("SAVE_CACHE");
        host.runUntil(() -> seen("SAVED", "audio_cache.dat"), 10000);
        assertTrue(saved("audio_cache.dat").isCached(a));
        // Changing progress after the save lets the load prove that it restores 42 and STOPPED
        // from disk.
        cache.setItemProgress(b, 7);
        command("LOAD_CACHE");
        // The "=" ties the match to the extra's value rather than any mention of the name.
        host.runUntil(() -> seen("LOADED", "=audio_cache.dat"), 10000);
        assertEquals(42, cache.getItem(b).progress);
        assertEquals(CacheStatus.STOPPED, cache.getItem(b).status);

        old.setKeep(url("/page"), true);
        writeCache("Audio334996_cache.dat", old);
        // Rewriting the older file and then restarting must not merge it again: it stays on disk
        // and its new /page entry never appears.
        resync();
        host.settle();
        assertTrue(screenCache.exists());
        assertFalse(cache.hasItemEntry(url("/page")));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        String a = url("/a.ogg");
        // The download is requested while a.dat is selected and finishes after b.dat is selected,
        // so its result must reach a.dat's file, not the current map.
        cache.selectCache("a.dat", false);
        assertTrue(cache.requestDownload(a));
        cache.selectCache("b.dat", false);
        host.runUntil(() -> seen("DOWNLOADED", a), 10000);
        AudioCacheMap recorded = saved("a.dat");
        assertTrue(recorded.isCached(a));
        assertEquals(CacheStatus.DOWNLOADED, recorded.getStatus(a));
        assertTrue(new File(recorded.getPath(a)).exists());
        assertFalse(cache.hasItemEntry(a));
    }

    @Test
    public void cacheSyncClearsLostFilesAndFollowsPlayback() throws Exception {
        start();
        AudioService player = host.service(AudioService.class);
        String a = url("/a.ogg");
        String slow = url("/slow.ogg");
        cached(a);
        cache.setItemKeep(slow, true);
        // Group 14 plays row 0. After resync the playing cached item must read PLAYING, and
        // slow.ogg, kept but without a file, must be dropped.
        menu(14, 0);
        host.runUntil(player::isPlaying, 10000);
        resync();
        host.runUntil(() -> cache.getItem(a).status == CacheStatus.PLAYING
                && !cache.containsItem(slow), 10000);
        assertTrue(cache.containsItem(a));

        // Group 16 pauses, and the next resync must turn the status into PAUSED.
        menu(16, 0);
        host.runUntil(player::isPaused, 10000);
        resync();
        host.runUntil(() -> cache.getItem(a).status == CacheStatus.PAUSED, 10000);

        // Row 1 has no file, so playing it streams, and the sync records STREAMING.
        menu(14, 1);
        host.runUntil(() -> player.isPlaying() && player.isStreaming(), 10000);
        resync();
        host.runUntil(() -> cache.getItem(slow).status == CacheStatus.STREAMING, 10000);
    }

    @Test
    public void firstStartOfflineClearsAKeptEntryWhoseFileIsGone() throws Exception {
        String a = url("/a.ogg");
        AudioCacheMap saved = new AudioCacheMap(16, null);
        saved.setKeep(a, true);
        writeCache("audio_cache.dat", saved);
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        // Offline, nothing can be fetched again, so the entry must stay known while no longer
        // counting as cached.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        host.runUntil(() -> seen("LOADED", "=audio_cache.dat"), 10000);
        host.settle();
        assertTrue(cache.hasItemEntry(a));
        assertFalse(cache.containsItem(a));
    }

    @Test
    public void firstStartDeletesTheFileOfADownloadedEntryNotKept() throws Exception {
        String a = url("/a.ogg");
        AudioCacheMap saved = new AudioCacheMap(16, null);
        // The entry is DOWNLOADED but not kept, so the first start removes its file and announces
        // DELETED.
        saved.setStatus(a, CacheStatus.DOWNLOADED);
        File file = audioFile(saved.getPath(a));
        writeCache("audio_cache.dat", saved);
        start();
        host.runUntil(() -> seen("DELETED", file.getPath()), 10000);
        assertFalse(file.exists());
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedUnkeptEntryAndMerges() throws Exception {
        String k = "http://h/k", a = "http://h/a", b = "http://h/b", c = "http://h/c", d = "http://h/d";
        List<String> deletions = new ArrayList<>();
        // A size limit of 3, with a listener that records each eviction's key and whether its file
        // was deleted.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, success) -> deletions.add(key + " " + success));
        map.setKeep(k, true);
        map.setProgress(a, 0);
        map.setProgress(b, 0);
        File fileB = new File(map.getPath(b));
        fileB.getParentFile().mkdirs();
        assertTrue(fileB.createNewFile());
        // Reading a makes b the least recently used entry that is not kept, so adding c evicts b,
        // deletes its file and reports true.
        map.getItem(a);
        map.setProgress(c, 0);
        assertTrue(map.hasEntry(k) && map.hasEntry(a) && map.hasEntry(c));
        assertFalse(map.hasEntry(b) || fileB.exists());
        assertEquals("[http://h/b true]", deletions.toString());

        AudioCacheMap theirs = new AudioCacheMap(8, null);
        theirs.setProgress(a, 9);
        theirs.setStatus(c, CacheStatus.DOWNLOADING);
        theirs.setKeep(d, true);
        // a now has progress 5 here and 9 in theirs. Merging map first and theirs second must keep
        // 5, while c's status and d's keep still come through.
        map.setProgress(a, 5);
        AudioCacheMap ours = new AudioCacheMap(8, null);
        ours.mergeFrom(map);
        ours.mergeFrom(theirs);
        assertEquals(5, ours.getItem(a).progress);
        assertEquals(CacheStatus.DOWNLOADING, ours.getStatus(c));
        assertTrue(ours.isCached(k) && ours.isCached(d));
    }
}
