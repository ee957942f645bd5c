/*
 * An IntentService that loads, expands and saves playlists on its worker thread, recording each
 * phase as a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll progress through the static status readers. A load reads a file through
 * Playlist.PlaylistStorage, checks its age, keeps the result in the static current playlist and
 * announces it by local broadcast. An expand builds a new playlist from the current one plus four
 * string-array resources via Playlist.PlaylistExpander, replaces the current playlist and can then
 * save it. Cancel requests are acted on in onStartCommand on the main thread, flagging the storage
 * and expander that the worker checks once its step finishes.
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

public class Audioplayer_1615194039_70e9025f7d_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers of the static getter and setter; the worker thread
	 * replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by the cancel action and read by the load and expand branches after their work
	 * returns.
	 */
	private volatile boolean cancelled;

	private static final String APP_PREFIX = "com.renvanor.avc.";
	private static final String EXTRA_PREFIX = APP_PREFIX + "PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Names the SharedPreferences file that holds the status under PREF_STATUS, and prefixes every
	 * action and broadcast string.
	 */
	private static final String MANAGER_NAME = "com.renvanor.avc.Audioplayer_1615194039_70e9025f7d.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PREFIX = MANAGER_NAME + ".action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	private static final String BROADCAST_PREFIX = MANAGER_NAME + ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Returns the prefix shared by all actions and broadcasts, so a receiver can match on it.
	 */
	public static String getActionPrefix() {
		return MANAGER_NAME + ".";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which runs only for positive
	 * ages; an intent without this extra gets one day (86400000 ms) in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615194039_70e9025f7d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gives UNKNOWN when the key is absent; a stored string that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audioplayer_1615194039_70e9025f7d_PlaylistManager() {
		super("Audioplayer_1615194039_70e9025f7d_PlaylistManager");
	}

	/**
	 * Returns null, leaving the status as the caller set it, when storage reports cancelled or
	 * failed. The time is taken before reading so age counts from the request: with a max age of
	 * 86400000 and lastModified 90000000 ms before then, age exceeds the limit and the result is
	 * STALE; a negative age, a file dated in the future, is stale as well.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so a cancel or onDestroy on the main thread can mark it CANCELLED
		// mid-load.
		storage = new Playlist.PlaylistStorage();

		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.load(this, fileName);

				if (!(storage.isCancelled() || storage.hasFailed())) {
					long fileAgeMilisecs = now - storage.lastModified;

					if (maxAgeMillisecs > 0 && (fileAgeMilisecs < 0 || fileAgeMilisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = storage.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service hears of the new playlist before onHandleIntent stores it
					// as current.
					AudioService.onPlaylistLoaded(playlist);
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

	private void broadcastSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * occurred.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * A null playlist or a null or empty file name skips straight to ERROR_SAVING, as an
	 * IOException does; only a successful save returns early with SAVED and its broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);

			if (storage == null) {
				return;
			}

			try {
				storage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, (String)null);
	}

	/**
	 * commit writes synchronously, so once this returns a readStatus on another thread sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String preferenceName, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(preferenceName, status.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (storage != null) {
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Status becomes LOADING before the file name is checked.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxDownloadAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, (String)null);
				}
				else {
					Playlist p = loadPlaylist(fileName, maxDownloadAge);
					// Cancellation is checked first, so it wins even when a playlist was read.
					if (cancelled ||
							(storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, (String)null);
					}
					else if (p == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(i);
					}
					else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = p;
						i.putExtra(EXTRA_FILENAME, fileName);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once so a concurrent setCurrentPlaylist cannot swap the source midway.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				String playlistId = sourcePlaylist.id;
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				// Callers must supply all four ids; the default 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in the field so a cancel or onDestroy can stop it while expand
						// runs.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.genre = sourcePlaylist.genre;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// As with loading, cancellation takes precedence over a null result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);

					// Passed the expanded playlist, and called before the current playlist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}

					// Saving after the broadcast means the final status becomes SAVED or
					// ERROR_SAVING rather than EXPANDED.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, fileName);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, but only for valid input.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
				);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isLoading() || storage.isSaving()))
				storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
}
