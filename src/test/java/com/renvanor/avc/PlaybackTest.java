/*
 * Drives the player screens and the bound audio service under Robolectric and checks what the user
 * sees: tapping a track, launching with one, pausing, seeking, stepping, the shuffle and repeat
 * toggles, track ends, playback errors and leaving the screen. JUnit builds a new instance for
 * each test, so each test gets its own Host, with a fresh service, broadcast manager and
 * two-second media. Host.start, click and tapTrack deliver the service intents a screen sends
 * before the assertions run. Timing rests on that fake media: idle(20) passes the 10 ms
 * preparation delay set in Host, and idle(2020) lets a whole track end.
 */
package com.renvanor.avc;

import static com.renvanor.avc.Host.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Host.record keeps only the part after the last dot plus the STATE extra, so these broadcasts
     * are recorded as, for example, "STATE_CHANGED Playing".
     */
    private static final String STATE_CHANGED = "com.renvanor.avc.broadcast.STATE_CHANGED";
    private final Host host = new Host();

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A control counts as active when its icon is tinted opaque white in SRC_IN mode; the match
     * uses PorterDuffColorFilter.equals, so another colour or mode, or no filter at all, reads as
     * inactive.
     */
    private static boolean activeColour(Activity screen, int id) {
        PorterDuffColorFilter white = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        return white.equals(((ImageView) screen.findViewById(id)).getColorFilter());
    }

    /**
     * Recording starts after the screen is up, so only the broadcasts caused by the tap are
     * compared. The 20 ms idle covers the preparation delay. The total reads 0:02 from Host's 2000
     * ms media, and after another 1000 ms the elapsed time reads 0:01 with the seek bar at 1000 or
     * more. The screen is destroyed at the end so the caller can start another one in the same
     * test.
     */
    private void tapPlays(Class<? extends Activity> screenClass, int index, String title) {
        ActivityController<? extends Activity> controller = host.start(screenClass);
        Activity screen = controller.get();
        List<String> states = host.record(STATE_CHANGED);
        host.tapTrack(screen, index);
        host.idle(20);
        assertEquals(asList("STATE_CHANGED Preparing", "STATE_CHANGED Playing"), states);
        assertEquals(title, text(screen, R.id.track_title));
        assertFalse(shown(screen, R.id.play));
        assertTrue(shown(screen, R.id.pause));
        assertEquals("0:02", text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        host.idle(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);
        Notification notification = shadowOf(host.audio()).getLastForegroundNotification();
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TEXT));
        controller.pause().stop().destroy();
    }

    @Test
    public void tappingATrackPlaysItWithItsTitleTimesAndNotification() {
        tapPlays(Audio509506.class, 1, "Middle tone");
        tapPlays(Audio509512.class, 3, "G tone");
    }

    /** Launches a screen asking for track 1, stops playback and recreates the screen. */
    private void launchedTrackPlaysOnce(Class<? extends Activity> screenClass, String title) {
        // The AutoPlayTrack extra asks for track 1 at launch; building the activity here rather
        // than through Host.start lets the launch intent carry it.
        Intent launch = new Intent(host.app, screenClass).putExtra("AutoPlayTrack", 1);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, launch).setup();
        host.run();
        assertEquals(title, host.audio().getCurrentItem().title);
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        host.run();
        // After a stop, recreating the screen must not start track 1 again, which the Stopped
        // check below shows.
        controller.recreate();
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlayerState());
        controller.pause().stop().destroy();
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysAndARecreateDoesNotRestartIt() {
        launchedTrackPlaysOnce(Audio509506.class, "Middle tone");
        launchedTrackPlaysOnce(Audio509512.class, "Buzz");
    }

    @Test
    public void pauseBlinksResumeContinuesAndStopResets() {
        // This screen starts playing on its own, as the pause check below requires; 520 ms of
        // playback gives a position to compare against after resuming.
        Activity screen = host.start(Audio509512.class).get();
        host.idle(520);
        host.click(screen, R.id.pause);
        assertTrue(host.audio().isPaused());
        assertTrue(shown(screen, R.id.play));
        int position = host.audio().getPosition();
        boolean visible = shown(screen, R.id.time_current);
        // While paused, the elapsed time blinks: within 500 ms its visibility must have flipped,
        // whichever state it was in when sampled.
        host.idle(500);
        assertNotEquals(visible, shown(screen, R.id.time_current));

        host.click(screen, R.id.play);
        assertTrue(host.audio().isPlaying());
        // Resuming continues from the paused position, allowing less than 100 ms of drift, rather
        // than starting the track over.
        assertTrue(host.audio().getPosition() - position < 100);

        // Host.run delivers any service intent the stop item started before the reset title, time,
        // seek bar and play button are checked.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlayerState());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOnlyForItsPlaylist() {
        // Next moves the service from "Low tone" to "Middle tone" and previous brings it back.
        Activity screen = host.start(Audio509506.class).get();
        host.click(screen, R.id.next);
        assertEquals("Middle tone", host.audio().getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Low tone", host.audio().getCurrentItem().title);

        // Once the service holds a different, empty playlist, next leaves the service's current
        // item at "Low tone", while the screen's own list moves its activated row to 1.
        Playlist.Builder other = new Playlist.Builder(screen);
        other.name = "other";
        host.audio().setPlaylist(other.build());
        host.click(screen, R.id.next);
        host.idle(20);
        assertEquals("Low tone", host.audio().getCurrentItem().title);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Activity screen = host.start(Audio509506.class).get();
        host.idle(20);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 1500 ms. idle(0) runs what the screen posts, and
        // the elapsed time shows 1500 ms rounded down to 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle(0);
        assertTrue(host.audio().getPosition() >= 1500);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleShowCheckAndSurviveARestart() {
        ActivityController<Audio509506> controller = host.start(Audio509506.class);
        Activity screen = controller.get();
        // Shuffle starts off. One tap turns it on, shows a toast, tints the icon and reaches the
        // service.
        assertFalse(activeColour(screen, R.id.indicator_shuffle));
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(activeColour(screen, R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());

        List<String> toasts = new ArrayList<String>();
        // Starting from off, three taps walk the repeat mode through single track and all tracks
        // and back to off, read from the toast of each tap.
        for (int i = 0; i < 3; ++i) {
            host.click(screen, R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast().toString());
        }
        assertEquals(asList("Repeating the current track", "Repeating all tracks", "Repeat is off"), toasts);
        assertFalse(activeColour(screen, R.id.indicator_repeat));

        // Menu choices set the same modes. onPrepareOptionsMenu is called by hand so the checked
        // states are updated before they are read.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());

        // After this screen is destroyed, a different screen class shows repeat on and shuffle
        // off, so the modes outlive the screen that set them.
        controller.pause().stop().destroy();
        Activity again = host.start(Audio509512.class).get();
        assertTrue(activeColour(again, R.id.indicator_repeat));
        assertFalse(activeColour(again, R.id.indicator_shuffle));
    }

    /** Lets the tracks end one after another and returns the indices the service played. */
    private List<Integer> playToTheEnd(int tracks) {
        List<Integer> played = new ArrayList<Integer>();
        for (int i = 0; i < tracks && host.audio().isPlaying(); ++i) {
            played.add(host.audio().getPlaylist().getCurrentIndex());
            host.idle(2020);
        }
        return played;
    }

    @Test
    public void theServiceFollowsTheRepeatAndShuffleModesWhenATrackEnds() {
        Activity screen = host.start(Audio509512.class).get();
        host.idle(20);
        // With repeat and shuffle off, the four tracks play once in order, so asking for 5 gives
        // [0, 1, 2, 3] before playback stops.
        assertEquals(asList(0, 1, 2, 3), playToTheEnd(5));
        assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlayerState());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        host.tapTrack(screen, 2);
        host.idle(20);
        // Repeat single replays track 2 each time it ends.
        assertEquals(asList(2, 2, 2), playToTheEnd(3));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        host.tapTrack(screen, 3);
        host.idle(20);
        // Repeat all wraps from the last track, 3, back to 0.
        assertEquals(asList(3, 0, 1), playToTheEnd(3));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        host.tapTrack(screen, 1);
        host.idle(20);
        // Shuffle is switched on after track 1 has started, so the first recorded index is still
        // 1. The recorded indices must cover all four tracks, and playback must then stop.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        List<Integer> shuffled = playToTheEnd(5);
        assertEquals(1, (int) shuffled.get(0));
        assertEquals(new HashSet<Integer>(asList(0, 1, 2, 3)), new HashSet<Integer>(shuffled));
        assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlayerState());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAsTitle() {
        Activity screen = host.start(Audio509506.class).get();
        // From here on the provider gives no media info for any source. The screen was already
        // started with the two-second provider, so this affects only the tapped track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        host.tapTrack(screen, 2);
        // The failure shows as the title, playback ends Stopped and audio focus is given back.
        assertEquals("Cannot play High tone", text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlayerState());
        assertEquals(AudioService.FocusState.RELEASED, host.audio().focusState);
    }

    @Test
    public void leavingAndComingBackKeepsPlaybackAndTheControls() {
        ActivityController<Audio509512> controller = host.start(Audio509512.class);
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);
        host.tapTrack(controller.get(), 1);
        host.idle(20);
        // Stopping the screen and idling 2020 ms lets track 1 end in the background. With repeat
        // all, the service goes on to the next track, which the resumed screen must show.
        controller.pause().stop();
        host.run();
        host.idle(2020);
        controller.start().resume();
        host.run();
        assertTrue(host.audio().isPlaying());
        assertEquals("C tone", text(controller.get(), R.id.track_title));
        assertTrue(shown(controller.get(), R.id.pause));

        // A recreate must keep the playing track and the pause button. The service still follows
        // repeat all: next lands on track 3, and the following end wraps to 0.
        controller.recreate();
        host.run();
        assertTrue(host.audio().isPlaying());
        assertEquals("C tone", text(controller.get(), R.id.track_title));
        assertTrue(shown(controller.get(), R.id.pause));
        host.click(controller.get(), R.id.next);
        assertEquals("G tone", host.audio().getCurrentItem().title);
        assertEquals(asList(3, 0), playToTheEnd(2));
    }
}
