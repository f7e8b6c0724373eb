/*
 * Runs requests on IntentService's single worker thread, one intent at a time. onHandleIntent
 * reads the track, asset folder and RingtoneManager type from the intent, calls setSound and turns
 * its outcome into a success or error local broadcast. setSound picks the public folder from the
 * type, opens the source as an asset or a file, then registers and writes the copy: from Android
 * 10 it inserts the MediaStore row first and writes through its stream, before that it writes the
 * file first and registers its path. The source stream is closed in setSound; the output is closed
 * by copy.
 */
package com.rennono.GlassBreakingSounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the matching
 * public folder on external storage, registers the copy in MediaStore and makes it the default of
 * its type. Reports RINGTONE_SET or ERROR through a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Keys for the request's extras: the track as a Parcelable, the asset folder and a
     * RingtoneManager type.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.example.GlassBreakingSounds.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.example.GlassBreakingSounds.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.example.GlassBreakingSounds.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Result actions; both broadcasts carry EXTRA_RINGTONE_TYPE so a receiver can tell which sound
     * the result is for.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.example.GlassBreakingSounds.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.example.GlassBreakingSounds.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name given to IntentService names its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (intent == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The default 0 matches none of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, so a
        // missing type ends in setSound's IOException and an ERROR broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);

        boolean success = false;
        try {
            setSound(item, folder, type);
            success = true;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent();
        broadcast.setAction(success ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT to match, since every category on
        // the intent has to be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the item's audio into the public folder for the type, registers the copy in
     * MediaStore and makes it the default sound of the type. Throws on any failure.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Fails before any folder, storage or stream is touched.
        if (item == null || item.uri == null) {
            throw new IOException("No track to set");
        }

        String directoryName;
        // The type selects the public folder here and sets the IS_RINGTONE, IS_NOTIFICATION and
        // IS_ALARM flags below; exactly one of those ends up true.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryName = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryName = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IOException("Unknown sound type " + type);
        }

        // Checked on every Android version, including the MediaStore path.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("External storage is not mounted");
        }

        String uri = item.uri.trim();
        // The name is the text after the last '/': "sounds/glass.mp3" gives "glass.mp3", a uri
        // with no '/' is used whole (index -1 + 1 = 0), and one ending in '/' gives "" and fails.
        String filename = uri.substring(uri.lastIndexOf('/') + 1);
        if (filename.length() == 0) {
            throw new IOException("No file name in " + uri);
        }

        InputStream in;
        // Asset uris are relative to the folder: folder "audio" and uri "glass.mp3" open
        // "audio/glass.mp3", a null or empty folder opens the uri as is; any other item is read as
        // a file path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        } else {
            in = new FileInputStream(uri);
        }

        // The same values serve both paths; the older path adds DATA and the newer one adds
        // DISPLAY_NAME and RELATIVE_PATH.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(filename));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri soundUri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore places the file itself, in the public folder named by
                // RELATIVE_PATH, and hands out a stream to write it; scoped storage refuses _data.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null) {
                    throw new IOException("MediaStore did not register " + filename);
                }
                try {
                    OutputStream out = getContentResolver().openOutputStream(soundUri);
                    if (out == null) {
                        throw new IOException("Cannot write " + soundUri);
                    }
                    copy(in, out);
                } catch (IOException e) {
                    // Removes the row inserted above so a failed write leaves no empty entry
                    // registered.
                    getContentResolver().delete(soundUri, null, null);
                    throw e;
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                // mkdirs is only tried when the folder is missing, and its failure is an error.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create " + directory);
                }
                File file = new File(directory, filename);
                try {
                    // FileOutputStream replaces any file of the same name in the folder.
                    copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    // Deletes the partly written copy before rethrowing.
                    file.delete();
                    throw e;
                }

                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // getContentUriForPath picks the content uri matching the path's storage volume.
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
                if (soundUri == null) {
                    throw new IOException("MediaStore did not register " + path);
                }
            }
        } finally {
            // The source is closed on success and failure alike; copy already closed the output.
            in.close();
        }

        // Reached only after the copy is registered; without permission to write system settings
        // this throws SecurityException, which onHandleIntent turns into an ERROR broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    /**
     * Copies the input into the output and closes the output.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end and may fill less than the buffer, so only count bytes
            // are written each time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when reading or writing fails; the input stays open for
            // the caller to close.
            out.close();
        }
    }

    /**
     * The MIME type for the file name's extension, or "audio/*" when it is not known.
     */
    private static String getMimeType(String filename) {
        int dot = filename.lastIndexOf('.');
        if (dot >= 0) {
            // Text after the last dot, lowercased with Locale.US so the result does not depend on
            // the device language: "glass.MP3" gives "mp3", which MimeTypeMap maps to
            // "audio/mpeg".
            String extension = filename.substring(dot + 1).toLowerCase(Locale.US);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        // Used when there is no dot or the extension is unknown.
        return "audio/*";
    }
}
