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

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * a playlist. Results are sent as local broadcasts, and the current
 * status is kept in the SharedPreferences.
 */
public class Audio509506_PlaylistManager extends IntentService {

	// ********** constants **********
	
    private static final String ACTION_LOAD_PLAYLIST = getNamePrefix() + "action.LOAD";
    /**
     * Expanding re-reads the string arrays named by the resource-id extras and merges them into
     * the current playlist.
     */
    private static final String ACTION_EXPAND_PLAYLIST = getNamePrefix() +
        "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = getNamePrefix() + "action.SAVE";

    /**
     * Handled in onStartCommand on the main thread, so it takes effect while onHandleIntent is
     * still busy with an earlier request.
     */
    private static final String ACTION_CANCEL = getNamePrefix() + "action.CANCEL";
    
    // Broadcasts
    private static final String ACTION_PLAYLIST_LOADED = getNamePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getNamePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getNamePrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Sent when loading finished without a playlist; EXTRA_STATUS then tells NOT_FOUND, STALE or
     * ERROR_LOADING apart.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        getNamePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Shared by all three operations; a receiver tells them apart by EXTRA_STATUS and by which of
	 * EXTRA_FILENAME or EXTRA_PLAYLIST_ID is present.
	 */
	private static final String ACTION_ERROR =
	        getNamePrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        "com.renvanor.avc.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; 0 or less accepts a stored file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.renvanor.avc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when EXTRA_FILENAME is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.renvanor.avc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
        "com.renvanor.avc.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.renvanor.avc.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.renvanor.avc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.renvanor.avc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.renvanor.avc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Holds a PlaylistStatus name, so receivers can parse it with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS =
        "com.renvanor.avc.PlaylistManager.extra.STATUS";
    
    /**
     * The status is mirrored into preferences so that readStatus works from any context, even when
     * this service is not running.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String PREFERENCES_NAME =
        "com.renvanor.avc.Audio509506.PlaylistManager";

	
	// ********** static fields **********

    private static Playlist currentPlaylist = null;

    /**
     * Creates an Intent for loading the given playlist file.
     * The maximum age is set to 0, so a stored playlist of any age is accepted.
     * 
     * @param filename the name of the playlist file to load
     * @return an intent of ACTION_LOAD_PLAYLIST with its extras filled
     */
    static Intent createLoadIntent(Context context,
    		String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Audio509506_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra onHandleIntent falls back to one day, so 0 here is what makes any age
        // acceptable.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    // ********** member fields **********
    
    private volatile Playlist.PlaylistStorage playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // ********** methods **********

	public static String getNamePrefix() {
		return "com.renvanor.avc.Audio509506" + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the STATUS_KEY SharedPreferences and returns the status
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// read status from STATUS_KEY SharedPreference
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				wrapper.getSharedPreferences(PREFERENCES_NAME,
						ContextWrapper.MODE_PRIVATE);
		// A stored name that is no longer a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null && prefs.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * @return true if the status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if the status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if the status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING;
	}

    public Audio509506_PlaylistManager() {
        super("Audio509506_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker thread may still be inside load, expand or save.
     */
    @Override
    public void onDestroy() {
    	// only cancel if not actively saving
    	if (status != PlaylistStatus.SAVING &&
    			playlistStore != null && 
    			(playlistStore.isLoading() ||
    			playlistStore.isSaving())) {
    		// A save already in progress is left to finish, so a half-written playlist file is
    		// avoided.
    		playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
    	}
    	// stop the expander if it is running or finished
    	if (expander != null &&
    			(expander.isRunning() ||
    			expander.isFinished())) {
    		expander.cancel();
    	}

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The cancel intent is still passed on to super below, so it is queued too and reaches
            // the empty ACTION_CANCEL branch of onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistStore != null)
            		playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on a worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a worker
     * thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same Audio509506_PlaylistManager, but it will not hold up anything else.
     * When all requests have been handled, the Audio509506_PlaylistManager stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent the value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	            		86400000L);  // one day
	            if (loadFilename != null && !"".equals(loadFilename)) {
		        	Playlist pl = loadPlaylist(loadFilename, maxAgeMillis);
		        	// Checked after the load because cancellation can arrive from onStartCommand
		        	// while loadPlaylist is blocked.
		        	if (cancelled ||
		        			(playlistStore != null &&
		        			playlistStore.isCancelled()) ||
	        				(expander != null &&
		        			expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(loadFilename, null);
		        	} else if (pl != null) {  // returns new Playlist or null
		                broadcastPlaylistLoaded(loadFilename, pl);  // sets currentPlaylist
					} else {
		                broadcastPlaylistNotLoaded(loadFilename);
		            }
	            } else {
	            	// A null or empty filename counts as a loading error, not as "not found".
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(loadFilename, null);
	            }
			} else
				if (ACTION_EXPAND_PLAYLIST.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
		        	Playlist oldPlaylist = currentPlaylist;
		        	String playlistId = null;
					Playlist pl = null;
		        	if (oldPlaylist != null) {
						playlistId = oldPlaylist.id;

						// A missing extra yields 0, and getStringArray(0) throws
						// Resources.NotFoundException, so all four ids must be supplied.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename still passes this test; savePlaylist then rejects it
						// with ERROR_SAVING.
						boolean saveAfterExpanding = (!"".equals(filename)) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						// *** CHECK FOR CANCELLATION
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, oldPlaylist.id);
							return;
		        		} else if (oldPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(oldPlaylist.id,
										oldPlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.folder = oldPlaylist.folder;
									expander.fileList = oldPlaylist.fileList;
									expander.extensions = oldPlaylist.extensions;
									expander.options = oldPlaylist.options;
									pl = expander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
		        		}

						// *** CHECK FOR CANCELLATION again
						if (expander != null &&
								expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if (pl != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// Gets the expanded playlist; currentPlaylist is replaced only by the
								// broadcast on the next line.
								AudioService.onPlaylistExpanded(pl);
								broadcastPlaylistExpanded(pl);  // sets currentPlaylist
								if (saveAfterExpanding) {
									// The status moves on from EXPANDED to SAVING and then SAVED
									// or ERROR_SAVING.
									savePlaylist(pl, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

	        	setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null currentPlaylist or an empty filename ends with ERROR_SAVING and an error
	        	// broadcast.
	        	savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
    	}
    }
    
	/**
	 * Sets the status and stores it in the STATUS_KEY SharedPreference
	 * @param newStatus the status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        // store status in STATUS_KEY SharedPreference
        saveStatus(STATUS_KEY, newStatus);
	}

	/**
	 * Saves the status in the specified SharedPreference key
	 * @param key the preference key to store it under
	 * @param status the status to be saved with the key
	 */
	private void saveStatus(String key,
			PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences(PREFERENCES_NAME,
						ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() is synchronous, so readStatus from another thread sees the new status
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

    /**
     * Loads the stored playlist file into a Playlist.
     * @param filename The name of the stored playlist file
     * @param millis the maximum age of the file in milliseconds; 0 or less accepts any age
     * @return The loaded playlist or null.
     */
    private Playlist loadPlaylist(String filename, long millis) {
        playlistStore = new Playlist.PlaylistStorage();
        Playlist result = null;
        if (playlistStore != null) {
        	try {
        		// Taken before open() so that the time spent opening does not count against the
        		// file's age.
        		long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
	        	//*** CHECK FOR CANCELLATION
        		if (!playlistStore.isCancelled() &&
        				!playlistStore.hasFailed()) {
        			// A negative dt (file time in the future) is treated as stale unless millis is
        			// 0 or less. Example: millis 86400000 and a file written 2 hours ago gives dt
        			// 7200000, so it is accepted.
        			long dt = now - playlistStore.lastModified;
	        		if (millis <= 0 ||
	        				(dt >= 0 &&
	        				dt <= millis)) {
	        			// Read from the same PlaylistStorage that was just loaded.
	        			result = playlistStore.readPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
	        		} else {
						// the stored playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
		        setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return result;
    }

    /**
     * Stores the loaded playlist as the current one and broadcasts it.
     * Broadcast from onHandleIntent when ACTION_LOAD_PLAYLIST is received.
     * 
     * @param playlist the loaded Playlist
     * @sets currentPlaylist
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast is sent, so receivers calling getCurrentPlaylist see the new
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
        	Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStorage(playlist);
			// Leaves the status at SAVING and sends no broadcast.
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error status and error broadcast below.
				return;
        	} catch (IOException e) {
	        	e.printStackTrace();
	        }
		}
		// Also reached for a null playlist or a null or empty filename, without any attempt to
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
    }

}
