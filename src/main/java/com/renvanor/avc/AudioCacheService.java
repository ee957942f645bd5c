/*
 * Keeps an in-memory map of cached audio items for one selected cache file. It drives separate
 * downloader, loader, saver and updater services through intents and hears back from them through
 * local broadcasts. Requests arrive through onStartCommand or through the bound AudioCacheApi
 * methods. Downloads are started from here, and the FileDownloaderReceiver moves each item through
 * QUEUED, DOWNLOADING and DOWNLOADED, CANCELLED or ERROR; every state change is rebroadcast as
 * STATUS_CHANGE. A static name-to-map registry lets the other services exchange maps with this one
 * by file name. A foreground notification lasts while downloads are outstanding, and unsaved
 * changes are detected by comparing lastChangeTime with lastSaveTime.
 */
package com.renvanor.avc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached both through start intents, handled in onStartCommand, and through binding, where onBind
 * wraps this instance in a ServiceBinder so clients can call the AudioCacheApi methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static, so maps outlive any one service instance and can be looked up by file name from
	 * anywhere in the process. It is created lazily by registerCache. ConcurrentHashMap rejects
	 * null keys and values, which is why a null map is handled by removal instead of put.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the file whose save is running, or "" when none is. startSaver refuses a second save
   * of the same name until the saver receiver clears this.
   */
  private String savingFileName;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name of the file the non-merging loader is working on. The loader receiver drops CANCELLED,
   * FILE_NOT_FOUND and ERROR results for other names, and startLoader refuses to start the same
   * name twice.
   */
  private String loadingFileName;
  private String pendingFileName = "";	// file to load once the running save has finished
  /**
   * Set only when the saver reports SAVED, so a cancelled or failed save leaves hasChanges true.
   */
  private long lastSaveTime;
  private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * An empty name means the current map has not been tied to a file yet; switchToFile then
	 * merges that map into the first file chosen.
	 */
	private String currentFileName = "";
	private AudioCacheApi.StatusListener listener;
	/**
	 * Built once and reused, so text and progress set on it stay in place until they are set
	 * again.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Handed to every AudioCacheMap this service creates, through defaultCacheSize.
	 */
	private static final int BIG_CACHE_SIZE = 1024;
	static int defaultCacheSize() {
		return BIG_CACHE_SIZE;
	}

	// URIs of downloads in progress
	private Set<String> pendingDownloads;
	/**
	 * Counts startForegroundWith calls not yet matched by releaseDownload; releaseDownload clamps
	 * it at zero.
	 */
	private int foregroundCount;
	/**
	 * Updated on every item status change and after each load or merge, so hasChanges can tell
	 * when the map differs from the last save.
	 */
	private long lastChangeTime;

	// methods to help with starting foreground notification
	private void startForegroundWith(Notification notification) {
		// Incremented before startForeground so the count matches the number of foreground
		// requests, one for each download queued by downloadFile.
		++foregroundCount;
		// Every download reuses the same notification id, so repeated calls replace the one
		// notification instead of adding more. PROGRESS updates post to this id as well.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Returns null for a null or empty name and before anything has been registered, so callers
	 * must expect null.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0) return null;
		return caches != null ? caches.get(filename) : null;
	}
	/**
	 * A null map unregisters the name, and a null or empty name is ignored. For example,
	 * registerCache("a", null) removes "a" if present.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (caches == null) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (caches == null) return;
		if (cache != null) {
			caches.put(filename, cache);
		} else {
			caches.remove(filename);
		}
	}

	/**
	 * If no map is registered under this name, an empty map is registered at once and the loader
	 * is started. When the loader reports LOADED for the current file, this method runs again,
	 * finds the registered map and adopts it. With mergeToCurrent, the current map is passed to
	 * mergeCache on the found or the new map before the switch.
	 */
	private void setCurrentFile(String filename,
															boolean mergeToCurrent) {
		// The registry is checked first, so a map already registered under this name, for example
		// one the loader has placed there, is adopted instead of being replaced by an empty one.
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		if (cache == null) {
			// The outgoing map is kept so its entries can be copied into the fresh map when
			// merging is requested.
			AudioCacheMap previous = currentCache;
			currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
											 fileDeleteListener);
			if (mergeToCurrent && previous != null) {
				currentCache.mergeCache(previous);
			}
			currentCache.statusListener = cacheStatusListener;
			// Registering the empty map before starting the loader means a second call for the
			// same name takes the adopting branch instead of creating yet another empty map.
			AudioCacheService.registerCache(filename, currentCache);
      startLoader(filename);
		} else {
			// A map taken from the registry may have been built elsewhere, so this service's
			// listeners are attached to route its deletions and state changes through here.
			cache.cacheListener = fileDeleteListener;
			cache.statusListener = cacheStatusListener;
			// The identity check stops a map from being merged into itself, which would happen
			// when this method runs again for the map it registered earlier.
			if (mergeToCurrent && currentCache != null && cache != currentCache) {
				cache.mergeCache(currentCache);
			}
			currentCache = cache;
		}
		currentFileName = filename;
	}

	/**
	 * Cases, traced: an empty name is ignored, and a null name throws on length. The same name as
	 * the current file does nothing. With a named current file, that file is saved and the new one
	 * starts from its own map, without merging. With no name yet, the unnamed map's entries are
	 * merged into the new file. With currentCache null, for example after onDestroy, the new file
	 * is set up without merging.
	 */
	public final void switchToFile(String filename) {
		if (filename.length() <= 0) return;
		if (currentCache != null) {
			if (filename.equals(currentFileName)) return;
			if (currentFileName != null && currentFileName.length() > 0) {
				// Must run before setCurrentFile, because it reads currentFileName and
				// currentCache, which setCurrentFile then replaces.
				saveCurrentFile();
			} else {
				setCurrentFile(filename, true);
				return;
			}
		}
		setCurrentFile(filename, false);
	}

	/**
	 * Not-found marks live in this private preferences file under keys built as
	 * NOT_FOUND_PREF_PREFIX plus the cache file name.
	 */
	private static final String FILE_PREFS = "AudioCacheService";
	private static final String NOT_FOUND_PREF_PREFIX = "notfound_";
	/**
	 * apply() writes asynchronously. The mark makes loadInBackground skip this name on later
	 * calls.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences pref = context.getSharedPreferences(FILE_PREFS,
															  Context.MODE_PRIVATE);
		if (pref == null) return;
		SharedPreferences.Editor edit = pref.edit();
		if (edit == null) return;
		edit.putBoolean(NOT_FOUND_PREF_PREFIX+filename, true);
		edit.apply();
	}
	/**
	 * Returns false for a null or empty name, or when no mark was stored.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return false;
		SharedPreferences pref = context.getSharedPreferences(FILE_PREFS,
															  Context.MODE_PRIVATE);
		if (pref == null) return false;
		return pref.getBoolean(NOT_FOUND_PREF_PREFIX+filename, false);
	}
  /**
   * Attached to every map this service owns or adopts. It turns the map's file-deletion results
   * into a DELETED broadcast, or into an ERROR broadcast with a readable message.
   */
  private AudioCacheMap.CacheListener fileDeleteListener = new AudioCacheMap.CacheListener() {
    @Override
    public final void onFileDeleted(String key, String path,
                                    boolean deleted) {
      if (deleted) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key,
                              getString(R.string.unable_to_delete_file,
                                        path));
      }
    }
  };
	/**
	 * Field initializers run from top to bottom, so fileDeleteListener must stay declared above
	 * this line for the map to receive it. The map starts with no file name; onCreate attaches the
	 * status listener, and onDestroy sets it to null, which is why most methods check for null
	 * first.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
																												 fileDeleteListener);

	/**
	 * Each item state change stamps lastChangeTime for hasChanges, sends a local STATUS_CHANGE
	 * broadcast carrying the state's enum name and the item key, and then notifies the bound
	 * client's listener, if one is set.
	 */
	private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(String key,
                                      CacheItem.CacheState state) {
			// also broadcast to receivers
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.renvanor.avc.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.renvanor.avc.extra.STATUS", state.name());
			intent.putExtra("com.renvanor.avc.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	};

  /**
   * Strictly later only. For example, a change at 1000 ms with a save at 900 ms returns true;
   * after a SAVED broadcast at 1200 ms it returns false. Equal times count as saved.
   */
  private boolean hasChanges() {
    return lastChangeTime > lastSaveTime;
  }
  /**
   * lastSaveTime moves only when SAVED arrives, so a second call before that still passes this
   * test; startSaver's same-name guard then stops the duplicate save.
   */
  private void saveIfChanged() {
    if (hasChanges()) {
      System.currentTimeMillis();
      startSaver(currentFileName, currentCache);
    }
  }
	/**
	 * Registers the map first so the saver can find it under the current name.
	 */
	private void saveCurrentFile() {
		AudioCacheService.registerCache(currentFileName,
																		currentCache);
    saveFile(currentFileName);
  }
  /**
   * Saves the current map under whatever name is given, even one that is not currentFileName, as
   * SAVE_CACHE can request.
   */
  private void saveFile(String filename) {
    startSaver(filename, currentCache);
  }
  /**
   * A null or empty name, a null map, or a save already running for the same name returns without
   * doing anything. The map is registered before the saver starts so the saver can fetch it by
   * name. On Android O and later, startForegroundService obliges the started service to call
   * startForeground shortly after it starts.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename == null || filename.length() <= 0) return;
    if (cache == null) return;
    if (filename.equals(savingFileName)) return;
    Intent saveFileIntent = new Intent(this, AudioCacheSaver.class);
    AudioCacheService.registerCache(filename, cache);
    saveFileIntent.putExtra("com.renvanor.avc.extra.FILENAME", filename);
    savingFileName = filename;
    ContextCompat.startForegroundService(this, saveFileIntent);
  }
  /**
   * Package-private, so the loader itself can be asked to start through here. When the name was
   * waiting in pendingFileName, it is cleared once loading begins.
   */
  final void startLoader(String filename) {    
    if (filename == null || filename.length() <= 0) return;
    if (filename.equals(loadingFileName)) return;
    Intent loadFileIntent = new Intent(this, AudioCacheLoader.class);
    loadFileIntent.putExtra("com.renvanor.avc.extra.FILENAME", filename);
    loadingFileName = filename;
    startService(loadFileIntent);
    if (filename.equals(pendingFileName)) {
      pendingFileName = "";
    }
  }
  /**
   * Loads another cache file so it can be merged into the current one. MERGE_AND_DELETE routes the
   * result to the merge branch of the loader receiver. Names marked not found and the current file
   * are skipped. Unlike startLoader, no loadingFileName guard applies, so several background loads
   * can be in flight. A null filename throws on length.
   */
  public final void loadInBackground(String filename) {
    if (filename.length() <= 0) return;
    if (AudioCacheService.isMarkedNotFound(this, filename)) return;
    if (filename.equals(currentFileName)) return;
    Intent loadFileIntent = new Intent(this, AudioCacheLoader.class);
    loadFileIntent.putExtra("com.renvanor.avc.extra.FILENAME", filename);
    loadFileIntent.putExtra("com.renvanor.avc.extra.MERGE_AND_DELETE", true);
    startService(loadFileIntent);
  }
  
  /**
   * Each broadcast helper sends through LocalBroadcastManager, so only receivers in this process
   * hear it, and adds CATEGORY_DEFAULT to match filters that declare that category.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.renvanor.avc.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renvanor.avc.extra.FILENAME",
                    filename);
    broadcastManager.sendBroadcast(intent);
  }
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.renvanor.avc.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renvanor.avc.extra.FILENAME",
                    filename);
    broadcastManager.sendBroadcast(intent);
  }
  private void broadcastDownloading(String fromUri,
                                    String toPath) {
		Intent intent = new Intent();
    intent.setAction("com.renvanor.avc.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvanor.avc.extra.FROM_URI",
										fromUri);
		intent.putExtra("com.renvanor.avc.extra.TO_PATH",
										toPath);
		broadcastManager.sendBroadcast(intent);
	}
  final void broadcastDownloaded(String fromUri,
                                 String toPath) {
		Intent intent = new Intent();
    intent.setAction("com.renvanor.avc.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvanor.avc.extra.FROM_URI",
										fromUri);
		intent.putExtra("com.renvanor.avc.extra.TO_PATH",
										toPath);
		broadcastManager.sendBroadcast(intent);
	}
  private void broadcastAlreadyInCache(String fromUri,
                                       String toPath) {
		Intent intent = new Intent();
    intent.setAction("com.renvanor.avc.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvanor.avc.extra.FROM_URI",
										fromUri);
		intent.putExtra("com.renvanor.avc.extra.TO_PATH",
										toPath);
		broadcastManager.sendBroadcast(intent);
	}
  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.renvanor.avc.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra
			("com.renvanor.avc.extra.FROM_URI", fromUri);
		intent.putExtra
			("com.renvanor.avc.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
  }
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.renvanor.avc.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renvanor.avc.extra.FILENAME",
                    filename);
    broadcastManager.sendBroadcast(intent);
  }
  /**
   * This form carries an empty FILE extra and no message, for failures that are not tied to an
   * item.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.renvanor.avc.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renvanor.avc.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }
  private void broadcastError(String file) {
    Intent intent = new Intent();
    intent.setAction("com.renvanor.avc.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renvanor.avc.extra.FILE", file);
    broadcastManager.sendBroadcast(intent);
  }
  /**
   * Same ERROR action as broadcastError, with the item key in FILE and a readable message added.
   */
  final void broadcastErrorMessage(String key,
                                   String message) {
    Intent intent = new Intent();
    intent.setAction("com.renvanor.avc.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvanor.avc.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.renvanor.avc.extra.FILE", key);
    broadcastManager.sendBroadcast(intent);
  }
	
  // update cache item
  public final void setItemFlag(String key, boolean flag) {
		if (currentCache != null) {
			currentCache.setFlag(key, flag);
		}
	}
  public final void setItemState(String key,
													 CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setState(key, state);
		}
	}
  public final void setItemSize(String key,
													int size) {
		if (currentCache != null) {
			currentCache.setSize(key, size);
		}
	}
  public final void setItemSizeAndState(String key,
																	int size,
																	CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setSizeAndState(key, size, state);
		}
	}

	/**
	 * The channel id must match the channel created in onCreate on Android O and later. Ongoing
	 * and only-alert-once keep the notification in place and quiet while repeated progress updates
	 * rebuild it.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
                                                  getApplicationContext(),
                                                  "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// update pending downloads
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			// Sized for the few downloads expected at once. releaseDownload resets the set to null
			// once it is empty, and isPending treats null as "none pending".
			pendingDownloads = new ArraySet<String>();
		}
		// A set, so a URI added when queued and again when DOWNLOADING arrives is held only once.
		// foregroundCount is counted separately and does not follow the set's size.
		pendingDownloads.add(fromUri);
	}
  /**
   * Null-safe on both the set and the URI, so downloadFile can call it before validating fromUri.
   */
  final boolean isPending(String fromUri) {
    return pendingDownloads != null
      && fromUri != null && pendingDownloads.contains(fromUri);
  }
	/**
	 * Ends one download's share of the foreground: the URI leaves the pending set, and the last
	 * download to end saves any changes and stops the notification.
	 */
	private void releaseDownload(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
		// Decremented on every call, whether or not the URI was in the set. For example, two
		// queued downloads give a count of 2: the first to finish leaves 1 and the notification
		// stays; the second brings it to 0, saves any changes and removes the notification with
		// stopForeground(true).
		--foregroundCount;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	// download into file (works only for current file)
  public final boolean download(String fromUri) {
    return downloadFile(fromUri, false, false, null);
  }
  /**
   * Returns true when the download was queued, is already pending, or the item is cached with its
   * file present. Returns false when there is no current map, the URI is empty, or the network is
   * unavailable. Results arrive later through FileDownloaderReceiver.
   */
  public final boolean downloadFile(String fromUri,
                              boolean overwrite,
                              boolean autoplay,
                              PendingIntent autoplayIntent) {
		// download into cache folder/file
		if (isPending(fromUri)) return true;
		if (currentCache == null) return false;
    if (fromUri == null || fromUri.length() <= 0) return false;
		// With overwrite set this shortcut is skipped, so a cached item is fetched again.
		if (!overwrite && currentCache.isCached(fromUri)) {
			String path = currentCache.getPath(fromUri);
			File testFile = new File(path);
			// An entry whose file has disappeared falls through and is downloaded again.
			if (testFile.exists()) {
				// already downloaded
				currentCache.setState(fromUri,
															CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromUri, path);
				return true;
			}
		}
		// Checked before the notification is started, so a refused download takes no foreground
		// share.
		if (!NetworkStateHelper.isAvailable()) return false;
    // start the foreground notification before queuing the download
    final String initialNotificationContent = "";
		Notification notification = getNotificationBuilder()
      .setContentText(initialNotificationContent)
			.build();
		// Each queued download adds one to foregroundCount; the matching releaseDownload comes
		// from a DOWNLOADED, CANCELLED or ERROR result, or from the updater.
		startForegroundWith(notification);
		currentCache.setState(fromUri,
													CacheItem.CacheState.QUEUED);
    // create destination folder if not exists
    File file = new File(currentCache.getDirectory());
    // The result of mkdirs is not checked; a folder that cannot be created shows up later as a
    // downloader error.
    file.mkdirs();
    // The new path is stored on the entry first, so the TO_PATH extra below reads back the same
    // path through getPath.
    String toPath = currentCache.createPath(fromUri);
    currentCache.setLocalPath(fromUri, toPath);
    Intent downloadIntent = new Intent
      (this,
       FileDownloader.class);
    downloadIntent.putExtra("com.renvanor.avc.extra.FROM_URI",
                            fromUri);
    downloadIntent.putExtra("com.renvanor.avc.extra.TO_PATH",
                            currentCache.getPath(fromUri));
    downloadIntent.putExtra("com.renvanor.avc.extra.ACCEPT_HEADER",
                            "audio/*");
    downloadIntent.putExtra("com.renvanor.avc.extra.AUTOPLAY",
                            autoplay);
    // The receiver compares this with currentFileName. If the user switches files before the
    // download finishes, the result is forwarded to AudioCacheUpdater to update the file that
    // asked for it.
    downloadIntent.putExtra("com.renvanor.avc.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
    downloadIntent.putExtra("com.renvanor.avc.extra.TIMESTAMP",
                            System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadIntent.putExtra("com.renvanor.avc.extra.AUTOPLAY_INTENT",
															autoplayIntent);
		}
		downloadIntent.putExtra("com.renvanor.avc.extra.OVERWRITE",
                            overwrite);
    ArrayList<String> badtypes = new ArrayList<String>();
    badtypes.add("text/html");
    downloadIntent.putStringArrayListExtra("com.renvanor.avc.extra.UNACCEPTABLE_MIME_TYPES",
                                           badtypes);
    startService(downloadIntent);
		// Added after startService, so a second call for the same URI returns early through
		// isPending.
		addPendingDownload(fromUri);
    return true;
  }
  // cancel download
  public final void cancelDownload(String fromUri) {
    if (currentCache == null) return;
    if (fromUri == null || fromUri.length() <= 0) return;
		CacheItem.CacheState state = currentCache.getState(fromUri);
    if (state == CacheItem.CacheState.QUEUED
				|| state == CacheItem.CacheState.DOWNLOADING) {
      Intent intent = new Intent
				("com.renvanor.avc.FileDownloader.action.CANCEL",
				 null, getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.renvanor.avc.extra.FROM_URI", fromUri);
      intent.putExtra("com.renvanor.avc.extra.TIMESTAMP",
											System.currentTimeMillis());
      intent.putExtra("com.renvanor.avc.extra.AUDIO_CACHE_FILENAME",
											currentFileName);
			startService(intent);
    }
  }
  // delete file from cache
  public final boolean deleteCachedFile(final String fromUri) {
		if (currentCache == null) return false;
    if (fromUri == null || fromUri.length() <= 0) return false;
		if (!NetworkStateHelper.isAvailable()) return false;
    if (!currentCache.isCached(fromUri)) return false;
    final String path = currentCache.getPath(fromUri);
    if (path != null && path.length() > 0) {
			File testFile = new File(path);
			if (testFile.exists()) {
				// note: deleteCallback sets state and broadcasts deleted
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          public void onDeleteResult(boolean deleted) {
            if (deleted) {
							currentCache.setFlag(fromUri, false);
              currentCache.setState(fromUri,
                                    CacheItem.CacheState.READY);
							broadcastDeleted(fromUri, path);
            } else {
              broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
          }
        });
        task.execute(path);
			} else {
				// The file is already gone, so the entry is reset without any broadcast.
				currentCache.setFlag(fromUri, false);
				currentCache.setState(fromUri, CacheItem.CacheState.READY);
			}
    }
    return true;
  }

	/**
	 * Each getter falls back to an empty value when there is no current map, so none of them
	 * returns null on that account.
	 */
	public final String getCurrentPath() {
		return currentCache != null ? currentCache.getDirectory() : "";
	}
	public final CacheItem getItem(String key) {
		return currentCache != null ?
			currentCache.getItem(key) : CacheItem.empty();
	}
	public final boolean hasItem(String key) {
		return currentCache != null ? currentCache.hasItem(key) : false;
	}
	public final boolean isCached(String key) {
		return currentCache != null ?
			currentCache.isCached(key) : false;
	}
	public final String getLocalPath(String key) {
		return currentCache != null ?
			currentCache.getPath(key) : "";
	}
	public final String getDisplayName(String key) {
		return currentCache != null ?
			currentCache.getDisplayName(key) : "";
	}

	// receivers for events from downloader and cache updater
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
      String downloadNotificationText;
      String fromUri;
      String toPath;

			String filename = intent.getStringExtra
				("com.renvanor.avc.extra.AUDIO_CACHE_FILENAME");
			// False when the downloader sent no file name, so such results fall back to the
			// hasItem test.
			boolean forCurrent = filename != null 
        && filename.equals(currentFileName);

      //***** message is start downloading
      if ("com.renvanor.avc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        fromUri = intent.getStringExtra("com.renvanor.avc.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) return;
				// currentCache is used without a null check; onDestroy unregisters this receiver
				// before setting it to null.
				if (forCurrent || currentCache.hasItem(fromUri)) {
					toPath = intent.getStringExtra("com.renvanor.avc.extra.TO_PATH");
					currentCache.setState(fromUri,
																CacheItem.CacheState.DOWNLOADING);
					// Covers downloads this service did not queue itself; for ones it did queue,
					// the set ignores the repeat.
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
        }
      }
      //***** message is downloaded
      if ("com.renvanor.avc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        fromUri = intent.getStringExtra("com.renvanor.avc.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (forCurrent || currentCache.hasItem(fromUri)) {
					toPath = intent.getStringExtra("com.renvanor.avc.extra.TO_PATH");
					currentCache.setFlag(fromUri, true);
					currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
					// Autoplay fires here only for the current file. For other files the extras,
					// autoplay included, go to the updater, whose SAVED broadcast fires it
					// instead.
					boolean isAutoplay = forCurrent && intent.getBooleanExtra("com.renvanor.avc.extra.AUTOPLAY", false);
					if (isAutoplay) {
						PendingIntent playIntent = intent.getParcelableExtra("com.renvanor.avc.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							}  catch (PendingIntent.CanceledException cx) {
								// ignore
							}
						}
					}
					// A foreign-file result whose URI is not pending is not released here; its
					// share is released when the updater reports back.
					if (forCurrent || isPending(fromUri)) {
						releaseDownload(fromUri);
					}
          broadcastDownloaded(fromUri, toPath);
				}
				// Runs even when the branch above also matched through hasItem, so the other file
				// is updated as well.
				if (!forCurrent) {
					// update another file after download
					toPath = intent.getStringExtra("com.renvanor.avc.extra.TO_PATH");
					if (filename == null || filename.length() <= 0) return;
					if (fromUri == null || fromUri.length() <= 0) return;
					if (toPath == null || toPath.length() <= 0) return;
					Intent updateIntent = new Intent
						("com.renvanor.avc.AudioCacheUpdater.action.SET_DOWNLOADED",
						 null, getApplicationContext(), AudioCacheUpdater.class);
					// Copying every extra keeps AUTOPLAY and AUTOPLAY_INTENT, which the updater
					// receiver reads when the update is done.
					updateIntent.putExtras(intent.getExtras());
					updateIntent.putExtra("com.renvanor.avc.extra.AUDIO_CACHE_FILENAME", filename);
					updateIntent.putExtra("com.renvanor.avc.extra.KEY", fromUri);
					updateIntent.putExtra("com.renvanor.avc.extra.PATH", toPath);
					ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
				}
      }
      //***** message is progress (downloading)
      if ("com.renvanor.avc.FileDownloader.broadcast.PROGRESS".equals(action)) {
        fromUri = intent.getStringExtra("com.renvanor.avc.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) return;
				if (forCurrent || currentCache.hasItem(fromUri)) {
          long progress = intent.getLongExtra
            ("com.renvanor.avc.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra
            ("com.renvanor.avc.extra.TOTAL_BYTES", 0);
          toPath = intent.getStringExtra("com.renvanor.avc.extra.TO_PATH");
          if (toPath != null) {
            // Only the file name is shown, for example "song.mp3" from "/data/cache/song.mp3"; a
            // backslash is tried when no slash is found.
            int sepIndex = toPath.lastIndexOf('/');
            if (sepIndex < 0) sepIndex = toPath.lastIndexOf('\\');
            if (sepIndex >= 0) {
              downloadNotificationText = toPath.substring(1 + sepIndex);
            } else {
              downloadNotificationText = toPath;
            }
          } else {
            downloadNotificationText = "";
          }
          Notification notification = getNotificationBuilder()
            .setContentText(downloadNotificationText)
            .setProgress((int) total, (int) progress, false)
            .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      //***** message is cancelled by user
      if ("com.renvanor.avc.FileDownloader.broadcast.CANCELLED".equals(action)) {
        fromUri = intent.getStringExtra("com.renvanor.avc.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) return;
				if (forCurrent || currentCache.hasItem(fromUri)) {
					currentCache.setState(fromUri,
																CacheItem.CacheState.CANCELLED);
				}
				// The share is released even when the map has no entry for the URI, as long as the
				// result is for the current file or the URI is pending.
				if (forCurrent || isPending(fromUri)) {
					releaseDownload(fromUri);
				}
      }
			//***** message is error from downloader
			if ("com.renvanor.avc.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.renvanor.avc.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (forCurrent || currentCache.hasItem(fromUri)) {
					currentCache.setState(fromUri,
																CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("com.renvanor.avc.extra.ERROR_MESSAGE");
					if (message == null || message.length() <= 0) {
						// Without a message, the generic ERROR carries an empty FILE extra, so
						// listeners cannot tell which item failed.
						broadcastError();
					} else {
						broadcastErrorMessage(fromUri, message);
					}
				}
				if (forCurrent || isPending(fromUri)) {
					releaseDownload(fromUri);
				}
      }
    }
  }

  // receiver from updater
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri;
			String toPath;

      //***** message is cache updated
      if ("com.renvanor.avc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        fromUri = intent.getStringExtra("com.renvanor.avc.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) return;
				toPath = intent.getStringExtra("com.renvanor.avc.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.renvanor.avc.extra.AUTOPLAY", false);
				if (autoplay) {
					// call autoplay intent
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvanor.avc.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ex) {
							// ignore cancel
						}
					}
				}
        // Pending URIs end their foreground share here. Every URI gets the downloaded broadcast.
        if (isPending(fromUri)) {
					releaseDownload(fromUri);
				}
        // Sent even when the URI was not pending here, so listeners still learn that the file
        // exists.
        broadcastDownloaded(fromUri, toPath);
      }
			//***** message is cancelled
			if ("com.renvanor.avc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        fromUri = intent.getStringExtra("com.renvanor.avc.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (isPending(fromUri)) {
					releaseDownload(fromUri);
				}
			}
			//***** message is error
			if ("com.renvanor.avc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        fromUri = intent.getStringExtra("com.renvanor.avc.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (isPending(fromUri)) {
					releaseDownload(fromUri);
				}
			}
		}
	}

  // receiver from loader
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

      String filename;
			
      //***** message is cache loaded
      if ("com.renvanor.avc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        filename = intent.getStringExtra("com.renvanor.avc.extra.FILENAME");
        if (filename == null || filename.length() <= 0) return;
        // Merge case, traced: the map registered under the loaded name takes in the current map's
        // entries and then becomes the current map under currentFileName. The loaded file is then
        // deleted, marked not found, and dropped from the registry.
        if (intent.getBooleanExtra("com.renvanor.avc.extra.MERGE_AND_DELETE", false)) {
          boolean merged = false;
          if (filename != null && filename.length() > 0
              && !filename.equals(currentFileName)) {
            // merge cache and delete file
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache != null) {
              if (cache != null) {
                cache.cacheListener = fileDeleteListener;
                cache.statusListener = cacheStatusListener;
                if (cache != currentCache && currentCache != null) {
                  cache.mergeCache(currentCache);
                }
                currentCache = cache;
                // Re-registering under the current name means the next save writes the merged map
                // to the current file.
                AudioCacheService.registerCache(currentFileName, currentCache);
              }

              // delete the merged file and mark it as not found,
              // so that it is not loaded again
              File fileObject = AudioCacheService.this.getFileStreamPath(filename);
              final String path = fileObject.getAbsolutePath();
              if (fileObject.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  public void onDeleteResult(boolean deleted) {
                  }
                });
                task.execute(path);
              }
              // Marked whether or not deletion succeeds, so loadInBackground will not pick this
              // name up again.
              AudioCacheService.markNotFound(AudioCacheService.this, filename);
              if (filename != null && filename.length() > 0 &&
                  AudioCacheService.caches != null) {
                AudioCacheService.caches.remove(filename);
              }

              merged = true;
            }
          }
          // Without a registered map for the name, nothing was merged and nothing is broadcast.
          if (!merged) return;
          // mark time of change
          lastChangeTime = System.currentTimeMillis();
          // Carries the merged file's name, not the current one.
          broadcastLoaded(filename);
          return;
        } else if (filename.equals(currentFileName)) {
          // Plain load for the current file: the registered map is adopted, and the entries
          // collected in the meantime are merged in.
          setCurrentFile(filename, true);
          if (filename.equals(pendingFileName)) {
            pendingFileName = "";
          }
          // mark time of change
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(filename);
          // Cleared only after the current file has loaded. A LOADED result for any other name is
          // ignored and leaves loadingFileName as it was.
          loadingFileName = "";
        }
      }

			//***** message is load cancelled
			if ("com.renvanor.avc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        filename = intent.getStringExtra("com.renvanor.avc.extra.FILENAME");
        if (filename == null ||
            !filename.equals(loadingFileName)) return;
				broadcastCancelled(filename);
        loadingFileName = "";
			}

			//***** message is load file not found
			if ("com.renvanor.avc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        filename = intent.getStringExtra("com.renvanor.avc.extra.FILENAME");
        // For a merge load, a missing file is just marked so it is not tried again. A null name is
        // ignored by markNotFound.
        if (intent.getBooleanExtra("com.renvanor.avc.extra.MERGE_AND_DELETE", false)) {
          // ignore, and do not load again
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename == null ||
              !filename.equals(loadingFileName)) return;
          // Sends the generic error with an empty FILE extra, then frees startLoader for the same
          // name.
          broadcastError();
          loadingFileName = "";
        }
			}
			
			//***** message is load error
			if ("com.renvanor.avc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        filename = intent.getStringExtra("com.renvanor.avc.extra.FILENAME");
        if (intent.getBooleanExtra("com.renvanor.avc.extra.MERGE_AND_DELETE", false)) {
          // ignored when merging
        } else {
          if (filename == null ||
              !filename.equals(loadingFileName)) return;
          broadcastError();
          loadingFileName = "";
        }
			}
    }
  }

  // receiver from saver
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

      String filename;
			
      //***** message is cache saved
      if ("com.renvanor.avc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        filename = intent.getStringExtra("com.renvanor.avc.extra.FILENAME");
        if (filename == null ||
            !filename.equals(savingFileName)) return;
        
        // mark time last saved
        lastSaveTime = System.currentTimeMillis();
        broadcastSaved(filename);
        savingFileName = "";

        if (pendingFileName != null && pendingFileName.length() > 0) {
          // load pending file
          startLoader(pendingFileName);
          pendingFileName = "";
        }
			}

			//***** message is save cancelled
			if ("com.renvanor.avc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        filename = intent.getStringExtra("com.renvanor.avc.extra.FILENAME");
        if (filename == null ||
            !filename.equals(savingFileName)) return;
				// lastSaveTime is left alone, so hasChanges stays true and a later saveIfChanged
				// tries again.
				broadcastCancelled(filename);
        savingFileName = "";

        if (pendingFileName != null && pendingFileName.length() > 0) {
          // load pending file
          startLoader(pendingFileName);
          pendingFileName = "";
        }
			}

			//***** message is save error
			if ("com.renvanor.avc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        filename = intent.getStringExtra("com.renvanor.avc.extra.FILENAME");
        if (filename == null ||
            !filename.equals(savingFileName)) return;
        // Like a cancel, a failed save leaves the changes marked as unsaved.
        broadcastError();
        savingFileName = "";

        if (pendingFileName != null && pendingFileName.length() > 0) {
          // load pending file
          startLoader(pendingFileName);
          pendingFileName = "";
        }
			}
    }
  }

	// lifecyle events
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.renvanor.avc.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.renvanor.avc.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.renvanor.avc.extra.FILENAME");
			// With no name given, the current file is saved.
			if (filename == null || filename.length() == 0) {
				filename = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.renvanor.avc.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
			// completed save.
			if (!onlyIfChanged || hasChanges()) {
				saveFile(filename);
			}
		} else if (action.equals("com.renvanor.avc.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.renvanor.avc.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = currentFileName;
			}
			// Goes through startLoader, so a load already running for the same name is not started
			// again.
			startLoader(filename);
		} else if (action.equals("com.renvanor.avc.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.renvanor.avc.AudioCache.action.DOWNLOAD")) {
			boolean overwrite = intent.getBooleanExtra("com.renvanor.avc.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.renvanor.avc.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvanor.avc.extra.AUTOPLAY_INTENT");
			// The boolean result is dropped here; callers that start the service learn the outcome
			// only from broadcasts.
			downloadFile(intent.getStringExtra("com.renvanor.avc.extra.FROM_URI"),
					 overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.renvanor.avc.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.renvanor.avc.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again after all of them have unbound.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is made for each bind; each one wraps the same service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = (LocalBroadcastManager.getInstance(this));
		// Must come before any downloadFile or deleteCachedFile call, since both ask
		// NetworkStateHelper whether the network is available.
		NetworkStateHelper.init(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later. The channel is low importance,
		// silent and hidden on the lock screen, and it uses the "audio_cache" id that
		// getNotificationBuilder relies on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel
				("audio_cache", channelName, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The map from field initialization is kept, and is replaced only when it is missing or is
		// the shared EMPTY map.
		if (currentCache == null
				|| currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(AudioCacheService
																			 .defaultCacheSize(),
																			 fileDeleteListener);
		}
		// Attached here rather than at field initialization, because the listener's broadcasts
		// need broadcastManager, which is set above.
		currentCache.statusListener = cacheStatusListener;
		
		// Each receiver is created and registered only once, guarded by its null field; onDestroy
		// unregisters them and sets the fields back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvanor.avc.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.renvanor.avc.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.renvanor.avc.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.renvanor.avc.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.renvanor.avc.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter
        ("com.renvanor.avc.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.renvanor.avc.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.renvanor.avc.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Starts with no save or load tracked, so the first startSaver or startLoader call for any
        // name goes ahead.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter
        ("com.renvanor.avc.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.renvanor.avc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.renvanor.avc.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.renvanor.avc.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
    }
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter
				("com.renvanor.avc.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.renvanor.avc.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.renvanor.avc.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered before currentCache is cleared, so no broadcast can reach a
	 * receiver that dereferences a null map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Because savingFileName is now "", the saveIfChanged below is not blocked by the same-name
      // guard, even if a save of this file was running.
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
    // Its SAVED result can no longer reach this instance, but the saver finds the map through the
    // static registry.
    saveIfChanged();

		if (currentCache != null) {
			// The map can outlive the service in the static registry, so its listeners are
			// detached to keep it from calling into a destroyed service.
			currentCache.statusListener = null; // no longer possible to get notifications
			currentCache.cacheListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	/**
	 * Adds nothing to Service's default handling; the maps are not trimmed under memory pressure.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Also defers to Service; pending changes are saved only through saveIfChanged, which runs
	 * when the last download is released and in onDestroy.
	 */
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}	
}
