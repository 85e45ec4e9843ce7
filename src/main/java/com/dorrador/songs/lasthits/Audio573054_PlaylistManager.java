/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Each step writes a PlaylistManagerStatus to a
 * volatile field and to private SharedPreferences under "STATUS". The static is* helpers can
 * therefore read progress from other components. The last loaded or expanded playlist is kept in a
 * static field, and EXPAND works from it, so a LOAD or setCurrentPlaylist must come first. A
 * CANCEL intent is caught in onStartCommand on the main thread, flags the running loader and
 * expander, and stops the service.
 */
package com.dorrador.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573054_PlaylistManager extends IntentService {

    /**
     * Replaced by each load or save so that onDestroy and a CANCEL intent can mark the job in
     * progress as CANCELLED from the main thread.
     */
    private volatile Playlist.FileStore playlistLoader;
    /**
     * Created for each EXPAND; read by onDestroy and by CANCEL to stop a running expansion.
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so it holds for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by updateStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistManagerStatus status;
    /**
     * Static so it outlives the service, which IntentService stops once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    public Audio573054_PlaylistManager() {
        super("Audio573054_PlaylistManager");
        status = PlaylistManagerStatus.UNKNOWN;
    }

    /**
     * A MAX_AGE of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.action.LOAD", null, context, Audio573054_PlaylistManager.class);
        intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. Only staleness,
     * FileNotFoundException and IOException set a status here; otherwise the caller's LOADING
     * stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.FileStore();
        try
        {
            long startMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.FileStore.State.FAILED) {
                return playlist;
            }
            // Age runs from the file's stored timestamp to the start of this load. Example: with
            // maxAge one day (86400000 ms), a start of 100000000 and a timestamp of 10000000 give
            // 90000000, which exceeds maxAge, so the result is STALE. A negative age, meaning a
            // timestamp in the future, also counts as stale.
            long ageMillis = startMillis - playlistLoader.timestamp;
            if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                updateStatus(PlaylistManagerStatus.STALE);
                return playlist;
            }
            Playlist loaded = new Playlist(playlistLoader, this);
            updateStatus(PlaylistManagerStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent stores it as current
            // and broadcasts it.
            AudioService.onPlaylistLoaded(loaded);
            return loaded;
        }
        catch (FileNotFoundException e)
        {
            updateStatus(PlaylistManagerStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            updateStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The stored string goes to valueOf, so it must be the name of a PlaylistManagerStatus
     * constant; with nothing stored, UNKNOWN is returned.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dorrador.songs.lasthits.Audio573054.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every action and broadcast name this service uses starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.dorrador.songs.lasthits.Audio573054.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
      
        // Invalid input goes straight to ERROR_SAVING without SAVING ever being written here.
        if (playlist == null || filename == null || "".equals(filename)) {
          updateStatus(PlaylistManagerStatus.ERROR_SAVING);
          broadcastError(filename, null);
          return;
        }
        
        updateStatus(PlaylistManagerStatus.SAVING);
        // A FileStore wrapping the playlist does the writing; it sits in the field so onDestroy
        // can see the save in progress.
        playlistLoader = new Playlist.FileStore(playlist);
        try
        {
          playlistLoader.state = Playlist.FileStore.State.SAVING;
          DataOutputStream out = null;
          
          try
          {
            // Writes to the app's private files directory, replacing any file of that name.
            out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            playlistLoader.write(out);
            playlistLoader.state = Playlist.FileStore.State.DONE;
          }
          
          catch (IOException writeError) 
          {
            // The state becomes FAILED before the rethrow, so the outer catch reports
            // ERROR_SAVING.
            playlistLoader.state = Playlist.FileStore.State.FAILED;
            throw writeError;
          }
          finally
          {
            if (out != null)
            {
              // The nested try makes close run even if flush throws; an IOException from either
              // still reaches the outer catch.
              try
              {
                out.flush();
              }
              finally
              {
                out.close();
              }
            }
          }
    
          // Reached only after the write, flush and close all succeed; the return below skips the
          // error tail.
          updateStatus(PlaylistManagerStatus.SAVED);
    
          Intent intent = new Intent();
          intent.setAction("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(intent);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        updateStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the broadcast that follows
     * it and before any readStatus call elsewhere.
     */
    private void updateStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.dorrador.songs.lasthits.Audio573054.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must first call updateStatus with the failure
     * status, as each caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus current = readStatus(context);
        return current == PlaylistManagerStatus.LOADING || current == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus current = readStatus(context);
        return current == PlaylistManagerStatus.SAVING || current == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING, the running loader is left alone, so destroying the service does
        // not flag a save as cancelled. Other loads or saves still in progress are marked
        // CANCELLED.
        if (status != PlaylistManagerStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.FileStore.State.LOADING || playlistLoader.state == Playlist.FileStore.State.SAVING)) {
            playlistLoader.state = Playlist.FileStore.State.CANCELLED;
        }
        // Only expanders that have not finished are cancelled.
        if (playlistExpander != null && (playlistExpander.state == Playlist.Expander.State.CREATED || playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expanded = null;
        if (intent == null) {
            return;
        }
        // For EXPAND, the same FILENAME extra names the target of the optional save after
        // expanding.
        String filename = intent.getStringExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILENAME");
        // A missing MAX_AGE defaults to one day; buildLoadIntent sends 0, which disables the
        // check.
        long maxAgeMillis = intent.getLongExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        String action = intent.getAction();
        if ("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.action.LOAD".equals(action)) {
            updateStatus(PlaylistManagerStatus.LOADING);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loaded = loadPlaylist(filename, maxAgeMillis);
            // A cancel that arrived during the load wins even if the playlist loaded, and the
            // playlist is then not stored as current.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loaded != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = loaded;
                loadedIntent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                broadcastManager.sendBroadcast(loadedIntent);
                return;
            } else {
                // The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                // travels with this broadcast so receivers can tell why nothing loaded.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
        }
        if ("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.action.EXPAND".equals(action)) {
            boolean saveAfterExpanding = false;
            updateStatus(PlaylistManagerStatus.EXPANDING);
            // The static playlist is read once, so a concurrent setCurrentPlaylist cannot change
            // the source midway.
            Playlist source = currentPlaylist;
            if (source != null) {
                String playlistId = source.id;
                Playlist result;
                if (cancelled) {
                    updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    Resources resources = getResources();
                    playlistExpander = new Playlist.Expander(source.id, source.type);
                    // The four resource ids default to 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException unless each extra is set.
                    int filesResId = intent.getIntExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    playlistExpander.name = source.name;
                    playlistExpander.description = source.description;
                    playlistExpander.version = source.version;
                    playlistExpander.metadata = source.metadata;
                    // The expander gets the source's name, description, version and metadata plus
                    // the four parallel arrays; its result becomes current only if it is not
                    // cancelled and not null.
                    expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    result = expanded;
                }
                // Checked after expanding because a CANCEL may have arrived while expand ran.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (result == null) {
                    updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                updateStatus(PlaylistManagerStatus.EXPANDED);
                AudioService.onPlaylistExpanded(source);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = result;
                expandedIntent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", result.id);
                broadcastManager.sendBroadcast(expandedIntent);
                String saveFilename = intent.getStringExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILENAME");
                // A null filename also passes this check; savePlaylist then reports ERROR_SAVING.
                if (!"".equals(saveFilename) && intent.getBooleanExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                if (saveAfterExpanding) {
                    savePlaylist(result, saveFilename);
                }
                return;
            }
            // Reached when no playlist is current, so the error broadcast carries neither a
            // filename nor an id.
            updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if ("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.action.SAVE".equals(action)) {
            // For valid input, savePlaylist writes SAVING again; for invalid input it overwrites
            // this with ERROR_SAVING.
            updateStatus(PlaylistManagerStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILENAME"));
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent runs queued intents one at a
        // time, so a CANCEL queued behind a load would run only after it.
        if (intent != null && "com.dorrador.songs.lasthits.Audio573054.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.FileStore.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The CANCEL intent still goes to super below; in onHandleIntent it matches no action,
            // so it does nothing there.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
