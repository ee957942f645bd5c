/*
 * Tests the playlist manager services and the broadcasts they send: expanding resource track lists
 * into a playlist, saving it to a file and loading it back, the reasons a load gives no playlist,
 * failed and cancelled expansions, and the screen that sends these requests. Each manager class
 * has its own action and broadcast prefix, built by prefix(), while extras share one fixed prefix.
 * handle() runs one request to completion and returns the broadcasts it sent, each as the action's
 * last segment followed by any STATUS extra, so tests compare them as lists.
 */
package com.renvanor.avc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras keep this single prefix for every manager, unlike actions and broadcasts.
     */
    private static final String EXTRA = "com.renvanor.avc.PlaylistManager.extra.";
    private final Host host = new Host();

    /**
     * Drops the _PlaylistManager suffix from the simple name, so Audio509506_PlaylistManager gives
     * "com.renvanor.avc.Audio509506.PlaylistManager.", to which "action." or "broadcast." and a
     * name are appended.
     */
    private static String prefix(Class<?> manager) {
        return "com.renvanor.avc." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    /**
     * Recording starts before the service is built, so nothing it sends is missed. Every request
     * carries the same resource arrays and asks for a save after expanding, whatever the manager
     * class. The service runs synchronously through create, handleIntent and destroy. idle(0) then
     * lets broadcasts posted to the main looper reach the list.
     */
    private List<String> handle(Class<? extends IntentService> manager, String action, String fileName, long maxAge) {
        List<String> results = host.record(prefix(manager) + "broadcast.PLAYLIST_LOADED",
                prefix(manager) + "broadcast.PLAYLIST_NOT_LOADED", prefix(manager) + "broadcast.PLAYLIST_EXPANDED",
                prefix(manager) + "broadcast.PLAYLIST_SAVED", prefix(manager) + "broadcast.ERROR");
        Intent intent = new Intent(prefix(manager) + "action." + action).putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio509512_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio509512_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio509512_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio509512_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        host.idle(0);
        return results;
    }

    /**
     * A named playlist with no tracks, the starting point for an expansion.
     */
    private Playlist emptyPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "test/playlist";
        return builder.build();
    }

    @Test
    public void expandSaveAndLoadGiveTheirStatusesAndBroadcasts() throws Exception {
        // Expanding into the empty playlist fills it with the four tracks of the arrays. Because
        // handle asks for a save after expanding, the result is also saved, giving two broadcasts
        // in that order.
        Audio509506_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                handle(Audio509506_PlaylistManager.class, "EXPAND", "expanded.json", 0));
        Playlist expanded = Audio509506_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("G tone", expanded.getItem(3).title);
        assertEquals(PlaylistStatus.SAVED, Audio509506_PlaylistManager.readStatus(host.app));

        // The current index is set before a second manager saves the playlist, so the reload can
        // show that the index is stored. Clearing that manager's playlist means the playlist
        // checked afterwards can only come from the load.
        expanded.setCurrentIndex(2);
        Audio509512_PlaylistManager.setCurrentPlaylist(expanded);
        assertEquals(asList("PLAYLIST_SAVED"), handle(Audio509512_PlaylistManager.class, "SAVE", "saved.json", 0));
        Audio509512_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), handle(Audio509512_PlaylistManager.class, "LOAD", "saved.json", 0));
        Playlist loaded = Audio509512_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded) && loaded.isSamePlaylist(expanded));
        assertEquals("Chords", loaded.getItem(2).artist);
        assertEquals(2, loaded.getCurrentIndex());
        // A load with no age limit leaves the status FRESH and no request pending.
        assertEquals(PlaylistStatus.FRESH, Audio509512_PlaylistManager.readStatus(host.app));
        assertFalse(Audio509512_PlaylistManager.isLoadingOrExpanding(host.app));

        // The expansion the managers run, of an M3U fetched over http with a relative entry
        try (WebServer server = new WebServer()) {
            server.serve("/lists/radio.m3u", 200, "audio/x-mpegurl",
                    "#EXTINF:60,Port - Harbour\nmusic/harbour.mp3\n".getBytes("UTF-8"));
            Playlist remote = new Playlist.PlaylistExpander("radio", "radio").expand(new String[] {server.url("/lists/radio.m3u")},
                    new String[] {"Radio"}, new String[] {""}, new String[] {"playlist"}).build();
            // The relative entry is resolved against the list's own directory: /lists/radio.m3u
            // plus music/harbour.mp3 gives /lists/music/harbour.mp3.
            assertEquals(server.url("/lists/music/harbour.mp3"), remote.getItem(0).url);
            host.audio().setPlaylist(remote);
            // Plays index 0 of the fetched playlist through the service. idle(20) passes the
            // preparation delay, after which the service must report playing.
            host.audio().handlePlay(new Intent().putExtra("com.renvanor.avc.extra.TRACK_INDEX", 0));
            host.idle(20);
            assertTrue(host.audio().isPlaying());
        }
    }

    @Test
    public void loadsThatGiveNoPlaylistSayWhy() throws Exception {
        Audioplayer_1615194039_70e9025f7d_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        handle(Audioplayer_1615194039_70e9025f7d_PlaylistManager.class, "EXPAND", "old.json", 0);
        // Back-dates the saved file by 90,000,000 ms (25 hours), past the 86,400,000 ms (24 hour)
        // limit of the next load, which therefore reports STALE.
        assertTrue(host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 90000000L));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"),
                handle(Audioplayer_1615194039_70e9025f7d_PlaylistManager.class, "LOAD", "old.json", 86400000L));
        // The same file loads when the maximum age is 0, so 0 turns the age check off here.
        assertEquals(asList("PLAYLIST_LOADED"),
                handle(Audioplayer_1615194039_70e9025f7d_PlaylistManager.class, "LOAD", "old.json", 0));

        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                handle(Audioplayer_1615195144_db5d7f4af3_PlaylistManager.class, "LOAD", "missing.json", 0));

        // Writes text that cannot be parsed as a playlist. The load reports ERROR_LOADING, and
        // that status is stored and can be read back afterwards.
        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("{ not a playlist".getBytes("UTF-8"));
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                handle(Audioplayer_1615195485_3e87da7a1f_PlaylistManager.class, "LOAD", "broken.json", 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1615195485_3e87da7a1f_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void anExpansionWithoutPlaylistFailsAndACancelStopsTheRequest() {
        // With no current playlist there is nothing to expand into, so the manager sends an ERROR
        // broadcast carrying ERROR_EXPANDING.
        Audioplayer_1615195144_db5d7f4af3_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("ERROR ERROR_EXPANDING"),
                handle(Audioplayer_1615195144_db5d7f4af3_PlaylistManager.class, "EXPAND", "x.json", 0));

        Class<Audioplayer_1615195485_3e87da7a1f_PlaylistManager> manager = Audioplayer_1615195485_3e87da7a1f_PlaylistManager.class;
        Audioplayer_1615195485_3e87da7a1f_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        List<String> results = host.record(prefix(manager) + "broadcast.ERROR");
        Intent expand = new Intent(prefix(manager) + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio509512_track_files);
        IntentServiceController<Audioplayer_1615195485_3e87da7a1f_PlaylistManager> service =
                Robolectric.buildIntentService(manager, expand).create();
        // The cancel reaches onStartCommand before handleIntent processes the queued expand
        // request. That request therefore ends with CANCELLED_EXPANDING, both as a broadcast and
        // as the stored status.
        service.get().onStartCommand(new Intent(prefix(manager) + "action.CANCEL"), 0, 1);
        service.handleIntent();
        host.idle(0);
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), results);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1615195485_3e87da7a1f_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void theScreenExpandsAtItsFirstStartRefreshesAndReloadsItsSavedPlaylist() {
        List<String> results = host.record(prefix(Audio509512_PlaylistManager.class) + "broadcast.PLAYLIST_LOADED",
                prefix(Audio509512_PlaylistManager.class) + "broadcast.PLAYLIST_NOT_LOADED",
                prefix(Audio509512_PlaylistManager.class) + "broadcast.PLAYLIST_EXPANDED");
        ActivityController<Audio509512> controller = host.start(Audio509512.class);
        // On a first start there is no saved file, so the load reports NOT_FOUND; an expansion
        // follows and gives the service four tracks.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED"), results);
        assertEquals(4, host.audio().getPlaylist().size());

        // Between the click and Host.run, the refresh item shows a ProgressBar as its action view.
        // Once the queued requests are delivered, the action view is removed and a third
        // broadcast, PLAYLIST_EXPANDED, arrives.
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.run();
        assertNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals("PLAYLIST_EXPANDED", results.get(2));

        shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);
        // Stopping the screen saves the playlist with the chosen modes. Restarting loads it back,
        // so the fourth broadcast is PLAYLIST_LOADED and the reloaded playlist keeps shuffle on
        // and repeat all.
        controller.pause().stop();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio509512_PlaylistManager.readStatus(host.app));
        controller.restart().resume();
        host.run();
        assertEquals("PLAYLIST_LOADED", results.get(3));
        Playlist reloaded = host.audio().getPlaylist();
        assertEquals(4, reloaded.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, reloaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reloaded.repeatMode);
    }
}
