/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static readStatus helpers can check
 * progress from any component. Load and expand replace the static currentPlaylist, which expand
 * and save then read, so an expand or save needs an earlier load or setCurrentPlaylist. Cancel
 * requests are caught in onStartCommand on the main thread, which sets the shared cancel flag and
 * stops the running loader or expander while the worker is still busy.
 */
package com.renvanor.avc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1615195144_db5d7f4af3_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names all start with this prefix, which getActionPrefix hands to
     * callers.
     */
    private static final String ACTION_PREFIX = "com.renvanor.avc.Audioplayer_1615195144_db5d7f4af3.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Keys of the extras carried by outgoing broadcasts; the filename key is the same string as
     * EXTRA_FILENAME below.
     */
    private static final String BROADCAST_EXTRA_FILENAME = "com.renvanor.avc.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.renvanor.avc.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_EXTRA_STATUS = "com.renvanor.avc.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Name of the SharedPreferences file that holds the last status under STATUS_KEY.
     */
    private static final String STORAGE_FILE = "com.renvanor.avc.Audioplayer_1615195144_db5d7f4af3.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_FILENAME = "com.renvanor.avc.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renvanor.avc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renvanor.avc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.renvanor.avc.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renvanor.avc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renvanor.avc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renvanor.avc.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the loaded or expanded playlist is shared with other components through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Create an intent for loading a playlist.
     */
    static Intent createLoadIntent(Context ctx, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1615195144_db5d7f4af3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 turns off the staleness check in loadPlaylist, because it only applies
        // when maxAgeMillis is above zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load and deserialize a playlist from a file on disk.
     *
     * @param playlistFile
     * 		the filename of the playlist file
     * @param maxAgeMillis
     * 		maximum age in milliseconds of the playlist
     * @return the playlist that was loaded from disk or null if it was
     * 		not found or is older than maxAgeMillis
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist playlist = null;
        // A new storage object is created for each load and kept in the field, so onDestroy and
        // onStartCommand can cancel it.
        playlistLoader = new Playlist.PlaylistStorage();
        if (playlistLoader != null) {
            PlaylistStatus loadStatus;

            try {
                // The time is taken before loading starts, so a slow read does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFile);
                // A cancelled or failed load returns null without changing the status, which stays
                // LOADING from onHandleIntent.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Loading was cancelled or interrupted; the status is left as it is.
                } else {
                    long diff = now - playlistLoader.lastModified;
                    // For example, with a max age of 86400000 and a file written an hour ago, diff
                    // is 3600000 and the playlist is used; a lastModified in the future gives a
                    // negative diff and also counts as stale.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The loaded playlist goes to AudioService only after the status is FRESH; the
                    // caller then decides whether to broadcast it.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException fnfe) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(loadStatus);
        }

        return playlist;
    }

    /**
     * Read the last recorded status from storage
     *
     * @return the last status as a PlaylistStatus enum
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // With no stored key this returns UNKNOWN; a stored name must match a PlaylistStatus
        // constant, or valueOf throws IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                STORAGE_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Save a playlist to a file on disk.
     *
     * @param playlistFile
     * 		the filename of the playlist file
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        // The status starts as ERROR_SAVING, so a null playlist, a null filename or an empty
        // filename falls through to the error path below.
        PlaylistStatus saveStatus = PlaylistStatus.ERROR_SAVING;
        if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
            // Save the playlist to disk
            setStatus(PlaylistStatus.SAVING);
            // The storage object is kept in playlistLoader so a cancel can reach the save while it
            // runs.
            playlistLoader = new Playlist.PlaylistStorage(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, playlistFile);
                saveStatus = PlaylistStatus.SAVED;
                setStatus(saveStatus);
                broadcastPlaylistSaved(playlistFile);
                // The early return skips the error status and error broadcast that follow.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saveStatus = PlaylistStatus.ERROR_SAVING;
            }
        }
        // The error broadcast carries the filename, which may be null, and the status name that
        // was just set.
        setStatus(saveStatus);
        broadcastError(playlistFile, null);
    }

    /**
     * Save the current status to storage.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is written to preferences every time, so a status read from another component
        // sees each step.
        putStatus(STATUS_KEY, status);
    }

    /**
     * Broadcast that a playlist was successfully saved to a file.
     */
    private void broadcastPlaylistSaved(String playlistFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save a status to storage under the given key.
     */
    private void putStatus(String keyName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                STORAGE_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                // commit writes to storage before returning, so a readStatus call made right after
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message.
     *
     * @param filename the name of the playlist file
     * @param playlistId the ID of the playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        // Receivers learn why the request failed from this status name, for example NOT_FOUND or
        // CANCELLED_EXPANDING.
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current/most recent playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a flag indicating whether the service is expanding the playlist.
     *
     * @return a boolean value
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // This reads the persisted status, not the instance field, so it also works when no
        // service instance exists.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a flag indicating whether the service is loading or expanding the playlist.
     *
     * @return a boolean value
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a flag indicating whether the service is saving or expanding the playlist.
     *
     * @return a boolean value
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1615195144_db5d7f4af3_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1615195144_db5d7f4af3_PlaylistManager");
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast manager is always set
        // when broadcasts are sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancel any load or expansion still in progress; a running save is left alone
        if (status != PlaylistStatus.SAVING) {
            // A loader that is loading or saving is stopped by setting its state to CANCELLED; a
            // save is skipped only when the service status is SAVING.
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        // The expander is cancelled whether it is running or still pending.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                // Load playlist from storage
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING below.
                if (playlistFile != null && !"".equals(playlistFile)) {
                    Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);

                    // If cancelled, notify the user
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                        return;
                    }

                    if (playlist != null) {
                        // Loaded the playlist
                        if (playlist != null) {
                            // Broadcast that a playlist was loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(CATEGORY_DEFAULT);
                            // The shared playlist is replaced only when the load succeeds, so a
                            // failed load leaves the previous one in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, playlistFile);
                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Couldn't load the playlist
                        // Broadcast that the playlist could not be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(CATEGORY_DEFAULT);
                        // At this point status holds the reason for the failure: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader failed without throwing.
                        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the shared currentPlaylist; with no earlier load or
                // setCurrentPlaylist it ends as ERROR_EXPANDING with no playlist ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    final String currentPlaylistId = currentPlaylist.id;
                    // Each resource ID defaults to 0 when missing, so callers must supply all four
                    // string-array IDs.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts is reported with the ID of the
                    // current playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the ID and name of the current playlist, and the
                            // metadata fields are copied onto it before expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descrId);
                                String[] trackTypes = res.getStringArray(typesId);
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.source = currentPlaylist.source;
                                playlistExpander.copyright = currentPlaylist.copyright;
                                // The four arrays come from the resource IDs in the intent and are
                                // passed to expand in the order files, titles, descriptions, track
                                // types.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expand is checked before the result is used, so a partly
                    // built playlist is never broadcast or saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        // EXPANDED is stored before AudioService is told and the broadcast is
                        // sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The playlist passed here is the expanded one; the static field is
                        // replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast that a playlist was expanded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(CATEGORY_DEFAULT);
                            // The shared field is set here, so a save that follows reads the
                            // expanded playlist.
                            Audioplayer_1615195144_db5d7f4af3_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the broadcast and sets its
                        // own SAVING, SAVED or ERROR_SAVING status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A save takes whatever playlist is currently shared; if there is none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do; onStartCommand handles cancellations
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must be handled here on the main thread, because onHandleIntent would only see
        // it after the running request has finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any load or expansion that is still
            // active.
            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
