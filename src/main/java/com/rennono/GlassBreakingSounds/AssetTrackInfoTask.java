/*
 * Runs on a background task: it opens a MediaMetadataRetriever on the byte range the asset
 * descriptor covers and lets the base class read tags from it. It then releases the retriever and
 * closes the descriptor on every path.
 */
package com.rennono.GlassBreakingSounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of an asset track from its AssetFileDescriptor, which it closes when
 * done. Hands StreamInfo.empty() when the track has no tags or cannot be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTaskReceiver receiver) {
        super(receiver);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; a missing one gives empty info rather than an
        // exception.
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return StreamInfo.empty();
        }

        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can point into a larger
            // file, such as the APK.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        } finally {
            // Runs on every path, including the return from readTags, so neither the retriever nor
            // the descriptor outlives the call.
            releaseRetriever(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
