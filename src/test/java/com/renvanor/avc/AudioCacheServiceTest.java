/*
 * Drives AudioCacheService under Robolectric against a local WebServer that serves a 100000-byte
 * WAV and an HTML page, with AsyncTask work run inline. Each test starts from a cache switched to
 * current.dat and records which cache broadcasts arrive, by the part of the action after the
 * prefix. host.run() lets queued work finish before each assertion. The tests cover download
 * progress, autoplay and the foreground notification, refusal of a page, cancellation, deletion,
 * and saving, reloading and merging of cache map files.
 */
package com.renvanor.avc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the cache's broadcast actions, which host.record needs in full.
     */
    private static final String BROADCAST = "com.renvanor.avc.AudioCache.broadcast.";
    private final Host host = new Host();
    private final WebServer server;
    private AudioCacheService cache;
    private List<String> broadcasts;

    public AudioCacheServiceTest() throws Exception {
        server = new WebServer().serve("/tone.wav", 200, "audio/wav", new byte[100000])
                .serve("/page.html", 200, "text/html", "<html></html>".getBytes("UTF-8"));
    }

    @Before
    public void startTheCache() {
        // AsyncTask bodies run on the thread that starts them, so background loads and saves
        // happen inside the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache = host.bindable(AudioCacheService.class);
        broadcasts = host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED");
        cache.switchToFile("current.dat");
        host.run();
        // The broadcasts from loading current.dat are dropped, so each test sees only its own.
        broadcasts.clear();
    }

    @After
    public void stopTheServer() {
        server.close();
    }

    private void request(String url, PendingIntent autoplay) {
        // Calls onStartCommand directly instead of starting the service; AUTOPLAY is true exactly
        // when a PendingIntent is passed.
        cache.onStartCommand(new Intent("com.renvanor.avc.AudioCache.action.DOWNLOAD")
                .putExtra("com.renvanor.avc.extra.FROM_URI", url)
                .putExtra("com.renvanor.avc.extra.AUTOPLAY", autoplay != null)
                .putExtra("com.renvanor.avc.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
    }

    private void download(String url, PendingIntent autoplay) {
        request(url, autoplay);
        host.run();
    }

    @Test
    public void aDownloadFillsTheCacheShowsItsProgressAndPlaysWhenAsked() {
        final List<String> autoplayed = new ArrayList<String>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent.getAction());
            }
        }, new IntentFilter("test.AUTOPLAY"));
        List<String> progress = host.record("com.renvanor.avc.FileDownloader.broadcast.PROGRESS");
        String url = server.url("/tone.wav");
        request(url, PendingIntent.getBroadcast(host.app, 1, new Intent("test.AUTOPLAY"), 0));
        // The foreground notification is already up before any queued work runs.
        assertEquals("Downloading", shadowOf(cache).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        host.run();

        assertEquals(asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        // A download requested with autoplay leaves its item pinned.
        assertTrue(cache.getItem(url).pinned);
        assertEquals(100000, new File(cache.getLocalPath(url)).length());
        assertEquals(asList("test.AUTOPLAY"), autoplayed);
        // For this 100000-byte file the downloader sends a single PROGRESS broadcast.
        assertEquals(asList("PROGRESS"), progress);
        assertTrue(shadowOf(cache).isForegroundStopped());

        download(url, null);
        // Index 3 is the first broadcast after the three of the first download; asking again for a
        // cached url reports ALREADY_IN_CACHE and moves the item to READY.
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(3));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        // The same url with a different query is a separate item, and the notification is stopped
        // again after it.
        download(url + "?again", null);
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.onStartCommand(new Intent("com.renvanor.avc.AudioCache.action.DELETE")
                .putExtra("com.renvanor.avc.extra.FROM_URI", url), 0, 1);
        host.run();
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
        assertFalse(new File(cache.getLocalPath(url)).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aPageIsRefusedAndACancelledDownloadEndsCancelled() {
        String page = server.url("/page.html");
        download(page, null);
        // The HTML page is refused, so ERROR takes the place of DOWNLOADED and the map is still
        // saved.
        assertEquals(asList("DOWNLOADING", "ERROR", "SAVED"), broadcasts);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);

        String url = server.url("/tone.wav");
        // The start request and the cancel meant for FileDownloader are captured, and the cancel
        // reaches a downloader built from the request before it handles that request.
        cache.downloadFile(url, false, false, null);
        Intent request = shadowOf(host.app).getNextStartedService();
        cache.cancelDownload(url);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        downloader.get().onStartCommand(cancel, 0, 1);
        downloader.handleIntent();
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);

        // A download that fails after a switch to a file without it still ends its notification.
        cache.download(server.url("/missing.wav"));
        // The switch happens while the failing download is queued, and its notification must still
        // be stopped.
        cache.switchToFile("other.dat");
        host.run();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theCacheMapIsSavedLoadedAndMergedAndUpdatedInItsOwnFile() throws Exception {
        String url = server.url("/tone.wav");
        download(url, null);
        cache.onStartCommand(new Intent("com.renvanor.avc.AudioCache.action.SAVE_CACHE"), 0, 1);
        host.run();
        assertTrue(broadcasts.contains("SAVED"));

        cache.onDestroy();
        AudioCacheService.registerCache("current.dat", null);
        // A new service instance has to read current.dat back from disk and find the item still
        // downloaded.
        cache = host.bindable(AudioCacheService.class);
        cache.switchToFile("current.dat");
        host.run();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.isCached(url));

        // A second map file lists url as ERROR and adds a queued item for the merge.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("http://other/a.mp3", CacheItem.CacheState.QUEUED);
        other.setState(url, CacheItem.CacheState.ERROR);
        AudioCacheSaver.write(host.app, "other.dat", other);
        cache.loadInBackground("other.dat");
        host.run();
        assertTrue(cache.hasItem("http://other/a.mp3"));
        // The merge keeps the current DOWNLOADED state over the file's ERROR, adds the new item
        // and deletes other.dat.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.isCached(url));
        assertFalse(host.app.getFileStreamPath("other.dat").exists());

        cache.onDestroy();
        cache = host.bindable(AudioCacheService.class);
        // This download starts in a service with no file yet, and switching to fresh.dat keeps it.
        download(url + "?unnamed", null);
        cache.switchToFile("fresh.dat");
        host.run();
        assertTrue(cache.isCached(url + "?unnamed"));

        String late = url + "?late";
        // A download started just before a switch finishes after it: its result goes into
        // fresh.dat, the file current at the request, and is absent from the map of next.dat.
        cache.download(late);
        cache.switchToFile("next.dat");
        host.run();
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "fresh.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(late));
        assertTrue(saved.isCached(late));
        assertFalse(cache.hasItem(late));
    }
}
