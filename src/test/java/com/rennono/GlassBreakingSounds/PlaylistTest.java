package com.rennono.GlassBreakingSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Playlist rules: next and previous by repeat and shuffle mode, and the JSON storage round trip. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist three() {
        String[] names = {"a.ogg", "b.ogg", "c.ogg"};
        Playlist.Expander expander = new Playlist.Expander("id", 5);
        expander.folder = "folder";
        return expander.addTracks(names, names, names, new String[] {"ASSET", "FILE", "URL"}).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist playlist = three();
        playlist.setCurrentPosition(2);
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentPosition());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentPosition());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentPosition());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentPosition(0);
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentPosition());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentPosition());
    }

    @Test
    public void shuffleFollowsShuffleOrder() {
        Playlist playlist = three();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentPosition(2);
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentPosition());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentPosition());
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentPosition());
    }

    @Test
    public void storageRoundTripKeepsItemsAndSetsTimestamp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Playlist playlist = three();
        long before = System.currentTimeMillis();
        new Playlist.Storage(playlist).save(app, "p.json");
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(app, "p.json");
        assertTrue(storage.timestamp >= before && storage.timestamp <= System.currentTimeMillis());
        Playlist loaded = new Playlist(storage, app);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals("id", loaded.playlistId);
        assertEquals("folder", loaded.folder);
    }
}
