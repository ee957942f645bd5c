/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService, while a separate playlist manager service loads,
 * expands and saves the playlist as a JSON file. On a fresh launch onCreate either builds the
 * playlist straight from resource arrays or asks the manager to load or expand it. The manager
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist, synced
 * with whatever the service already plays, while AudioServiceReceiver turns the service's state
 * broadcasts into seek bar, time, title and button updates. The fields playlist, audioService,
 * autoPlayTrack and autoPlayPending are shared by these paths: a requested auto-play runs once,
 * from whichever of refreshPlaylistView or onServiceConnected first finds both the playlist and
 * the service. onStart binds the service and registers the receivers, and onStop undoes both and
 * saves the playlist, so the two must stay paired.
 */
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

/**
 * Takes clicks from the player controls, plus track taps and context-menu building from
 * AudioTrackAdapter, through the three interfaces it implements; the adapter is created in
 * refreshPlaylistView with this activity passed as both listener and menu creator.
 */
public class Audio509512 extends AndromoActivity
        implements View.OnClickListener, AudioTrackAdapter.TrackSelectionListener,
        AudioTrackAdapter.ContextMenuCreator
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker built once in the static block serves every instance;
     * isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    static {
        parentChecker = new AndromoActivity.ParentChecker();
    }
    /**
     * Set only from onToolbarSwatchReady when a swatch color other than -1 arrives, and used there
     * as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with ColorHelper's accent color, and both
     * share paths pass it to ColorHelper.getFallbackTitle when there is no text to share.
     */
    int accentColor = -1;
    private boolean retainingInstance;
    /**
     * The playlist this screen shows; replaced wholesale by PlaylistManagerReceiver, or by the
     * service's own copy in onServiceConnected when the two match, so other code must re-read the
     * field rather than keep an old reference.
     */
    private Playlist playlist;
    private AudioCacheApi cacheService;
    /**
     * Cancelled and cleared in onStop so a running sync never outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Index of a track to start once both the playlist and the service exist; -1 means none, and
     * it is reset to -1 after the first attempt whether or not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh launch that did not come from a notification; when no explicit track is given
     * it starts track 0 once, through the same one-shot rule as autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * Last text put in the title view, kept even when the view is missing so it survives
     * recreation through the saved state and can be compared with the no_track string.
     */
    private String statusText;
    /**
     * Menu group (1, 2 or 3) of a ringtone request waiting on a permission; -1 means no request is
     * pending, and every path that ends the request sets it back.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index paired with pendingRequestCode; onActivityResult resumes only when both
     * differ from -1.
     */
    private int pendingPlaylistIndex = -1;

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a share line from the item: a non-empty title gets a bracket of whichever of artist,
     * album and year are non-empty, in that order, joined by ", ". For example title "Song", no
     * artist, album "Live", year "2001" gives "Song (Live, 2001)". A shareable item then has its
     * url appended after a space. With an empty title the url alone is used, and a null item
     * leaves the text empty; the result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0),
                        hasAlbum = (album != null && album.length() > 0),
                        hasYear = (year != null && year.length() > 0);
                // The bracket is added only when at least one of the three parts is present, so a
                // bare title stays without "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                text = title;
                // The url is appended only in the titled branch; in the untitled branch below the
                // url is already the whole text, so it never appears twice.
                if (item.isShareable()) {
                    String url = item.url;
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to the localized name used inside the failure toasts of
     * setRingtone; any other value throws IllegalArgumentException, so callers must pass one of
     * the three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Stores the request state before any branch runs, so the permission callback, the rationale
     * dialog and onActivityResult can all read it back. pendingRequestCode holds the menu group (1
     * ringtone, 2 notification, 3 alarm), which is also passed as the permission request code.
     */
    private void checkPermissionAndSetRingtone(int type, int playlistIndex) {
        pendingRequestCode = type;
        pendingPlaylistIndex = playlistIndex;
        // Without storage permission the result comes back later through
        // onRequestPermissionsResult, using the group as request code and reading the stored
        // pendingPlaylistIndex, which is why both fields are set before this branch.
        if (ContextCompat.checkSelfPermission(Audio509512.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Explain why the permission is needed before asking for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio509512.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK reads pendingRequestCode when clicked rather than capturing type, so it
                // requests with whatever request is pending at that moment; Cancel, which shares
                // this listener, drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio509512.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPlaylistIndex = -1;
                                break;
                        }
                    }
                };
                // Covers dismissal without a button, such as back or a tap outside, and drops the
                // pending request just like Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPlaylistIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // Ask for permission without requesting rationale
                ActivityCompat.requestPermissions(Audio509512.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission is already held, so the group maps straight to a type: 1 ringtone, 2
            // notification, 3 alarm; any other group sets nothing.
            switch (type) {
                case 1:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // No callback follows this synchronous path, so the pending request is cleared here to
            // stop a later onActivityResult from replaying it.
            pendingRequestCode = -1;
            pendingPlaylistIndex = -1;
        }
    }

    /**
     * Runs its checks in order, showing a long toast and returning at the first failure: external
     * storage mounted, a playlist present, a valid index with a non-null item, not a live stream,
     * and a phone service when the type is a ringtone. When all pass, the item, the playlist
     * folder and the type go to SetRingtoneService as extras and the work happens there.
     */
    private void setRingtone(int playlistIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so every type is refused for it,
                    // with the type's name in the toast.
                    if (item.mediaType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone service; notification and alarm sounds
                    // are still allowed on a device without one.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renvanor.avc.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renvanor.avc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renvanor.avc.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the playlist manager to load "Audio509512_playlist.json", passing maxAge through as the
     * MAX_AGE_MILLISECS extra; onCreate passes 86400000 (24 × 60 × 60 × 1000 ms, one day) or 0.
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.renvanor.avc.Audio509512.PlaylistManager.action.LOAD",
                null, Audio509512.this, Audio509512_PlaylistManager.class);
        serviceIntent.putExtra("com.renvanor.avc.PlaylistManager.extra.FILENAME",
                "Audio509512_playlist.json");
        serviceIntent.putExtra("com.renvanor.avc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * OK and Cancel are wired to the same listener, so that listener must tell them apart by the
     * button argument; the cancel listener handles a dismissal without any button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(Audio509512.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Records the request and offers the system write-settings screen for this package, started
     * with request code 50. onActivityResult matches that code, re-checks canWriteSettings and, if
     * now allowed, continues into checkPermissionAndSetRingtone with the stored values.
     */
    private void showWriteSettingsDialog(final int type, final int ringtonePlaylistIndex) {
        pendingRequestCode = type;
        pendingPlaylistIndex = ringtonePlaylistIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renvanor.avc"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingPlaylistIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPlaylistIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only also returns false.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the refresh
     * action is removed, so the animation methods must tolerate null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed so onCreateOptionsMenu can replay
     * it; it is also kept in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction decides whether the refresh item stays in the menu; playlistExpandable
     * says the track list must be expanded by the manager and makes onStop save and onRestart
     * reload. Both survive recreation through the saved state.
     */
    private boolean needRefreshAction, playlistExpandable;

    /**
     * Swaps the refresh item's view for an indeterminate ProgressBar; when the menu is not built
     * yet, the request is deferred through startProgressWhenReady instead.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view brings the plain refresh icon back, and the deferred flag is
     * cleared too so a later onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the track adapter on the first call and only swaps its playlist afterwards, then
     * restores the saved scroll position. It then tries the pending auto-play, which needs both
     * the playlist and audioService; without the service the flags stay set for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            AudioTrackAdapter trackAdapter = new AudioTrackAdapter(this,
                    Audio509512.this, Audio509512.this, playlist,
                    R.layout.audio_list_row_audio509512);
            recyclerView.setAdapter(trackAdapter);
        } else {
            AudioTrackAdapter trackAdapter = (AudioTrackAdapter)adapter;
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null) {
            if (audioService != null) {
                // Plays only if the service is merely loaded, or paused on a different playlist,
                // so it never cuts into playback of this same list; the request is dropped
                // afterwards either way.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlaying = playlist.matches(servicePlaylist);
                    if (audioService.isLoaded() ||
                            (audioService.isPaused() && !isPlaying))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlaying = playlist.matches(servicePlaylist);
                    if (audioService.isLoaded() ||
                            (audioService.isPaused() && !isPlaying))
                    {
                        playTrack(0);
                    }
                } else {
                    // Neither request is pending, so nothing remains to clear.
                    return;
                }
                // Reached after either branch, so a fresh-launch request is also used up when an
                // explicit track was handled.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode saved under "REPEAT_MODE", defaulting to OFF, and setRepeatMode is the
     * only writer, always through name(). valueOf throws IllegalArgumentException for any string
     * that is not an enum constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * The saved preference wins; the playlist's mode, then the service's, then OFF are used only
     * when getSavedRepeatMode returns null, which with a non-null default happens only when
     * getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, with the key "PLAYLIST_MODE" and SEQUENTIAL as default;
     * setShuffleMode is the writer.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * The saved preference wins; the playlist's mode, then the service's, then SEQUENTIAL serve
     * only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shared preferences file "com.renvanor.avc.AudioActivity" holds the shuffle and repeat modes;
     * the list scroll position lives instead in getPreferences, this activity's own file.
     */
    private SharedPreferences getPrefs() {
        return Audio509512.this.getSharedPreferences("com.renvanor.avc.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds a playlist descriptor without tracks (name, automatic expansion, current modes,
     * owning class) and stores it in the manager through setCurrentPlaylist before sending EXPAND.
     * The intent carries the resource-array IDs of files, titles, descriptions and types, and asks
     * for a save afterwards. The spinner starts here and stops on PLAYLIST_EXPANDED or on an ERROR
     * carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renvanor.avc.Audio509512.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio509512_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.name = "Audio509512/playlist_4";
        builder.expansion = Playlist.Expansion.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        Audio509512_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio509512_track_files);
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio509512_track_titles);
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio509512_track_descriptions);
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio509512_track_types);
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.FILENAME",
                "Audio509512_playlist.json");
        intent.putExtra("com.renvanor.avc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Reuses one Toast and only swaps its text, so quick repeated toggles replace the message
     * instead of queueing several; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's, shuffling each when
     * the mode is SHUFFLE. When the service holds the same playlist per isSamePlaylist, it is not
     * shuffled a second time. The mode is then shown on the indicator, committed synchronously
     * under "PLAYLIST_MODE", and announced only when a message is given; the options menu passes
     * null, so it shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter, the activity playlist through its field; then
     * the indicator is updated and the mode committed under "REPEAT_MODE", which getRepeatMode
     * will prefer from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the repeat icon with primaryColor while repeat is on (the repeat-one drawable for
     * ONE_TRACK, the plain one for ALL_TRACKS) and with secondaryColor when OFF, so the tint alone
     * marks whether repeat is active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only tints the existing drawable with primaryColor, while SEQUENTIAL also sets the
     * shuffle drawable before tinting it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets primaryColor from the given color, or for -1 from the toolbar theme's visible color; if
     * the theme attribute resolves to 0, primaryColor keeps its previous value. Play, pause,
     * previous, next and the time and title texts get primaryColor, and the shuffle and repeat
     * icons get secondaryColor. The indicator updates later re-tint those two when a mode is
     * active.
     */
    private void applyThemeColors(int themeColor) {
        // A color of -1 means the primary color is derived from the toolbar theme
        if (themeColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int theme = ThemeUtils.getThemeColor(this, attr);
                themeColor = ThemeUtils.getVisibleColor(theme);
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }

        // The secondary color is derived from the toolbar theme and the primary color
        secondaryColor = primaryColor;
        int attr = ThemeUtils.resolveResourceId(Audio509512.this, R.attr.toolbar_theme);
        if (attr != 0) {
            int theme = ThemeUtils.getThemeColor(Audio509512.this, attr);
            secondaryColor = ThemeUtils.getSecondaryColor(theme, primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Position and duration value meaning "unknown"; every display path shows it as "0:00".
     */
    private static final int NO_PROGRESS_DATA = -1;

    /**
     * Taken from the binder's weak reference, so it can be null even after a connection;
     * onServiceDisconnected leaves it set and onDestroy clears it.
     */
    private AudioService audioService;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected, serviceBinding from the bindService call
     * until onStop; onStop unbinds when either is set. The menu flags gate both the adding of
     * context and options menu entries and their handling.
     */
    private boolean serviceBound = false, serviceBinding = false, ringtoneMenuEnabled = true,
            notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true,
            shareOptionEnabled = true;

    /**
     * Set on connection and cleared on disconnection of cacheConnection.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toggled on each blink tick; it decides whether the next tick shows or hides the current-time
     * view.
     */
    private boolean titleBlinkVisible = false;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created while the activity is constructed, on the main thread, so runnables posted to it
     * from metadata task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time view between visible and invisible, which makes the time
     * blink while playback is paused; stopBlinking stops the ticks and forces the view visible
     * again.
     */
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    /**
     * Service connection for playback
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through a weak reference, so audioService is
            // null-checked right after.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // A service already paused on this playlist gets the blinking time at once,
                // without waiting for a state broadcast.
                if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.startBlinking();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service without a playlist, or with an empty one, takes this activity's
                    // playlist.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                        audioService.setAutoAdvance(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        // Adopt the service's copy of the playlist
                        playlist = servicePlaylist;
                        // From here on the activity and the service share one Playlist object, so
                        // index and state changes on either side are seen by both; the adapter is
                        // moved onto that same object.
                        audioService.playlistIndex = 0;
                        audioService.setAutoAdvance(false);
                        AudioTrackAdapter trackAdapter = (AudioTrackAdapter) recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Pending auto-play runs here without the loaded-or-paused check used in
                    // refreshPlaylistView, and both flags are cleared so it cannot run again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Re-drawn after connection because getRepeatMode and getShuffleMode can fall back to
            // the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference, so later calls
            // still reach the service object.
            serviceBound = false;
        }
    };

    /**
     * Service connection for the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connection it takes the cache service from the binder's weak reference, switches it
        // to "audio_cache.dat", then starts loading "Audio509512_cache.dat" in the background.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadInBackground("Audio509512_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Moves the seek bar and time label to the service's position, using 0:00 when the position is
     * unknown. It re-posts itself every 1000 ms only while the service reports playing, so pausing
     * ends the chain and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != NO_PROGRESS_DATA) {
                        seekBar.setProgress(currentPosition);
                        String formattedPosition = formatTime(currentPosition);
                        setCurrentTime(formattedPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        String formattedPosition = "0:00";
                        setCurrentTime(formattedPosition);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Formats a position or duration value from the service through TimeFormatter for the time
     * labels.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Finds the view lazily and caches it; onStop does not clear this cache, unlike trackTitleView
     * and seekBar.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Counts as playing only when the service plays this activity's playlist; exactly one of the
     * play and pause buttons is visible, so another playlist playing leaves the play button
     * showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the service or the playlist is null; otherwise Playlist.matches decides whether
     * the service holds this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Does nothing until the current-time view is known; otherwise stops the blink ticks and
     * forces the view visible, since a tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track comparisons stay correct.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index first, so that index moves even when the call returns
     * early because the adapter, the item or the service is missing. The service then gets the
     * playlist, index 0 and no auto-advance, followed by a PLAY intent carrying the track index.
     */
    private void playTrack(final int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        final AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
        final AudioItem item =
                (adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null);
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playlistIndex = 0;
        audioService.setAutoAdvance(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.renvanor.avc.extra.TRACK_INDEX", playlistIndex);
        startService(intent);
        // Nulling the cached title view makes updatePlaybackUi take the title from the service
        // instead of keeping the old one.
        trackTitleView = null;
        // When not yet bound, the play intent also binds the service, and onServiceConnected
        // refreshes the UI once the connection arrives.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Looks the seek bar up again on each call and does nothing without it. When the service plays
     * this playlist it enables seeking, loads max, position, times and title from the service and
     * starts the progress updater if playing; otherwise it resets everything to the idle look with
     * the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view is
                    // cached, nothing was shown yet, or the no_track placeholder is showing.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String formattedPosition;
                    if (position != NO_PROGRESS_DATA) {
                        seekBar.setProgress(position);
                        formattedPosition = formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        formattedPosition = "0:00";
                    }
                    setCurrentTime(formattedPosition);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00" just like an unknown position.
                    setTotalTime(duration != NO_PROGRESS_DATA ? formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks only for user drags and only while the service still plays this playlist;
                // the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so row states reflect that this playlist is not playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks that the
     * file exists under the service's current path, which touches the disk, so CacheSyncTask calls
     * it off the UI thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCurrentPath(), fileName).exists();
    }

    /**
     * Background pass that brings each cache entry of the owner's playlist in line with the
     * network state and with what the service plays, returning whether any entry changed so
     * onPostExecute can redraw the list once. owner must be set before execute, since nothing here
     * assigns it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio509512 owner;

        @Override protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            Playlist currentPlaylist = owner.playlist;

            if (currentPlaylist != null && owner.audioCacheService != null) {
                // The network state is read once per run and used for every item.
                boolean unmetered = NetworkStateHelper.isUnmetered();
                boolean connected = NetworkStateHelper.isAvailable();

                if (owner.audioService != null) {
                    // When the service plays another playlist, an empty placeholder item stands in
                    // as "current", so the playback mirroring below is skipped for every item.
                    boolean isMatch = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem current =
                            isMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();

                    // The loop also stops when the task is cancelled, for example by onStop.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        boolean isCurrent = item.isSameAs(current);

                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            // A pinned entry stays pinned only on an unmetered network with its
                            // file present; otherwise it is unpinned.
                            if (cacheItem.pinned) {
                                boolean okToKeep = unmetered && owner.isCachedFileAvailable(cacheItem.fileName);

                                if (!okToKeep) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                // An unpinned but downloaded entry is pinned when it could be
                                // kept, or reset to NONE when not; either way the list changes.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean okToKeep = unmetered && owner.isCachedFileAvailable(cacheItem.fileName);

                                    if (okToKeep) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            CacheItem.CacheState cacheStateFlag = cacheItem.state;

                            // Queued entries start downloading while connected, but only for
                            // remote items that are not live streams.
                            if (connected && cacheStateFlag == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.mediaType.isLive()) {
                                    owner.audioCacheService.download(item.url);
                                }
                            } else if ((cacheStateFlag == CacheItem.CacheState.PLAYING
                                    || cacheStateFlag == CacheItem.CacheState.STREAMING)
                                    && (!isMatch || !isCurrent))
                            {
                                owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; this runs even when the item has no cache
                        // entry yet.
                        if (isMatch && isCurrent) {
                            boolean isPlaying = owner.audioService.isPlaying();

                            if (isPlaying) {
                                boolean isStreaming = owner.audioService.isStreaming();

                                if (isStreaming) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else {
                                boolean isPaused = owner.audioService.isPaused();

                                if (isPaused) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin logic runs. The continue statements skip the
                    // changed flag when nothing was touched, so a pinned entry that may stay
                    // pinned does not force a redraw.
                    int itemCount = owner.playlist.size();

                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;

                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            if (cacheItem.pinned) {
                                boolean okToKeep = unmetered && owner.isCachedFileAvailable(cacheItem.fileName);

                                if (!okToKeep) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean okToKeep = unmetered && owner.isCachedFileAvailable(cacheItem.fileName);

                                    if (okToKeep) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return changed;
        }
        @Override protected final void onCancelled() {
        }
        /**
         * Redraws the list only when the run was not cancelled and reported a change.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True while the track-info dialog is open; OK or cancel clears it, and the saved state
     * carries it so a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view; onSaveInstanceState reads it from the view and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Filled by the metadata callbacks and read by onPrepareDialog; an empty or null value hides
     * its whole section in the dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The item whose info is being fetched; it is saved as a parcelable so a recreated activity
     * can fetch it again, and each callback clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the url of the last live stream whose metadata fetch failed; volatile so a write made
     * on a task's callback thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * True for a non-null value other than the last failed url, so onPrepareDialog fetches stream
     * metadata only for urls that have not just failed.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Fills the dialog fields for a live stream and opens the dialog, posting to the handler since
     * the task callback may come off the UI thread. With metadata, the title gets the station name
     * after a blank line when that name is non-empty, and a stats block lists status, listeners,
     * peak, maximum and bitrate. Without it only the item title is used; artist, album and year
     * are always cleared here.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    String newline = System.getProperty("line.separator");
                    // ShoutcastMetadata.empty() is compared by reference, so only that exact
                    // object counts as "no metadata".
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        if (metadata.getName().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int status = metadata.onlineStatus;
                        // Any onlineStatus other than 0 is shown as online.
                        int stringId =
                                status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast =
                                getString(stringId) + newline
                                        + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newline
                                        + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline
                                        + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.url);
                }
            });
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Group IDs of the context menu; the item ID of every entry is the playlist index. Groups 1 to
     * 3 also serve as permission request codes, which ties onRequestPermissionsResult to these
     * values.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int CONTEXT_MENU_RESUME_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_CLEAR_GROUP = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD_GROUP = 19;

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, such as a tap outside any row, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu only for a valid index, storing that index as each item ID so
     * onContextItemSelected can find the track. The header uses the item's title, or a generic
     * title when the item is null, and track info is offered only for a real item; the other
     * entries depend on their flags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        Playlist currentPlaylist = playlist;

        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only offer the ringtone option on devices with a phone service
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP,
                        index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND_GROUP,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP,
                        index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager is treated as having a phone service; only PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android M the write-settings permission comes from the manifest at install, so true
     * is returned; from M on Settings.System.canWrite must confirm it.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio509512.this);
        }
        return result;
    }

    /**
     * Request code 50 comes from showWriteSettingsDialog. The user can come back without granting,
     * so the permission is checked again: if allowed and a request is stored, the flow continues
     * with the storage permission, else the request is dropped. super always runs after.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
            {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPlaylistIndex != -1) {
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingPlaylistIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPlaylistIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Restarts the service on this playlist at its current index, or 0 without a
                // playlist.
                case R.id.play:
                {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.renvanor.avc.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.renvanor.avc.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    // Only send the command to the service if it is playing this playlist
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio509512.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next:
                {
                    // Only send the command to the service if it is playing this playlist
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio509512.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between the two shuffle modes and announces the new state in a toast.
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    String message;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(shuffleMode, message);
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example two taps from
                // OFF give ALL_TRACKS with the repeating_all_songs toast.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    String message;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, message);
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, message);
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, message);
                            break;

                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The item ID carries the playlist index set in onCreateContextMenu; -1 and unknown groups go
     * to super, every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                // Only stores the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog for that dialog ID.
                case CONTEXT_MENU_TRACK_INFO_GROUP:
                {
                    Playlist currentPlaylist = playlist;

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuId);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_RINGTONE_GROUP:
                {
                    if (ringtoneMenuEnabled) {
                        // Without the write settings permission, ask for it first
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(CONTEXT_MENU_RINGTONE_GROUP, menuId);
                        } else {
                            showWriteSettingsDialog(CONTEXT_MENU_RINGTONE_GROUP, menuId);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
                {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, menuId);
                        } else {
                            showWriteSettingsDialog(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, menuId);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_ALARM_SOUND_GROUP:
                {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(CONTEXT_MENU_ALARM_SOUND_GROUP, menuId);
                        } else {
                            showWriteSettingsDialog(CONTEXT_MENU_ALARM_SOUND_GROUP, menuId);
                        }
                    }
                    break;
                }

                // Shares through a plain-text ACTION_SEND; a missing playlist or item shows a
                // toast and nothing is sent, and an empty text is replaced with a fallback built
                // from the accent color.
                case CONTEXT_MENU_SHARE_GROUP:
                {
                    if (shareMenuEnabled) {
                        String text = "";
                        Playlist currentPlaylist = playlist;
                        AudioItem audioItem = null;
                        if (currentPlaylist != null) {
                            audioItem = currentPlaylist.getItem(menuId);
                            if (audioItem != null) {
                                text = getNowPlayingText(audioItem);
                            } else {
                                Toast.makeText(Audio509512.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio509512.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (audioItem != null) {
                            if (text.length() == 0) {
                                int color = accentColor;
                                text = getString(R.string.listening_to,
                                        ColorHelper.getFallbackTitle(Audio509512.this, color));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only for remote items that are not live. A PLAY intent for the track (index,
                // playlist ID, manager prefix, title and a pending intent that reloads the
                // playlist file) is wrapped in a PendingIntent. The download runs it when
                // finished, through the bound cache service or else through a DOWNLOAD intent with
                // AUTOPLAY set.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.mediaType.isLive()) {
                            // Each pending intent gets a fresh request code from IdGenerator, so
                            // two downloads do not resolve to one shared PendingIntent.
                            final int notificationId = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;

                            String title = audioItem.title;
                            Intent intent = new Intent("com.renvanor.avc.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.renvanor.avc.extra.TRACK_INDEX", menuId);
                            intent.putExtra("com.renvanor.avc.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.renvanor.avc.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra("com.renvanor.avc.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio509512_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.renvanor.avc.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                    Audio509512_PlaylistManager.createLoadIntent(this, "Audio509512_playlist.json");
                            intent.putExtra("com.renvanor.avc.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));
                            PendingIntent intentToExecuteWhenFinished =
                                    PendingIntent.getService(this,
                                            notificationId, intent, 0);
                            if (intentToExecuteWhenFinished != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.url,
                                            false, true,
                                            intentToExecuteWhenFinished);
                                } else {
                                    Intent serviceIntent = new Intent("com.renvanor.avc.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.renvanor.avc.extra.FROM_URI",
                                            audioItem.url);
                                    serviceIntent.putExtra("com.renvanor.avc.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.renvanor.avc.extra.AUTOPLAY_INTENT",
                                            intentToExecuteWhenFinished);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without playback, directly on the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_MENU_DOWNLOAD_GROUP:
                {
                    final Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.mediaType.isLive()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.renvanor.avc.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renvanor.avc.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.renvanor.avc.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                // Needs a bound cache service; without one the choice does nothing.
                case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
                {
                    final Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY_GROUP:
                case CONTEXT_MENU_RESUME_GROUP:
                {
                    playTrack(menuId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pauses only when the service plays this playlist and canPlayAt accepts the
                // index; the pause intent itself names no track.
                case CONTEXT_MENU_PAUSE_GROUP:
                {
                    if (audioService == null) {
                        break;
                    }
                    final Playlist currentPlaylist = playlist;
                    boolean isValidPlaylist =
                            (currentPlaylist != null &&
                                    currentPlaylist.matches(audioService.getPlaylist()) &&
                                    currentPlaylist.canPlayAt(menuId));
                    if (isValidPlaylist) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoAdvance(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Same checks as pause, then a stop intent.
                case CONTEXT_MENU_STOP_GROUP:
                {
                    if (audioService == null) {
                        break;
                    }
                    final Playlist currentPlaylist = playlist;
                    boolean isValidPlaylist =
                            (currentPlaylist != null &&
                                    currentPlaylist.matches(audioService.getPlaylist()) &&
                                    currentPlaylist.canPlayAt(menuId));
                    if (isValidPlaylist) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoAdvance(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the service plays this playlist at a playable index, playback seeks to 0 as
                // well; in both cases the cached size of the track is reset to 0 when the cache
                // service is bound, and the list redraws only if something was done.
                case CONTEXT_MENU_CLEAR_GROUP:
                {
                    final Playlist currentPlaylist = playlist;
                    if (audioService == null || currentPlaylist == null) {
                        break;
                    }
                    boolean updateAdapterDataSet = false;
                    boolean isValidPlaylist =
                            (currentPlaylist.matches(audioService.getPlaylist()) &&
                                    currentPlaylist.canPlayAt(menuId));
                    if (isValidPlaylist) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getUri(menuId), 0);
                        }
                        updateAdapterDataSet = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getUri(menuId), 0);
                            updateAdapterDataSet = true;
                        }
                    }
                    if (updateAdapterDataSet) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when none is bound.
                case CONTEXT_MENU_DELETE_DOWNLOAD_GROUP:
                {
                    final Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.renvanor.avc.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renvanor.avc.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved fields, decides on auto-play and then
     * either builds the playlist at once or waits for the manager; the theme colors are applied
     * last, when every tinted view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509512_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever ID its own layout gives it.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorHelper.getAccentColor(this);
        }

        final Intent intent = getIntent();
        boolean loadFromNotification = false;
        boolean trackInfoRequested = false;

        // Restores the track-info fields, the title, the spinner flag and the playlist flags
        // written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if (intent != null) {
            // -1 means no specific track was requested. Any value of 0 or more is played once the
            // service and the playlist are both ready, on a fresh launch only.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            loadFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch not coming from a notification plays the first track by itself.
        if (savedInstanceState == null && !loadFromNotification) {
            autoPlayPending = true;
        }

        // If the manager is idle: a playlist that needs expansion is loaded from file (expanded
        // later if that fails), and any other playlist is built at once from the four resource
        // arrays and shown.
        if (!Audio509512_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio509512_track_types,
                    R.array.Audio509512_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // With the track-info dialog open or being fetched, the max age becomes 0 instead
                // of one day.
                boolean silentUpdate = !showingTrackInfo && !trackInfoRequested;
                long maxTime = silentUpdate ? 86400000L : 0L;
                loadPlaylist(maxTime);
            } else {
                Playlist.Builder builder = new Playlist.Builder(Audio509512.this);
                builder.name = "Audio509512/playlist_4";
                builder = builder.withTracks(Audio509512.this,
                        R.array.Audio509512_track_files,
                        R.array.Audio509512_track_titles,
                        R.array.Audio509512_track_descriptions,
                        R.array.Audio509512_track_types);
                builder.expansion = Playlist.Expansion.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already busy: the flags are recomputed only on a fresh launch since
            // saved state already holds them, and the spinner shows while an expansion runs; the
            // result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio509512_track_types,
                        R.array.Audio509512_track_files);
            }
            if (Audio509512_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady passes a real
        // swatch.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    private static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Activity calls this once per ID and reuses the dialog until removeDialog, which is why every
     * metadata path removes the progress dialog so the next track-info request builds a new one;
     * onPrepareDialog runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and drops the pending item; it does nothing
                // when no task is stored.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                };
                progressDialog.setOnCancelListener(listener);
                break;
            }
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Shows share as an icon when enabled and removes it otherwise; refresh stays only when
     * needRefreshAction is set, and a spinner requested earlier is started now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        if ((menuItem = menu.findItem(R.id.shuffle_mode)) != null &&
                (subMenu = menuItem.getSubMenu()) != null) {
            int itemId;
            switch (getShuffleMode()) {
                case SEQUENTIAL:
                    itemId = R.id.shuffle_mode_off;
                    break;

                case SHUFFLE:
                default:
                    itemId = R.id.shuffle_mode_on;
                    break;
            }
            menuItem = subMenu.findItem(itemId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
        if ((menuItem = menu.findItem(R.id.repeat_mode)) != null &&
                (subMenu = menuItem.getSubMenu()) != null) {
            int itemId;
            switch (getRepeatMode()) {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case OFF:
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
            }
            menuItem = subMenu.findItem(itemId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running metadata fetch and drops the service reference; unbinding and receiver
     * removal already happen in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true /*interrupt if running*/);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items set handled to false after acting, so super also sees them; repeat items are
     * handled only with a playlist present. Refresh saves the list scroll before expanding. Share
     * prefers the service's current title and shareable url, then this playlist's current item,
     * then the accent-based fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                Playlist.RepeatMode repeatMode = null;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                Playlist.RepeatMode repeatMode = null;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                Playlist.RepeatMode repeatMode = null;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.refresh:
            {
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio509512.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share:
            {
                String text = "";
                Playlist currentPlaylist = playlist;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            String url = audioItem.url;
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += url;
                        }
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(currentPlaylist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    int color = accentColor;
                    text = getString(R.string.listening_to,
                            ColorHelper.getFallbackTitle(Audio509512.this, color));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        // super runs only for items not marked handled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row, plus the playlist's state and current track, to this
     * activity's preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * For the info dialog, shows each section only when its text is non-empty. For the progress
     * dialog, it starts the right fetch for the pending item: stream metadata for live urls not
     * seen failing, asset metadata for asset files, url metadata otherwise. Each early return ends
     * the method once a task is running or the result is shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID: {
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // The same visible or gone pattern repeats for artist, album, year, stream stats
                // and description, so a missing value hides its heading and divider too.
                View heading = trackInfoView.findViewById(R.id.artist_heading),
                        line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new description text is
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.mediaType.isLive()) {
                        // A stream url that just failed skips the network and opens the dialog
                        // with empty metadata.
                        if (isNewHtml(pendingItem.url)) {
                            pendingTrackInfoItem = pendingItem;
                            ShoutcastMetadataTask.Listener listener =
                                    new ShoutcastMetadataTask.Listener() {
                                        @Override
                                        public void onMetadata(ShoutcastMetadata metadata) {
                                            showTrackInfo(pendingItem, metadata);
                                        }

                                        @Override
                                        public void onBadHtml(String html) {
                                            // Storing the url makes the next request for this
                                            // stream take the empty-metadata path through
                                            // isNewHtml.
                                            lastBadHtml = pendingItem.url;
                                            trackInfoTask = null;
                                            pendingTrackInfoItem = null;
                                            handler.post(new Audio509512_TrackInfoFailure(Audio509512.this));
                                        }
                                    };

                            ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(pendingItem.url);
                            return;
                        }
                        showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = pendingItem;
                    // The callbacks may run off the UI thread, so the dialog work is posted to the
                    // handler; an empty fetched title falls back to the item's own title.
                    TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final String title, final String album,
                                                        final String artist, final String year) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                                trackInfoTitle = title != null && title.length() > 0
                                                        ? title : pendingItem.title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = pendingItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG_ID);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onMetadataFail(String message) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    handler.post(new Audio509512_TrackInfoFailure(Audio509512.this));
                                }
                            };

                    // Asset items are read through a file descriptor; an IOException removes the
                    // progress dialog and shows an error toast.
                    if (pendingItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = pendingItem.url;
                            String folder = playlist.folder;
                            // With folder "audio" and file "a.mp3" the path is "audio/a.mp3"; a
                            // null or empty folder leaves just "a.mp3".
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                        Toast.makeText(Audio509512.this,
                                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item, whether remote or local, has its metadata read from its url.
                    UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                    trackInfoTask = urlTask;
                    urlTask.execute(pendingItem.url);
                    return;
                }
                // No pending item, so the progress dialog is closed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            Toast.makeText(Audio509512.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * The request code is the context-menu group that was passed to requestPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each group sets its matching sound for the stored index when granted; a denial does
        // nothing visible. For example group 2 granted calls setRingtone with TYPE_NOTIFICATION.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                // Permission denied.
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                // Permission denied.
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND_GROUP: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                // Permission denied.
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including those handed to super, so a finished request
        // is never replayed.
        pendingRequestCode = -1;
        pendingPlaylistIndex = -1;
    }

    /**
     * For expandable playlists only: ads are refreshed, an EXPANDED status expands again and a
     * SAVED status reloads the file with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio509512_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000 /* 1 day */);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the dialog's scroll offset is taken live from its view
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with a START intent unless already bound or binding. The three receivers
     * go on the local broadcast manager, so only this app's broadcasts arrive, and the null checks
     * prevent double registration between onStop calls. The last step draws the playback UI from
     * whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renvanor.avc.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.renvanor.avc.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize the broadcast receivers if needed, and set their intent filters
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.renvanor.avc.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renvanor.avc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renvanor.avc.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renvanor.avc.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renvanor.avc.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio509512.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvanor.avc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renvanor.avc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio509512.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renvanor.avc.Audio509512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renvanor.avc.Audio509512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renvanor.avc.Audio509512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renvanor.avc.Audio509512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renvanor.avc.Audio509512.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio509512.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Ignores every broadcast while the service plays another playlist. State changes set buttons,
     * title, seek bar and blinking and then redraw the list; position changes move the seek bar;
     * text changes update the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.renvanor.avc.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.renvanor.avc.extra.STATE");
                intent.getIntExtra("com.renvanor.avc.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A track is starting: the pause button shows and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getTrackTitle();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0); // Reset
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh here also restarts the progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.startBlinking();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renvanor.avc.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.renvanor.avc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formattedPosition = formatTime(position);
                    setCurrentTime(formattedPosition);
                }
            } else if ("com.renvanor.avc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renvanor.avc.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while the service is stopped a non-empty text is
                // blanked unless no_track is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState audioServiceState =
                                audioService.getPlayerState();

                        if (audioServiceState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.renvanor.avc.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.renvanor.avc.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.renvanor.avc.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the new playlist in line with the playlist the service is using.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist, and hands the new playlist straight
        // over when the service has none.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the playlist field before calling, so this compares the
                // service copy with the new list; an equal copy needs no index work and only takes
                // the player state.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // A service holding an unrelated playlist is left alone and gets nothing.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at it is the service's
                    // current item; else the current item is looked up in the new list by item,
                    // then by url. For example, current item "b" at index 5 of the new list sets
                    // index 5.
                    if (trackIndex == -1 ||
                            !AudioItem.isSameItem(
                                    servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        // Look up the service's current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service then holds the new playlist, starting from index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Turns the manager's broadcasts into a new playlist for the screen; a failed load falls back
     * to expanding, and expansion results or errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renvanor.avc.Audio509512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list.
                boolean playNow = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio509512_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The saved repeat and shuffle modes are read before this assignment, so the
                    // new list gets the user's choices and not the file's.
                    playlist = newPlaylist;
                    // Keep the user's saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved back; the expanded case relies on the manager
                    // saving after expanding.
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.renvanor.avc.Audio509512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file could not be used, so the track list is expanded from resources again.
                expandPlaylist();
            } else if ("com.renvanor.avc.Audio509512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio509512_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Keep the user's saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.renvanor.avc.Audio509512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.renvanor.avc.Audio509512.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renvanor.avc.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.renvanor.avc.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renvanor.avc.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache task, unbinds, unregisters and nulls each receiver so onStart registers it again,
     * drops the cached title view and seek bar so they are found again, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio509512_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Scrolls to the row saved by saveListScroll in this activity's own preferences, or to the top
     * when none is saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    private void saveListScroll() {
        int firstVisibleIndex = 0;
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is saved as 0.
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The activity's playlist reaches the manager through its static setter before the SAVE intent
     * goes out; the resulting PLAYLIST_SAVED broadcast needs no action.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.renvanor.avc.Audio509512.PlaylistManager.action.SAVE",
                null, this, Audio509512_PlaylistManager.class);
        serviceIntent.putExtra("com.renvanor.avc.PlaylistManager.extra.FILENAME",
                "Audio509512_playlist.json");
        Audio509512_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected void setContentView() {
        // The base activity calls this to set the layout, which provides the views found in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string doubles as the name reported for analytics.
        return getString(R.string.Audio509512_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A swatch of -1 leaves the music controls background as it was; the dark swatch is always
     * passed on, and -1 there makes applyThemeColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchColorDark) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColorDark);
    }
}
