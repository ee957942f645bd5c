package com.renvanor.avc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * <p>SoundboardService - this provides a background playback service for playing audio files. This class extends the
 * AudioService class, and provides a simple interface for only playing files. See AudioService for more information.</p>
 */
public class SoundboardService extends AudioService {
	/**
	 * <p>Audio focus request used on Android O and above.</p>
	 */
	protected AudioFocusRequest audioFocusRequest = null;
	
	/**
	 * <p>Returns a binder for this service.</p>
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	
	/**
	 * <p>Handles what happens when the bound service is created.</p>
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Registration failures are swallowed, so the service still starts without the
			// noisy-output pause.
			getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ex) {
		}
	}
	
	/**
	 * <p>Handles what happens when the bound service is destroyed.</p>
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering throws if registration never succeeded. The catch keeps onDestroy from
			// failing in that case.
			getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * <p>In addition to the regular AudioService playback, also display what track is currently playing as we start.</p>
	 * @param mediaPlayer
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		super.onPrepared(mediaPlayer);
		this.setPlaybackState(PlaybackState.Playing);
		// The notification is shown before it is updated, so the update has a notification to
		// refresh.
		this.showNotification(this.getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
		this.updateNotification();
	}
	
	/**
	 * <p>Handles what happens based on the intent that is passed in.</p>
	 * @param intent The intent.
	 * @param flags The flags (not used).
	 * @param startId The start ID (not used).
	 * @return START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored, and an unknown action falls through without doing anything.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.example.avc.soundboard.action.PLAY".equals(action))     { this.handlePlay(intent); }
			else if ("com.example.avc.soundboard.action.PAUSE".equals(action))    { this.pausePlayback(true); }
			else if ("com.example.avc.soundboard.action.SKIP".equals(action))     { this.skipTrack(); }
			else if ("com.example.avc.soundboard.action.STOP".equals(action))     { this.stopPlayback(); }
			else if ("com.example.avc.soundboard.action.REWIND".equals(action))     { this.rewindTrack(); }
			else if ("com.example.avc.soundboard.action.URL".equals(action)) { this.playUrl(intent); }
			else if ("com.example.avc.soundboard.action.PAUSE_IF_PLAYING".equals(action)) { this.pauseIfPlaying(); }
			else if ("com.example.avc.soundboard.action.PLAY_IF_PAUSED".equals(action)) { this.resumeIfPaused(intent); }
		}
		// The service is not recreated with a null intent after it is killed.
		return START_NOT_STICKY;
	}
	
	/**
	 * <p>No-op for the soundboard.</p>
	 * @param argPlaylistUuid
	 * @param argPosition
	 */
	@Override
	protected final void onPositionChanged(String argPlaylistUuid, long argPosition) {}
	
	/**
	 * <p>No-op for the soundboard.</p>
	 * @param argTrackUuid
	 */
	@Override
	protected final void onTrackChanged(String argTrackUuid) {}

	/**
	 * <p>No-op for the soundboard.</p>
	 */
	@Override
	protected final void onStopPlayback() {}

	/**
	 * <p>No-op for the soundboard.</p>
	 */
	@Override
	protected final void onPlaybackPaused() {}
	
	/**
	 * <p>No-op for the soundboard.</p>
	 */
	@Override
	final protected void onPlaybackStarted() {}
	
	/**
	 * <p>No-op for the soundboard.</p>
	 */
	@Override
	final protected void onPlaybackReleased() {}
	
	/**
	 * <p>Handles the play/replay event. The only difference between the base implementation and this is that if the
	 * track is currently playing, and our player supports seeking, we first seek to zero before the base handling.</p>
	 * @param argIntent The intent.
	 */
	@Override
	final void handlePlay(Intent argIntent) {
		// Seeking to zero happens only while playing, so a second press replays the track from the
		// start rather than continuing.
		if ((this.playbackState == PlaybackState.Playing) && (this.playerControl != null) && (this.playerControl.supports(PlayerControl.Command.SEEK_TO))) {
			this.playerControl.seekTo(0);
		}
		// The base handling always runs, whether or not the seek happened.
		super.handlePlay(argIntent);
	}
	
	/**
	 * @return The audio service mode.
	 */
	@Override
	final int getServiceMode() { return STOP_FOREGROUND_REMOVE; }
	
	/**
	 * @return The foreground type.
	 */
	@Override
	final int getForegroundType() { return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK; }
	
	/**
	 * <p>The base play action, is soundboard specific.</p>
	 * @return The play action.
	 */
	@Override
	public final String getPlayAction() { return "com.example.avc.soundboard.action.PLAY"; }
	
	/**
	 * <p>The base pause action, is soundboard specific.</p>
	 * @return The pause action.
	 */
	@Override
	public final String getPauseAction() { return "com.example.avc.soundboard.action.PAUSE"; }
	
	/**
	 * <p>The base stop action, is soundboard specific.</p>
	 * @return The stop action.
	 */
	@Override
	public final String getStopAction() { return "com.example.avc.soundboard.action.STOP"; }
	
	/**
	 * <p>The base skip action, is soundboard specific.</p>
	 * @return The skip action.
	 */
	@Override
	public final String getSkipAction() { return "com.example.avc.soundboard.action.SKIP"; }
	
	/**
	 * <p>The base rewind action, is soundboard specific.</p>
	 * @return The rewind action.
	 */
	@Override
	public final String getRewindAction() { return "com.example.avc.soundboard.action.REWIND"; }

	/**
	 * <p>Creates the audio focus request for Android Oreo+.</p>
	 * @return The audio focus request.
	 */
	@Override
	final AudioFocusRequest createAudioFocusRequest() {
		if (this.audioFocusRequest == null) {
			// The request is built once and cached. The same instance must be passed to
			// abandonFocus, because focus is abandoned per request object.
			this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(this.getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.focusListener).build();
		}
		return this.audioFocusRequest;
	}
	
	/**
	 * <p>Requests audio focus.</p>
	 */
	@Override
	@SuppressWarnings("deprecation")
	final void requestAudioFocus() {
		// Both branches change focusState only when the listener reports success. A failed request
		// leaves the state as it was, so the next call retries.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// The HELD check keeps a second request from being made while focus is already held.
			if ((this.focusState != FocusState.HELD) && (this.focusListener != null) && (this.focusListener.requestFocus(this.createAudioFocusRequest()))) {
				this.focusState = FocusState.HELD;
			}
		}
		else {
			if ((this.focusState != FocusState.HELD) && (this.focusListener != null) && (this.focusListener.requestFocusLegacy(AudioManager.STREAM_MUSIC))) {
				this.focusState = FocusState.HELD;
			}
		}	
	}
	
	/**
	 * <p>Abandons audio focus.</p>
	 */
	@Override
	@SuppressWarnings("deprecation")
	final void releaseAudioFocus() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Abandoning reuses the cached request from createAudioFocusRequest, which matches the
			// one used to gain focus.
			if ((this.focusState == FocusState.HELD) && (this.focusListener != null) && (this.focusListener.abandonFocus(this.createAudioFocusRequest()))) {
				this.focusState = FocusState.RELEASED;
			}
		}
		else {
			if ((this.focusState == FocusState.HELD) && (this.focusListener != null) && (this.focusListener.abandonFocusLegacy())) {
				this.focusState = FocusState.RELEASED;
			}
		}
	}
	
	/**
	 * <p>Pauses playback when the audio output is about to become noisy (e.g. headphones are unplugged).</p>
	 */
	private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The pause goes through onStartCommand directly rather than through startService,
				// so it reaches this instance's PAUSE branch.
				Intent pauseIntent = new Intent("com.example.avc.soundboard.action.PAUSE", null, context, AudioService.class);
				// This extra is read by the base class's pause handling.
				pauseIntent.putExtra("com.example.avc.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};
}
