package com.dorrador.songs.lasthits;

/** The cache entry of one track URI. */
public class CacheItem {
    /** Where the entry's download or playback stands. */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    /** The file's name inside the cache directory (AudioCacheMap.getCacheDirectory). */
    public String localFileName = "";
    /** The saved play position. */
    public int progress;

    /**
     * A new entry on each call, never shared: status NONE, no file name, progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
