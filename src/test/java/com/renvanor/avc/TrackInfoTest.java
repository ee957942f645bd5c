/*
 * Tests the track-info dialog that context-menu item 6 opens: an AsyncTask looks the track up
 * while a progress dialog shows, then a dialog lists title, artist, album, year and description or
 * a station's status. AsyncTasks run on a single-thread executor, so an empty task submitted after
 * them ends only once the lookup has, and host.run() then handles what the lookup posted to the
 * main thread. Asset metadata comes from Robolectric's shadow retriever, and station status from
 * local WebServer instances. The managed dialogs go by id: 2 is the info dialog and 3 the
 * progress.
 */
package com.renvanor.avc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int TRACK_INFO = 6;
    private final Host host = new Host();
    /**
     * One worker thread, so queued tasks finish in the order they were submitted.
     */
    private final ExecutorService lookups = Executors.newSingleThreadExecutor();

    @Before
    public void runLookupsInTheBackgroundAndNameAssetSources() {
        // The override moves AsyncTasks off the main thread, and naming every file-descriptor
        // source asset makes metadata registered under that key answer for any asset track.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
    }

    /** Asks for a track's info and waits for the lookup to end. */
    private void askInfo(Activity screen, int index) throws Exception {
        host.chooseFromContextMenu(screen, index, TRACK_INFO);
        lookups.submit(() -> { }).get();
        host.run();
    }

    @After
    public void resetSources() {
        // Resets DataSource after each test so the transform set above does not carry into other
        // tests.
        DataSource.reset();
    }

    /**
     * Returns the text only while the view is VISIBLE and null otherwise, so a hidden field fails
     * an equals check against text.
     */
    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Ids are looked up by name, such as shoutcast_heading; the section counts as hidden only when
     * heading, line and text are all GONE.
     */
    private static boolean sectionHidden(String section) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (String part : new String[] { "_heading", "_line", "_text" }) {
            int id = dialog.getContext().getResources().getIdentifier(section + part, "id", "com.renvanor.avc");
            if (dialog.findViewById(id).getVisibility() != View.GONE) {
                return false;
            }
        }
        return true;
    }

    private void assetInfo(Class<? extends Activity> screenClass, String title, String description) throws Exception {
        ActivityController<? extends Activity> controller = host.start(screenClass);
        askInfo(controller.get(), 0);
        // The progress dialog must have been shown at some point, and the info dialog, shown last,
        // must still be open.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title, shown(R.id.title_text));
        assertEquals("Test Artist", shown(R.id.artist_text));
        assertEquals("Test Album", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        assertTrue(sectionHidden("shoutcast"));
        assertEquals(description, shown(R.id.description_text));

        // After recreation the info must still be there without asking for it again.
        controller.recreate();
        host.run();
        // Android shows the restored screen's dialog again; Robolectric leaves that to the test.
        controller.get().showDialog(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title, shown(R.id.title_text));
        assertEquals("Test Artist", shown(R.id.artist_text));
        // The screen is torn down, so the next call starts from a fresh one.
        controller.pause().stop().destroy();
    }

    @Test
    public void anAssetTrackShowsTheMetadataOfItsFile() throws Exception {
        // Only artist, album and year are registered, so the title and description checked come
        // from the app's own track data.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assetInfo(Audio509506.class, "Low tone", "A 330 Hz tone.");
        assetInfo(Audio509512.class, "Bell", "A 880 Hz tone.");
    }

    /** Robolectric's removeDialog forgets a managed dialog without closing it; a forgotten one is closed. */
    private static boolean progressClosed(Activity screen) {
        return shadowOf(screen).getDialogById(3) == null;
    }

    @Test
    public void aFailedLookupClosesTheProgressWithItsToast() throws Exception {
        // Every asset lookup now throws; the two screens report the failure with different toasts.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        ActivityController<Audio509506> first = host.start(Audio509506.class);
        askInfo(first.get(), 1);
        assertTrue(progressClosed(first.get()));
        assertEquals("Cannot show the track info.", ShadowToast.getTextOfLatestToast());
        // The first screen is destroyed before the second starts, so the last toast and dialog
        // come from the second.
        first.pause().stop().destroy();

        Activity second = host.start(Audio509512.class).get();
        askInfo(second, 1);
        assertTrue(progressClosed(second));
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    /** Saves the playlist that Audio509512 loads at its start: one live stream per URL. */
    private void savePlaylistOfStreams(String... urls) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio509512/playlist_4";
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; ++i) {
            titles[i] = "Radio " + i;
            // Each URL becomes a stream titled Radio 0, Radio 1 and so on, with an array of null
            // descriptions.
            types[i] = "stream";
        }
        builder.expand(urls, titles, new String[urls.length], types);
        new Playlist.PlaylistStorage(builder.build()).save(host.app, "Audio509512_playlist.json");
    }

    @Test
    public void aLiveStreamShowsItsStationStatusAndABadStationIsNotAskedAgain() throws Exception {
        // station answers /7.html with a status page, and broken answers the same path with a 404
        // and no body.
        try (WebServer station = new WebServer(); WebServer broken = new WebServer()) {
            station.serve("/7.html", 200, "text/html",
                    "<html><body>5,1,10,100,4,128,Test Station</body></html>".getBytes("UTF-8"));
            broken.serve("/7.html", 404, "text/html", new byte[0]);
            savePlaylistOfStreams(station.url("/stream"), broken.url("/stream"));
            ActivityController<Audio509512> controller = host.start(Audio509512.class);

            // Track 1 is the broken station: the first ask fails with a toast, the second shows
            // only the title, and one request in all shows the failure was remembered rather than
            // fetched again.
            askInfo(controller.get(), 1);
            assertTrue(progressClosed(controller.get()));
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
            askInfo(controller.get(), 1);
            assertEquals("Radio 1", shown(R.id.title_text));
            assertTrue(sectionHidden("shoutcast"));
            assertEquals(1, broken.requests.size());

            controller.recreate();
            host.run();
            askInfo(controller.get(), 0);
            // After recreation track 0's status is still fetched: 5,1,10,100,4,128 become 5
            // listeners with 4 unique, online, peak 10, maximum 100 and 128 kbps, and the station
            // name joins the title after a blank line.
            assertEquals("Radio 0\n\nTest Station", shown(R.id.title_text));
            assertEquals("Station online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMaximum listeners: 100\n"
                    + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
            // A stream shows no artist section.
            assertTrue(sectionHidden("artist"));
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws Exception {
        // Each lookup task waits on this latch, so the cancel below comes before the lookup runs.
        CountDownLatch cancelled = new CountDownLatch(1);
        ShadowPausedAsyncTask.overrideExecutor(command -> lookups.execute(() -> {
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            command.run();
        }));
        Activity screen = host.start(Audio509506.class).get();
        host.chooseFromContextMenu(screen, 0, TRACK_INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress is cancelled first, then the task is released and awaited.
        progress.cancel();
        cancelled.countDown();
        lookups.submit(() -> { }).get();
        host.run();
        assertTrue(progressClosed(screen));
        // No info dialog followed: the cancelled progress is still the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }
}
