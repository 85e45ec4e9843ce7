/*
 * Applies one download result per request on the IntentService worker and saves it to the cache
 * file. The registered map is preferred so the change reaches the cache in use; otherwise a map
 * loaded from the file holds the change just long enough to be saved. Foreground start and cancel
 * on destroy follow AudioCacheSaver.
 */
package com.dorrador.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY at PATH as downloaded in the map of the cache file
 * AUDIO_CACHE_FILENAME (the registered map, else the one in its file) and saves that file.
 * Broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.dorrador.songs.lasthits.extra.";

    /**
     * volatile: cancelled from onDestroy on the main thread while the worker uses it.
     */
    private volatile Cancellable cancelSignal;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this, 0x5a7f);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        // Any other action, or a missing or empty filename, a missing key or a missing path, skips
        // all work and replies ERROR.
        if ("com.dorrador.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && path != null) {
            cancelSignal = new CancellationFlag();
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        // Other IOExceptions, such as a bad cache file, skip the update and reply
                        // ERROR.
                        map.load(this, filename, cancelSignal);
                    } catch (FileNotFoundException e) {
                        // a cache file not written yet starts empty
                    }
                }
                // File name first, then the flag and the status; the last two notify the map's
                // listener when they change, and a freshly made map has none.
                map.setLocalPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // If a cancel landed during load, the partly read map is still updated, but save
                // then sees the cancel and discards its temp file, leaving the old file and
                // replying CANCELLED.
                map.save(this, filename, cancelSignal);
                result = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.dorrador.songs.lasthits.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
