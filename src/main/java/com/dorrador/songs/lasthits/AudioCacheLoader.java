/*
 * Loads the audio cache map file named in the intent on the IntentService worker thread and
 * registers it with AudioCacheService. It reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR by
 * local broadcast, and each reply copies the request's extras so receivers can match it to their
 * request. A CANCEL action, or destruction of the service, trips the cancellation flag of the load
 * in progress.
 */
package com.dorrador.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

	/**
	 * Flag of the load now running; the worker writes it and the main thread reads it, hence
	 * volatile.
	 */
	private volatile Cancellable cancelSignal;
	private LocalBroadcastManager broadcastManager;


	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		if (cancelSignal != null) {
			cancelSignal.cancel();
			cancelSignal = null;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();

			// A CANCEL is not queued: returning START_NOT_STICKY without calling super keeps it
			// out of onHandleIntent.
			if (action != null && action.equals("com.dorrador.songs.lasthits.AudioCacheLoader.action.CANCEL")) {
				if (cancelSignal != null) {
					cancelSignal.cancel();
				}

				stopSelf();
				return START_NOT_STICKY;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.dorrador.songs.lasthits.extra.FILENAME");

		// A missing or empty filename skips loading and falls through to the ERROR broadcast.
		if (filename != null && filename.length() > 0) {
			// onDestroy may clear the field while this load runs, so the worker reads its own signal.
			Cancellable signal = cancelSignal = new CancellationFlag();
			AudioCacheMap mappedCache = null;

			try {
				mappedCache = new AudioCacheMap(null);
				mappedCache.load(this, filename, signal);

				// A cancelled load is not registered, so no partly loaded map reaches
				// AudioCacheService.
				if (signal.isCancelled()) {
					Intent cancelledResponseIntent = new Intent();
					cancelledResponseIntent.setAction("com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
					cancelledResponseIntent.addCategory(Intent.CATEGORY_DEFAULT);

					cancelledResponseIntent.putExtras(intent.getExtras());

					cancelledResponseIntent.putExtra("com.dorrador.songs.lasthits.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(cancelledResponseIntent);
					return;
				}

				AudioCacheService.registerCacheMap(filename, mappedCache);

				Intent loadedResponseIntent = new Intent();
				loadedResponseIntent.setAction("com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
				loadedResponseIntent.addCategory(Intent.CATEGORY_DEFAULT);

				loadedResponseIntent.putExtras(intent.getExtras());

				broadcastManager.sendBroadcast(loadedResponseIntent);
				return;
			} catch (FileNotFoundException e) {
				Intent fileNotFoundResponseIntent = new Intent();
				fileNotFoundResponseIntent.setAction("com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				fileNotFoundResponseIntent.addCategory(Intent.CATEGORY_DEFAULT);

				fileNotFoundResponseIntent.putExtras(intent.getExtras());
				broadcastManager.sendBroadcast(fileNotFoundResponseIntent);

				return;
			} catch (IOException e) {
				// Other I/O errors fall through to the ERROR broadcast below.
				e.printStackTrace();
			}
		}

		// Reached for a missing or empty filename or for an IOException other than
		// FileNotFoundException.
		Intent errorResponseIntent = new Intent();
		errorResponseIntent.setAction("com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
		errorResponseIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorResponseIntent.putExtras(intent);
		broadcastManager.sendBroadcast(errorResponseIntent);
	}
}
