/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps one shared current playlist in a static field, and reports each outcome through local
 * broadcasts. Every step goes through setStatus, which stores the PlaylistStatus in a volatile
 * field and also, by its enum name, in private shared preferences, so other components can poll it
 * with readStatus and the is... helpers. Loading goes through loadPlaylist and a PlaylistStorage.
 * Expanding merges string-array resources into the current playlist with a PlaylistExpander and
 * may then save the result. A cancel request is acted on in onStartCommand on the main thread,
 * because queued work would only see it after the current request ends.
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

public class Audio509512_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds only the status key; saveStatus and readStatus both open it by
	 * this name.
	 */
	private static final String PREFS_NAME = "com.renvanor.avc.Audio509512.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	private static final String BUNDLE_PREFIX = "com.renvanor.avc.PlaylistManager.extra.";
	private static final String BUNDLE_FILENAME = BUNDLE_PREFIX + "FILENAME";
	/**
	 * Maximum playlist age in milliseconds; 0 or less turns the age check off, and a missing extra
	 * means 24 hours (see onHandleIntent).
	 */
	private static final String BUNDLE_MAX_AGE = BUNDLE_PREFIX + "MAX_AGE_MILLISECS";	
    private static final String BUNDLE_SAVE_AFTER_EXPANDING = BUNDLE_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String BUNDLE_FILES_RES_ID = BUNDLE_PREFIX + "FILES_RES_ID";
    private static final String BUNDLE_TITLES_RES_ID = BUNDLE_PREFIX + "TITLES_RES_ID";
    private static final String BUNDLE_DESCRIPTIONS_RES_ID = BUNDLE_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String BUNDLE_TRACK_TYPES_RES_ID = BUNDLE_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String BUNDLE_STATUS = BUNDLE_PREFIX + "STATUS";
    private static final String BUNDLE_PLAYLIST_ID = BUNDLE_PREFIX + "PLAYLIST_ID";
	
	public static final String BROADCAST_PREFIX = "com.renvanor.avc.Audio509512.PlaylistManager.broadcast.";	
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String ACTION_PREFIX = "com.renvanor.avc.Audio509512.PlaylistManager.action.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    /**
     * Static, so it outlives a single service instance and is reachable from the static getters;
     * LOAD and EXPAND replace it and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread. cancelled is set only by
     * ACTION_CANCEL.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    
	public Audio509512_PlaylistManager() {
		super("Audio509512_PlaylistManager");
	}
	
    /**
     * Builds a LOAD request with max age 0, which makes loadPlaylist skip the staleness check and
     * accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(
    		ACTION_LOAD, 
    		null,
    		context,
    		Audio509512_PlaylistManager.class);
		intent.putExtra(BUNDLE_FILENAME, filename);
		intent.putExtra(BUNDLE_MAX_AGE, 0L);
		return intent;
    }   

    /**
     * Returns UNKNOWN when nothing has been stored. A stored string is turned back into an enum
     * with valueOf, so a value that names no PlaylistStatus constant throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPrefs != null && sharedPrefs.contains(PREFS_KEY_STATUS)) {
    		result = PlaylistStatus.valueOf(sharedPrefs.getString(
    			PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }

    /**
     * Appends a dot, so the result is not the file name that readStatus and saveStatus open.
     */
    public static String getPrefsName() {
    	return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist value) {
    	currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * without an instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING ||
    		status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING ||
    		status == PlaylistStatus.EXPANDING;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel unfinished storage work unless a save is in progress
		if (status != PlaylistStatus.SAVING &&
			storage != null && (storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		// The expander is cancelled whatever the status, as long as it is pending or running.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)	{
		// onStartCommand runs on the main thread before the intent is queued, so cancelling here
		// reaches work already running on the worker thread. The intent is still passed to super
		// and later reaches the empty CANCEL branch of onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise it returns null
     * and the status tells why. If the storage reports itself cancelled or failed without
     * throwing, no status is set here and it stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
    	Playlist result = null;
    	// Stored in the field, not a local, so onStartCommand and onDestroy can cancel this load.
    	storage = new Playlist.PlaylistStorage();
    	if (storage != null) {
    		try {
        		long now = java.lang.System.currentTimeMillis();
        		long timeDiff = 0;
        		storage.load(this, fileName);
        		if (!storage.isCancelled() && !storage.hasFailed()) {
                	timeDiff = now - storage.lastModified;
                	// Example: maxAgeMs 86,400,000 (24 hours) and a file modified 25 hours ago
                	// give a timeDiff of 90,000,000, so the status becomes STALE and null is
                	// returned. A negative difference, meaning a modification time after now, also
                	// counts as stale.
                	if (maxAgeMs > 0 && (timeDiff < 0 || timeDiff > maxAgeMs)) {
                		// Too old
                		setStatus(PlaylistStatus.STALE);
                	} else {
                		result = storage.readPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		AudioService.onPlaylistLoaded(result);
                	}
        		}
    		} catch (FileNotFoundException e) {
    			// This handler comes before the IOException one because FileNotFoundException is
    			// its subclass; that order is what separates NOT_FOUND from ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return result;
    }
    
    /**
     * Rejects a null playlist and a null or empty name with ERROR_SAVING and an error broadcast.
     * The status is SAVING while storage.save runs, which keeps onDestroy from cancelling the
     * write.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			
			return;
    	}
		setStatus(PlaylistStatus.SAVING);
    	storage = new Playlist.PlaylistStorage(playlist);
    	if (storage == null) { return; }
		try {
			storage.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			
		}
	}

    /**
     * Every status change goes through here, so the field used by broadcasts and onDestroy stays
     * equal to the stored copy read by readStatus.
     */
    private void setStatus(PlaylistStatus value) {
    	status = value;
	    saveStatus(PREFS_KEY_STATUS, value);
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BUNDLE_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

    private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPrefs != null) {
    	  SharedPreferences.Editor editor = sharedPrefs.edit();
    	  if (editor != null) {
      	  	editor.putString(key, value.name());
      	  	// commit writes synchronously, so a readStatus call made right after setStatus returns
      	  	// sees the new value.
      	  	editor.commit();
	      }
	    }
    }

    /**
     * The broadcast carries the current status name, so callers set the status first to report the
     * reason. A null file name or id is left out of the extras.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BUNDLE_STATUS, status.name());
        if (fileName != null) {
        	intent.putExtra(BUNDLE_FILENAME, fileName);
        }
        if (playlistId != null) {
        	intent.putExtra(BUNDLE_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(BUNDLE_FILENAME);
				// createLoadIntent always sets 0 here, so the 24-hour default applies only to
				// intents built without the extra.
				final long maxAge = intent.getLongExtra(
					BUNDLE_MAX_AGE, 24 * 60 * 60 * 1000); // 24 hrs  		
				
                Playlist playlist = null;
                if (fileName != null && !"".equals(fileName)) {
                	playlist = loadPlaylist(fileName, maxAge);	                
                } else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    				return;
                }
				// Cancelled by ACTION_CANCEL, by the storage or by the expander
				if (cancelled || (storage != null && storage.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
		    	// NOT_LOADED carries whatever status loadPlaylist left: STALE, NOT_FOUND,
		    	// ERROR_LOADING, or still LOADING when the storage failed without throwing.
		    	if (playlist == null) {
		    		Intent statusIntent = new Intent();
			        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        statusIntent.putExtra(BUNDLE_STATUS, status.name());		    				
	        		statusIntent.putExtra(BUNDLE_FILENAME, fileName);
			        broadcastManager.sendBroadcast(statusIntent);
		    	} else if (playlist != null) {
			        Intent statusIntent = new Intent();
			        statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        currentPlaylist = playlist;
	        		statusIntent.putExtra(BUNDLE_FILENAME, fileName);
			        statusIntent.putExtra(BUNDLE_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(statusIntent);
		    	}			    	
			} else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
			    
			    // Snapshot of the shared playlist. When it is null, the branch falls through to
			    // ERROR_EXPANDING with neither a file name nor an id.
			    final Playlist srcPlaylist = currentPlaylist;
			    if (srcPlaylist != null) {
			    	final String playlistId = srcPlaylist.id;			    
			    	// A missing resource id defaults to 0, which is never a valid resource id, so
			    	// getStringArray would throw Resources.NotFoundException, which nothing here
			    	// catches.
			    	final int filesResId = intent.getIntExtra(BUNDLE_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(BUNDLE_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
						BUNDLE_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(BUNDLE_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(BUNDLE_FILENAME);
					// A missing file name is null, not "", so it passes this test; with the flag
					// set, savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
		        		intent.getBooleanExtra(BUNDLE_SAVE_AFTER_EXPANDING, false);
					
			    	Playlist playlist = null;
				    	if (cancelled) {
	    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    					broadcastError(null, srcPlaylist.id);
	    					return;
				    	} else if (srcPlaylist != null) {
			    			Resources resources = getResources();
			    			if (resources != null) {
		    					expander = new Playlist.PlaylistExpander(
		    						srcPlaylist.id, srcPlaylist.name);
		    					if (expander != null) {	    						
		    						final String[] files = resources.getStringArray(filesResId);
		    						final String[] titles = resources.getStringArray(titlesResId);
		    						final String[] descriptions = resources.getStringArray(descriptionsResId);
		    						final String[] trackTypes = resources.getStringArray(trackTypesResId);
		    						// The expander is given the source playlist's arrays before
		    						// expand is called with the resource arrays, and build makes
		    						// the resulting playlist.
		    						expander.fileNames = srcPlaylist.fileNames;
		    						expander.descriptions = srcPlaylist.descriptions;
		    						expander.titles = srcPlaylist.titles;
		    						expander.trackTypes = srcPlaylist.trackTypes;
		    						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		    					}
			    			}
					    }
					    // An expander cancelled through onStartCommand or onDestroy reports
					    // CANCELLED_EXPANDING even if build returned a playlist.
					    if (expander != null && expander.isCancelled()) {
	    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    					broadcastError(null, playlistId);
	    					return;
	    				}
					    if (playlist != null) {
	    					setStatus(PlaylistStatus.EXPANDED);
							// The listener, currentPlaylist and the broadcast all get the
							// expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
						    if (playlist != null) {
						    	Intent statusIntent = new Intent();
						        statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        currentPlaylist = playlist;
						        statusIntent.putExtra(BUNDLE_PLAYLIST_ID, playlist.id);
						        broadcastManager.sendBroadcast(statusIntent);	    					
						    }
						    // Saving runs after the EXPANDED broadcast, so the status then moves
						    // on to SAVING and then to SAVED or ERROR_SAVING.
						    if (saveAfterExpanding) {
						    	savePlaylist(playlist, filename);
						    }
					    } else {
	    					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    					broadcastError(null, playlistId);
					    }
					    return;
				    }
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
		    	// savePlaylist sets SAVING again, or sets ERROR_SAVING when currentPlaylist is
		    	// null or no file name is given.
		    	setStatus(PlaylistStatus.SAVING);
		    	savePlaylist(currentPlaylist,
		    		intent.getStringExtra(BUNDLE_FILENAME));
		    	
		    } else if (ACTION_CANCEL.equals(action)) {
		    	; // Does nothing.
 				// Actual canceling is done in onStartCommand
		    }
		}
	}
	
}
