/*
 * Runs each request on the IntentService worker thread, one after another. It takes the cache file
 * name from the FILENAME extra, parses that file with AudioCacheMap.read at AudioCacheService's
 * default size, and registers the result with AudioCacheService. Whatever happens, a local
 * broadcast goes out with the result action plus the request's FILENAME and MERGE_AND_DELETE
 * extras, so the listener can match the reply to its request; MERGE_AND_DELETE is only passed
 * through here.
 */
package com.rennono.GlassBreakingSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a new map, registers it with AudioCacheService
 * under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev.GlassBreakingSounds.extra.MERGE_AND_DELETE", false);

        String result;
        // An empty or missing name reports ERROR without touching the disk.
        if (filename == null || filename.length() == 0) {
            result = "com.exampledev.GlassBreakingSounds.AudioCacheLoader.broadcast.ERROR";
        }
        else {
            try {
                final FileInputStream in = new FileInputStream(getFileStreamPath(filename));
                try {
                    // registerCacheMap is reached only after a full parse; when read throws,
                    // nothing is registered.
                    final AudioCacheMap map = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "com.exampledev.GlassBreakingSounds.AudioCacheLoader.broadcast.LOADED";
                }
                finally {
                    in.close();
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is told apart from
                // an unreadable or malformed one (read reports JSON errors as IOException, which
                // gives ERROR).
                result = "com.exampledev.GlassBreakingSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
            catch (IOException e) {
                result = "com.exampledev.GlassBreakingSounds.AudioCacheLoader.broadcast.ERROR";
            }
        }

        // local broadcast
        Intent localIntent = new Intent();
        localIntent.setAction(result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // filename is null here when ERROR came from a missing extra.
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FILENAME", filename);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
