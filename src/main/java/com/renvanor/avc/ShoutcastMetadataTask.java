package com.renvanor.avc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of a live stream's Shoutcast server and parses it.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {
    public interface Listener {
        void onMetadata(ShoutcastMetadata metadata);

        /**
         * The status page was missing or unusable; html is its text, or null when none came.
         */
        void onBadHtml(String html);
    }

    private static final int TIMEOUT_MS = 10000;

    private final Listener listener;
    /**
     * Set in the background and read in onPostExecute, which AsyncTask runs afterwards; it stays
     * null when no page was read.
     */
    private String html;

    public ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Same protocol, host and port as the stream, with its path and query dropped; a URL
            // without a port gives -1, which means the default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer browsers with the status page and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                    page.write(buffer, 0, count);
                }
                in.close();
                // The page is decoded as UTF-8 whatever charset the server names.
                html = page.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failed fetch leaves html null, so the listener gets onBadHtml(null).
            return ShoutcastMetadata.empty();
        }
        return ShoutcastMetadata.parseHTML(html);
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // Identity check against the sentinel, since parseHTML returns that instance for any
        // unusable page.
        if (metadata != ShoutcastMetadata.empty()) {
            listener.onMetadata(metadata);
        } else {
            listener.onBadHtml(html);
        }
    }
}
