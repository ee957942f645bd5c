package com.renvanor.avc;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio509506
    extends AndromoActivity
    implements View.OnClickListener, AudioTrackAdapter.TrackSelectionListener,
               AudioTrackAdapter.ContextMenuCreator
{
    /**
     * Static, so the value is shared by every instance of this screen in the process and outlives
     * recreation of the activity.
     */
    private static boolean sFirstLaunch = true;
    /**
     * Static checker shared across instances; isParentReachable asks it, with the "material" key,
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady when the swatch supplies a real color (not -1), then painted as
     * the controls bar background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It stays null
     * until the first connection, so callers check it before sending commands or reading state.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it when null, and onStop
     * unregisters and clears it, so a repeated onStart cannot register a second receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When set, cache actions call the service directly; when null, the context menu falls back to
     * startService intents to AudioCacheService that carry the same URL.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync run does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog. onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved with instance state, reapplied
     * after layout in onPrepareDialog and reset to 0 by showTrackInfo for a new item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are built by showTrackInfo, read by onPrepareDialog for dialog 2
     * and saved and restored under matching "TrackInfo..." keys, so an open dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The track info action sets it before showDialog(3); a
     * result, failure or cancel clears it; and it is saved as a Parcelable so a recreated screen
     * can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata request reported bad HTML; isNewHtml compares
     * against it so the same stream is not fetched again. volatile makes a write on one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager. It chooses between
     * loading through the manager and building the list directly, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. onServiceConnected or
     * refreshList, whichever first has both a playlist and a service, consumes it and plays track
     * 0 when its conditions allow.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu refresh item. It is null before the menu exists or when refresh was
     * removed, and the spinner is started and stopped through it.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was asked for before refreshItem existed. onCreateOptionsMenu
     * replays startRefreshAnimation when it is set, and the flag survives recreation in instance
     * state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be shown; the dialog's OK and cancel clear it. onCreate also
     * uses it to choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. Comparing it with the service's playlist through matches() decides
     * whether service state, controls and broadcasts concern this screen.
     */
    private Playlist playlist;
    private AudioCacheApi cacheService;
    /**
     * View fields are cached on first lookup and looked up again when null. onStop nulls the seek
     * bar and title view, and updateSeekBar refetches the seek bar on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks it unset, and onCreate then resolves it through ColorHelper. It feeds the fallback
     * title used when share text comes out empty.
     */
    int accentColor = -1;
    /**
     * The ringtone request in progress: the request code (1 ringtone, 2 notification, 3 alarm) and
     * the list position, both -1 when none. They carry the request across the write-settings
     * screen, the permission prompt and their callbacks.
     */
    private int pendingRequestCode = -1;
    private int pendingPlaylistIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for later messages.
     */
    private Toast toast = null;
    /**
     * Colors for enabled controls and for switched-off indicators. applyThemeColors replaces these
     * starting values from the theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. playTrack binds
     * again when it finds it false, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu: each one hides its entry in onCreateContextMenu and
     * is checked again in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the toolbar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * Phase of the pause blink, flipped on each blink tick while the time view exists.
     */
    private boolean timeVisible = false;
    /**
     * Created with no Looper argument on the thread that builds the activity, so runnables posted
     * from task callbacks run on that UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until it is read.
     */
    private int displayRotation = -1;
    /**
     * Position from the launching intent's "AutoPlayTrack" extra on a fresh start, -1 when none.
     * onServiceConnected or refreshList clears it after use.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService. Connecting is where this screen reconciles its playlist
     * with the service's and performs a pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service. If that reference was cleared,
            // audioService becomes null and the playlist steps below are skipped.
            Audio509506.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio509506.this.serviceBound = true;
            // Runs before the playlist reconciliation so the seek bar, times and title reflect the
            // service state as soon as the binding exists.
            Audio509506.this.updateSeekBar();
            // When the service is already paused on this screen's playlist, the time label starts
            // blinking just as it does on a Paused broadcast.
            if (Audio509506.this.audioService != null && Audio509506.this.isCurrentPlaylistPlaying()
                    && Audio509506.this.audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                if (Audio509506.this.blinkTimer != null) {
                    Audio509506.this.blinkTimer.startBlinking();
                }
            }
            if (Audio509506.this.playlist != null && Audio509506.this.audioService != null) {
                // If the service holds a non-empty playlist that matches, this screen adopts the
                // service's instance so the current index and state agree with playback. A
                // non-empty playlist that does not match is left in the service untouched.
                final Playlist playlist = Audio509506.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio509506.this.playlist.matches(playlist)) {
                        Audio509506.this.playlist = playlist;
                        // playlistIndex is reset to 0 and auto-advance turned off every time the service
                        // is given a playlist. The same pair of steps repeats wherever setPlaylist
                        // is called.
                        Audio509506.this.audioService.playlistIndex = 0;
                        Audio509506.this.audioService.setAutoAdvance(false);
                        final AudioTrackAdapter adapter = (AudioTrackAdapter) Audio509506.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    // With no playlist, or an empty one, in the service, this screen's playlist is
                    // handed over.
                    Audio509506.this.audioService.setPlaylist(Audio509506.this.playlist);
                    Audio509506.this.audioService.playlistIndex = 0;
                    Audio509506.this.audioService.setAutoAdvance(false);
                }
                // autoPlayTrack wins over autoPlayPending, and both are cleared after the play so
                // a later reconnect does not replay. Example: a launch with AutoPlayTrack 4 plays
                // position 4; a plain fresh launch plays position 0.
                if (Audio509506.this.autoPlayTrack >= 0) {
                    Audio509506.this.playTrack(Audio509506.this.autoPlayTrack);
                    Audio509506.this.autoPlayTrack = -1;
                    Audio509506.this.autoPlayPending = false;
                }
                else if (Audio509506.this.autoPlayPending) {
                    Audio509506.this.playTrack(0);
                    Audio509506.this.autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored modes, which come from the playlist or
            // the service only when there are no preferences.
            Audio509506.this.updateShuffleIndicator(Audio509506.this.getShuffleMode());
            Audio509506.this.updateRepeatIndicator(Audio509506.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; playTrack checks it and binds again on the next
            // play.
            Audio509506.this.serviceBound = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cache service switches to its data file first, and only then does the screen's
            // own cache file start loading in the background.
            Audio509506.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio509506.this.cacheServiceBound = true;
            Audio509506.this.audioCacheService.switchToFile("audio_cache.dat");
            Audio509506.this.audioCacheService.loadInBackground("Audio509506_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio509506.this.cacheServiceBound = false;
            Audio509506.this.cacheService = null;
        }
    };
    // Toggles the current time display while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // setCurrentTime looks the time view up lazily, so ticks that come before that lookup
            // do nothing.
            if (Audio509506.this.currentTimeView != null) {
                final TextView timeView = Audio509506.this.currentTimeView;
                int visibility;
                // INVISIBLE keeps the layout space, so the controls bar does not jump while the time
                // blinks.
                if (Audio509506.this.timeVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                timeView.setVisibility(visibility);
                // Example: with timeVisible false, a tick hides the time and sets the flag to
                // true, so the next tick shows it again.
                Audio509506.this.timeVisible = !Audio509506.this.timeVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays, updating the bar and the time
     * label. Each run reposts itself through the seek bar only while isPlaying() is true, so a
     * pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio509506.this.audioService != null && Audio509506.this.seekBar != null) {
                final int position = Audio509506.this.audioService.getPosition();
                // getPosition() returns -1 when there is no position; the label then shows 0:00
                // while the -1 goes to the bar as is.
                if (position != -1) {
                    Audio509506.this.seekBar.setProgress(position);
                    Audio509506.this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    Audio509506.this.seekBar.setProgress(position);
                    Audio509506.this.setCurrentTime("0:00");
                }
                if (Audio509506.this.audioService.isPlaying()) {
                    Audio509506.this.seekBar.postDelayed(Audio509506.this.progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Builds the share line for an item: "title (artist, album, year)" with empty parts left out,
     * followed by the URL for shareable items, all wrapped in the listening_to string. Example:
     * title "Song", no artist, album "Best", year "1999" gives "Song (Best, 1999)". With no title
     * the URL is used alone, and a null item gives an empty text inside listening_to.
     */
    private String describeNowPlaying(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added when at least one of artist, album or year is
                // non-empty; a title with none of them stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";
                    // Example with all three: "Song (Ann, Best, 1999)". With only the year: "Song
                    // (1999)".
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            s += year;
                        }
                    }
                    else {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    title = s + ")";
                }
                // The title is non-empty on this path, so a shareable item becomes "title URL"
                // with one space between.
                if (audioItem.isShareable()) {
                    text = title;
                    if (title.length() > 0) {
                        text = title + " ";
                    }
                    text += audioItem.url;
                }
                else {
                    text = title;
                }
            }
            else {
                // Without a title the URL is used whether or not the item is shareable. An item
                // with neither leaves the text empty.
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }
    
    /**
     * Request codes map to ringtone types as 1→1 ringtone, 2→2 notification and 3→4 alarm,
     * matching the RingtoneManager TYPE_ values. Both values are kept in fields so the permission
     * callback can finish the job.
     */
    private void requestRingtonePermission(final int requestCode, final int playlistIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPlaylistIndex = playlistIndex;
        // When already granted, the ringtone is set at once and the pending fields are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, an explanation dialog comes first and its OK
            // button requests the permission with the stored pendingRequestCode. The method
            // returns without clearing the pending fields, because the request is still open.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any answer other than positive, and any cancel, drops the pending
                            // request so a later grant cannot set a stale item.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio509506.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio509506.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio509506.this.pendingRequestCode = -1;
                                Audio509506.this.pendingPlaylistIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio509506.this.pendingRequestCode = -1;
                                Audio509506.this.pendingPlaylistIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio509506.this.pendingRequestCode = -1;
                        Audio509506.this.pendingPlaylistIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt opens at once, and its answer arrives in
            // onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
        else {
            // Example: request code 3 with the permission already held calls
            // setAsRingtone(position, TYPE_ALARM). An unknown code matches no case and only clears
            // the pending fields.
            switch (requestCode) {
                case 2: {
                    this.setAsRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case 1: {
                    this.setAsRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingPlaylistIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as its
     * MAX_AGE_MILLISECS extra (86400000 ms is one day). The result comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void requestPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("com.renvanor.avc.Audio509506.PlaylistManager.action.LOAD", null, this, Audio509506_PlaylistManager.class);
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.FILENAME", "Audio509506_playlist.json");
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    /**
     * Called from onPrepareDialog and from metadata task callbacks. It clears the task and pending
     * item at once, then posts the dialog work to the handler so dialogs are touched on the UI
     * thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastMetadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Progress dialog 3 is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one and it does not remain over the info
                    // dialog.
                    Audio509506.this.removeDialog(3);
                    String shoutcast;
                    // Metadata counts only when it is neither null nor the shared empty()
                    // instance, compared by reference. Example: a station name "Radio X" makes the
                    // title "Track", two line breaks, then "Radio X".
                    if (shoutcastMetadata != null && shoutcastMetadata != ShoutcastMetadata.empty()) {
                        final String newline = System.getProperty("line.separator");
                        if (shoutcastMetadata.getName().length() > 0) {
                            Audio509506.this.trackInfoTitle = audioItem.title + newline + newline + shoutcastMetadata.getName();
                        }
                        else {
                            Audio509506.this.trackInfoTitle = audioItem.title;
                        }
                        // One line each for online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the platform line
                        // separator.
                        shoutcast = Audio509506.this.getString(shoutcastMetadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio509506.this.getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners) + newline + Audio509506.this.getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners) + newline + Audio509506.this.getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners) + newline + Audio509506.this.getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate);
                    }
                    else {
                        Audio509506.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    Audio509506.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from the item; empty ones hide their rows in the
                    // info dialog.
                    Audio509506.this.trackInfoArtist = audioItem.artist;
                    Audio509506.this.trackInfoAlbum = audioItem.album;
                    Audio509506.this.trackInfoYear = audioItem.year;
                    Audio509506.this.trackInfoDescription = audioItem.description;
                    // A new item starts its description at the top rather than at the previous
                    // item's scroll position.
                    Audio509506.this.trackInfoScrollY = 0;
                    Audio509506.this.showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the rows only while it is true.
                    Audio509506.this.showDialog(2);
                    Audio509506.this.isNewHtml(audioItem.url);
                }
            });
        }
    }
    
    /**
     * SHUFFLE keeps whatever icon the button has and tints it with the active color; SEQUENTIAL
     * and any other mode restore the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode playMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to this screen's playlist and to the service's, redraws the indicator,
     * stores the name under PLAYLIST_MODE and shows the text when one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's copy is shuffled too unless isSamePlaylist reports it is this screen's
            // playlist, which was shuffled just above. With no local playlist it is shuffled on
            // its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.isSamePlaylist(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // commit() writes the preference file before returning.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu selections pass null and get no toast; button taps pass a message.
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }
    
    /**
     * Picks icon and tint for the repeat mode: the repeat-one icon for ONE_TRACK and the plain
     * repeat icon otherwise, with the active color for ONE_TRACK and ALL_TRACKS and the inactive
     * color for OFF.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the mode on the service and on this screen's playlist, then redraws and persists it
     * under REPEAT_MODE. Unlike shuffle, the service is told through setRepeatMode rather than by
     * editing its playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a
     * cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Pause is shown only when playing and when the service's playlist is this screen's.
     * Otherwise the Play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && this.isCurrentPlaylistPlaying()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }
        // The buttons are looked up lazily and reused; a missing view keeps its visibility
        // unchanged.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // The two visibilities are set as opposites, so at most one of play and pause shows.
            int playVisibility;
            if (isPlaying) {
                playVisibility = View.GONE;
            }
            else {
                playVisibility = View.VISIBLE;
            }
            this.playButton.setVisibility(playVisibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int pauseVisibility;
            if (isPlaying) {
                pauseVisibility = View.VISIBLE;
            }
            else {
                pauseVisibility = View.GONE;
            }
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }
    
    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * for the file inside the cache service's current directory.
     */
    private boolean cacheFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCurrentPath(), fileName).exists();
    }
    
    /**
     * Example: with lastBadHtml null every non-null URL counts as new; after a failure on URL u,
     * isNewHtml(u) is false while other URLs are still new. A null URL is never new.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    /**
     * Stores the pending request, then explains why write-settings access is needed. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes from there; Cancel and dismissal drop the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int playlistIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPlaylistIndex = playlistIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renvanor.avc"));
                        Audio509506.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio509506.this.pendingRequestCode = -1;
                        Audio509506.this.pendingPlaylistIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio509506.this.pendingRequestCode = -1;
                        Audio509506.this.pendingPlaylistIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio509506.this.pendingRequestCode = -1;
                Audio509506.this.pendingPlaylistIndex = -1;
            }
        });
    }
    
    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // With no playlist in the service, the new playlist is handed over as it is, with no
            // index carried across.
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparison. Its effect is defined in Playlist.
                Playlist.prepare();
                // When the service already holds this screen's old playlist, the index carry-over
                // is skipped. When it holds some other playlist that does not match the new one,
                // the method returns and leaves the service alone.
                if (!servicePlaylist.equalsPlaylist(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used when its item is the one playing. Otherwise
                    // the playing item is looked up in the new list, first as an item and then by
                    // URL. Example: index -1, with the current item's URL at position 2 of the new
                    // list, selects 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the new list reports the same playing or
                // paused state.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playlistIndex = 0;
        }
    }
    
    /**
     * One Toast instance is reused, so rapid messages replace each other instead of queueing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // The toast is built once with empty text; later calls only change its text and
                // show it again.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * -1 asks for colors from the toolbar theme: active becomes the theme color made visible, and
     * inactive a secondary color derived from the theme and active. A concrete color is used as
     * active directly. Play, pause, previous, next, title and both times get the active color;
     * shuffle and repeat get the inactive one.
     */
    private void applyThemeColors(final int color) {
        // If the toolbar theme cannot be resolved, activeColor keeps its previous value.
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getVisibleColor(ThemeUtils.getThemeColor(this, themeId));
            }
        }
        else {
            this.activeColor = color;
        }
        // inactiveColor starts equal to the active color and changes only when the toolbar theme
        // resolves.
        this.inactiveColor = this.activeColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarThemeId), this.activeColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }
    
    /**
     * index is a list position and ringtoneType is a RingtoneManager type (ringtone, notification
     * or alarm). The copy itself is done by SetRingtoneService, and results come back through
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        // The checks run in order: mounted storage, a playlist, a valid position, a non-live item,
        // and telephony for the ringtone type. The first failure shows a toast and nothing is
        // sent.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // Live items are refused for all three types, with the type's name in the
                    // message.
                    if (item.mediaType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type is refused without telephony; notification and
                        // alarm sounds go ahead on devices with no phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the type reach SetRingtoneService in
                        // one intent.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renvanor.avc.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renvanor.avc.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.renvanor.avc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Plays a list position. It marks the position current in this screen's playlist, reads the
     * item from the adapter at the same position, and needs both that item and a service. The
     * playlist is handed to the service before the play intent with TRACK_INDEX is started.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final AudioTrackAdapter adapter = (AudioTrackAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(currentIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playlistIndex = 0;
            this.audioService.setAutoAdvance(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.renvanor.avc.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar look it up again and, because it
            // was null, take the title from the service.
            this.trackTitleView = null;
            // If the service is not bound yet, the play intent is also bound; onServiceConnected
            // then updates the seek bar instead of this call.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Builds the analytics event name from the lowercased type: "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Only the ringtone, notification and alarm types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }
    
    /**
     * statusText is updated even when the view is missing, so instance state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The new list arrives through a PLAYLIST_EXPANDED broadcast, or an ERROR
     * broadcast with ERROR_EXPANDING; both stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.renvanor.avc.Audio509506.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio509506_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        // The name, expansion mode, current shuffle and repeat modes and owner class match what
        // onCreate uses when it builds the list directly.
        builder.name = "Audio509506/playlist_0";
        builder.expansion = Playlist.Expansion.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerName = this.getClass().getName();
        // The playlist to expand is handed over through a static field on the manager, not
        // through the intent, so it must be set before startService.
        Audio509506_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509506_track_files);
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509506_track_titles);
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509506_track_descriptions);
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509506_track_types);
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.FILENAME", "Audio509506_playlist.json");
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Shows this screen's playlist. It creates the adapter on first use or swaps the adapter's
     * playlist, restores the saved scroll position, then handles a pending auto-play. Without a
     * playlist or a service, the auto-play flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity serves the adapter as context, track selection listener and context
            // menu creator.
            this.recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio509506));
        }
        else {
            final AudioTrackAdapter adapter = (AudioTrackAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Auto-play starts when the service is loaded, or when it is paused on a different
                // playlist; a service already playing or paused on this list is not interrupted.
                // autoPlayTrack is cleared either way.
                if (this.audioService.isLoaded() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With no pending auto-play there is nothing left to do, and autoPlayPending is
                // left as it is.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isLoaded() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    
    /**
     * Shared by name across audio screens, so shuffle and repeat choices carry over between them.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.renvanor.avc.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * loadRepeatMode returns OFF when the preferences exist but hold nothing, so the fallback to
     * the playlist, the service or OFF applies only when getPrefs() returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            Playlist.RepeatMode fallbackMode;
            if (this.playlist != null) {
                fallbackMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                fallbackMode = this.audioService.getRepeatMode();
            }
            else {
                fallbackMode = Playlist.RepeatMode.OFF;
            }
            return fallbackMode;
        }
        return repeatMode;
    }
    
    /**
     * The same order applies for shuffle: stored value, then this screen's playlist, then the
     * service, then SEQUENTIAL, with the later steps reached only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            Playlist.ShuffleMode playMode;
            if (this.playlist != null) {
                playMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                playMode = this.audioService.getShuffleMode();
            }
            else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            return playMode;
        }
        return shuffleMode;
    }
    
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode playMode;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
            playMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            playMode = null;
        }
        return playMode;
    }
    
    /**
     * Reads the scroll position from this activity's own preferences (getPreferences), not from
     * the shared file that holds the modes; 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            // Example: rows 3 to 9 on screen with row 3 cut off stores 4.
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleIndex);
                    // The playlist's player state name and current index are written alongside the
                    // scroll position.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True whenever the service holds a playlist that matches this one, whatever its playback
     * state; false while there is no service or no playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * Before API 23 (Android 6.0) write-settings access is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
     * disables the ringtone option.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * When the refresh item exists, its action view becomes a ProgressBar; otherwise
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean progressWhenReady = false;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
        }
        else {
            progressWhenReady = true;
        }
        this.progressWhenReady = progressWhenReady;
    }
    
    /**
     * A null action view restores the plain refresh item, and the flag is cleared so a later menu
     * build does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressWhenReady = false;
    }
    
    /**
     * Syncs the controls with the service. With this screen's playlist in the service, the bar is
     * enabled, its maximum set to the track duration, position, times and title filled in, and
     * polling started while playing; otherwise everything resets to the no-track state.
     */
    private void updateSeekBar() {
        // Looked up on each call because onStop drops the cached seek bar.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when there is no cached title view, no status
                    // text, or the no_track text, so a stream title or error already shown is
                    // kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getPosition();
                    String format;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        format = "0:00";
                    }
                    this.setCurrentTime(format);
                    final int duration = this.audioService.getDuration();
                    String durationText;
                    // A duration of -1 shows 0:00, just as an unknown position does.
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    else {
                        durationText = "0:00";
                    }
                    this.setTotalTime(durationText);
                    // Starts the one-second polling loop in progressUpdater when playback is
                    // running.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags count: progress set by code also fires this callback,
                        // with fromUser false, and must not seek. Seeks reach the service only for
                        // this screen's playlist, but the label follows the thumb in both cases.
                        if (fromUser && Audio509506.this.audioService != null) {
                            if (Audio509506.this.isCurrentPlaylistPlaying()) {
                                Audio509506.this.audioService.seekTo(progress);
                            }
                            Audio509506.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Not this screen's playback: the bar is disabled and reset, the play button
                // shown, the times zeroed, the title set to no_track, blinking stopped and the
                // rows redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The playlist goes to the manager through its static field before the SAVE intent starts; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.renvanor.avc.Audio509506.PlaylistManager.action.SAVE", null, this, Audio509506_PlaylistManager.class);
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.FILENAME", "Audio509506_playlist.json");
        Audio509506_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Leaves the time visible after the blink stops, whatever phase it was in.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stopBlinking();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public final void onTrackSelected(final int position) {
        // Negative positions such as -1 are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id the list position; onContextItemSelected decodes both. An item
        // that cannot be read gets the generic header and no info entry.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification and alarm entries do not.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio509506_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio509506.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * access granted and a request pending, the flow continues to the storage permission step;
     * without access the request is dropped. The superclass receives every result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPlaylistIndex != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingPlaylistIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingPlaylistIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches control taps by view id. Play, pause and stop become intents to the service;
     * previous and next go to the service when it holds this screen's playlist and otherwise move
     * this playlist's cursor; shuffle and repeat change the stored modes.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The playlist is handed over first so that TRACK_INDEX, which is this playlist's
                // current index or 0 without one, refers to this list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playlistIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.renvanor.avc.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.renvanor.avc.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                // Nothing from this list is in the service, so the cursor moves and the rows
                // redraw without starting playback.
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.Advance.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Context menu items carry the list position as item id and the action as group id. -1 and
     * unknown groups go to the superclass, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneAllowed) {
                    // Ringtone-type actions need write-settings access first. With it, the storage
                    // permission step follows; without it, the write-settings prompt runs and
                    // onActivityResult continues the flow.
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.describeNowPlaying(item);
                            // describeNowPlaying always wraps its text in the listening_to string,
                            // so this fallback title applies only if that string can
                            // format to empty.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, ColorHelper.getFallbackTitle(this, this.accentColor));
                            }
                            // The text is shared as plain text through ACTION_SEND.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // The fetch starts in onPrepareDialog(3), which reads pendingItem; Android
                        // calls it on each showDialog.
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Only remote, non-live items are downloaded. A bound cache service takes the
                    // URL directly; otherwise an intent starts AudioCacheService with AUTOPLAY
                    // false.
                    if (item != null && item.isRemote()) {
                        if (item.mediaType.isLive()) {
                            break;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.url);
                            break;
                        }
                        final Intent intent = new Intent("com.renvanor.avc.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renvanor.avc.extra.FROM_URI", item.url);
                        intent.putExtra("com.renvanor.avc.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deletion uses the same choice between the bound cache service and an
                        // intent as download does.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.url);
                            break;
                        }
                        final Intent intent = new Intent("com.renvanor.avc.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renvanor.avc.extra.FROM_URI", item.url);
                        this.startService(intent);
                    }
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // When the position is playable in the service's playlist, the service seeks
                    // to 0 and, with a bound cache service, the cache size for the item's URI is
                    // set to 0. Otherwise only the cache size is reset, and only with a bound
                    // cache service. The rows redraw when either branch ran.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlayAt(itemId)) {
                        this.audioService.playlistIndex = 0;
                        this.audioService.setAutoAdvance(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 15:
            case 14: {
                // Groups 14 and 15 both play the position.
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause (16) and stop (17) reach the service only for a playable position in the
                // playlist it holds.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlayAt(itemId)) {
                    this.audioService.playlistIndex = 0;
                    this.audioService.setAutoAdvance(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlayAt(itemId)) {
                    this.audioService.playlistIndex = 0;
                    this.audioService.setAutoAdvance(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Download-then-play: the play intent names the position, this playlist's id,
                    // the manager's name prefix, the title, and a PendingIntent that reloads the
                    // saved playlist. It is wrapped in a PendingIntent and handed to the cache
                    // download with autoplay on.
                    if (item != null && item.isRemote() && !item.mediaType.isLive()) {
                        // Fresh ids from IdGenerator for both PendingIntents keep them from
                        // replacing earlier ones, since PendingIntent returns the existing token
                        // for the same request code and an equal intent.
                        final int requestId = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.renvanor.avc.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renvanor.avc.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.renvanor.avc.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.renvanor.avc.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.renvanor.avc.extra.PLAYLIST_MANAGER_PREFIX", Audio509506_PlaylistManager.getNamePrefix());
                        // The title extra is added only when the item has a non-empty title.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renvanor.avc.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio509506_PlaylistManager.createLoadIntent(this, "Audio509506_playlist.json");
                        playIntent.putExtra("com.renvanor.avc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(item.url, false, true, autoplayIntent);
                            }
                            else {
                                final Intent serviceIntent = new Intent("com.renvanor.avc.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.renvanor.avc.extra.FROM_URI", item.url);
                                serviceIntent.putExtra("com.renvanor.avc.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.renvanor.avc.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(serviceIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    /**
     * Steps are ordered: the controls stub is inflated before buttons are wired, the recycler and
     * layout manager exist before refreshList can run, and saved state and the intent are read
     * before the playlist is built or requested.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio509506_activity_title);
        // The controls bar is a ViewStub that becomes music_controls when inflated.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id. Later lookups of R.id.music_controls
            // depend on that.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ColorHelper.getAccentColor(this);
        }
        // Local flag, true when a track info fetch or dialog was in progress before recreation. It
        // forces a max age of 0 for the playlist load below.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // "LastBad7Html" must match the key written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            showingTrackInfo = (this.pendingItem != null || this.showingTrackInfo);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean loadFromNotification;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start; a recreated screen (non-null
            // bundle) does not replay it.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            loadFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            loadFromNotification = false;
        }
        // A fresh start that did not come from a notification plays the first track once the
        // playlist and service are ready.
        this.autoPlayPending = (bundle == null && !loadFromNotification);
        // With the manager idle, an expandable list is requested from the manager's saved file,
        // while a plain list is built from the four resource arrays and shown at once.
        if (!Audio509506_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio509506_track_types, R.array.Audio509506_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                this.requestPlaylistLoad(maxAge);
            }
            else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio509506/playlist_0";
                builder.withTracks(this, R.array.Audio509506_track_files, R.array.Audio509506_track_titles, R.array.Audio509506_track_descriptions, R.array.Audio509506_track_types);
                builder.expansion = Playlist.Expansion.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        }
        else {
            // While the manager is busy the list arrives later by broadcast. A fresh start
            // recomputes whether expansion is needed, and the spinner resumes if an expansion is
            // running.
            if (bundle == null) {
                this.refreshNeeded = (this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio509506_track_types, R.array.Audio509506_track_files));
            }
            if (Audio509506_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors for theme colors; onToolbarSwatchReady may replace them with
        // swatch colors later.
        this.applyThemeColors(-1);
    }
    
    /**
     * Builds the managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while
     * info is fetched. Both OK and cancel on dialog 2 clear showingTrackInfo, so saved state stops
     * reporting it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio509506.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio509506.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes dialog 3 so the next request builds a new
                // one; with no task running, the cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio509506.this.infoTask != null) {
                            Audio509506.this.infoTask.cancel(true);
                            Audio509506.this.infoTask = null;
                            Audio509506.this.pendingItem = null;
                            Audio509506.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Inflates the options menu. The refresh item is kept only when refreshNeeded is set, and a
     * spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels a running info task and drops the pending item and service references before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handled items return true. Unhandled ones, including the two shuffle items, also go to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                // goto_current_track shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The service's now-playing title is preferred, unless it is the no_track text,
                // followed by the URL of a shareable current item. Without a loaded track, this
                // playlist's current item is described instead, and an empty result falls back to
                // a title from ColorHelper.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                String listeningTo = shareText;
                if (listeningTo.length() == 0) {
                    listeningTo = this.getString(R.string.listening_to, ColorHelper.getFallbackTitle(this, this.accentColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                this.startActivity(intent);
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items need a playlist; without one they count as unhandled.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The mode is applied, but handled stays false so the superclass also receives the
                // selection.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll position for refreshList to restore later.
        this.saveListPosition();
        this.retainingInstance = false;
    }
    
    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the fetch that ends in
     * showTrackInfo or a toast. Android calls this on each showDialog, so each request gets a new
     * fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Rows are filled only while showingTrackInfo is set; otherwise the view keeps
            // whatever it showed last.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleView.setText(trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text is laid out;
                        // scrolling at once would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio509506.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last row, so returning here skips nothing.
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // A null pendingItem leaves nothing to fetch, so the progress dialog is removed
            // through the handler below.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // Live streams ask for station metadata unless this URL failed before; in that
                // case the info shows without station data.
                if (pendingItem.mediaType.isLive()) {
                    if (this.isNewHtml(pendingItem.url)) {
                        this.pendingItem = pendingItem;
                        final ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener() {
                            @Override
                            public final void onMetadata(final ShoutcastMetadata metadata) {
                                Audio509506.this.showTrackInfo(pendingItem, metadata);
                            }
                            
                            @Override
                            public final void onBadHtml(final String message) {
                                Audio509506.this.infoTask = null;
                                Audio509506.this.pendingItem = null;
                                if (Audio509506.this.handler != null) {
                                    Audio509506.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio509506.this.removeDialog(3);
                                            String text;
                                            if (message != null && message.length() > 0) {
                                                text = message;
                                            }
                                            else {
                                                text = Audio509506.this.getString(R.string.cannot_show_track_info);
                                            }
                                            // Remembering the failed URL makes the next info
                                            // request for the same stream skip the fetch.
                                            Audio509506.this.lastBadHtml = pendingItem.url;
                                            Audio509506.this.showToast(text);
                                        }
                                    });
                                }
                            }
                        });
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(pendingItem.url);
                        return;
                    }
                    this.showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final TrackInfoTask.Listener metadataEvents = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        // The tags are stored on pendingItem itself, so showTrackInfo reads them
                        // from the item.
                        pendingItem.artist = artist;
                        pendingItem.album = album;
                        pendingItem.year = year;
                        Audio509506.this.showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                    }
                    
                    @Override
                    public final void onMetadataFail(final String message) {
                        Audio509506.this.infoTask = null;
                        Audio509506.this.pendingItem = null;
                        if (Audio509506.this.handler != null) {
                            Audio509506.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio509506.this.removeDialog(3);
                                    String text;
                                    if (message != null && message.length() > 0) {
                                        text = message;
                                    }
                                    else {
                                        text = Audio509506.this.getString(R.string.cannot_show_track_info);
                                    }
                                    Audio509506.this.showToast(text);
                                }
                            });
                        }
                    }
                };
                // Asset items are read through an asset file descriptor whose path joins the
                // playlist folder and the URL. Example: folder "music" and url "a.mp3" open
                // "music/a.mp3"; an empty or null folder opens "a.mp3".
                if (pendingItem.isAsset()) {
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataEvents);
                    this.infoTask = assetMetadataTask;
                    try {
                        final String url = pendingItem.url;
                        final String folder = this.playlist.folder;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetMetadataTask.execute(this.getAssets().openFd(path));
                        return;
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the state is cleared and the progress
                        // dialog replaced by a toast, just as for a task failure.
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio509506.this.removeDialog(3);
                                    Audio509506.this.showToast(Audio509506.this.getString(R.string.cannot_show_track_info));
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are read from their URL by UrlMetadataTask.
                final UrlMetadataTask urlMetadataTask = new UrlMetadataTask(metadataEvents);
                this.infoTask = urlMetadataTask;
                urlMetadataTask.execute(pendingItem.url);
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio509506.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu is prepared.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleModeItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int itemId;
                switch (this.getRepeatMode()) {
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem repeatModeItem = repeatSubMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Finishes a ringtone request after the storage prompt, using the saved list position. The
     * pending fields are cleared on every path, denied or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // grantResults can be empty when the prompt is interrupted, so its length is
                // checked before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPlaylistIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPlaylistIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPlaylistIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingPlaylistIndex = -1;
    }
    
    /**
     * Runs only for expandable playlists. After refreshing ads, a manager status of EXPANDED
     * triggers a new expansion, and SAVED a load that accepts a copy up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio509506_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes what onCreate reads back under the same keys. The scroll offset is captured from the
     * live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingItem is written only when a fetch is under way, so onCreate reads null otherwise.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds to the service with a START intent, registers the three local receivers and syncs the
     * controls. onStop unbinds and unregisters them, so the pair can repeat across visibility
     * changes.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is still connecting.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.renvanor.avc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renvanor.avc.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Service broadcasts for playback state, now-playing text, position, track change and
            // errors, all handled by AudioServiceReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.renvanor.avc.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renvanor.avc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renvanor.avc.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renvanor.avc.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renvanor.avc.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // SetRingtoneService reports success or failure with these two actions.
            final IntentFilter filter = new IntentFilter("com.renvanor.avc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renvanor.avc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Playlist manager results for load, missed load, save, expansion and errors.
            final IntentFilter filter = new IntentFilter("com.renvanor.avc.Audio509506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renvanor.avc.Audio509506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renvanor.avc.Audio509506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renvanor.avc.Audio509506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renvanor.avc.Audio509506.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Also runs before the binding completes, showing the idle state until onServiceConnected
        // updates it.
        this.updateSeekBar();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters the three receivers, drops cached views and stops the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio509506_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindRequested covers a bind still in progress, so a pending connection is released too;
        // both flags reset so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * A toolbarColor of -1 means no swatch color and leaves the bar as it is. controlColor goes to
     * applyThemeColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int controlColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(controlColor);
    }
    
    /**
     * An empty override, so nothing from the superclass runs here.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.renvanor.avc.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renvanor.avc.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces this screen's
     * playlist with the current repeat and shuffle modes, is synced to the service, listed and
     * reflected in the indicators; a missed load starts an expansion; an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.renvanor.avc.Audio509506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService stays true only when a service is bound and holds either no
                // playlist or one matching this screen's, so another screen's playback is not
                // replaced.
                if (Audio509506.this.audioService == null
                        || Audio509506.this.audioService.getPlaylist() != null && !Audio509506.this.audioService.getPlaylist().matches(Audio509506.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist is replaced, so the preferences decide
                // them, or the old playlist when there are no preferences.
                final Playlist.RepeatMode repeatMode = Audio509506.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio509506.this.getShuffleMode();
                final Playlist playlist = Audio509506_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio509506.this.playlist = playlist;
                    Audio509506.this.playlist.repeatMode = repeatMode;
                    Audio509506.this.playlist.shuffleMode = shuffleMode;
                    Audio509506.this.syncServicePlaylist(Audio509506.this.playlist);
                    Audio509506.this.refreshList();
                    Audio509506.this.updateShuffleIndicator(Audio509506.this.getShuffleMode());
                    Audio509506.this.updateRepeatIndicator(Audio509506.this.getRepeatMode());
                    // A loaded list is sent back to the manager with a SAVE request; the expanded
                    // branch below skips this step because the expand request already asked for
                    // saving.
                    Audio509506.this.savePlaylist();
                    if (updateService) {
                        Audio509506.this.audioService.setPlaylist(Audio509506.this.playlist);
                        Audio509506.this.audioService.playlistIndex = 0;
                    }
                    Audio509506.this.updateSeekBar();
                    // Paused playback of this list restarts the time blink, as onServiceConnected
                    // does.
                    if (Audio509506.this.audioService != null && Audio509506.this.isCurrentPlaylistPlaying()
                            && Audio509506.this.audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (Audio509506.this.blinkTimer != null) {
                            Audio509506.this.blinkTimer.startBlinking();
                        }
                    }
                }
                return;
            }
            if ("com.renvanor.avc.Audio509506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is rebuilt from resources.
                Audio509506.this.expandPlaylist();
                return;
            }
            if ("com.renvanor.avc.Audio509506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio509506.this.audioService == null
                        || Audio509506.this.audioService.getPlaylist() != null && !Audio509506.this.audioService.getPlaylist().matches(Audio509506.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio509506.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio509506.this.getShuffleMode();
                final Playlist playlist = Audio509506_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio509506.this.playlist = playlist;
                    Audio509506.this.playlist.repeatMode = repeatMode;
                    Audio509506.this.playlist.shuffleMode = shuffleMode;
                    Audio509506.this.syncServicePlaylist(Audio509506.this.playlist);
                    Audio509506.this.refreshList();
                    Audio509506.this.updateShuffleIndicator(Audio509506.this.getShuffleMode());
                    Audio509506.this.updateRepeatIndicator(Audio509506.this.getRepeatMode());
                    if (updateService) {
                        Audio509506.this.audioService.setPlaylist(Audio509506.this.playlist);
                        Audio509506.this.audioService.playlistIndex = 0;
                    }
                }
                // The spinner stops even when the manager handed over no playlist.
                Audio509506.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. ERROR carries a PlaylistStatus name in STATUS, and
            // valueOf throws for an unknown name.
            if (!"com.renvanor.avc.Audio509506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renvanor.avc.Audio509506.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.renvanor.avc.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio509506.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Applies AudioService broadcasts to the controls, dropping them while the service's playlist
     * is not this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio509506.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.renvanor.avc.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.renvanor.avc.extra.STATE");
                intent.getIntExtra("com.renvanor.avc.extra.PLAYER_TYPE", 0);
                // valueOf throws if STATE is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and a zero position before playback begins.
                    case Preparing: {
                        if (Audio509506.this.audioService != null) {
                            Audio509506.this.setTrackTitle(Audio509506.this.audioService.getTrackTitle());
                        }
                        Audio509506.this.updatePlayPauseButtons(true);
                        Audio509506.this.stopBlinking();
                        if (Audio509506.this.seekBar != null) {
                            Audio509506.this.seekBar.setProgress(0);
                        }
                        Audio509506.this.setCurrentTime("0:00");
                        break;
                    }
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before the reset. The title is cleared unless it already reads no_track.
                    case Stopped: {
                        if (Audio509506.this.seekBar == null) {
                            Audio509506.this.seekBar = (SeekBar)Audio509506.this.findViewById(R.id.seekbar);
                        }
                        if (Audio509506.this.seekBar != null) {
                            Audio509506.this.seekBar.setProgress(0);
                        }
                        Audio509506.this.setCurrentTime("0:00");
                        Audio509506.this.updatePlayPauseButtons(false);
                        Audio509506.this.stopBlinking();
                        if (Audio509506.this.statusText != null && !Audio509506.this.statusText.equals(Audio509506.this.getString(R.string.no_track))) {
                            Audio509506.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updateSeekBar restarts position polling, which ended when playback
                        // paused or stopped.
                        Audio509506.this.updateSeekBar();
                        Audio509506.this.updatePlayPauseButtons(true);
                        Audio509506.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio509506.this.updatePlayPauseButtons(false);
                        if (Audio509506.this.blinkTimer != null) {
                            Audio509506.this.blinkTimer.startBlinking();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after each state change so they reflect the new state.
                final RecyclerView.Adapter adapter = Audio509506.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renvanor.avc.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached; the SEEK_POSITION
                // extra defaults to 0.
                if (Audio509506.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.renvanor.avc.extra.SEEK_POSITION", 0);
                    Audio509506.this.seekBar.setProgress(position);
                    Audio509506.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.renvanor.avc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renvanor.avc.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. Non-empty text becomes an empty title when
                // the service is stopped and the current title is set and differs from no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio509506.this.audioService != null && Audio509506.this.audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                            && Audio509506.this.statusText != null
                            && !Audio509506.this.statusText.equals(Audio509506.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Audio509506.this.getString(R.string.no_track);
                }
                Audio509506.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.renvanor.avc.broadcast.TRACK_CHANGED".equals(action) && "com.renvanor.avc.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.renvanor.avc.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio509506.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground dereferences it at once.
         */
        Audio509506 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Network state is read once per run and applies to every item in the loop.
                final boolean unmetered = NetworkStateHelper.isUnmetered();
                final boolean online = NetworkStateHelper.isAvailable();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // With another playlist in the service, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled() is checked before each item, so a cancel from onStop ends the
                    // loop between items.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean sameTrack = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A pinned item keeps its flag only on an unmetered network with
                                // its file present. A downloaded, unpinned item gets flagged in
                                // that case and is otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(unmetered && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (unmetered && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // While online, queued remote non-live items are sent to download
                                // again.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.mediaType.isLive()) {
                                        this.activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves its state unchanged.
                            if (samePlaylist && sameTrack) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the pinned and downloaded reconciliation runs and no
                    // playing states are touched.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (unmetered && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (unmetered && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // The boolean is boxed into the Object result that onPostExecute casts back.
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Runs on the UI thread after doInBackground; rows redraw when something changed and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
