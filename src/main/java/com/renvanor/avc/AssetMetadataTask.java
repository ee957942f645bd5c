/*
 * Reads the metadata of one bundled track off the main thread: doInBackground points a
 * MediaMetadataRetriever at the asset's slice of its file and returns readMetadata's strings, or
 * null when reading fails, and onPostExecute hands that result with the listener to report.
 */
package com.renvanor.avc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled track from its asset file.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed is used.
        AssetFileDescriptor file = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The descriptor is closed whether reading succeeded or threw.
            try {
                file.close();
            } catch (IOException e) {
                // The descriptor is released with the task.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        report(listener, info);
    }
}
