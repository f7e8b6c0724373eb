/*
 * Robolectric tests that open the track info dialog from the screen's context menu (group 6) and
 * check its text for a bundled asset, for a live stream whose status page comes from a local HTTP
 * server, and across recreation. start optionally saves a playlist, builds the activity and waits
 * until the list has items; showInfo then picks the menu entry and waits for the info dialog.
 * serve sets the shared server field, which stream needs for its port, so serve must run before
 * stream, and stopServer shuts it down after each test.
 */
package com.rennono.GlassBreakingSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from the screen's context menu: an asset's, a live stream's status page, rotation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * One host per test instance; its runUntil and settle let the helpers wait for the screen's
     * background work.
     */
    private final Host host = new Host();
    /**
     * Set only by serve, so it stays null in tests without a stream, which is why stopServer
     * checks it first.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A zero delay closes the server at once, so a handler still running cannot outlive
            // the test.
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsTitleAndDescription() throws Exception {
        // No items are saved here, so position 0 is the screen's own first track.
        Dialog dialog = showInfo(start(host).get(), 0);
        assertEquals("Track info", text(dialog, R.id.alertTitle));
        assertEquals("Window Pane", text(dialog, R.id.title_text));
        assertEquals("A window pane shattering", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws Exception {
        // The assertions tie the comma fields to the status text: 5 becomes the listener count, 4
        // the unique count, 128 the bitrate and the last field the song appended to the title.
        AtomicInteger requests = serve("<html><body>5,1,9,100,4,128,Some Song</body></html>");
        Dialog dialog = showInfo(start(host, stream()).get(), 0);
        assertEquals("Radio\n\nSome Song", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 5 (4 unique)")
                && status.contains("Bitrate: 128 kbps"));
        // Exactly one request shows that the status page is fetched once for a single showing.
        assertEquals(1, requests.get());
    }

    @Test
    public void silentStreamShowsPlainTitleAndIsNotFetchedAgain() throws Exception {
        // A null page makes the handler close without any response, so the screen's fetch fails.
        AtomicInteger requests = serve(null);
        AudioItem stream = stream();
        Audio334996 screen = start(host, stream).get();
        Dialog dialog = showInfo(screen, 0);
        assertEquals("Radio", text(dialog, R.id.title_text));
        // The failed stream's uri is remembered on the screen as lastBadUri.
        assertEquals(stream.uri, screen.lastBadUri);
        int fetched = requests.get();
        assertTrue(fetched > 0);
        dialog.dismiss();
        assertEquals("Radio", text(showInfo(screen, 0), R.id.title_text));
        // settle lets any queued work finish, so a late refetch would show up in the count below.
        host.settle();
        assertEquals(fetched, requests.get());
    }

    @Test
    public void dialogComesBackAfterRotation() throws Exception {
        ActivityController<Audio334996> controller = start(host);
        // Position 1 is the Wine Glass track.
        Dialog before = showInfo(controller.get(), 1);
        controller.recreate();
        before.dismiss();
        // ShadowActivity keeps showDialog's dialogs out of the saved state: reshow as the framework would.
        controller.get().showDialog(2);
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals("Wine Glass", text(after, R.id.title_text));
        assertEquals("A wine glass dropped on a stone floor", text(after, R.id.description_text));
    }

    @Test
    public void fetchPendingOverRotationEndsBeforeThePlaylistIsBack() throws Exception {
        ActivityController<Audio334996> controller = start(host);
        // The info fetch is started and the screen is recreated at once, so the fetch is still
        // pending.
        choose(controller.get(), 6, 1);
        controller.recreate();
        // The framework reshows the saved progress dialog while the new screen's playlist is still loading.
        controller.get().showDialog(3);
        // The wait ends when the latest dialog has a title view, that is, when the info dialog has
        // replaced the progress dialog.
        host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 10000);
        assertEquals("Wine Glass", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    static AudioItem item(String uri, String title, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.type = type;
        return builder.build();
    }

    /** Starts the screen; given items are first saved as its playlist, so the manager loads them fresh. */
    static ActivityController<Audio334996> start(Host host, AudioItem... items) throws Exception {
        // With no items nothing is saved and the screen builds its playlist by itself.
        if (items.length > 0) {
            Playlist playlist = new Playlist(null, host.app);
            playlist.playlistId = "test";
            playlist.folder = "Audio334996/playlist_0";
            playlist.items = Arrays.asList(items);
            new Playlist.Storage(playlist).save(host.app, "Audio334996_playlist.json");
        }
        ActivityController<Audio334996> controller = Robolectric.buildActivity(Audio334996.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waits until the adapter reports at least one item, giving up at the limit passed to
        // runUntil.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        return controller;
    }

    static void choose(Audio334996 screen, int group, int position) {
        // The menu item's id carries the track position and its group picks the action; showInfo
        // uses group 6.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private Dialog showInfo(Audio334996 screen, int position) {
        choose(screen, 6, position);
        host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring title_text keeps a progress dialog from passing as the info dialog.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        }, 10000);
        return ShadowDialog.getLatestDialog();
    }

    private AudioItem stream() {
        return item("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", AudioItem.Type.LIVE_STREAM);
    }

    /** A loopback stream server whose status page is the given one, or that closes without an answer. */
    private AtomicInteger serve(String page) throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, which stream reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            if (page != null) {
                exchange.sendResponseHeaders(200, page.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page.getBytes("UTF-8"));
                }
            }
            // For a null page no headers are sent first, so closing the exchange leaves the client
            // with no answer.
            exchange.close();
        });
        server.start();
        return requests;
    }

    private static String text(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }
}
