/*
 * Background task, driven by TrackInfoTask, that opens the first path with MediaMetadataRetriever
 * and returns readTags' result; the retriever is always released afterwards.
 */
package com.rennono.GlassBreakingSounds;

import android.media.MediaMetadataRetriever;

/**
 * Reads the embedded tags of a track file given by its path. Hands StreamInfo.empty() when the
 * track has no tags or cannot be read.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    public FileTrackInfoTask(TrackInfoTaskReceiver receiver) {
        super(receiver);
    }

    @Override
    protected StreamInfo doInBackground(String... paths) {
        // Only paths[0] is used; any further paths are ignored.
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
            return StreamInfo.empty();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        } finally {
            // This runs after both returns, so the native retriever is freed on success and on
            // failure.
            releaseRetriever(retriever);
        }
    }
}
