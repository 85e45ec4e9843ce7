/*
 * Handles each request on the IntentService worker thread, one at a time: it looks up the map
 * registered under FILENAME, saves it to the app file of that name with a fresh cancellation flag,
 * and replies with a local broadcast. ERROR covers both a missing map and a failed save.
 */
package com.dorrador.songs.lasthits;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file and
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * volatile because onDestroy reads it on the main thread while onHandleIntent replaces it on
     * the worker thread.
     */
    private volatile Cancellable cancelSignal;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, a service must show a notification at once (Android 8+). */
    static void goForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground on creation under its own id, apart from AudioCacheUpdater's.
        goForeground(this, 0x5a7e);
    }

    @Override
    public void onDestroy() {
        // Stopping the service cancels a save still running.
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            cancelSignal = new CancellationFlag();
            try {
                map.save(this, filename, cancelSignal);
                // A cancel arriving after save has returned still reports CANCELLED even though
                // the file was written.
                result = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // putExtras copies every request extra, FILENAME included, so a receiver can match the
        // reply to its request.
        Intent reply = new Intent("com.dorrador.songs.lasthits.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
