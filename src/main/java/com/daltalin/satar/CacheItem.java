package com.daltalin.satar;

/**
 * One entry of an AudioCacheMap: where the offline copy of a track lives, whether it is complete,
 * and the state the screen shows for it.
 */
public class CacheItem {

    /**
     * Download states (NONE to ERROR) and player states (PLAYING to STOPPED) of an item.
     */
    public enum CacheItemState {
        /**
         * Download states come before player states in this order, as the type comment says;
         * status holds one from either group.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Full path of the downloaded file, "" when none was chosen yet. */
    public String filePath = "";

    /** True once the file has been downloaded completely. */
    public boolean downloaded;

    public CacheItemState status = CacheItemState.NONE;

    /** Download progress in percent. */
    public int progress;

    /** Playback position in ms, kept with the cache file. */
    public int playbackPosition;

    /**
     * Returns a new item with no file and status NONE.
     */
    public static CacheItem empty() {
        // Each call gives a fresh object, so callers may change it freely.
        return new CacheItem();
    }
}
