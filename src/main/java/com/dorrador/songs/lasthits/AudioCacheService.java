/*
 * Keeps one active AudioCacheMap (cacheMap) for the source file named by currentFile, plus a
 * static registry of maps by filename so that helper services handed only a filename can reach a
 * map. Loads, saves and downloads run in AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater, started by intent. Their results come back as local broadcasts to four inner
 * receivers, registered in onCreate and unregistered in onDestroy. The strings loadingFile,
 * savingFile and queuedFile track loads and saves in flight, with empty meaning none.
 * activeDownloads and pendingDownloads keep the service in the foreground until the last started
 * download ends, and then trigger a save if lastChangedTime is newer than lastSavedTime.
 */
package com.dorrador.songs.lasthits;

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
 * Implements AudioCacheApi through the public final methods at the end of the class, each of which
 * acts on the active cacheMap and falls back to a neutral value once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // cache registry for source filenames
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null or empty filename is ignored. The registry is created on the first call. Passing a
     * null map removes the entry rather than storing null, which ConcurrentHashMap would reject
     * with a NullPointerException.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheRegistry.put(filename, cacheMap);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, for a registry that was never created, and for a name that
     * was never registered or was removed.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        return cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    /**
     * Joined with the source filename to form one boolean key per file in the "AudioCacheService"
     * preferences file.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Returns false when the key was never written, because false is the default passed to
     * getBoolean.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        return prefs != null ? prefs.getBoolean(NOTFOUND_PREFIX + filename, false) : false;
    }

    /**
     * The flag is written with apply(), so the call returns before the preferences reach disk.
     * Nothing in this class removes the flag again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Handles the four outcomes of AudioCacheLoader. With MERGE_AND_DELETE set, the loaded file is
     * folded into the active map and then retired. Without it, a finished load becomes the active
     * map only if its name is still currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.dorrador.songs.lasthits.extra.MERGE_AND_DELETE", false);

                // A merge request for currentFile itself is dropped, because the later steps would
                // delete the file that holds the active map and mark it not found.
                if (mergeAndDelete) {
                    if (filename.equals(currentFile)) {
                        return;
                    }

                    // The loader is expected to have registered the map under the loaded filename;
                    // if it is absent, nothing is merged or deleted.
                    AudioCacheMap map = getCacheMap(filename);
                    if (map == null) {
                        return;
                    }

                    // Re-attaches this service's callbacks so that status changes and deletions on
                    // the adopted map are rebroadcast and counted as unsaved changes.
                    map.deleteCallback = mapListener;
                    map.statusListener = cacheListener;

                    // merge contents from active cache map, and make this map "the one".
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }

                    cacheMap = map;
                    registerCacheMap(currentFile, cacheMap);

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The delete runs in a FileDeleteTask whose callback ignores the
                    // result, so a failed delete is not reported.
                    File cacheFile = getFileStreamPath(filename);
                    String path = cacheFile.getAbsolutePath();

                    if (cacheFile.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                            }
                        });
                        task.execute(path);
                    }

                    // Marking the source as not found and dropping its registry entry together
                    // retire that name once its content lives under currentFile.
                    markNotFound(AudioCacheService.this, filename);

                    if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                        cacheRegistry.remove(filename);
                    }

                    // Bumping lastChangedTime makes hasUnsavedChanges true, so the next
                    // saveIfChanged writes the merged map.
                    lastChangedTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    return;
                }

                // A plain load is adopted only while its name is still current. selectCache with
                // handlePending true takes the registered map for the name. If that map differs
                // from cacheMap, for example the empty placeholder that selectCache made before
                // starting the load, the placeholder's entries are merged into it first.
                if (filename.equals(currentFile)) {
                    selectCache(filename, true);
                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }
                    lastChangedTime = System.currentTimeMillis();

                    broadcastLoaded(filename);
                    loadingFile = "";
                } else if (filename.equals(loadingFile)) {
                    loadingFile = "";
                }
            } else if ("com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FILENAME");
                // Cancellations of anything other than the load in flight are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.dorrador.songs.lasthits.extra.MERGE_AND_DELETE", false);

                // In merge mode a missing source is only recorded, with no error broadcast,
                // because no load of the current file is waiting on it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.dorrador.songs.lasthits.extra.MERGE_AND_DELETE", false);

                // Errors while loading a merge source are dropped silently; loadingFile is left as
                // it is.
                if (mergeAndDelete) {
                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for savingFile. Every outcome clears savingFile and then
     * starts any load queued behind the save. Only SAVED advances lastSavedTime, so after a cancel
     * or error hasUnsavedChanges stays true and a later saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorrador.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSavedTime = System.currentTimeMillis();

                    Intent bIntent = new Intent();
                    bIntent.setAction("com.dorrador.songs.lasthits.AudioCache.broadcast.SAVED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.dorrador.songs.lasthits.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(bIntent);

                    // savingFile is cleared before loadCache runs, so the queued load starts with
                    // no save recorded as in flight.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.dorrador.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.dorrador.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. isCurrent is true when the download was tagged with the
     * current cache filename. Events tagged with another file are still applied to the active map
     * when it already records the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(
                    "com.dorrador.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null && fileName.equals(currentFile));

            if ("com.dorrador.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent ||
                        cacheMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.dorrador.songs.lasthits.extra.TO_PATH");

                    // The URI goes into pendingDownloads, a set, so a repeated DOWNLOADING event
                    // adds no duplicate; the event is then rebroadcast to activities under the
                    // AudioCache action.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    addPendingDownload(fromUri);

                    // Notify listening activities
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.dorrador.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.dorrador.songs.lasthits.extra.FROM_URI", fromUri);
                    bIntent.putExtra("com.dorrador.songs.lasthits.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(bIntent);
                }
            }
            // This begins a new if rather than an else-if, but each intent carries one action, so
            // at most one branch of the chain runs.
            if ("com.dorrador.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.dorrador.songs.lasthits.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.dorrador.songs.lasthits.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is fired once the file exists. A
                        // CanceledException means its target has withdrawn it; it is ignored so
                        // the bookkeeping below still runs.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.dorrador.songs.lasthits.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // isPending must be read before the removal below, because afterwards
                        // isPendingDownload would return false and the active-download count would
                        // never be decremented.
                        boolean isPending = (isCurrent || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        // Example: two started downloads give activeDownloads 2. The first
                        // completion leaves 1 and the service stays in the foreground. The second
                        // leaves 0, which saves any unsaved changes and calls
                        // stopForeground(true), removing the notification. The clamp at 0 keeps
                        // stray events from driving the count negative.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run after the branch above: a download tagged with another file
                    // whose URI the active map also lists as downloaded updates both.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.dorrador.songs.lasthits.extra.TO_PATH");
                        // the download belongs to another cache file; let AudioCacheUpdater record it there
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Context appContext = getApplicationContext();
                            Intent otherService = new Intent(
                                    "com.dorrador.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    appContext, AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including any autoplay flag and
                                // PendingIntent, are copied before the cache filename, key and
                                // path are set explicitly on top.
                                otherService.putExtras(intent.getExtras());
                            }
                            otherService.putExtra("com.dorrador.songs.lasthits.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            otherService.putExtra("com.dorrador.songs.lasthits.extra.KEY", fromUri);
                            otherService.putExtra("com.dorrador.songs.lasthits.extra.PATH",
                                    toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    otherService);
                        }
                    }
                }
            } else if ("com.dorrador.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent ||
                        cacheMap.isDownloaded(fromUri))) {
                    long progress = intent.getLongExtra("com.dorrador.songs.lasthits.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dorrador.songs.lasthits.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.dorrador.songs.lasthits.extra.TO_PATH");
                    String displayName = "";
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');

                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            displayName = toPath.substring(pos + 1);
                        } else {
                            displayName = toPath;
                        }
                    }
                    // The builder is shared with download(), so title, icon and ongoing flag carry
                    // over. Notifying with the same id as startForeground replaces that
                    // notification, and setOnlyAlertOnce keeps the updates silent.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification n = builder
                            .setContentText(displayName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ("com.dorrador.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent ||
                        cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dorrador.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent ||
                        cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // A message from the downloader goes out on the AudioCache ERROR action with
                    // that text. Without one, broadcastError sends the same action with no message
                    // extra.
                    String errorMessage = intent.getStringExtra("com.dorrador.songs.lasthits.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent bIntent = new Intent();
                        bIntent.setAction("com.dorrador.songs.lasthits.AudioCache.broadcast.ERROR");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra("com.dorrador.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(bIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded to another cache file. SAVED
     * always rebroadcasts DOWNLOADED but decrements activeDownloads only for a URI this service
     * still counts as pending. CANCELLED and ERROR act only on pending keys and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorrador.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorrador.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dorrador.songs.lasthits.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dorrador.songs.lasthits.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.dorrador.songs.lasthits.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A key that was already removed, for example by the FileDownloader DOWNLOADED
                    // branch, is not counted down a second time here.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dorrador.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorrador.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.dorrador.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorrador.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // source filename, or empty when not used
    String currentFile = "";

    /**
     * Built lazily and reused. The "audio_cache" channel id must match the channel created in
     * onCreate, or on Android O and later the foreground notification is tied to a channel that
     * does not exist.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);
            notificationBuilder.setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on demand. Every removal path resets it to null once it is empty, so null
     * and empty both mean that nothing is pending.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Same action as broadcastFailure but with no ERROR_MESSAGE extra, so receivers can tell a
     * generic failure from one with a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorrador.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrador.songs.lasthits.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorrador.songs.lasthits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrador.songs.lasthits.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorrador.songs.lasthits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrador.songs.lasthits.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorrador.songs.lasthits.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorrador.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrador.songs.lasthits.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorrador.songs.lasthits.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorrador.songs.lasthits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrador.songs.lasthits.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * mapListener passes the URI as fileName, so the FILE extra may hold a URI rather than a cache
     * filename.
     */
    final void broadcastFailure(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dorrador.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrador.songs.lasthits.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorrador.songs.lasthits.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe on both the set and the key, so it can be called before any download has been
     * added.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Both timestamps start at 0, so this is false until a change. Example: a change at 1000 and a
     * save confirmed at 1200 give false; a further change at 1300 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Always saves the active map under currentFile; startSave ignores the call while currentFile
     * is empty or cacheMap is null.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * The saver intent carries only the filename, so the map is registered under that name first.
     * A second save of a name already in savingFile is skipped. startForegroundService obliges the
     * started service to call startForeground promptly on Android O and later.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }

        if (filename.equals(savingFile))
            return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        saverIntent.putExtra("com.dorrador.songs.lasthits.extra.FILENAME", filename);

        savingFile = filename;

        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * A second request for the name already loading is skipped. loadingFile is set before the
     * loader starts, so the loader's reply can be matched against it.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (filename.equals(loadingFile))
            return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.dorrador.songs.lasthits.extra.FILENAME", filename);

        loadingFile = filename;
        startService(loaderIntent);

        if (filename.equals(queuedFile))
            queuedFile = "";
    }

    /**
     * Writes the active map under whatever name is given, which may differ from currentFile.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * For an unregistered name, an empty placeholder map becomes active and a load is started. For
     * a registered one, that map is adopted; with handlePending true the outgoing map's entries
     * are merged into it first. currentFile is set last, and the loader's LOADED reply arrives
     * only later, so by then the name already matches currentFile.
     */
    final void selectCache(String filename, boolean handlePending) {
        AudioCacheMap selectMap = getCacheMap(filename);
        if (selectMap == null) {
            AudioCacheMap map = new AudioCacheMap(mapListener);
            cacheMap = map;
            cacheMap.statusListener = cacheListener;
            registerCacheMap(filename, cacheMap);

            // not in memory, lets load it from file system
            loadCache(filename);
        } else {
            selectMap.deleteCallback = mapListener;
            selectMap.statusListener = cacheListener;
            if (handlePending) {
                if (cacheMap != null && selectMap != cacheMap) {
                    selectMap.mergeFrom(cacheMap);
                }
            }

            cacheMap = selectMap;
        }
        currentFile = filename;
    }

    /**
     * Detaches the map of filename from this service. It stays registered: a save started for it
     * finds it there by name.
     */
    final void closeCache(String filename) {
        AudioCacheMap map = getCacheMap(filename);
        if (map != null) {
            map.statusListener = null;
            map.deleteCallback = null;
        }
    }

    /**
     * Name of the save in flight, or empty when none. It is reset to empty in onCreate and
     * onDestroy.
     */
    private String savingFile;

    /**
     * Name of the load in flight, or empty when none; the loader receiver matches each reply
     * against it.
     */
    private String loadingFile;

    /**
     * Name waiting for the current save to end. The saver receiver loads it and clears it.
     */
    private String queuedFile = "";

    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Number of downloads started by download() that have not yet completed, been cancelled or
     * failed. Kept at 0 or above.
     */
    private int activeDownloads;

    /**
     * URIs whose download was started or reported as downloading; null when empty.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    // listener for the results of AudioCacheMap deletions
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String fromUri, String localPath, boolean result) {
            // On failure the URI is passed as the file name of the failure broadcast, and the
            // local path goes into the message text.
            if (result) {
                broadcastDeleted(fromUri, localPath);
            } else {
                // Failure broadcast
                broadcastFailure(fromUri, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener above is already set when it is
     * passed here. cacheListener is declared below, so the status listener is attached in onCreate
     * instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Receives every status change after it has been broadcast, when non-null.
     */
    private AudioCacheApi.StatusListener listener;

    private StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            // Every status change marks the cache dirty, and that is what lets saveIfChanged and
            // ONLY_IF_CHANGED saves go ahead.
            lastChangedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dorrador.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dorrador.songs.lasthits.extra.STATUS", status.name());
            intent.putExtra("com.dorrador.songs.lasthits.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            StatusListener userListener = AudioCacheService.this.listener;
            if (userListener != null) {
                userListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Wall-clock milliseconds from System.currentTimeMillis(); compared only with each other in
     * hasUnsavedChanges.
     */
    private long lastChangedTime;
    private long lastSavedTime;

    @Override
    public IBinder onBind(Intent intent) {
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(AudioCacheService.this);
        return binder;
    }

    /**
     * Assigned in onCreate. Every broadcast method depends on it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setContext(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create Notification Channels for Oreo and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created with low importance, hidden on the lock screen, and with no
            // badge, lights or vibration, so download progress stays quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so status changes never
        // land on the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            AudioCacheMap map = new AudioCacheMap(mapListener);
            cacheMap = map;
        }

        cacheMap.statusListener = cacheListener;

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance registers nothing twice.
        if (downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.dorrador.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.dorrador.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.dorrador.songs.lasthits.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.dorrador.songs.lasthits.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.dorrador.songs.lasthits.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrador.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorrador.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorrador.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.dorrador.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");

            receiverFilter.addAction("com.dorrador.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.dorrador.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, receiverFilter);
        }
    }

    /**
     * Receivers are unregistered first, so replies from helpers started afterwards no longer reach
     * this instance. savingFile is reset to empty before saveIfChanged, so startSave cannot skip
     * the final save as a duplicate of one already in flight.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // After this every public accessor returns its fallback value, because each one checks
        // cacheMap for null.
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service after
     * killing it. START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFile when no filename is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dorrador.songs.lasthits.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.dorrador.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FILENAME");
            boolean currentIfNone = (filename == null || filename.length() == 0);
            if (currentIfNone && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Example: SAVE_CACHE with no filename, currentFile "a.json" and ONLY_IF_CHANGED true
            // saves "a.json" only when lastChangedTime is newer than lastSavedTime.
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.dorrador.songs.lasthits.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.dorrador.songs.lasthits.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FILENAME");
            boolean currentIfNone = (filename == null || filename.length() == 0);
            if (currentIfNone && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.dorrador.songs.lasthits.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.dorrador.songs.lasthits.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorrador.songs.lasthits.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra("com.dorrador.songs.lasthits.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.dorrador.songs.lasthits.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);

            return START_NOT_STICKY;
        }
        if (action.equals("com.dorrador.songs.lasthits.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FROM_URI");
            deleteCachedFile(fromUri);

            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // So we can call onRebind next...
        return true;
    }

    /**
     * Like the other setters below, a no-op once onDestroy has cleared cacheMap.
     */
    public final void setStatus(final String fromUri,
                                final CacheItem.CacheStatus newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, newStatus);
        }
    }

    public final void setDownloaded(final String fromUri, final boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    public final void setProgress(String fromUri, int newProgress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, newProgress);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, or already cached with its file present.
     * Returns false with no map, an empty URI or no connection. Otherwise it counts the download,
     * enters the foreground, marks the item QUEUED, assigns a local path and starts
     * FileDownloader.
     */
    public final boolean download(final String fromUri,
                                  final boolean overwrite, final boolean autoplay,
                                  final PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A cached entry whose file has disappeared falls through to a fresh download into a newly
        // made path.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            // check that the file exists
            String path = cacheMap.getLocalPath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                Intent intent = new Intent();
                intent.setAction("com.dorrador.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dorrador.songs.lasthits.extra.FROM_URI", fromUri);
                intent.putExtra("com.dorrador.songs.lasthits.extra.TO_PATH", path);

                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (!ConnectivityUtils.isConnected()) {
            return false;
        }

        // Counted and shown only for a download that is started, which a completion, cancel or error
        // then ends.
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification n = builder.setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);

        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

        // The result of mkdirs is not checked; it also returns false when the directory already
        // exists.
        File rootDir = new File(cacheMap.getCacheDirectory());

        rootDir.mkdirs();

        // The generated path is stored in the map and read back for TO_PATH, so the downloader and
        // the map agree on the destination.
        String toPath = cacheMap.makeLocalPath(fromUri);

        cacheMap.setLocalPath(fromUri, toPath);

        // add a download task to the service
        Intent serviceIntent = new Intent(this, FileDownloader.class);

        serviceIntent.putExtra("com.dorrador.songs.lasthits.extra.FROM_URI", fromUri);
        serviceIntent.putExtra("com.dorrador.songs.lasthits.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
        serviceIntent.putExtra("com.dorrador.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.dorrador.songs.lasthits.extra.AUTOPLAY", autoplay);
        // The current cache filename is what FileDownloaderReceiver compares with currentFile to
        // set isCurrent, and what it forwards to AudioCacheUpdater when the file is no longer
        // current.
        serviceIntent.putExtra("com.dorrador.songs.lasthits.extra.AUDIO_CACHE_FILENAME",
                currentFile);

        long scheduleTime = System.currentTimeMillis();
        serviceIntent.putExtra("com.dorrador.songs.lasthits.extra.TIMESTAMP", scheduleTime);

        if (autoplayIntent != null) {
            serviceIntent.putExtra("com.dorrador.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        serviceIntent.putExtra("com.dorrador.songs.lasthits.extra.OVERWRITE", false);

        // Responses declared as text/html are listed as unacceptable to the downloader, so an HTML
        // error page is not treated as audio.
        ArrayList<String> unacceptable = new ArrayList<>(); // mime type filter
        unacceptable.add("text/html");
        serviceIntent.putStringArrayListExtra(
                "com.dorrador.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        this.startService(serviceIntent);
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Returns false with no map, an empty URI or no connection, and also for an uncached URI. A
     * cached URI returns true even when its path is empty and nothing is done. An existing file is
     * deleted asynchronously; a missing file is marked not downloaded at once, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!ConnectivityUtils.isConnected()) {
                return false;
            }
            if (cacheMap.isCached(fromUri)) {
                final String localPath = cacheMap.getLocalPath(fromUri);
                if (localPath != null && localPath.length() > 0) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // Only a confirmed delete resets the entry to not downloaded and
                                // READY, so a failed delete leaves the map pointing at the file
                                // that still exists.
                                if (result) {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, localPath);
                                } else {
                                    broadcastFailure(fromUri, getString(R.string.unable_to_delete_file,
                                            localPath));
                                }
                            }
                        });
                        task.execute(localPath);
                    } else {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null once the map has been cleared.
     */
    public final CacheItem getCacheItem(final String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isDownloaded(final String fromUri) {
        return cacheMap != null ? cacheMap.isDownloaded(fromUri) : false;
    }

    public final boolean isCached(final String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    public final String getLocalPath(final String fromUri) {
        return cacheMap != null ? cacheMap.getLocalPath(fromUri) : "";
    }
}
