package com.renvanor.avc;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME when that file is not
 * the service's current one, and reports SAVED (with KEY, PATH and the autoplay extras) or ERROR.
 * Like the saver, it runs in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String EXTRA_PREFIX = "com.renvanor.avc.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "SAVED";
        try {
            // Uses the registered map if there is one. Otherwise it reads the file, or starts an
            // empty map when the file does not exist.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    // A malformed file throws IOException, so the file is not overwritten and
                    // ERROR is reported.
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setLocalPath(key, path);
            map.setFlag(key, true);
            // This notifies the map's statusListener, if any. A map read from the file or newly
            // created has none.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so receivers get KEY, PATH and whatever
        // autoplay extras the caller set.
        Intent report = new Intent("com.renvanor.avc.AudioCacheUpdater.broadcast." + result).putExtras(intent);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
