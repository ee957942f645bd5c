package com.renvanor.avc;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's info for the track info dialog. Results reach the listener on
 * the main thread; a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);

        /**
         * The lookup failed; message says why, or is null.
         */
        void onMetadataFail(String message);
    }

    /**
     * Reads title, album, artist and year from a retriever that has its data source, and
     * releases it.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        // The retriever is released in finally, so it is freed even when an extract throws.
        try {
            // The order is title, album, artist, year, which report relies on; an entry is null
            // when the track lacks that tag.
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
    }

    /**
     * Called from onPostExecute, so it runs on the main thread; a null info reports a failure with
     * no message.
     */
    static void report(Listener listener, String[] info) {
        if (info != null) {
            listener.onTrackInfo(info[0], info[1], info[2], info[3]);
        } else {
            listener.onMetadataFail(null);
        }
    }
}
