/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request names its action and carries its
 * inputs as extras. onHandleIntent hands them to loadPlaylist or savePlaylist, or expands the
 * current playlist from string-array resources. The working playlist lives in the static
 * currentPlaylist, so a later EXPAND or SAVE acts on whatever an earlier LOAD or EXPAND left
 * there. Every status change goes through setStatus, which also persists it so readStatus and the
 * is... helpers can answer from other components, while cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through volatile fields.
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

public class Audioplayer_1615195485_3e87da7a1f_PlaylistManager extends IntentService {
    /**
     * Serves as the shared-preferences file name and as the prefix of every action and broadcast
     * name; the extra keys use a different prefix, which receivers must match exactly.
     */
    private static final String CHANNEL_NAME = "com.renvanor.avc.Audioplayer_1615195485_3e87da7a1f.PlaylistManager";
    private static final String ACTION_LOAD = CHANNEL_NAME + ".action.LOAD";
    private static final String ACTION_SAVE = CHANNEL_NAME + ".action.SAVE";
    private static final String ACTION_EXPAND = CHANNEL_NAME + ".action.EXPAND";
    private static final String ACTION_CANCEL = CHANNEL_NAME + ".action.CANCEL";
    private static final String EXTRA_FILENAME = "com.renvanor.avc.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renvanor.avc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renvanor.avc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.renvanor.avc.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renvanor.avc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renvanor.avc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renvanor.avc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.renvanor.avc.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renvanor.avc.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions are sent through the LocalBroadcastManager, so only receivers registered
     * with it inside this process hear them.
     */
    private static final String ACTION_PLAYLIST_LOADED = CHANNEL_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = CHANNEL_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = CHANNEL_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = CHANNEL_NAME + ".broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = CHANNEL_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty; it is read by SAVE and EXPAND and replaced by LOAD, EXPAND and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark these in-flight
     * operations cancelled while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistStorage playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a CANCEL request in onStartCommand; the LOAD and EXPAND branches check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value setStatus last persisted; broadcastError and the not-loaded broadcast
     * report this field, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1615195485_3e87da7a1f_PlaylistManager() {
        super("Audioplayer_1615195485_3e87da7a1f_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
     * lacking that extra gets a one-day limit from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String innerFilepath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615195485_3e87da7a1f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, innerFilepath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the file is missing, unreadable, stale, cancelled
     * or failed; only the stale, fresh, not-found and I/O-error paths change the status, so a
     * cancelled or failed load leaves it at LOADING.
     */
    private Playlist loadPlaylist(String innerFilepath, long maxAgeMillisecs) {
        playlistFile = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // Taken before the load, so a slow read counts toward the measured age.
                long timeNow = System.currentTimeMillis();
                playlistFile.load(this, innerFilepath);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long lastModifiedMillis = playlistFile.lastModified;
                    long ageMillis = timeNow - lastModifiedMillis;
                    // playlist file will NOT be accepted if it is older than the given max age or has a future date
                    if (maxAgeMillisecs > 0L && (ageMillis < 0L || ageMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so other components can read the last persisted status without the service running;
     * the stored string must match a PlaylistStatus name, because valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(CHANNEL_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Receivers can match every action and broadcast name of this class by this prefix.
     */
    public static String getActionPrefix() {
        return CHANNEL_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty path with ERROR_SAVING and an error broadcast;
     * otherwise it writes through a new PlaylistStorage and reports SAVED with a saved broadcast,
     * or ERROR_SAVING with an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String innerFilepath) {
        if (playlist == null || innerFilepath == null || "".equals(innerFilepath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(innerFilepath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistStorage(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, innerFilepath);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(innerFilepath);
            // Returning here keeps the success path from reaching the error reporting below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(innerFilepath, null);
    }

    /**
     * Keeps the field and the persisted copy in step; every status change in this class passes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String innerFilepath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, innerFilepath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus call made after setStatus
     * returns sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(CHANNEL_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, while the status extra is
     * always present.
     */
    private void broadcastError(String innerFilepath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (innerFilepath != null) {
            intent.putExtra(EXTRA_FILENAME, innerFilepath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so any component with
     * a ContextWrapper can use them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any request is handled, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is flagged as cancelled on destroy, but storage work is left alone while
        // the status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String innerFilepath = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent lacks the extra;
                // createLoadIntent always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (innerFilepath == null || "".equals(innerFilepath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(innerFilepath, null);
                    return;
                }
                Playlist playlist = loadPlaylist(innerFilepath, maxAgeMillisecs);
                // Cancellation takes precedence over any result, so a playlist read before a
                // CANCEL arrived is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(innerFilepath, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, innerFilepath);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
                else {
                    // Reached for stale, missing, unreadable or failed files; the status extra
                    // tells receivers which of these occurred.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, innerFilepath);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int techFilesResId = 0;
                int titlesResId = 0;
                int descrResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String innerFilepath = "";
                Playlist playlist = null;
                // Expansion works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist call; without one the request fails at once.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = unexpandedPlaylist.id;
                // Each id must name a string-array resource: a missing extra gives 0, and
                // getStringArray then throws Resources.NotFoundException.
                techFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                innerFilepath = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, so the save flag is read and savePlaylist
                // later rejects the null path with ERROR_SAVING.
                if (!"".equals(innerFilepath)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                String[] fsInnerFilepaths = null;
                String[] titleTemplates = null;
                String[] descrTemplates = null;
                String[] fsTrackTypes = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so a CANCEL arriving during expand can call cancel on
                        // it; id and name come from the constructor and the other metadata is
                        // copied below.
                        playlistBuilder = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (playlistBuilder != null) {
                            fsInnerFilepaths = res.getStringArray(techFilesResId);
                            titleTemplates = res.getStringArray(titlesResId);
                            descrTemplates = res.getStringArray(descrResId);
                            fsTrackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander builder = playlistBuilder;
                            builder.description = unexpandedPlaylist.description;
                            builder.author = unexpandedPlaylist.author;
                            builder.artwork = unexpandedPlaylist.artwork;
                            builder.category = unexpandedPlaylist.category;
                            playlist = builder
                                    .expand(fsInnerFilepaths, titleTemplates, descrTemplates, fsTrackTypes)
                                    .build();
                        }
                    }
                }
                // Checked before the result, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the expanded playlist, before currentPlaylist is
                    // replaced with it.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced after AudioService was told and before the broadcast, so
                        // receivers calling getCurrentPlaylist see the expanded list.
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // expanded playlist file will be saved if requested by the caller
                        savePlaylist(playlist, innerFilepath);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and does its own checks, so a SAVE with no
                // current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String innerFilepath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, innerFilepath);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the request is queued, which lets CANCEL take effect while
     * another request is still running on the worker; super still queues the CANCEL intent, and it
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf without a start id stops the service even if other requests are queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
