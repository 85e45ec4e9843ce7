/*
 * Holds one MediaPlayer at a time for the playlist's current item: startCurrent releases any old
 * player, builds a new one and prepares it asynchronously, and onPrepared starts it. Every state
 * change passes through setState, which copies the state into the playlist, counts it in
 * localState, keeps the service in the foreground only while playing and broadcasts STATE_CHANGED.
 * A PLAY for a playlist the service does not hold is parked while the playlist's load intent runs,
 * and handOver later swaps the loaded playlist in on the main thread through the static instance.
 * Completion advances the playlist or stops the service.
 */
package com.dorrador.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Plays the current item of a playlist with MediaPlayer. Driven by intents (PLAY, PAUSE, STOP, PREVIOUS,
 * NEXT under ACTION_PREFIX; START binds) and by its bound clients; reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PREFIX = "com.dorrador.songs.lasthits.audio.action.";
	private static final String BROADCAST = "com.dorrador.songs.lasthits.broadcast.";
	private static final String EXTRA = "com.dorrador.songs.lasthits.extra.";
	private static final String TAG = "AudioService";
	private static final String CHANNEL = "playback";
	private static final int NOTIFICATION_ID = 573054;

	/** The running service, which the playlist manager's callbacks reach. */
	private static AudioService instance;

	/** State changes since the playlist last took the player's state (saveState, or a hand-over that zeroes it). */
	public int localState;

	/**
	 * Starts Stopped; only setState changes it.
	 */
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next releasePlayer; guards the seek, position and
	 * duration calls.
	 */
	private boolean prepared;
	/** A PLAY for a playlist the service does not hold waits here until the manager has loaded it. */
	private String pendingPlaylistId;
	/**
	 * The track index of the parked PLAY, -1 when its intent gave none.
	 */
	private int pendingTrack = -1;
	private LocalBroadcastManager broadcasts;

	@Override
	public void onCreate() {
		super.onCreate();
		// Static handle read by handOver; onDestroy clears it only while it still points at this
		// service.
		instance = this;
		broadcasts = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or any action not listed here, does nothing but return START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		}
		else if (getPauseAction().equals(action)) {
			pause();
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getPreviousAction().equals(action)) {
			// PREVIOUS and NEXT restart playback only when the playlist reports that it moved.
			if (playlist != null && playlist.previous()) {
				startCurrent();
			}
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				startCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// A newer service may already have replaced the handle, so only its own reference is
		// cleared.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	// ------------------------------------------------------------------------
	// Actions

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		// Taken only with both an id and a load intent and an id differing from the held
		// playlist's; without a load intent a foreign id is ignored and the held playlist plays.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// Have the manager load the saved playlist; onPlaylistLoaded plays the track then
			pendingPlaylistId = playlistId;
			pendingTrack = index;
			try {
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e) {
				// A cancelled load intent drops the parked request and reports no playlist.
				pendingPlaylistId = null;
				reportError(getString(R.string.audio_error_no_playlist));
			}
			return;
		}
		if (playlist == null || playlist.size() == 0) {
			reportError(getString(R.string.audio_error_no_playlist));
			return;
		}
		// Only a missing extra falls back to the current index; an explicit value is used as
		// given.
		if (!intent.hasExtra(EXTRA + "TRACK_INDEX")) {
			index = playlist.getCurrentIndex();
		}
		// The track the player holds already: resume it when paused, leave it when preparing or playing
		if (state != State.Stopped && AudioItem.same(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			if (state == State.Paused) {
				player.start();
				setState(State.Playing);
			}
			return;
		}
		// No current track: start from the beginning
		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
		startCurrent();
	}

	private void pause() {
		if (state == State.Playing && player != null) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// stopSelf ends the service, and onDestroy then clears the static handle.
		setState(State.Stopped);
		stopSelf();
	}

	/** Starts the playlist's current item from its beginning. */
	private void startCurrent() {
		// Releasing first keeps one player at a time and resets prepared.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			setState(State.Stopped);
			return;
		}
		// Track and text broadcasts go out before preparation starts.
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(State.Preparing);
		try {
			// Assets open from the playlist's folder, e.g. folder "hits" and uri "a.mp3" open
			// hits/a.mp3; a null or empty folder opens the uri at the asset root.
			if (currentItem.isAsset()) {
				String folder = playlist.assetFolder;
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ?
						currentItem.uri : folder + "/" + currentItem.uri);
				try {
					// The AssetFileDescriptor overload exists from API 24; older versions take the
					// descriptor, offset and length.
					if (Build.VERSION.SDK_INT >= 24) {
						player.setDataSource(afd);
					}
					else {
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					}
				}
				finally {
					// MediaPlayer lets the caller close the descriptor once setDataSource has
					// returned.
					afd.close();
				}
			}
			else {
				player.setDataSource(currentItem.uri);
			}
			// Returns at once; onPrepared or onError follows.
			player.prepareAsync();
		}
		catch (Exception e) {
			Log.w(TAG, "cannot play " + currentItem.uri, e);
			fail();
		}
	}

	private void fail() {
		// The title is read before the player is released; a missing item or title gives an empty
		// name in the message.
		String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
		releasePlayer();
		setState(State.Stopped);
		reportError(getString(R.string.audio_error_cannot_play, title));
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	// ------------------------------------------------------------------------
	// MediaPlayer callbacks

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Playback begins as soon as preparation ends, with no separate PLAY needed.
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// next() keeps the track for ONE_TRACK, wraps for ALL_TRACKS and is false at the end for OFF
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			startCurrent();
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "player error " + what + "/" + extra);
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	// ------------------------------------------------------------------------
	// State and broadcasts

	private void setState(State newState) {
		state = newState;
		// Counts every transition, including a repeat of the same state.
		localState++;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState == State.Playing) {
			// Only Playing holds the foreground notification; Preparing, Paused and Stopped remove
			// it.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		else {
			stopForeground(true);
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
	}

	private void reportError(String message) {
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts.sendBroadcast(intent);
	}

	private Notification buildNotification() {
		// Channels exist from API 26; creating one whose id already exists does not add a second.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		return new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Audio573054.class), 0))
				.setOngoing(true)
				.build();
	}

	/** Lets the playlist carry the player's state; log also writes it to the log. */
	public void saveState(boolean log) {
		if (playlist != null) {
			playlist.playerState = state;
		}
		// Zero marks the playlist as holding the player's latest state.
		localState = 0;
		if (log) {
			Log.d(TAG, "state " + state + ", track " + (playlist != null ? playlist.getCurrentIndex() : -1));
		}
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** The player holds a prepared track: playing or paused. */
	public boolean isPrepared() {
		return prepared && player != null;
	}

	/** The current track is played from the network. */
	public boolean isStreaming() {
		// URL tracks and live streams count; assets and files do not.
		return currentItem != null && (currentItem.trackType == AudioItem.TrackType.URL || currentItem.trackType.isLiveStream());
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The track the player holds, else the playlist's current track. */
	public AudioItem getCurrentItem() {
		if (currentItem != null || playlist == null) {
			return currentItem;
		}
		return playlist.getCurrentItem();
	}

	/** The current track's title, with its artist when known. */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if (item == null || item.title == null) {
			return "";
		}
		// Title "Song" with artist "Band" gives "Song - Band"; a null or empty artist gives
		// "Song".
		return item.artist != null && item.artist.length() > 0 ? item.title + " - " + item.artist : item.title;
	}

	public void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			// Sent only when the seek was issued; before preparation the call is ignored.
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
		}
	}

	public int getCurrentPosition() {
		// -1 when no track is prepared, as in getDuration.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	// ------------------------------------------------------------------------
	// Playlist manager callbacks (on the manager's thread)

	public static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	public static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	/** Gives a playlist the service waits for to the running service, which plays the pending track. */
	private static void handOver(final Playlist loaded) {
		// Posted to the main looper, so the swap and startCurrent run on the thread that also runs
		// onStartCommand.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Ignored when no service runs or the playlist is not the one a PLAY waits for,
				// e.g. a second callback for the same id after the first has cleared
				// pendingPlaylistId.
				if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.localState = 0;
					service.playlist.setCurrentIndex(loaded.isValidIndex(service.pendingTrack) ? service.pendingTrack : 0);
					service.startCurrent();
				}
			}
		});
	}
}
