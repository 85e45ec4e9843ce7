/*
 * Keeps cache entries by URI in insertion order, each with a status, a downloaded flag, a local
 * file name and a progress value, and touches them only under the map's own lock. Setters create
 * an entry on first use, while getters leave the map unchanged. Status and downloaded changes
 * reach statusListener after the lock is released. load and save move the entries to and from an
 * app-private binary file, and both set the static context that every path method reads, so one of
 * them or setContext must run before a path is asked for.
 */
package com.dorrador.songs.lasthits;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by track URI. Changes of an entry's status or downloaded
 * flag are reported to statusListener. The files live in the app's external files directory; the
 * map reaches it through the application context given by the cache services (setContext, load, save).
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String localPath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Static, so whichever map last set it serves every map.
     */
    private static Context appContext;

    public DeleteCallback deleteCallback;
    public AudioCacheApi.StatusListener statusListener;

    /**
     * Insertion order is the order save writes and load reads back.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public String getCacheDirectory() {
        // Falls back to internal files storage when external storage gives no directory; both use
        // an audio_cache subfolder.
        File dir = appContext.getExternalFilesDir("audio_cache");
        return (dir != null ? dir : new File(appContext.getFilesDir(), "audio_cache")).getAbsolutePath();
    }

    /** A path in the cache directory for the URI: its hash, then its last path segment. */
    public String makeLocalPath(String fromUri) {
        String segment = Uri.parse(fromUri).getLastPathSegment();
        String name = Integer.toHexString(fromUri.hashCode()) + "_"
                + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized void setLocalPath(String fromUri, String path) {
        // Only the file name is stored; getLocalPath joins it to the cache directory when it is
        // read.
        item(fromUri).localFileName = new File(path).getName();
    }

    /** The path of the key's file, or of the file of that name in the cache directory. */
    public String getLocalPath(String key) {
        String name;
        synchronized (this) {
            CacheItem item = key != null ? items.get(key) : null;
            // A key with no entry is used as a file name itself, so getLocalPath("a.mp3") gives
            // <cache dir>/a.mp3; a null key, or a null or empty stored name, gives "".
            name = item != null ? item.localFileName : key;
        }
        return name == null || name.length() == 0 ? "" : new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized boolean isCached(String fromUri) {
        // Any setter call creates an entry, so a URI counts as cached whatever its status or
        // downloaded flag.
        return fromUri != null && items.containsKey(fromUri);
    }

    public synchronized boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /** The live entry, or a fresh empty one when the URI has none. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = item(fromUri);
            // An unchanged value returns without notifying; otherwise the listener gets the
            // entry's current status, called after the lock is released rather than while holding
            // it.
            if (item.downloaded == downloaded) {
                return;
            }
            item.downloaded = downloaded;
            status = item.status;
        }
        notifyStatus(fromUri, status);
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(fromUri);
            // Same rule as setDownloaded: an unchanged status sends nothing.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        notifyStatus(fromUri, status);
    }

    public synchronized void setProgress(String fromUri, int progress) {
        // Progress changes are never reported to the listener.
        item(fromUri).progress = progress;
    }

    /** Copies the other map's entries into this one; they replace entries of the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copies are built under other's lock and added under this lock, so the two locks are
        // never held together and later edits to other's entries do not reach this map.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem from = e.getValue(), item = new CacheItem();
                item.downloaded = from.downloaded;
                item.status = from.status;
                item.localFileName = from.localFileName;
                item.progress = from.progress;
                copy.put(e.getKey(), item);
            }
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /** Adds the entries of the app file; FileNotFoundException when it is missing. */
    public void load(Context context, String filename, Cancellable cancel) throws IOException {
        setContext(context);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Reads up to the stored count, stopping early on cancel; entries read so far stay,
            // replacing any with the same key. A truncated file ends in an EOFException from
            // DataInputStream.
            for (int n = in.readInt(); n > 0 && !cancel.isCancelled(); n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // An unknown status name makes valueOf throw IllegalArgumentException, rethrown
                // below as an IOException naming the file.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.localFileName = in.readUTF();
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        } finally {
            in.close();
        }
    }

    /** Writes the entries to the app file; a cancelled save leaves the file as it was. */
    public void save(Context context, String filename, Cancellable cancel) throws IOException {
        setContext(context);
        Map<String, CacheItem> snapshot;
        synchronized (this) {
            // Writing works from a copy so the lock is not held during file I/O; changes made
            // after this point wait for the next save.
            snapshot = new LinkedHashMap<>(items);
        }
        File file = context.getFileStreamPath(filename);
        // The old file stays untouched until a complete temp file is renamed over it.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            // The count goes out before the loop, so a cancelled run leaves a short temp file,
            // which is deleted below.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
                if (cancel.isCancelled()) {
                    break;
                }
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.localFileName);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        // A cancel at any time before this check discards the temp file; a failed rename raises
        // IOException and leaves the temp file in place.
        if (cancel.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.CacheStatus status) {
        // Read once into a local, so a concurrent clear of statusListener cannot land between the
        // check and the call.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }
}
