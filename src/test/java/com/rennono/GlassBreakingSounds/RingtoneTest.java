/*
 * Checks that choosing a track from the screen's long-press menu makes it the default ringtone,
 * notification or alarm sound. This happens only once write-settings and storage permission are in
 * place; the refusal cases must show a toast and set nothing. Each test starts from mounted
 * external storage, granted storage permission and an allowed write_settings app op, then takes
 * one of these away. Screens and menu choices come from TrackInfoTest's start and choose, where
 * the group is given before the row. defaultPath waits until RingtoneManager reports a default and
 * returns the file path MediaStore holds for it.
 */
package com.rennono.GlassBreakingSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The three sound types that must all stay unset after the refusals.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};

    private final Host host = new Host();

    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Every test starts fully allowed, so each one revokes just the condition it checks.
        canWrite(true);
    }

    @Test
    public void writeSettingsIsAskedForFirst() throws Exception {
        canWrite(false);
        Audio334996 screen = TrackInfoTest.start(host).get();
        // Group 2 is the notification entry, as the defaultPath(TYPE_NOTIFICATION) check at the
        // end bears out.
        TrackInfoTest.choose(screen, 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings request is read only after settling, once the dialog's click has been
        // handled.
        host.settle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // 50 is the screen's request code for write settings, and the same code is fed back two
        // lines below.
        assertEquals(50, request.requestCode);
        // Allowed before the result is returned, so the screen's recheck sees that it may write.
        canWrite(true);
        // The result code 0 is RESULT_CANCELED; the test still expects the default to be set,
        // because canWrite is now true.
        screen.onActivityResult(50, 0, null);
        defaultPath(RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void storagePermissionIsRequested() throws Exception {
        shadowOf(host.app).denyPermissions(STORAGE);
        Audio334996 screen = TrackInfoTest.start(host).get();
        TrackInfoTest.choose(screen, 3, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // The shadow is granted as well as the result array, so a later self-check by the screen
        // agrees with the result.
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        defaultPath(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void refusalsShowTheirToastAndSetNothing() throws Exception {
        // Row 0 is an asset and row 1 is a live stream; the host in the stream URI is the loopback
        // address.
        Audio334996 screen = TrackInfoTest.start(host,
                TrackInfoTest.item("glass_break_1.ogg", "Pane", AudioItem.Type.ASSET),
                TrackInfoTest.item("http://127.0.0.1:9/live", "Radio", AudioItem.Type.LIVE_STREAM)).get();
        // With storage removed, asking for the notification sound on row 0 is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackInfoTest.choose(screen, 2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TrackInfoTest.choose(screen, 3, 1);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // A phone type of NONE means no telephony, so asking for the ringtone is refused.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        TrackInfoTest.choose(screen, 1, 0);
        assertEquals("This device has no telephony, so it cannot set a ringtone", ShadowToast.getTextOfLatestToast());
        // Settling runs any queued work, so a default set late would still show up in the check
        // below.
        host.settle();
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    /** Waits until the type has a default sound and returns the file path MediaStore holds for it. */
    private String defaultPath(int type) {
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null, 10000);
        // The DATA column of the default's MediaStore row holds the file path.
        try (Cursor cursor = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(host.app, type),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /** Settings.System.canWrite follows the app op (ShadowSettings has no setter for it in 4.18). */
    private void canWrite(boolean allowed) {
        // MODE_ERRORED denies the write_settings op and MODE_ALLOWED grants it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode("android:write_settings", Process.myUid(),
                host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
