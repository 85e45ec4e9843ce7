/*
 * Plays a playlist of audio tracks through a bound player service and shows it as a list with
 * play, pause, skip, shuffle, repeat and seek controls. The playlist comes from one of two
 * sources: it is built directly from string-array resources, or a playlist manager service loads
 * or expands it and answers with local broadcasts. It is then shared with the player service so
 * both can hold the same object, and the service's state flows back into the seek bar, time
 * labels, title and list rows through broadcasts and a once-a-second updater. A second bound
 * service tracks downloaded copies of tracks, and a background task reconciles their per-track
 * states with the files on external storage and with what the player is doing. Long-pressing a
 * track offers info, ringtone, notification, alarm and share actions, with permission and
 * write-settings round trips whose pending choice is kept in two fields. Services are bound and
 * receivers registered in onStart, and all are released in onStop.
 */
package com.dorrador.songs.lasthits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio573054 extends AndromoActivity implements View.OnClickListener,
		TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackContextMenuListener {
	// ------------------------------------------------------------------------
	// Static fields and initializers
	private static boolean enabled = true;
	
	/**
	 * Static, so one helper serves every instance of this activity; here it only answers whether
	 * the parent screen can be reached.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	
	// ------------------------------------------------------------------------
	// Fields
	int activityIndex = -1;
	private boolean retainingInstance;
	private int toolbarColor;
	private View trackInfoView;
	private String statusText;
	/**
	 * Action code waiting on a permission or the write-settings screen: 1 ringtone, 2 notification
	 * sound, 3 alarm; -1 means nothing is pending. It doubles as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to a ringtone type.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index belonging to pendingRequestCode; the two are set together and reset to -1
	 * together once the request is granted, refused or cancelled.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * The playlist this screen shows. When the player service connects it may be replaced by the
	 * service's own instance if both describe the same playlist, so later changes made here are
	 * seen by the service too.
	 */
	private Playlist playlist;
	/**
	 * Null until the player service connects and again after onDestroy, so code that uses it
	 * checks for null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Created in onCreate; the receivers registered through it only see broadcasts sent inside
	 * this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi serviceTask;
	
	/**
	 * Refreshed from the podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Tint for the transport controls; inactiveColor tints the shuffle and repeat indicators when
	 * their mode is off. Both are recomputed from the toolbar theme by applyThemeColors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop. bindRequested
	 * records that bindService was called, possibly before the connection arrives, so onStart does
	 * not bind twice and onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Holds the return value of bindService for the cache service, so it is true as soon as the
	 * bind request is accepted, before the connection callback runs.
	 */
	private boolean cacheBound;
	
	// Which items the track context menu offers
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean trackInfoShowing;			// true while the track info dialog is showing
	
	/**
	 * Vertical scroll of the track info dialog; it is saved across recreation, applied after the
	 * description is filled in, and reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are what the track info dialog shows; onPrepareDialog hides each section whose
	 * string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;			// track info for dialog currently being fetched
	TrackInfoTask pendingTask;			// asynch task being executed to fetch track info for dialog
	/**
	 * Stream URL whose metadata lookup last failed, skipped by shouldFetchMetadata and kept in the
	 * saved instance state. Being volatile, a write made on any thread is visible to the others.
	 */
	volatile String lastFailedStreamUrl;
	Cancellable trackInfoResponse;		// lookup read by the track info listeners
	Handler trackInfoHandler;
	Runnable trackInfoShower;
	
	// Action bar menu
	private boolean shareActionEnabled = true;

	/**
	 * True when Playlist.isExpandable says the playlist is managed by the playlist manager and a
	 * saved file; it decides whether onStop saves, whether onRestart reloads and whether a refresh
	 * action exists.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing track 0 once both the service and the playlist are ready; whoever serves it
	 * clears it.
	 */
	private boolean autoPlayPending;

	// RecyclerView playlist view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The toolbar refresh item, or null before the menu is created or when the activity has no
	 * refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh animation was asked for before the menu existed; onCreateOptionsMenu
	 * replays it, and it is saved so a recreated activity replays it too.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; saved with the instance state.
	 */
	private boolean refreshEnabled;
	
	/**
	 * Visibility the next blink tick gives the current-time label; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it run on
	 * that thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	
	private int rotation = -1;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * by whichever first finds the service connected: onServiceConnected or
	 * refreshPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;
	
	// ------------------------------------------------------------------------
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// On connection the binder hands over the AudioService and the controls are synced to its
		// state. The playlists are then reconciled: a non-empty service playlist that isSameAs
		// ours is adopted so both share one object; a null or empty one is replaced by ours; a
		// different non-empty playlist is left playing. An auto-play request is served after that,
		// and the mode icons are redrawn last.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder b = (ServiceBinder)iBinder;
			audioService = (AudioService)b.serviceRef.get();
			serviceBound = true;
			
			// Update seekbar and current track/position info, for current state of playback
			updatePlaybackUi();
								
			// Restart progress-blink on pause button, if applicable
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startProgressBlink();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If active playlist is the one we're managing, take over the service's copy
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.localState = 0;
						audioService.saveState(cacheDebugEnabled());
						
						// Update display, to catch the changed playlist state
						TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Service has no usable playlist; hand it ours
					audioService.setPlaylist(playlist);
					audioService.localState = 0;
					audioService.saveState(cacheDebugEnabled());
				}
				
				// An explicit track from the intent wins over autoPlayPending, and both are
				// cleared so a later reconnect does not replay them. Example: AutoPlayTrack 2
				// plays track 2 and sets autoPlayTrack back to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	
	/**
	 * On connection the cache service is switched to the shared cache file, this activity's own
	 * cache file is merged into it and deleted, and finally a CacheSyncTask starts, after the
	 * shared file has been selected.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder b = (ServiceBinder)iBinder;
			cacheService = (AudioCacheService)b.serviceRef.get();
			cacheBound = true;
			
			// Switch the service to the shared cache file, writing out whichever one it had open
			AudioCacheService service = cacheService;
			if ("audio_cache.dat".length() > 0) {
				// Three cases: a map is loaded with no file name, so the shared file is selected
				// with true; a map is loaded from another file, which is saved and closed before
				// switching; no map is loaded, so the shared file is selected with false. When the
				// shared file is already current nothing changes.
				if (service.cacheMap != null) {
					if (!"audio_cache.dat".equals(service.currentFile)) {
						if (service.currentFile == null || service.currentFile.length() <= 0) {
							service.selectCache("audio_cache.dat", true);
						}
						else {
							service.saveCache(service.currentFile);
							service.closeCache(service.currentFile);
							service.selectCache("audio_cache.dat", false);
						}
					}
				}
				else {
					service.selectCache("audio_cache.dat", false);
				}
			}
			
			// Merge this activity's own cache file into the shared one, and delete it when done
			// This activity's own cache file is merged into the shared one only once. The merge is
			// skipped when the file is already loaded, or when it is the service's current file,
			// which would merge a file into itself.
			if ("Audio573054_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(service, "Audio573054_cache.dat")
					&& !"Audio573054_cache.dat".equals(service.currentFile)) {
				// The merge is started as the separate AudioCacheLoader service, given the file
				// name and the merge-and-delete flag.
				Intent intent = new Intent(service, AudioCacheLoader.class);
				intent.putExtra("com.dorrador.songs.lasthits.extra.FILENAME", "Audio573054_cache.dat");
				intent.putExtra("com.dorrador.songs.lasthits.extra.MERGE_AND_DELETE", true);
				service.startService(intent);
			}
			
			// Bring the playlist's cache states in line with the files and the player
			cacheSyncTask = new CacheSyncTask();
			// The activity field must be set before execute, because doInBackground reads the
			// playlist and both services through it.
			cacheSyncTask.activity = Audio573054.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			serviceTask = null;
		}
	};
	
	// Blinks the current time while playback is paused
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the current-time label according to blinkVisible and then
			// flips it, so consecutive ticks alternate.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Updates seekbar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The updater reposts itself after 1000 ms only while the service reports playing, so
			// it stops by itself on pause or stop, and also once onStop sets seekBar to null. A
			// position of -1 means the player has none, and the label shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
			}
		}
	};
	
	// ------------------------------------------------------------------------
	// Implementation of interface methods
	@Override
	public void onTrackSelected(int index) {
		// Negative indices are ignored; any other index starts playback of that track.
		if (index < 0) {
			return;
		}
		
		playTrack(index);
	}

	/**
	 * Builds the long-press menu for one track. Each item's id is the track index and its group id
	 * the action (6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share), which
	 * onContextItemSelected decodes. The info item appears only when the track exists, the
	 * ringtone item only when the telephony service reports a phone type.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneAvailable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// ------------------------------------------------------------------------
	// Protected methods
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio573054_activity_title);
	}

	@Override  // AndromoActivity
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the system write-settings screen opened by requestWriteSettings. If
	 * access was granted there, the ringtone action kept in the pending fields resumes through
	 * saveMediaWithPermission; otherwise it is dropped. The base class sees every result as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system's write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both fields must still be set; a -1 in either means the choice was already
				// consumed or cancelled.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					saveMediaWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override  // AndromoActivity
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play, pause, stop, next and previous reach the
	 * player as intents through startService; previous and next go to the service only when it
	 * plays this playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {		
					// The service is given this playlist before each play, so the play button
					// always plays this screen's tracks from the playlist's current index.
					audioService.setPlaylist(playlist);
					audioService.localState = 0;
										
					// If we have no current position, start from the beginning
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.dorrador.songs.lasthits.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.dorrador.songs.lasthits.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Without the service on this playlist, previous and next only move the local
					// current index and redraw the rows; nothing starts playing.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each press advances the repeat cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// with a toast naming the new mode. Example: from ONE_TRACK a press selects
				// ALL_TRACKS.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:			// change to repeat 1 track
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:		// change to repeat all
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:	// change to repeat off
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Decodes a track context-menu choice: the item id is the track index and the group id the
	 * action. Ringtone-type actions first need write-settings access and then storage permission.
	 * Groups 11 to 19 download, cancel, play, pause, stop, restart or delete a single track. Every
	 * handled group returns true even when its guard skipped the work; unknown groups go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 means the long-press did not come from a track
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
			case 1:		// ringtone
				if (ringtoneMenuEnabled) {
					// Example: choosing ringtone for track 5 where settings access is not yet
					// granted calls requestWriteSettings(1, 5); the pending fields carry 1 and 5
					// through the settings screen until onActivityResult resumes them.
					if (canWriteSettings()) {
						saveMediaWithPermission(1, index);
					}
					else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:		// notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveMediaWithPermission(2, index);
					}
					else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:		// alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveMediaWithPermission(3, index);
					}
					else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4:		// share
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem albumItem = playlist.getItem(index);
						if (albumItem != null) {
							String text = buildNowPlayingText(albumItem);
							// buildNowPlayingText returns an empty string for an item with neither
							// title nor uri; the share text then falls back to the activity's
							// title inside the listening_to string.
							String shareText = text.length() == 0 ?
									getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) :
									text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:		// Track info
				if (playlist != null) {
					AudioItem albumItem = playlist.getItem(index);
					if (albumItem != null) {
						pendingTrackItem = albumItem;
						// showDialog(3) opens the progress dialog, and its onPrepareDialog starts
						// fetching info for pendingTrackItem and later swaps in dialog 2.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem albumItem = playlist.getItem(index);
					// Live streams and items that are not downloadable are never downloaded here.
					if (albumItem != null && albumItem.isDownloadable() && !albumItem.trackType.isLiveStream()) {
						//  Download a copy, and start playing it when downloaded
						int pendingIntentId = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = albumItem.title;
						
						// The play intent is built now but fired by the cache service when the
						// download finishes. It carries the track index, the playlist id, the
						// playlist manager's action prefix, the title if any, and a PendingIntent
						// that reloads the saved playlist file.
						Intent playOnDownload = new Intent("com.dorrador.songs.lasthits.audio.action.PLAY", null, this, AudioService.class);
						playOnDownload.putExtra("com.dorrador.songs.lasthits.extra.TRACK_INDEX", index);
						playOnDownload.putExtra("com.dorrador.songs.lasthits.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playOnDownload.putExtra("com.dorrador.songs.lasthits.extra.PLAYLIST_ID", playlist.id);
						}
						playOnDownload.putExtra("com.dorrador.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX", Audio573054_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty()) {
							playOnDownload.putExtra("com.dorrador.songs.lasthits.extra.TITLE", title);
						}
						Intent reloadIntent = Audio573054_PlaylistManager.buildLoadIntent(this, "Audio573054_playlist.json");
						playOnDownload.putExtra("com.dorrador.songs.lasthits.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
						
						PendingIntent pending = PendingIntent.getService(this, pendingIntentId, playOnDownload, 0);
						if (pending == null) {
							Toast.makeText(this,
										   R.string.error_unable_to_start_audio_service,
										   Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound the download is requested directly;
						// otherwise the same request goes out as a DOWNLOAD intent, which starts
						// the service if needed.
						if (cacheService != null) {
							// Start up the "download first, then autoplay" process
							cacheService.download(albumItem.uri, false, true, pending);
						}
						else {
							Intent intent = new Intent("com.dorrador.songs.lasthits.AudioCache.action.DOWNLOAD", null,
													   getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorrador.songs.lasthits.extra.FROM_URI", albumItem.uri);
							intent.putExtra("com.dorrador.songs.lasthits.extra.AUTOPLAY", true);
							intent.putExtra("com.dorrador.songs.lasthits.extra.AUTOPLAY_INTENT", pending);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem albumItem = playlist.getItem(index);
					if (albumItem != null && albumItem.isDownloadable() && !albumItem.trackType.isLiveStream()) {
						// Download a copy, without playing it
						if (cacheService != null) {
							cacheService.downloadFile(albumItem.uri);
						}
						else {
							Intent intent = new Intent("com.dorrador.songs.lasthits.AudioCache.action.DOWNLOAD", null,
													   getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorrador.songs.lasthits.extra.FROM_URI", albumItem.uri);
							intent.putExtra("com.dorrador.songs.lasthits.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:	// Cancel a queued or running download
				if (playlist != null && cacheService != null) {
					AudioItem albumItem = playlist.getItem(index);
					if (albumItem != null) {
						AudioCacheService service = cacheService;
						String uri = albumItem.uri;
						if (service.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.CacheStatus status = service.cacheMap.getStatus(uri);
							// Only a queued or running download can be cancelled; the cancel
							// intent to FileDownloader carries the URI, the current time and the
							// cache file in use.
							if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
								Intent intent = new Intent("com.dorrador.songs.lasthits.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.dorrador.songs.lasthits.extra.FROM_URI", uri);
								intent.putExtra("com.dorrador.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.dorrador.songs.lasthits.extra.AUDIO_CACHE_FILENAME", service.currentFile);
								service.startService(intent);
							}
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				break;
			case 16:	// Pause
				if (audioService != null && playlist != null) {
					// Pause and stop apply only when this playlist is the service's and the chosen
					// row is its current track; any other row is left alone.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
						audioService.localState = 0;
						audioService.saveState(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:	// Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
						audioService.localState = 0;
						audioService.saveState(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:	// Restart
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					// Restart on the current track seeks the player to 0 and resets its stored
					// progress; on any other track only the stored progress is reset, which needs
					// the cache service. Rows are redrawn only when something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
						// Start from 0, then update the UI
						audioService.localState = 0;
						audioService.saveState(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getCacheKey(index), 0);
						}
						needRefresh = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getCacheKey(index), 0);
						needRefresh = true;
					}
					
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:	// Delete the downloaded copy
				if (playlist != null) {
					AudioItem albumItem = playlist.getItem(index);
					if (albumItem != null) {
						// Same direct-call-or-intent pattern as the downloads above.
						if (cacheService != null) {
							cacheService.deleteCachedFile(albumItem.uri);
						}
						else {
							Intent intent = new Intent("com.dorrador.songs.lasthits.AudioCache.action.DELETE", null,
													   getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorrador.songs.lasthits.extra.FROM_URI", albumItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Sets up the screen in this order: control and list views, the activity's index among the
	 * app's activities, restored dialog and status state, the auto-play request, then the
	 * playlist. The playlist takes one of three paths: wait for a load or expansion already
	 * running in the playlist manager, ask the manager to load the saved file, or build it at once
	 * from the track string arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Instantiate broadcast helper
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio573054_activity_title);
		
		// If the viewStub is present in our layout, inflate it
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID lets the inflated controls keep the id from their
			// own layout.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The buttons may already be cached, since updatePlayPauseButtons looks them up lazily
		// too.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton ib = findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		
		ib = findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		
		ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		
		ib = findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		
		// Get hold of the RecyclerView
		recyclerView = findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip re-measuring itself when its rows change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Find this activity's position in the list of activities
		if (activityIndex == -1) {
			// Matches this class's name against each array entry prefixed with the package name.
			// Example: with entries "Home" and "Audio573054" and the class named package plus
			// ".Audio573054", the index is 1; with no match it stays -1.
			String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = this.getClass().getName();
			String packagePrefix = this.getPackageName() + ".";
			int n = activityNames.length;
			
			activityIndex = -1;
			for (int i = 0; i < n; i++) {
				if (className.equals(packagePrefix + activityNames[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		// Recover track info dialog variables, if state was saved in onSaveInstanceState()
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingTrackItem means a track info fetch was running when the activity went
			// away; gettingTrackInfo then makes the playlist load below use a maximum age of 0.
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null) {
				// The restored status line is shown at once, before the service connects.
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Track to start playing as soon as the service is connected
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was asked for. The value is used once the service connects or the
			// playlist adapter is refreshed. A recreated screen does not ask again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// While the playlist manager is already loading or expanding, no new request is sent; the
		// playlist arrives with its LOADED or EXPANDED broadcast. Only a fresh start reads
		// expandability from Playlist.isExpandable; a recreated activity keeps its saved flags.
		if (Audio573054_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				refreshEnabled = playlistExpandable = Playlist.isExpandable(this);
			}
			// Playlist is being rebuilt, so show the action
			if (Audio573054_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			// Check the playlist, and load or expand if we need a playlist
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				refreshEnabled = true;
				
				// Refresh only if the playlist is more than 24 hours old, unless the
				// track info dialog was up
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				// Example: a recreated activity that had the info dialog up passes 0 instead of
				// DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
				if (trackInfoShowing || gettingTrackInfo) {
					maxAgeMillisecs = 0;
				}
				loadPlaylistWithMaxAge(maxAgeMillisecs);
			}
			else {
				// Build the playlist directly from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// The path and the four parallel arrays (files, titles, descriptions, track types)
				// describe the tracks; expandPlaylist sends the same arrays to the playlist
				// manager by resource id.
				expander.path = "Audio573054/playlist_1013054_833090_573054";
				expander.state = Playlist.PlaylistExpander.ExpanderState.LOADED;
			
				Resources resources = getResources();
				
				String[] files = resources.getStringArray(R.array.Audio573054_track_files);
				String[] titles = resources.getStringArray(R.array.Audio573054_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio573054_track_descriptions);
				String[] ttypes = resources.getStringArray(R.array.Audio573054_track_types);
				expander.setTracks(files, titles, descriptions, ttypes);
				
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				// Shuffle and repeat come from the stored preferences, so the new playlist starts
				// in the user's last modes.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				
				playlist = expander.build();
				
				// Now get that info into the list
				refreshPlaylistAdapter();
			}
		}

		// Volume keys on this screen then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load an ad into the activity's ad area
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors derive the control colours from the toolbar theme;
		// onToolbarSwatchReady calls it again later with a concrete theme colour.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs. Id 2 shows track info from a layout kept in trackInfoView
	 * so onPrepareDialog and onSaveInstanceState can reach its views; id 3 is the progress dialog
	 * shown while info is fetched. OK and Back both clear trackInfoShowing, which is otherwise
	 * saved and restored as still open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:	// Track Info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Capture the fact that the user dismissed the dialog
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Capture the fact that the user dismissed the dialog with the Back button
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
				
			case 3:	// Progress dialog, displayed while track info is being obtained
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the fetch task and forgets the track, so no info dialog
				// follows; removeDialog discards the dialog so the next request creates it afresh
				// through onCreateDialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
				
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the list options menu. The share item becomes an always-visible action; the refresh
	 * item stays only when refreshEnabled, and an animation asked for before the menu existed is
	 * started now. The base class receives the inflater and menu with false as its last argument.
	 */
	@Override  // Android Activity
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} 
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshEnabled) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				// Action was in process of spinning; replay that
				showRefreshAction();
			}
		}
		else {
			// Activity has no 'refresh' action
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load an ad into the activity's ad area
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track info fetch and drops the pending track and the service reference;
	 * unbinding itself happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		// We no longer need a prior pending task
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		// Make sure we're not hanging on to service
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Handles the options menu. rc records whether this method consumed the item, and when it
	 * stays false the base class handles it too. The shuffle items leave rc false, so they reach
	 * the base class after the mode has changed; repeat items count as consumed only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				rc = true;
				break;
			case R.id.refresh:
				// The list position and player state are saved before the playlist manager
				// rebuilds the playlist.
				savePlaybackState();
				expandPlaylist();
				rc = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					rc = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					rc = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					rc = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				rc = true;
				break;

			case R.id.share:
				// Share text comes from the player when its track is prepared, else from the
				// playlist's current item, else from the activity title. Example: player text
				// "Song" and a shareable current uri give the listening_to string for "Song", then
				// a space and the uri; text equal to no_track is left out.
				String shareText = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String text = audioService.getNowPlayingText();
					if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, text);
					}
					AudioItem current = audioService.getCurrentItem();
					if ((current != null) && current.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += current.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				// With no track text, share the activity's title instead
				if (shareText.length() == 0) {
					String name = ActivityTitles.getTitle(this, activityIndex);
					shareText = getString(R.string.listening_to, name);
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				rc = true;
				break;
			default:
				break;
		}
		
		if (!rc) {
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}

	/**
	 * Saves the list scroll position and player state each time the screen leaves the foreground,
	 * then clears retainingInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		
		retainingInstance = false;
	}

	/**
	 * Fills the managed dialogs just before they show. For the info dialog each section is shown,
	 * together with its heading and separator, when its text is non-empty, and hidden as a whole
	 * otherwise. For the progress dialog it starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2:	// Track Info dialog
				// Update visibility and content of the Views in the dialog
				if (trackInfoShowing && (trackInfoView != null)) {
					// Update title
					TextView titleView = trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or null title falls back to the track_has_no_title string.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									   trackInfoTitle :
									   getString(R.string.track_has_no_title);
						titleView.setText(title);
					}
		
					// Update artist
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
		
					// Update album
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
		
					// Update year
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
		
					// Update shoutcast, if available
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
		
					// Update description
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							
							// Scroll back to where the track info was scrolled before the dialog was rebuilt
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog's views are laid out;
								// before layout the scroll view has no content height to move
								// within.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
				
			case 3:	// Progress dialog; start fetching the track info
				// Live streams go to StreamInfoTask unless their URI failed before, in which case
				// the dialog shows with empty stats. Files and assets are read by a TrackInfoTask
				// whose listener fills the fields and swaps the progress dialog for the info
				// dialog. Each started task is recorded in pendingTask so cancelling or onDestroy
				// can stop it.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					if (trackItem.trackType.isLiveStream()) {
						// Live stream: read the stream's metadata, unless it failed before
						if (shouldFetchMetadata(trackItem.uri)) {
							pendingTrackItem = trackItem;
							StreamInfoTask task = new StreamInfoTask(new StreamStatsListener(this, trackItem));
							pendingTask = task;
							task.execute(trackItem.uri);
							return;
						}
						showTrackInfo(trackItem, ListenerStats.empty());
						return;
					}
					
					pendingTrackItem = trackItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							// The pending fields are cleared at once, while the dialog work is
							// posted to the activity's handler so removeDialog and showDialog run
							// on the main thread. Example: a file reporting an empty title shows
							// the playlist item's title instead.
							pendingTask = null;
							pendingTrackItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(2);
								}
							});
						}
					};
					if (trackItem.isAsset()) {
						// Read the metadata from the asset file
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						pendingTask = task;
						try {
							String file = trackItem.uri;
							String folder = playlist.assetFolder;
							// Example: asset folder "music" and uri "a.mp3" open "music/a.mp3"; a
							// null or empty folder opens "a.mp3" as is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
							task.execute(getAssets().openFd(path));
							return;
						} 
						catch (IOException e) {
							// When the asset cannot be opened, the pending fields are cleared and
							// a failure notice is posted in place of the info dialog.
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFailureNotice(this));
							}
							return;
						}
					}
					FileTrackInfoTask task = new FileTrackInfoTask(listener);
					pendingTask = task;
					task.execute(trackItem.uri);
					return;
				}
				// Nothing is being obtained, so take the progress dialog down
				if (handler != null) {
					handler.post(new Runnable() { 
						@Override
						public void run() {
							removeDialog(3);
						} 
					});
				}
				break;
		}
	}

	/**
	 * Ticks the submenu items matching the current shuffle and repeat modes each time the menu is
	 * about to show; an unrecognised repeat mode leaves the off item ticked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			// Check the current shuffle mode
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int selected = R.id.shuffle_mode_off;
				Playlist.ShuffleMode mode = getShuffleMode();
				switch (mode) {
					case SEQUENTIAL:
						selected = R.id.shuffle_mode_off;
						break;
					case SHUFFLE:
						selected = R.id.shuffle_mode_on;
						break;
				}
				MenuItem modeItem = subMenu.findItem(selected);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			// Check the current repeat mode
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int selected = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ALL_TRACKS:
						selected = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						selected = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(selected);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Answers the storage permission requests made by saveMediaWithPermission, whose request codes
	 * 1, 2 and 3 stand for ringtone, notification and alarm. The pending fields are cleared
	 * afterwards whatever the outcome, so a denied request is not retried. Other codes go to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array, which the platform delivers when the request is
				// interrupted, counts as a denial.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Back from the stopped state with a manager-built playlist, the ad is refreshed and the
	 * manager's last status decides what follows: EXPANDED starts a new expansion, SAVED reloads
	 * the saved file if it is younger than a day, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistManagerStatus status = Audio573054_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that this instance is being carried across a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Indicate that the activity instance is being retained
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back: the info dialog's state and fields, the track whose info is
	 * being fetched, the failed stream URL, the refresh flags and the status line. The scroll
	 * position is taken from the live dialog only while it shows; otherwise the key is absent and
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Track info dialog state; restored in onCreate()
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedStreamUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && (trackInfoView != null)) {
			// Save the current scroll position of the dialog
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services and registers the three local receivers, each guarded so a repeated
	 * start without onStop in between binds or registers nothing twice. The UI is synced at once
	 * from whatever service is known, and onServiceConnected syncs it again once the player is
	 * bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				
				// Bind to the audio service
				Intent intent = new Intent("com.dorrador.songs.lasthits.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.dorrador.songs.lasthits.extra.PLAYER_TYPE", 0);
				// BIND_AUTO_CREATE creates the player service if it is not running; the START
				// action and player type travel with the bind intent.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			// bindService reports whether the bind was accepted, so cacheBound is true before the
			// connection arrives and onStop unbinds even if it never does.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorrador.songs.lasthits.broadcast.STATE_CHANGED");
			filter.addAction("com.dorrador.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorrador.songs.lasthits.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorrador.songs.lasthits.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorrador.songs.lasthits.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorrador.songs.lasthits.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorrador.songs.lasthits.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		// Listen for the playlist manager's broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// Refresh UI from active player state
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves a manager-built playlist unless the manager is busy saving or
	 * expanding, cancels the cache sync, unbinds both services and unregisters the receivers.
	 * Dropping seekBar stops the once-a-second updater, dropping the title view makes later
	 * lookups find fresh views, and the refresh animation is collapsed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio573054_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested also covers a bind requested but not yet connected, which still has to be
		// released with unbindService.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 means none was found, so only the theme colour is applied; otherwise the
	 * music controls also take the swatch as background.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch_color, int theme_color) {
		if (swatch_color != -1) {
			toolbarColor = swatch_color;
			
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(theme_color);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	// ------------------------------------------------------------------------
	// Inner classes
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED replace the playlist with the
	 * manager's current one while keeping the user's repeat and shuffle modes; NOT_LOADED starts
	 * an expansion; an ERROR whose status is ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service follows the new playlist if it has none, or already plays ours
				boolean matchesService = true;
				// The test runs against the playlist held before the replacement. && binds tighter
				// than ||, so matchesService stays true only when the service is bound and either
				// has no playlist or isSameAs the old one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					matchesService = false;
				}
				
				// Keep the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio573054_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncPlaylist carries the service's current track and player state into the
					// new playlist where the service's playlist matches it, and installs the new
					// playlist in the service.
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();

					// A loaded playlist is written back to its file here; an expansion is saved by
					// the manager itself through SAVE_AFTER_EXPANDING.
					savePlaylistToFile();
					
					if (matchesService) {
						audioService.setPlaylist(playlist);
						audioService.localState = 0;
					}
					
					updatePlaybackUi();
					
					// Restart progress-blink on pause button, if applicable
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startProgressBlink();
					}
				}
				return;
			}
			if ("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing to load, so build the playlist
				expandPlaylist();
				return;
			}
			if ("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchesService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					matchesService = false;
				}
				
				// Keep the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio573054_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					
					if (matchesService) {
						audioService.setPlaylist(playlist);
						audioService.localState = 0;
					}
				}
				
				hideRefreshAction();
				return;
			}
			if (!"com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.ERROR".equals(action)) {
				String reason = intent.getStringExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.STATUS");
				if (reason != null) {
					// The STATUS extra holds the name of a PlaylistManagerStatus constant.
					PlaylistManagerStatus errorState = PlaylistManagerStatus.valueOf(reason);
					switch (errorState) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the player's broadcasts into the controls. Every broadcast is dropped unless the
	 * service is playing this playlist, so another playlist's playback does not disturb this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingPlaylist()) {
				return;
			}
			
			// The player changed state
			if ("com.dorrador.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dorrador.songs.lasthits.extra.STATE");
								
				// The STATE extra holds the name of an AudioService.State constant. Preparing
				// shows the now-playing text and zeroes progress; Stopped zeroes the seek bar and
				// blanks any title other than no_track; Playing resyncs the whole UI; Paused
				// starts the time label blinking.
				switch (AudioService.State.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetProgressBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetProgressBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetProgressBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startProgressBlink();
						break;
					default:
						break;
				}
				// The current track's row may need to change, so update the rows
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The player has seeked to another position
			if ("com.dorrador.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.dorrador.songs.lasthits.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(formatTime(newPosition));
					return;
				}
				return;
			}
			// The now-playing text changed
			if ("com.dorrador.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String showTitle = intent.getStringExtra("com.dorrador.songs.lasthits.extra.NOW_PLAYING_TEXT");
				// An empty or null text shows the no_track string. A non-empty text is blanked
				// instead while the player is stopped and the title shows something other than
				// no_track.
				if ((showTitle != null) && (showTitle.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						showTitle = "";
					}
				}
				else {
					showTitle = getString(R.string.no_track);
				}
				
				setTrackTitle(showTitle);
				return;
			}
			// The player reported an error
			if (!"com.dorrador.songs.lasthits.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dorrador.songs.lasthits.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.dorrador.songs.lasthits.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files on disk and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio573054 activity;
		
		/**
		 * Walks every playlist item the cache service knows and corrects its state. A file counts
		 * as present only when external storage is mounted, read-only included, and the file
		 * exists. With a player bound it also resumes queued downloads on wifi, turns stale
		 * PLAYING or STREAMING marks into STOPPED, and stamps the active track PLAYING, STREAMING
		 * or PAUSED. It returns whether any state changed, and the loops stop early once
		 * cancelled.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			Playlist current = activity.playlist;
			boolean statusChanged = false;
			if ((current != null) && (activity.cacheService != null)) {
				String storageState = Environment.getExternalStorageState();
				boolean external = Environment.MEDIA_MOUNTED.equals(storageState) ||
								   Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean wifi = ConnectivityUtils.isWifiConnected();
				if (activity.audioService != null) {
					// activeItem only matters when isPlayed is true; otherwise it is the empty
					// item, and the active-track step below is skipped.
					boolean isPlayed = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem activeItem = isPlayed ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.uri;
							boolean activeTrack;
							if ((activeItem != null) && (item.uri != null) && (activeItem.uri != null)) {
								// Tracks are matched by their cache URLs ignoring letter case.
								activeTrack = AudioItem.getCacheUrl(item.uri).equalsIgnoreCase(AudioItem.getCacheUrl(activeItem.uri));
							}
							else {
								activeTrack = false;
							}
							
							if (activity.cacheService.isCached(cacheKey)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
								// Example: an item flagged downloaded whose file is gone, or whose
								// storage is unmounted, loses the flag; an item with DOWNLOADED
								// status but no flag gains the flag when its file exists, and
								// otherwise drops to NONE.
								if (cacheItem.downloaded) {
									// Unmark it if the file is gone
									if (!(external && activity.cachedFileExists(cacheItem.localFileName))) {
										activity.cacheService.setDownloaded(cacheKey, false);
										statusChanged = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (external && activity.cachedFileExists(cacheItem.localFileName)) {
										activity.cacheService.setDownloaded(cacheKey, true);
									}
									else {
										activity.cacheService.setStatus(cacheKey, CacheItem.CacheStatus.NONE);
									}
									statusChanged = true;
								}
								
								// The status is read from the CacheItem fetched before the updates
								// above.
								CacheItem.CacheStatus status = cacheItem.status;
								if (wifi && (status == CacheItem.CacheStatus.QUEUED)) {
									// Resume queued downloads while on wifi
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!isPlayed || !activeTrack)) {
									// A PLAYING or STREAMING mark on a track the player is not on,
									// or from a playlist the player is not using, becomes STOPPED.
									activity.cacheService.setStatus(cacheKey, CacheItem.CacheStatus.STOPPED);
									statusChanged = true;
								}
							}
							// The active track's state is overwritten from the player; a player
							// that is neither playing nor paused leaves the state as set above.
							if (isPlayed && activeTrack) {
								// Reflect the player's state on the active track
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setStatus(cacheKey, activity.audioService.isStreaming() ?
														   CacheItem.CacheStatus.STREAMING :
														   CacheItem.CacheStatus.PLAYING);
									statusChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(cacheKey, CacheItem.CacheStatus.PAUSED);
									statusChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only the downloaded flag and the DOWNLOADED status are
					// reconciled with the files; items already consistent are skipped by continue.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.uri;
							if (activity.cacheService.isCached(cacheKey)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
								if (cacheItem.downloaded) {
									if (external && activity.cachedFileExists(cacheItem.localFileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(cacheKey, false);
								}
								else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (external && activity.cachedFileExists(cacheItem.localFileName)) {
										activity.cacheService.setDownloaded(cacheKey, true);
									}
									else {
										activity.cacheService.setStatus(cacheKey, CacheItem.CacheStatus.NONE);
									}
								}
								statusChanged = true;
							}
						}
					}
				}
			}
			return statusChanged;
		}
		
		@Override
		protected void onCancelled() {
		}

		/**
		 * The rows are redrawn only when the task ran to completion and some state changed.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean statusChanged = (Boolean)result;
			if (!isCancelled() && statusChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	// ------------------------------------------------------------------------
	// Private methods
	
	// Constant switches
	private static boolean cacheDebugEnabled() {
		return false;
	}
	
	private static String formatTime(int millis) {
		return TimeFormat.format(millis);
	}
	
	/**
	 * Points the list at the current playlist, creating the adapter on first use with this
	 * activity as click and context-menu listener, then scrolls to the saved position. It also
	 * serves a pending auto-play once the service is connected: the track plays only when the
	 * player is stopped, or paused on another playlist, so playback already going is not
	 * interrupted. autoPlayTrack is cleared whether or not it played.
	 */
	private void refreshPlaylistAdapter() {
		// Return if the list hasn't been instantiated yet
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			TrackAdapter adapter = new TrackAdapter(
						this,
						this,	// click
						this,	// context menu creation
						playlist);
			recyclerView.setAdapter(adapter);
		}
		else {
			TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scroll to the stored list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Start a pending auto-play
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayed = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayed)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isPlayed = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayed)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			
			autoPlayPending = false;
		}
	}

	/**
	 * Builds share text: the title, then album, artist and year in parentheses with absent parts
	 * left out, then the item's uri when it is shareable, all wrapped in the listening_to string.
	 * An untitled item uses its uri alone. An item with neither, or a null item, gives an empty
	 * string without the wrapper, which callers test for.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String rc = "";
		
		if (item != null) {
			String track = item.title;
			
			if ((track != null) && (track.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// Allow for absence of one or more metadata values
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
				// commas go only between values that are present.
				if (hasAlbum || hasArtist || hasYear) {
					String text = track + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					track = text + ")";
				}

				rc = track;
				if (item.hasShareableUri()) {
					if (rc.length() > 0) {
						rc += " ";
					}
					rc += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					rc = item.uri;
				}
			}
		}
		
		return rc.length() == 0 ? rc : getString(R.string.listening_to, rc);
	}
	
	/**
	 * Runs a ringtone-type action once storage write permission is held. The pending fields are
	 * set first so the permission callbacks know what to finish. Without permission it shows a
	 * rationale dialog whose OK requests the permission, or requests it directly, and the answer
	 * arrives in onRequestPermissionsResult under requestCode. With permission the action runs at
	 * once and the pending fields are cleared.
	 */
	private void saveMediaWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio573054.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		switch (requestCode) {
			case 1:
				setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Asks through a dialog for leave to change system settings. OK opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult checks;
	 * Cancel, Back or any other button clears the pending action.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dorrador.songs.lasthits"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * One listener serves both buttons and tells them apart by its which argument; cancelListener
	 * covers Back and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Hands a track to SetRingtoneService as the given ringtone type after these checks, each with
	 * its own toast on failure: external storage mounted, a playlist present, a valid track, not a
	 * live stream, and for the ringtone type a phone on the device. The playlist's asset folder is
	 * sent along with the item.
	 */
	private void setRingtoneOfType(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dorrador.songs.lasthits.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dorrador.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.dorrador.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Makes index the playlist's current track and asks the service to play it, first giving the
	 * service this playlist. The item is looked up through the adapter's playlist, so nothing
	 * plays before the list has an adapter. If the service is not bound yet, a bind is requested
	 * with the same intent and the UI sync waits for onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null && adapter.playlist != null) {
			item = adapter.playlist.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.localState = 0;
			audioService.saveState(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorrador.songs.lasthits.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	
	/**
	 * Finishes a stream info fetch: clears the pending task and item at once, then on the main
	 * thread removes the progress dialog, fills the fields from the item and stats, and opens the
	 * info dialog scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
				}
			});
		}
	}
	
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Fills the dialog fields for a stream. Non-empty stats add the current song under the track
	 * title after a blank line, and build a five-line status: online or offline, current and
	 * unique listeners, peak, maximum and bitrate. Artist, album and year are always set empty,
	 * which hides their sections.
	 */
	private void setTrackInfo(AudioItem item, ListenerStats stats) {
		String shoutcast;
		// Compared by identity, so only the exact instance returned by ListenerStats.empty()
		// counts as empty.
		if (stats != null && stats != ListenerStats.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0 ?
					item.title + lineSeparator + lineSeparator + stats.getSongTitle() :
					item.title;
			// A streamStatus of 0 reads as offline, any other value as online.
			shoutcast = new StringBuilder()
					.append(getString(stats.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							stats.currentListeners, stats.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							stats.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							stats.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, stats.bitrate))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	// False for the stream whose metadata last failed
	private boolean shouldFetchMetadata(String uri) {
		// A null URI never fetches. The URI stored in lastFailedStreamUrl is skipped, so a stream
		// that failed is not queried again.
		return uri != null && !uri.equals(lastFailedStreamUrl);
	}
	
	/**
	 * A cached file counts as present only with the cache service bound and a non-empty name whose
	 * local path exists.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getLocalPath(fileName)).exists();
	}
	
	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the
	 * activity-private preferences that hold the list position and player state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.dorrador.songs.lasthits.AudioActivity", MODE_PRIVATE);
	}
	
	// ------------------------------------------------------------------------
	// Methods to get/set playlist settings
	private void setRepeatMode(Playlist.RepeatMode state, String msg) {
		// Applies a repeat mode to the service and the playlist, redraws the indicator, stores the
		// mode under REPEAT_MODE and shows msg as a toast when non-empty; menu callers pass null
		// to skip the toast.
		if (audioService != null) {
			audioService.setRepeatMode(state);
		}
		if (playlist != null) {
			playlist.repeatMode = state;
		}
		updateRepeatIcon(state);

		// Save as default/fallback state
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", state.name());
				// commit writes before returning, so the mode is stored even if the process ends
				// right after.
				editor.commit();
			}
		}
		
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}
	
	/**
	 * The stored preference comes first, with OFF when nothing is stored; the playlist's mode,
	 * then the service's, then OFF are used only if that yields null. A stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode rc = null;
		
		// Try to get saved last state
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			rc = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (rc == null) {
			// No prefs repeat mode, so use playlist's if we have one
			if (playlist != null) {
				rc = playlist.repeatMode;
			}
			else {
				// Still no playlist - recover from service
				if (audioService != null) {
					rc = audioService.getRepeatMode();
				}
				else {
					rc = Playlist.RepeatMode.OFF;
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * Applies a shuffle mode to both playlists and stores it under PLAYLIST_MODE. Turning shuffle
	 * on reshuffles our playlist; the service's playlist takes a copy of our order when the sizes
	 * fit, so both follow the same sequence, and reshuffles itself otherwise. Example: our order
	 * has 10 entries and the service holds 10 items, so the order is copied; with 12 items it
	 * reshuffles.
	 */
	private void setShuffleMode(Playlist.ShuffleMode state, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = state;
			
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = state;
			
			if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Copy the shuffled order from our playlist, if it fits
				boolean copy_order = false;
				if (playlist != null) {
					// The copy is also taken when the service's item list is null or empty.
					if ((playlist.order != null) &&
						((servicePlaylist.items == null) ||
						 (servicePlaylist.items.size() == 0) ||
						 ((playlist.order.size() == servicePlaylist.items.size())))) {
						servicePlaylist.order = new ArrayList<>(playlist.order); 
						copy_order = true;
					}
				}
				// Order was not copied over, so build a randomized order
				if (!copy_order) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(state);
		
		// Save as default/fallback state
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", state.name());
				editor.commit();
			}
		}
		
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}
	
	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode rc = null;		
		
		// Try to get saved last state
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			rc = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (rc == null) {
			// No prefs shuffle mode, so use playlist's if we have one
			if (playlist != null) {
				rc = playlist.shuffleMode;
			}
			else {
				// Still no playlist - recover from service
				if (audioService != null) {
					rc = audioService.getShuffleMode();
				}
				else {
					rc = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * Shuffle on is tinted activeColor, off inactiveColor; the image is reset to the plain shuffle
	 * icon for the off case.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one image and the other modes use the plain repeat image.
	 * The last tint applied decides the colour: inactive for OFF, active for ONE_TRACK and
	 * ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Reads both modes through their preference fallbacks and redraws both indicators.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	// ------------------------------------------------------------------------
	// Miscellaneous private methods
	private String getRingtoneTypeName(int type) {
		// Maps a RingtoneManager type to its display name; any other type throws
		// IllegalArgumentException.
		String name = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * A single Toast is reused, so a new message replaces the text of the one showing instead of
	 * queueing behind it; null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * statusText is updated even when no title view is found, so it is still saved and compared
	 * later; the view lookup is cached.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The pause button shows and the play button hides only when isPlaying is true and the service
	 * is playing this playlist; every other case shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = false;
		
		if (isPlaying) {
			isPlayingPlaylist = isPlayingPlaylist();
		}
		
		if (playButton == null) {							
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Zeroes the seek bar and the current-time label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private void savePlaybackState() {
		// Save the list position, and the playlist's player state and current track
		if (layoutManager != null) {
			// No fully visible row gives RecyclerView.NO_POSITION, -1, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null) {
						// The player state and current track are stored only when a playlist
						// exists; the list index is stored either way.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Return true if the player service is present, and is currently playing this playlist.
	 * @return True if service is present, and it is connected to this playlist.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) &&
			   (playlist != null) &&
			   playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API level M no runtime consent is needed to write system settings, so the answer there
	 * is always true.
	 */
	private boolean canWriteSettings() {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System.canWrite(this)) {
			return false;
		}
		return true;
	}
	
	/**
	 * A phone type of PHONE_TYPE_NONE means no phone; a null TelephonyManager is treated as a
	 * phone being present.
	 */
	private boolean isPhoneAvailable() {
		boolean phoneAvailable = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephony != null) {
			int phoneType = telephony.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				phoneAvailable = false;
			}
		}
		
		return phoneAvailable;
	}
	
	/**
	 * Tints the controls. A theme_color of -1 takes activeColor from the contrast colour of the
	 * toolbar theme, and leaves it unchanged when that theme attribute resolves to 0.
	 * inactiveColor equals activeColor unless the toolbar theme resolves, in which case it is
	 * computed from the theme colour and activeColor. The shuffle and repeat indicators start
	 * inactive; updateModeIcons repaints them per mode.
	 */
	protected void applyThemeColors(int theme_color) {
		// -1 means: derive the active color from the toolbar theme
		if (theme_color == -1) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				theme_color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, resId));
				activeColor = theme_color;
			}
		}
		else {
			activeColor = theme_color;
		}
		inactiveColor = activeColor;
		
		int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, resId), activeColor);
		}

		ImageView iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		
		iv = findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}
	
	/**
	 * Indicate that we are expanding the playlist
	 */
	private void showRefreshAction() {
		// With the menu item present the action view expands now and refreshSpinning is cleared;
		// without it refreshSpinning is set so onCreateOptionsMenu starts the animation later.
		MenuItem refreshItem = refreshMenuItem;
		
		boolean start = false;
		
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		else {
			// Menu not inflated yet - start once it is
			start = true;
		}
		
		refreshSpinning = start;
	}
	
	/**
	 * Indicate that the playlist expansion has ended
	 */
	private void hideRefreshAction() {
		// Collapses the action view when there is one and forgets any deferred start.
		MenuItem refreshItem = refreshMenuItem;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		
		refreshSpinning = false;
	}

	/**
	 * Sync the seekbar, times, title and buttons with the player service's state.
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up on every call, which restores it after onStop dropped it. When
		// this playlist is the service's, the bar is enabled and, once the player is prepared,
		// sized to the track duration with times and title filled in and the updater started while
		// playing. Otherwise everything resets to zero and no_track, blinking stops and the rows
		// are redrawn.
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					// Display the track name only if it is not showing yet
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The title is taken from the service only when no title view is cached
						// yet or the status is null or no_track, so another status, such as an
						// error message, stays in place.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					String newText;
					if (position != -1) {
						seekBar.setProgress(position);
						newText = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						newText = "0:00";
					}
					setCurrentTimeText(newText);
					
					int duration = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					String text = duration != -1 ? TimeFormat.format(duration) : "0:00";
					setTotalTimeText(text);
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// The listener is replaced on each call. Only user drags seek, and only while the
				// service plays this playlist; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				// Stop blinking progress on pause button
				resetProgressBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist reaches the manager through Audio573054_PlaylistManager.setCurrentPlaylist, not
	 * the intent, which carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.action.SAVE",
								   null,
								   this, 
								   Audio573054_PlaylistManager.class);
		intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573054_playlist.json");
		Audio573054_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Starts blinking after blinker.interval; the running flag keeps a second call from posting
	 * the task twice.
	 */
	private void startProgressBlink() {
		if (progressBlinker != null) {
			Blinker blinker = progressBlinker;
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Stop the blinking of the current time, and leave it visible
	 */
	private void resetProgressBlink() {
		// Removes the pending blink tick and clears running so startProgressBlink can start it
		// again, leaving the label visible.
		if ((progressBlinker != null) && (currentTimeView != null)) {
			Blinker blinker = progressBlinker;
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hand the playlist to the player service, keeping the service's current track if it is in it
	 */
	protected void syncPlaylist(Playlist newPlaylist) {
		// Carries the service's position into a new playlist before installing it. With no service
		// playlist, it is installed directly. If the service's playlist is neither equal to ours
		// nor the same playlist as newPlaylist, nothing changes. Otherwise, when the service's
		// index is -1 or no longer points at its current item, that item is searched in
		// newPlaylist, first by equals and then by URI ignoring case, and a valid index becomes
		// newPlaylist's current one; the player state is then copied over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// Find the service's current track in the new playlist
					int currentTrack = servicePlaylist.getCurrentIndex();
					// break search leaves with the index found by equals; break found skips the
					// rest with the index found by URI. Example: index -1 and the service's item
					// equal to item 5 of newPlaylist give 5; with no equal item but item 2 sharing
					// its URI, 2.
					found: {
						if (currentTrack == -1 || !AudioItem.same(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
							AudioItem track = audioService.getCurrentItem();
							if (track != null) {
								search: {
									if (newPlaylist.items != null && track != null) {
										int size = newPlaylist.items.size();
										for (currentTrack = 0; currentTrack < size; currentTrack++) {
											if (track.equals(newPlaylist.items.get(currentTrack))) {
												break search;
											}
										}
									}
									currentTrack = -1;
								}
								if (currentTrack == -1) {
									// Not found by item, so try by URI
									String uri = track.uri;
									if (newPlaylist.items != null && uri != null) {
										int size = newPlaylist.items.size();
										for (currentTrack = 0; currentTrack < size; currentTrack++) {
											if (uri.equalsIgnoreCase(newPlaylist.items.get(currentTrack).uri)) {
												break found;
											}
										}
										currentTrack = -1;
									}
									else {
										currentTrack = -1;
									}
								}
							}
							else {
								currentTrack = -1;
							}
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				
				newPlaylist.playerState = audioService.getState();
			}
			
			// Install into service
			audioService.setPlaylist(newPlaylist);
			audioService.localState = 0;
		}
	}

	// Have the playlist manager rebuild the playlist from the track resources
	private void expandPlaylist() {
		// Gives the playlist manager a fresh expander-built playlist carrying the user's modes,
		// plus the resource ids of the four track arrays, and asks it to expand and then save to
		// the JSON file. The refresh animation shows until an EXPANDED broadcast or an
		// ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.action.EXPAND",
				   null,
				   getApplicationContext(), 
				   Audio573054_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio573054/playlist_1013054_833090_573054";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		
		Audio573054_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// Specify which resources contain the Audio files to list in our Playlist
		intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILES_RES_ID",
				 R.array.Audio573054_track_files);
		intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID",
				 R.array.Audio573054_track_titles);
		intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				 R.array.Audio573054_track_descriptions);
		intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				 R.array.Audio573054_track_types);
		
		// Set the name of the local json file to which we will save the playlist contents
		intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573054_playlist.json");
		intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshAction();
	}
	
	// Have the playlist manager load the saved playlist, unless it is older than maxAge
	private void loadPlaylistWithMaxAge(long maxAge) {
		// The saved file is used only if it is younger than maxAge; when a PLAYLIST_NOT_LOADED
		// broadcast comes back, the receiver expands the playlist instead.
		Intent intent = new Intent("com.dorrador.songs.lasthits.Audio573054.PlaylistManager.action.LOAD",
				   null,
				   this,
				   Audio573054_PlaylistManager.class);
		intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573054_playlist.json");
		intent.putExtra("com.dorrador.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
}
