package com.dorrador.songs.lasthits;

/** The download cache, as its clients see it. */
public interface AudioCacheApi {
    /**
     * Called after an entry's status or downloaded flag changed, with its current status.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
