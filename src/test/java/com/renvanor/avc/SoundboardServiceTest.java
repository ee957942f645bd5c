/*
 * Drives SoundboardService through its start intents and checks playback, audio focus and the
 * foreground notification. Before each test Host builds the service, and the AudioService behind
 * its binder is given a playlist made from Audio509506's track arrays. Each command is an intent
 * whose action is a fixed prefix plus a name, with a track index extra; after it the test idles 20
 * ms so the player can react.
 */
package com.renvanor.avc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * send() appends PLAY, PAUSE, SKIP and the other command names to this prefix.
     */
    private static final String ACTION = "com.example.avc.soundboard.action.";
    private final Host host = new Host();
    private SoundboardService service;

    @Before
    @SuppressWarnings("unchecked")
    public void bindWithAPlaylist() {
        service = host.bindable(SoundboardService.class);
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "soundboard";
        // The playlist is set on the AudioService reached through the binder's reference, so every
        // command acts on these three tones.
        builder.withTracks(host.app, R.array.Audio509506_track_files, R.array.Audio509506_track_titles,
                R.array.Audio509506_track_descriptions, R.array.Audio509506_track_types);
        ((ServiceBinder<AudioService>) service.onBind(null)).serviceRef.get().setPlaylist(builder.build());
    }

    private void send(String action, int index) {
        // Index -1 is sent where a command names no track; flags 0 and start id 1 are the same for
        // every call.
        service.onStartCommand(new Intent(ACTION + action).putExtra("com.renvanor.avc.extra.TRACK_INDEX", index), 0, 1);
        host.idle(20);
    }

    @Test
    public void playShowsTheTrackAndHoldsFocusPlayingAgainStartsOver() {
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals("Middle tone", service.getCurrentItem().title);
        // Playing holds focus through a full AUDIOFOCUS_GAIN request.
        assertEquals(AudioService.FocusState.HELD, service.focusState);
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification text is the title followed by the state in parentheses.
        assertEquals("Middle tone (Playing)", notification.extras.getString(Notification.EXTRA_TEXT));

        // After 800 ms of idle the position is at least 800; PLAY on the same index then restarts
        // below 100 ms instead of carrying on.
        host.idle(800);
        assertTrue(service.getPosition() >= 800);
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 100);
    }

    @Test
    public void pauseResumeSkipRewindUrlAndStop() {
        send("PLAY", 0);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // Pausing releases focus and removes the playback notification.
        assertEquals(AudioService.FocusState.RELEASED, service.focusState);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_playback_notification));
        send("PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        send("PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        // From Low tone, track 0, SKIP goes to Middle tone and REWIND back to Low tone.
        send("SKIP", -1);
        assertEquals("Middle tone", service.getCurrentItem().title);
        send("REWIND", -1);
        assertEquals("Low tone", service.getCurrentItem().title);

        // URL carries the address as the intent's data instead of a track index, and plays it.
        service.onStartCommand(new Intent(ACTION + "URL", Uri.parse("http://127.0.0.1/sound.mp3")), 0, 1);
        host.idle(20);
        assertTrue(service.isPlaying());
        assertEquals("http://127.0.0.1/sound.mp3", service.getCurrentItem().url);

        // STOP ends in the Stopped state with focus released.
        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
        assertEquals(AudioService.FocusState.RELEASED, service.focusState);
    }

    @Test
    public void audioBecomingNoisyPauses() {
        send("PLAY", 2);
        // The platform sends this broadcast when audio would move to the speaker; the service
        // pauses on it.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.idle(0);
        assertTrue(service.isPaused());
    }
}
