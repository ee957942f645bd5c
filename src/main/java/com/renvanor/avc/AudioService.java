/*
 * Plays playlist tracks in a service that screens bind to and drive with start commands.
 * onStartCommand dispatches each action; playItem builds a fresh MediaPlayer and prepares it
 * asynchronously, onPrepared starts it through resumePlayback, and onCompletion either advances
 * the playlist or stops. Every state change is stored in playbackState, copied to the playlist and
 * sent as a local broadcast. Audio focus is tracked in focusState so requests and releases are not
 * repeated, and the static instance lets playlist managers hand over a playlist that a play
 * request is waiting for.
 */
package com.renvanor.avc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist in the background. Screens bind to it, hand it their playlist
 * and send it the actions of getPlayAction and the others; it reports its state through local
 * broadcasts and runs in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Each value is sent by name in STATE_CHANGED broadcasts and copied into the playlist's
     * playerState.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * HELD only after a granted legacy focus request; RELEASED only after a granted abandon.
     */
    enum FocusState { HELD, RELEASED }

    private static final String ACTION_PREFIX = "com.renvanor.avc.audio.action.";
    private static final String BROADCAST_PREFIX = "com.renvanor.avc.broadcast.";
    private static final String EXTRA_PREFIX = "com.renvanor.avc.extra.";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, which playlists loaded by the managers are offered to. */
    private static AudioService instance;

    /**
     * Gains and gives up audio focus, and pauses playback when another app takes it. A short
     * loss keeps the request, so playback resumes when focus comes back.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Set only by a transient loss that paused a playing track, so a gain never restarts a
         * track the user paused.
         */
        private boolean resumeOnGain;

        /**
         * The request-object variants take a request such as createAudioFocusRequest builds;
         * requestAudioFocus and releaseAudioFocus call the legacy pair.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocusLegacy(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusLegacy() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // A permanent loss pauses and gives up the focus request, and cancels any pending
            // resume.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                resumeOnGain = false;
                pausePlayback(true);
            } else if (focusChange < 0 && playbackState == PlaybackState.Playing) {
                resumeOnGain = true;
                pausePlayback(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && resumeOnGain) {
                resumeOnGain = false;
                resumePlayback();
            }
        }
    }

    /**
     * Changed only through setPlaybackState, so the playlist copy and the broadcasts stay in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.RELEASED;
    FocusListener focusListener;
    /** Controls the prepared player; null while no track is loaded. */
    PlayerControl playerControl;
    /** The track to play once the playlist that a play request waits for is loaded. */
    public int playlistIndex;
    /**
     * Set by a play request that waits for a playlist and cleared once that playlist starts
     * playing.
     */
    private boolean autoAdvance;
    /**
     * The id a waiting play request asked for; onPlaylistLoaded compares each loaded playlist
     * against it.
     */
    private String pendingPlaylistId;

    private AudioManager audioManager;
    private NotificationManager notificationManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so the work onPlaylistLoaded posts runs on the main thread
     * whatever thread calls it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String notificationText;

    @Override
    public void onCreate() {
        super.onCreate();
        // The last created service replaces any earlier one; onDestroy clears the field only when
        // it still points to this service.
        instance = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new FocusListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a channel must exist before notifications on CHANNEL_ID can show; low
            // importance keeps it silent.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        releaseAudioFocus();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that carries this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches none of the branches and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pausePlayback(true);
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getSkipAction().equals(action)) {
            skipTrack();
        } else if (getRewindAction().equals(action)) {
            rewindTrack();
        }
        // The system does not recreate the service after killing it until a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    /**
     * Next and previous are aliases that send the same NEXT and PREVIOUS actions as skip and
     * rewind.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPrevAction() {
        return getRewindAction();
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * Flags for stopForeground when playback pauses: the notification stays.
     */
    int getServiceMode() {
        // DETACH leaves the notification up when pausePlayback leaves the foreground, which is why
        // pausePlayback then redraws it.
        return Service.STOP_FOREGROUND_DETACH;
    }

    int getForegroundType() {
        // Passed as the foreground service type to startForeground from Android Q on.
        return 0;
    }

    // ----- playlist -----

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a play request that names a playlist the service does not hold waits for that
     * playlist to be loaded and then plays its track playlistIndex.
     */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A playlist manager loaded a playlist. A play request that waits for it plays it now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        // Plays only when autoAdvance is on and the loaded id equals the pending one; autoAdvance
        // is cleared in the posted task, so a later load of the same playlist does not replay it.
        if (service != null && loaded != null && service.autoAdvance && loaded.id != null
                && loaded.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.autoAdvance = false;
                    service.setPlaylist(loaded);
                    service.playTrack(service.playlistIndex);
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist. The screen that asked for it hands the expanded
     * playlist over itself, so the service has nothing to do.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    // ----- state -----

    public PlaybackState getPlayerState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /**
     * True when the service is loaded and idle, so a screen may start a track on it.
     */
    public boolean isLoaded() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // A track that fail stopped still sets currentItem, but the Stopped state makes this
        // false.
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * The position in milliseconds, or -1 when no track is prepared.
     */
    public int getPosition() {
        // The player is read only while playerControl reports PAUSE support; otherwise -1 is
        // returned without touching the player.
        return playerControl != null && playerControl.supports(PlayerControl.Command.PAUSE) ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 when no track is prepared or it is a live stream.
     */
    public int getDuration() {
        // SEEK_TO support gates the read in the same way.
        return playerControl != null && playerControl.supports(PlayerControl.Command.SEEK_TO) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (playerControl != null && playerControl.supports(PlayerControl.Command.SEEK_TO)) {
            playerControl.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // PLAYER_TYPE is always 0 for this service.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast from this service carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    // ----- playback -----

    /**
     * Plays TRACK_INDEX of the playlist, or resumes when it is the paused track. A request that
     * names another playlist (PLAYLIST_ID) waits for it: its PLAYLIST_LOAD_INTENT is sent and the
     * track plays when the manager has loaded it.
     */
    void handlePlay(Intent intent) {
        // -1 means no index was given, which is resolved below to the current track.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // Example: holding playlist a and asked for b, the request stores b and the index, sends
        // b's load intent and returns; onPlaylistLoaded later plays that index when b arrives.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            pendingPlaylistId = playlistId;
            playlistIndex = index;
            autoAdvance = true;
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent reports an error, while the pending id and
                    // autoAdvance stay set.
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // A playlist with no current track (a negative index) starts at 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Same track and paused resumes; a different track, or the same one stopped, restarts from
        // the beginning; the same track playing or preparing is left alone.
        boolean sameTrack = AudioItem.isSameItem(currentItem, playlist.getItem(index));
        if (sameTrack && playbackState == PlaybackState.Paused) {
            resumePlayback();
        } else if (!sameTrack || playbackState == PlaybackState.Stopped) {
            playTrack(index);
        }
    }

    void playUrl(Intent intent) {
        if (intent.getData() != null) {
            String url = intent.getDataString();
            // The URL serves as title too; the item is not added to the playlist, so onCompletion
            // stops after it.
            playItem(new AudioItem(url, url, null, AudioItem.MediaType.REMOTE));
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The index is set before playing so that onCompletion can compare the current item with
        // the playlist's current one.
        playlist.setCurrentIndex(index);
        playItem(item);
    }

    private void playItem(AudioItem item) {
        // The previous player is released first, so at most one player exists.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        playerControl = new PlayerControl(player);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset tracks are looked up inside the playlist's folder when it has one.
                AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.url : item.url);
                try {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                } finally {
                    // The descriptor is closed once the player has been given its source.
                    file.close();
                }
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened or set ends in fail, which stops playback and reports
            // the track.
            fail();
            return;
        }
        // The state stays Preparing until onPrepared or onError is called.
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle()));
        onTrackChanged(item.url);
        // Preparation runs in the background and ends in onPrepared or onError.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Marks the control as prepared before starting, so the position, duration and pause
        // checks succeed from here on.
        playerControl.setPrepared();
        resumePlayback();
    }

    private void resumePlayback() {
        // Focus is requested before start, and the notification is shown after the state becomes
        // Playing so that setOngoing reads true.
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        showNotification(getTrackTitle());
        onPlaybackStarted();
        onPositionChanged(playlist != null ? playlist.id : null, player.getCurrentPosition());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist advances only when the finished item is still its current one and advance
        // reports another track; otherwise, for example at the end or after playUrl, playback
        // stops.
        if (playlist != null && AudioItem.isSameItem(currentItem, playlist.getCurrentItem())
                && playlist.advance(Playlist.Advance.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * The current track cannot be played: playback stops with an ERROR that names it.
     */
    private void fail() {
        // releasePlayer leaves currentItem set, so getTrackTitle can still name the track in the
        // error message.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        broadcastError(getString(R.string.cannot_play_track, getTrackTitle()));
        releaseAudioFocus();
        stopForeground(true);
    }

    /**
     * Pauses a playing track. A pause that will be undone by the audio focus coming back keeps
     * the focus request (releaseFocus false).
     */
    void pausePlayback(boolean releaseFocus) {
        // A track that is preparing, paused or stopped is not paused, and nothing below runs.
        if (playbackState == PlaybackState.Playing && playerControl.supports(PlayerControl.Command.PAUSE)) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            if (releaseFocus) {
                releaseAudioFocus();
            }
            // The notification is redrawn after leaving the foreground so that it no longer shows
            // as ongoing.
            stopForeground(getServiceMode());
            if (getServiceMode() != Service.STOP_FOREGROUND_REMOVE) {
                updateNotification();
            }
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pausePlayback(true);
        }
    }

    /**
     * Resumes a paused track; otherwise the request is dropped.
     */
    void resumeIfPaused(Intent intent) {
        // The intent is ignored; only the Paused state matters.
        if (isPaused()) {
            resumePlayback();
        }
    }

    void stopPlayback() {
        releasePlayer();
        currentItem = null;
        // The state is set after currentItem is cleared, so hasTrack and getTrackTitle already
        // reflect no track.
        setPlaybackState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", ""));
        releaseAudioFocus();
        stopForeground(true);
        onStopPlayback();
        // Clients that are still bound keep the service alive after stopSelf.
        stopSelf();
    }

    void skipTrack() {
        // When advance reports no next track, nothing happens and the current track keeps playing.
        if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * Plays the previous track, or the current one again from its start at the first track.
     */
    void rewindTrack() {
        if (playlist != null) {
            // The index from previous is played anew even when it is unchanged.
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void releasePlayer() {
        // The hook runs only when a player actually existed.
        if (player != null) {
            player.release();
            player = null;
            playerControl = null;
            onPlaybackReleased();
        }
    }

    // ----- audio focus -----

    AudioAttributes getAudioAttributes() {
        // Used for the player's attributes and for the focus request builder.
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest createAudioFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusListener).build();
    }

    @SuppressWarnings("deprecation")
    void requestAudioFocus() {
        // Requests only when focus is not already held, and marks it held only when granted.
        if (focusState != FocusState.HELD && focusListener.requestFocusLegacy(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.HELD;
        }
    }

    @SuppressWarnings("deprecation")
    void releaseAudioFocus() {
        // The state stays HELD when the abandon is not granted.
        if (focusState == FocusState.HELD && focusListener.abandonFocusLegacy()) {
            focusState = FocusState.RELEASED;
        }
    }

    // ----- notification -----

    private Notification buildNotification() {
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            // Opening the app from the notification adds the fromNotification extra.
            open.putExtra("fromNotification", true);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(isPlaying())
                .setContentIntent(open != null ? PendingIntent.getActivity(this, 0, open, 0) : null)
                .build();
    }

    /**
     * Shows the text in the notification and brings the service to the foreground.
     */
    void showNotification(String text) {
        // The text is stored so that updateNotification can rebuild the same notification.
        notificationText = text;
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the overload that takes a foreground service type is used.
            startForeground(R.id.audio_playback_notification, notification, getForegroundType());
        } else {
            startForeground(R.id.audio_playback_notification, notification);
        }
    }

    /**
     * Redraws the notification for the current state.
     */
    void updateNotification() {
        // Nothing is shown before the first showNotification has set a text.
        if (notificationText != null) {
            notificationManager.notify(R.id.audio_playback_notification, buildNotification());
        }
    }

    // ----- hooks for subclasses -----

    protected void onPositionChanged(String playlistUuid, long position) {
    }

    /**
     * The hook receives the track's url.
     */
    protected void onTrackChanged(String trackUuid) {
    }

    protected void onStopPlayback() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackReleased() {
    }
}
