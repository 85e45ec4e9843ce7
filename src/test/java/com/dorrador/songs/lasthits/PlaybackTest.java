/*
 * Tests playback through the screen: row taps, buttons, menu items and the seek bar drive the real
 * AudioService, and both the service and the views are checked. setUp gives the two asset tracks
 * DURATION-long media info, launches the activity and records every state change and error
 * broadcast in order. Each helper that acts pumps afterwards, and takeEvents empties the list, so
 * every assertion sees only the events since the previous take.
 */
package com.dorrador.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback: the screen drives the real AudioService; the device's part is the media info set here. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Length of every test track; idle(DURATION + 100) moves the clock past a track's end.
	 */
	private static final int DURATION = 2000;
	/**
	 * Asset folder of the playlist's track files; the media info is keyed by these paths.
	 */
	private static final String FOLDER = "Audio573054/playlist_1013054_833090_573054/";
	/**
	 * Source of the third row; each test that plays it first gives it media info or an exception.
	 */
	private static final String STREAM = "http://ice1.somafm.com/groovesalad-128-mp3";

	private Audio573054 activity;
	private AudioService service;
	/** STATE_CHANGED states and ERROR messages, in the order the service sent them. */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		for (String track : new String[]{"track1.ogg", "track2.ogg"}) {
			try (AssetFileDescriptor afd = Host.app().getAssets().openFd(FOLDER + track)) {
				// Keyed by a DataSource built from the asset's file descriptor so it matches the
				// source the player opens; try-with-resources closes the descriptor.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			}
		}
		// Launch comes before the receiver, because launch may reset the broadcast manager, and a
		// receiver registered earlier would then be lost.
		activity = Host.launch().get();
		service = Host.service(AudioService.class);
		IntentFilter filter = new IntentFilter("com.dorrador.songs.lasthits.broadcast.STATE_CHANGED");
		filter.addAction("com.dorrador.songs.lasthits.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra("com.dorrador.songs.lasthits.extra.STATE");
				// STATE_CHANGED carries STATE and ERROR carries ERROR_MESSAGE, so one list keeps
				// both kinds in the order they were sent.
				events.add(state != null ? state : intent.getStringExtra("com.dorrador.songs.lasthits.extra.ERROR_MESSAGE"));
			}
		}, filter);
	}

	@Test
	public void tapPlaysThenPauseBlinksPlayResumesAndStopClears() {
		tapRow(1);
		assertEquals(Arrays.asList("Preparing", "Playing"), takeEvents());
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(DURATION, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
		assertTrue(row(1).isActivated());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_playing).getVisibility());

		// 700 ms of play before pausing, so the resumed position can be checked to be at least
		// 700.
		idle(700);
		click(R.id.pause);
		assertEquals(Arrays.asList("Paused"), takeEvents());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// While paused the current-time view toggles every 500 ms: after 500 ms its visibility
		// differs, and after 1000 ms it is back to where it started.
		idle(500);
		int after = time.getVisibility();
		idle(500);
		assertNotEquals(before, after);
		assertEquals(before, time.getVisibility());

		// Play resumes the paused track at the current row, without preparing it again
		click(R.id.play);
		assertEquals(Arrays.asList("Playing"), takeEvents());
		assertEquals("Evening Tone", service.getCurrentItem().title);
		assertTrue(service.getCurrentPosition() >= 700);

		shadowOf(activity).clickMenuItem(R.id.stop);
		Host.pump();
		assertEquals(Arrays.asList("Stopped"), takeEvents());
		assertEquals("", text(R.id.track_title));
		// After a stop the service reports -1 for the duration.
		assertEquals(-1, service.getDuration());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextPreviousAndSeekBarDriveTheService() {
		tapRow(0);
		click(R.id.next);
		assertEquals("Evening Tone", service.getCurrentItem().title);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("Evening Tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Morning Tone", service.getCurrentItem().title);
		// Each of the three track changes prepares again, which gives three Preparing and Playing
		// pairs.
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), takeEvents());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// fromUser is true, so the screen seeks the service; 1500 ms is 1 whole second, which
		// TimeFormat shows as "0:01".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		Host.pump();
		assertEquals(1500, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void repeatButtonCyclesAndTrackEndFollowsTheModes() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// OFF: the next track follows; the last one ends in a stop
		tapRow(0);
		idle(DURATION + 100);
		assertEquals("Evening Tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		tapRow(2);
		takeEvents();
		// With repeat OFF the last row ends in Stopped, and the current index stays at 2.
		idle(DURATION + 100);
		assertEquals(Arrays.asList("Stopped"), takeEvents());
		assertEquals(2, service.getPlaylist().getCurrentIndex());

		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// ONE_TRACK: the end of the track prepares the same track again.
		tapRow(1);
		takeEvents();
		idle(DURATION + 100);
		assertEquals(Arrays.asList("Preparing", "Playing"), takeEvents());
		assertEquals("Evening Tone", service.getCurrentItem().title);

		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// ALL_TRACKS: the end of the last row wraps to the first track and keeps playing.
		tapRow(2);
		idle(DURATION + 100);
		assertEquals("Morning Tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// A third click returns to OFF, so the button cycles through three modes.
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void unplayableTrackReportsErrorInTheTitle() {
		// The stream's data source throws, so preparing fails: Stopped follows Preparing, then the
		// error message, which also replaces the title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
		tapRow(2);
		String message = activity.getString(R.string.audio_error_cannot_play, "Groove Salad");
		assertEquals(Arrays.asList("Preparing", "Stopped", message), takeEvents());
		assertEquals(message, text(R.id.track_title));
		assertTrue(service.isStopped());
	}

	@Test
	public void playForAPlaylistTheServiceLacksReloadsTheSavedOneFirst() {
		// The launch expanded the playlist and saved it; a service started afresh holds none
		Playlist shown = service.getPlaylist();
		// Leaves the service without a playlist, so the play intent has to rely on its load
		// intent.
		service.setPlaylist(null);
		Intent reload = Audio573054_PlaylistManager.buildLoadIntent(activity, "Audio573054_playlist.json");
		// The play intent carries the track index, the playlist id and a PendingIntent for the
		// saved playlist. The service loads a new playlist object equal to the shown one by
		// isSameAs, then plays index 1.
		Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class)
				.putExtra("com.dorrador.songs.lasthits.extra.TRACK_INDEX", 1)
				.putExtra("com.dorrador.songs.lasthits.extra.PLAYLIST_ID", shown.id)
				.putExtra("com.dorrador.songs.lasthits.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(activity, 7, reload, 0));
		activity.startService(play);
		Host.pump();
		assertEquals(Arrays.asList("Preparing", "Playing"), takeEvents());
		assertNotSame(shown, service.getPlaylist());
		assertTrue(shown.isSameAs(service.getPlaylist()));
		assertEquals("Evening Tone", service.getCurrentItem().title);
	}

	@Test
	public void trackAskedForAtLaunchPlaysOnceAndNotAgainOnRotation() throws Exception {
		// The AutoPlayTrack extra asks the screen to play row 1 as soon as it launches.
		ActivityController<Audio573054> controller = Host.launch(new Intent().putExtra("AutoPlayTrack", 1));
		activity = controller.get();
		service = Host.service(AudioService.class);
		assertEquals("Evening Tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		// Stopped, then the screen is rotated
		shadowOf(activity).clickMenuItem(R.id.stop);
		Host.pump();
		takeEvents();
		// Recreating keeps the launch intent's extra, yet no new events follow, so the autoplay is
		// not acted on a second time.
		controller.recreate();
		Host.pump();
		assertEquals(Arrays.asList(), takeEvents());
		assertTrue(service.isStopped());
	}

	// ------------------------------------------------------------------------
	private void tapRow(int index) {
		row(index).performClick();
		Host.pump();
	}

	private View row(int index) {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out; this helper
		// then throws.
		return ((RecyclerView)activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.pump();
	}

	private void idle(long millis) {
		// Advances the main looper's clock; the pump then runs whatever became due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.pump();
	}

	private String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private List<String> takeEvents() {
		// Copies, then clears, so the next take starts empty.
		List<String> taken = new ArrayList<>(events);
		events.clear();
		return taken;
	}
}
