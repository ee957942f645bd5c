/*
 * Saves a registered cache map as JSON on a worker thread while running as a foreground service:
 * each start command puts the service in the foreground with the notification built here,
 * onHandleIntent writes the map that AudioCacheService holds for the FILENAME extra, and onDestroy
 * removes the notification. AudioCacheUpdater reuses write and this foreground handling.
 */
package com.renvanor.avc;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file of the app's files, and reports
 * SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.renvanor.avc.extra.FILENAME";

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass name its own worker thread, as AudioCacheUpdater does.
     */
    protected AudioCacheSaver(String name) {
        super(name);
    }

    /**
     * The notification of the cache's foreground work, which a foreground start must show.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(map.toJson().getBytes("UTF-8"));
        } catch (JSONException e) {
            // Wrapping the JSON failure lets callers catch IOException alone.
            throw new IOException(e);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each start before the intent is queued, so the service is already in the
        // foreground when onHandleIntent runs.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // With no map registered under the name, the file is left untouched and ERROR is reported.
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent report = new Intent("com.renvanor.avc.AudioCacheSaver.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report.putExtra(EXTRA_FILENAME, fileName));
    }
}
