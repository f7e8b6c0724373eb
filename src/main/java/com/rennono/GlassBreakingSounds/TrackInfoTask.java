/*
 * Shared plumbing for background track-info lookups. A subclass's doInBackground produces a
 * StreamInfo, and onPostExecute hands it on the main thread to the receiver given at construction.
 * readTags and releaseRetriever serve subclasses that read embedded tags through a
 * MediaMetadataRetriever. readTags never releases the retriever, so releaseRetriever is a separate
 * step for the caller.
 */
package com.rennono.GlassBreakingSounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's info in the background and hand the result to a receiver
 * on the main thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    /**
     * Gets the info that a task read: null when a live stream's status could not be fetched,
     * StreamInfo.empty() when a track has no tags.
     */
    public interface TrackInfoTaskReceiver {
        void onTrackInfoReceived(StreamInfo tags);
    }

    /**
     * May be null, and then onPostExecute drops the result.
     */
    private final TrackInfoTaskReceiver receiver;

    protected TrackInfoTask(TrackInfoTaskReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        // Checking isCancelled here means a task cancelled after its background work finished
        // still hands nothing over.
        if (receiver != null && !isCancelled()) {
            receiver.onTrackInfoReceived(result);
        }
    }

    /**
     * Builds a StreamInfo from the tags of the retriever's data source: the non-empty title,
     * artist, album and year, one a line, and the bitrate in kbps. Returns StreamInfo.empty() when
     * none of the four text tags is set.
     */
    protected static StreamInfo readTags(MediaMetadataRetriever retriever) {
        // The key order fixes the line order of the description: title, artist, album, then year.
        int[] keys = new int[]{
                MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR};

        StringBuilder description = new StringBuilder();
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            // A tag of only whitespace counts as unset, so a title of "  " adds no line.
            if (value != null && value.trim().length() > 0) {
                if (description.length() > 0) {
                    description.append('\n');
                }
                description.append(value.trim());
            }
        }

        // A bitrate alone never makes the info non-empty; only the text tags decide this.
        if (description.length() == 0) {
            return StreamInfo.empty();
        }

        int bitrate = 0;
        String bitsPerSecond = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitsPerSecond != null) {
            try {
                // The tag is in bits per second, and dividing by 1000 truncates, so "128999" gives
                // 128 kbps.
                bitrate = Integer.parseInt(bitsPerSecond.trim()) / 1000;
            } catch (NumberFormatException e) {
                bitrate = 0;
            }
        }

        // The five leading zeros are the status and listener counts, which a file's tags do not
        // carry.
        return new StreamInfo(0, 0, 0, 0, 0, bitrate, description.toString());
    }

    /**
     * Frees the retriever's native resources; a failure to do so is ignored.
     */
    protected static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // The exception is only printed; the caller never sees it.
            e.printStackTrace();
        }
    }
}
