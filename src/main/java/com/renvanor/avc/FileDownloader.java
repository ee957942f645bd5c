/*
 * Runs queued download requests one at a time on the IntentService worker thread. Each URL is
 * written into a ".part" file beside the target, which is renamed on success. Cancel requests are
 * caught in onStartCommand on the main thread, and the cancel time of each URI goes into a
 * concurrent map. The worker checks that map before, during and after each transfer. Every outcome
 * is a local broadcast carrying the request's extras.
 */
package com.renvanor.avc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR. Every report carries the request's AUDIO_CACHE_FILENAME. A
 * CANCEL request stops the downloads of its URI that were asked for before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.renvanor.avc.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.renvanor.avc.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.renvanor.avc.extra.";
    private static final int TIMEOUT_MS = 30000;
    /**
     * Progress is broadcast after each 64 KiB written, for example after every eighth read when
     * each read fills the 8192-byte buffer.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /** Time of the last cancel request of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Seen here, on the main thread, so that it reaches a download that is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP is stamped with the current time, so it stops every
            // request for that URI stamped at or before now.
            cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                    intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued, and onHandleIntent drops it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel stops requests stamped at or before it: a cancel at 1500 stops requests stamped
        // 1000 or 1500 but not 2000. A request without TIMESTAMP reads 0, so any recorded cancel
        // of its URI stops it.
        return cancelTime != null && cancelTime >= requestTime;
    }

    /**
     * Reports on a request; the report carries all the request's extras.
     */
    private void send(String what, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + what).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || request.getAction() != null) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        long requestTime = request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        if (isCancelled(fromUri, requestTime)) {
            send("CANCELLED", request);
            return;
        }
        send("DOWNLOADING", request);
        File target = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Data goes to a side file, so the target appears only through the final rename.
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // getResponseCode performs the request, and any status of 400 or above becomes an
                // ERROR report.
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    for (String refusedType : refused) {
                        // The content type is lowercased and matched by prefix, so "text/" refuses
                        // "text/html; charset=utf-8".
                        if (type.toLowerCase().startsWith(refusedType)) {
                            throw new IOException("Not an audio file: " + type);
                        }
                    }
                }
                // This is -1 when the server sends no length, and progress reports then carry -1
                // as TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                long reported = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                        if (isCancelled(fromUri, requestTime)) {
                            // Copying stops here, and the cancel is checked again after the
                            // streams close, where the partial file is deleted.
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        if (done - reported >= PROGRESS_STEP) {
                            reported = done;
                            Intent progress = new Intent().putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                            send("PROGRESS", progress.putExtras(request));
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            // The cancel is checked again because it can arrive after the last read.
            if (isCancelled(fromUri, requestTime)) {
                part.delete();
                send("CANCELLED", request);
            } else if (part.renameTo(target)) {
                send("DOWNLOADED", request);
            } else {
                // A failed rename goes through the same catch as network errors.
                throw new IOException("Cannot write " + target);
            }
        } catch (IOException e) {
            // The partial file is removed on any IOException, and the message joins the request's
            // extras in the ERROR broadcast.
            part.delete();
            send("ERROR", new Intent().putExtras(request).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
        }
    }
}
