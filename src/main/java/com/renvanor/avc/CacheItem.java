package com.renvanor.avc;

/**
 * A URL known to the download cache: its local file, whether the file is kept (pinned), its
 * state and its size in bytes.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every unknown key gets this same instance, so its fields must stay unchanged.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Name of the local file in the cache folder; empty before a download. */
    public String fileName = "";
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    /**
     * An int, so at most Integer.MAX_VALUE bytes.
     */
    public int size;

    /**
     * The shared item returned for unknown keys.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
