/*
 * Reads a remote track's title, album, artist and year off the main thread and reports them to the
 * listener.
 */
package com.renvanor.avc;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track from its URL.
 */
public class UrlMetadataTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public UrlMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Any RuntimeException from the retriever becomes null, which report turns into
            // onMetadataFail(null).
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        report(listener, info);
    }
}
