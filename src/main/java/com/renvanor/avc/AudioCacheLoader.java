/*
 * Loads a saved cache map on a worker thread: onHandleIntent reads the file named by the FILENAME
 * extra with read, registers the map with AudioCacheService and sends the result as a local
 * broadcast. AudioCacheUpdater also calls read directly when the service holds no map for a file.
 */
package com.renvanor.avc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the cache map of FILENAME from the app's files and registers it under that name, then
 * reports LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.renvanor.avc.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.renvanor.avc.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        StringBuilder text = new StringBuilder();
        // A missing file makes openFileInput throw FileNotFoundException, which passes through
        // read and is reported by onHandleIntent as FILE_NOT_FOUND.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            // Lines are joined without their line breaks before parsing.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line);
            }
            return AudioCacheMap.fromJson(text.toString(), AudioCacheService.defaultCacheSize());
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + fileName, e);
        } finally {
            reader.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent report = new Intent("com.renvanor.avc.AudioCacheLoader.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(EXTRA_FILENAME, fileName);
        // A request without MERGE_AND_DELETE reports false.
        report.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
