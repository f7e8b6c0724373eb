/*
 * Exercises the Audio334996 screen end to end on a Host. It covers the track list, the long-press
 * entry dialog, the toolbar title and colour, the write-settings confirmation, the shuffle and
 * repeat indicators and menu, sharing, and jumping to the current track. start() builds a Host and
 * takes its AudioService, the instance the screen binds to, then sets up the activity. show()
 * waits for three rows and then for a quiet looper. Helpers find menu entries by group id in the
 * dialog and by item id in the toolbar menu. click() settles after every tap, so service and view
 * state are current before each assertion.
 */
package com.rennono.GlassBreakingSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen's jobs through Audio334996 on the host: list, context menu, colours, dialogs, modes, share. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private Host host;
    private ActivityController<Audio334996> controller;
    private Audio334996 screen;
    private RecyclerView list;
    private AudioService service;

    @Before
    public void start() {
        // Built in @Before, before the activity, so the statics are wiped before the screen is
        // created.
        host = new Host();
        // Taken before setup, so the instance asserted on later is the very one the screen binds
        // to.
        service = host.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio334996.class).setup();
        show();
    }

    private void show() {
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // The three shipped tracks; settling afterwards lets the binding and layout finish.
        host.runUntil(() -> list.getChildCount() == 3, 10000);
        host.settle();
    }

    private android.app.AlertDialog longPress(int row) {
        // performLongClick returns true only when the long press was handled; the entry dialog is
        // then the latest one shown.
        assertTrue(list.getChildAt(row).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void choose(android.app.AlertDialog entries, int group) {
        for (int i = 0; i < entries.getListView().getCount(); i++) {
            // Matching by group id, not by position, keeps callers independent of the entry order.
            if (((MenuItem) entries.getListView().getItemAtPosition(i)).getGroupId() == group) {
                shadowOf(entries).clickOnItem(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + group);
    }

    private void canWrite(boolean allowed) {
        // The app op that Settings.System.canWrite follows; MODE_ERRORED makes it refuse.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode("android:write_settings", Process.myUid(),
                screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private MenuItem menu(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void select(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void listShowsTracks() {
        String[] titles = {"Window Pane", "Wine Glass", "Bottle Smash"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
    }

    @Test
    public void longPressShowsEntriesAndPlayEntryPlays() {
        android.app.AlertDialog entries = longPress(1);
        // Expected group ids in dialog order; every entry's item id is 1, which is the pressed
        // row.
        int[] groups = {6, 1, 2, 3, 4, 14, 18};
        assertEquals(groups.length, entries.getListView().getCount());
        for (int i = 0; i < groups.length; i++) {
            MenuItem entry = (MenuItem) entries.getListView().getItemAtPosition(i);
            assertEquals(groups[i], entry.getGroupId());
            assertEquals(1, entry.getItemId());
        }
        // Group 14 is the entry that plays the row.
        choose(entries, 14);
        host.runUntil(service::isPlaying, 10000);
        assertEquals("Wine Glass", service.getCurrentItem().title);
    }

    @Test
    public void toolbarTitleAndControlsTakeToolbarColour() {
        // Only created, so the toolbar colour can be set before start and postCreate run the code
        // that copies it.
        ActivityController<Audio334996> second = Robolectric.buildActivity(Audio334996.class).create();
        second.get().findViewById(R.id.toolbar).setBackgroundColor(Color.MAGENTA);
        second.start().postCreate(null).resume().visible();
        assertEquals("Glass Breaking Sounds", second.get().getSupportActionBar().getTitle());
        View controls = second.get().findViewById(R.id.music_controls);
        assertEquals(Color.MAGENTA, ((ColorDrawable) controls.getBackground()).getColor());
    }

    @Test
    public void writeSettingsConfirmDialogCancels() {
        canWrite(false);
        ShadowActivity shadow = shadowOf((Activity) screen);
        // Group 2 with write settings denied brings up the confirmation dialog instead of setting
        // the sound.
        choose(longPress(0), 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        canWrite(true);
        // After the negative button, even a later RESULT_OK for request 50 starts nothing: no
        // permission request and no activity.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadow.getLastRequestedPermission());
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void shuffleAndRepeatModesAreShownAndKept() {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView play = screen.findViewById(R.id.play);
        // With shuffle off, its tint differs from the play button's; turning it on gives it the
        // same tint.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The drawable's source resource id shows which repeat icon is displayed.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        select(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The Host and its AudioService outlive the recreation, so the modes survive it; the old
        // ImageViews are stale, so the shuffle view is looked up again.
        controller.recreate();
        show();
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(menu(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(R.id.shuffle_mode_on).isChecked());
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsTrackText() {
        choose(longPress(0), 4);
        Intent sent = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Window Pane", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingRowFirst() {
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Making the list one row tall leaves a single row visible, so the first visible position
        // shows exactly which row is on top.
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                list.getChildAt(0).getHeight()));
        // Scrolling to row 2 first ensures it has a view holder that can be clicked.
        list.scrollToPosition(2);
        host.settle();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.runUntil(service::isPlaying, 10000);
        // Back to the top, so the jump below has to scroll down to reach the playing row.
        list.scrollToPosition(0);
        host.settle();
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(0, rows.findFirstVisibleItemPosition());
        select(R.id.goto_current_track);
        host.settle();
        // Row 2, the playing one, is now the first visible row.
        assertEquals(2, rows.findFirstVisibleItemPosition());
    }

}
