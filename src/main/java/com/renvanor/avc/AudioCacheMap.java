/*
 * Keeps per-URL download records (file name, pinned flag, state, size) in an access-ordered
 * LinkedHashMap, so each get or put moves an item to the end and trim evicts from the front. Every
 * setter goes through item, which creates a missing record and trims at once; eviction deletes the
 * record's file and tells cacheListener. State changes are also passed to statusListener, and
 * toJson and fromJson write and read the order-preserving JSON form that the loader and saver
 * services store.
 */
package com.renvanor.avc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's items by URL, least recently used first. Beyond its capacity the oldest
 * item is dropped and its file deleted. The files live in the audio_cache folder of the app's
 * temporary folder.
 */
public class AudioCacheMap {
    public interface CacheListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, each record that item creates is evicted again by trim straight away.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public CacheListener cacheListener;
    private final int capacity;
    /**
     * The third argument, true, gives access order: a get, or a put of an existing key, makes that
     * entry the most recent.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheListener cacheListener) {
        this.capacity = capacity;
        this.cacheListener = cacheListener;
    }

    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A new file path for a URL: a hash of the URL, with the extension of its last segment.
     */
    public String createPath(String key) {
        String name = getDisplayName(key);
        int dot = name.lastIndexOf('.');
        // For a key ending in /song.mp3?x=1 the display name is song.mp3 and the extension .mp3;
        // characters other than letters, digits and dots are stripped from the extension, and a
        // name with no dot gets none.
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + extension;
    }

    /**
     * The last segment of a URL, without its query.
     */
    public String getDisplayName(String key) {
        String path = key.replaceAll("[?#].*", "");
        // A key with no slash is returned whole, because lastIndexOf gives -1 and the substring
        // starts at 0.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
        // Removes entries from the least recently used end until the size fits the capacity.
        while (items.size() > capacity && entries.hasNext()) {
            Map.Entry<String, CacheItem> eldest = entries.next();
            entries.remove();
            if (eldest.getValue().fileName.length() > 0) {
                File file = new File(getDirectory(), eldest.getValue().fileName);
                // A file that is already gone counts as deleted.
                boolean deleted = !file.exists() || file.delete();
                if (cacheListener != null) {
                    cacheListener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    public synchronized boolean hasItem(String key) {
        // containsKey is not an access, so unlike getItem this leaves the order unchanged.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * True when the URL's downloaded file is kept in the cache.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
    }

    public synchronized void setLocalPath(String key, String path) {
        // Only the last name of the path is kept; getPath rebuilds the full path under
        // getDirectory().
        item(key).fileName = new File(path).getName();
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).pinned = flag;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The listener is called after the lock has been released.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setState(key, state);
    }

    /**
     * Adds the items of another map; for a key that both hold, the other map's item is kept.
     */
    public synchronized void mergeCache(AudioCacheMap other) {
        synchronized (other) {
            // For a key both maps hold, putAll replaces the item and moves it to the recent end;
            // the trim afterwards may evict records and delete their files.
            items.putAll(other.items);
        }
        trim();
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Entries are written from least to most recently used, so fromJson rebuilds the same
        // order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                    .put("pinned", item.pinned).put("state", item.state.name()).put("size", item.size));
        }
        return new JSONObject().put("items", array).toString();
    }

    static AudioCacheMap fromJson(String text, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONObject(text).getJSONArray("items");
        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = json.getString("fileName");
            item.pinned = json.getBoolean("pinned");
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.size = json.getInt("size");
            // Records are put directly, without trim, so a loaded map can hold more than its
            // capacity until the next record is created or a merge runs.
            map.items.put(json.getString("key"), item);
        }
        return map;
    }
}
