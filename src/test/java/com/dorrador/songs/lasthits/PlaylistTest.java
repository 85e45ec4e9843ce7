/*
 * Checks the playlist the launch screen shows and the service that loads, saves and expands it,
 * under Robolectric. setUp presets the stored repeat and shuffle modes and registers a local
 * receiver that records each manager broadcast as its action suffix plus any status. Only then
 * does it launch the screen, so the launch's own broadcasts are caught too. Tests drive the
 * manager by starting it with action intents and pumping, then read the recorded broadcasts
 * through takeHeard, which also clears them. Each check therefore sees only what happened since
 * the previous take. The screen's playlist is read straight from the list's adapter.
 */
package com.dorrador.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The playlist the screen shows, and Audio573054_PlaylistManager keeping it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Name of the playlist file inside the app's files directory; LOAD, SAVE and the launch all
	 * use it.
	 */
	private static final String FILE = "Audio573054_playlist.json";
	/**
	 * Prefixes that action, broadcast and extra names are appended to; the receiver strips
	 * BROADCAST again so it can record short names.
	 */
	private static final String ACTION = "com.dorrador.songs.lasthits.Audio573054.PlaylistManager.action.";
	private static final String BROADCAST = "com.dorrador.songs.lasthits.Audio573054.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.dorrador.songs.lasthits.PlaylistManager.extra.";

	private Audio573054 activity;
	/** The manager's broadcasts as "NAME" or "NAME STATUS", in order. */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Reset comes first so the preferences written next are not wiped before the screen reads
		// them at launch.
		Host.reset();
		// The launch picks up these stored modes, which is why the shown playlist starts as
		// ALL_TRACKS and SHUFFLE.
		Host.app().getSharedPreferences("com.dorrador.songs.lasthits.AudioActivity", 0).edit()
				.putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		IntentFilter filter = new IntentFilter();
		// A filter must hold every category an intent carries, so this lets broadcasts with the
		// default category match, as well as ones with none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// For example, PLAYLIST_NOT_LOADED with status NOT_FOUND is stored as
				// "PLAYLIST_NOT_LOADED NOT_FOUND".
				heard.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
		// Launching after registration means the first takeHeard in a test returns the launch's
		// load, expand and save broadcasts.
		activity = Host.launch().get();
	}

	@Test
	public void launchExpandsTheShippedTracksKeepingTheModesAndSavesThem() {
		// The live stream makes the list the manager's: no file yet, so it is expanded and saved
		assertTrue(Playlist.isExpandable(activity));
		// With no saved file the load fails first, then the shipped tracks are expanded, then
		// saved, in that order.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeHeard());
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(3, list.getChildCount());
		assertEquals("Evening Tone", rowTitle(1));
		Playlist shown = shown();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
		assertEquals("Audio573054/playlist_1013054_833090_573054", shown.assetFolder);
		assertTrue(shown.getItem(0).isAsset());
		assertTrue(shown.getItem(2).trackType.isLiveStream());
		assertTrue(file().exists());
		assertFalse(refreshItem().isActionViewExpanded());
	}

	@Test
	public void previousNextWhileThisListIsNotPlayingMoveTheMarkedRowAndWithoutListToast() {
		activity.findViewById(R.id.indicator_shuffle).performClick();	// back to SEQUENTIAL
		AudioService service = Host.service(AudioService.class);
		Playlist other = playlist("other", 1);
		service.setPlaylist(other);
		// With the service on another playlist, next and previous move only this screen's mark:
		// from nothing to row 0, back around to row 2, then forward around to row 0.
		click(R.id.next);
		assertMarked(0);
		click(R.id.prev);
		assertMarked(2);
		click(R.id.next);
		assertMarked(0);
		// The service's own playlist is never advanced; -1 means it has no current item.
		assertEquals(-1, other.getCurrentIndex());

		// A second screen whose playlist the manager has not answered yet has none
		Audio573054 second = Robolectric.buildActivity(Audio573054.class).setup().get();
		second.findViewById(R.id.next).performClick();
		assertEquals(second.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleCopiesTheOrderToTheServicesCopyWhenItFitsElseTheServiceShuffles() {
		AudioService service = Host.service(AudioService.class);
		// Same id and the same three tracks as the shown list, so the order can be copied onto it.
		Playlist copy = playlist(shown().id, 3);
		service.setPlaylist(copy);
		click(R.id.indicator_shuffle);	// SHUFFLE -> SEQUENTIAL
		click(R.id.indicator_shuffle);	// -> SHUFFLE
		assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
		// Equal but not the same list: the order is copied, not shared, and it is a permutation of
		// 0 to 2.
		assertEquals(shown().order, copy.order);
		assertNotSame(shown().order, copy.order);
		assertEquals(Arrays.asList(0, 1, 2), sorted(copy.order));

		// A different id and only two tracks do not fit, so the service shuffles this copy itself;
		// its order still covers exactly 0 and 1.
		Playlist other = playlist("other", 2);
		service.setPlaylist(other);
		click(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertEquals(Arrays.asList(0, 1), sorted(other.order));
	}

	@Test
	public void managerLoadsSavesExpandsAndReportsErrors() throws Exception {
		// Drops the launch's broadcasts so that the first entry is this SAVE's answer.
		takeHeard();
		// SAVE writes the registered playlist; a fresh LOAD gives an equal one
		Playlist saved = shown();
		saved.setCurrentIndex(2);
		saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		Audio573054_PlaylistManager.setCurrentPlaylist(saved);
		send("SAVE", FILE, 0);
		assertEquals("PLAYLIST_SAVED", takeHeard().get(0));
		// 86400000 ms is one day; the file was just written, so it is within the limit.
		send("LOAD", FILE, 86400000L);
		assertEquals("PLAYLIST_LOADED", takeHeard().get(0));
		Playlist loaded = Audio573054_PlaylistManager.getCurrentPlaylist();
		// LOAD builds a new object from the file rather than handing back the registered one.
		assertNotSame(saved, loaded);
		assertTrue(loaded.isSameAs(saved));
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.assetFolder, loaded.assetFolder);
		assertEquals(2, loaded.getCurrentIndex());
		// The screen takes it with its own modes
		assertEquals(loaded, shown());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

		// A file older than the age limit is stale; a missing or unreadable one is not loaded
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
		// Two days back against a one-day limit makes the file stale.
		write(json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString());
		send("LOAD", FILE, 86400000L);
		assertEquals("PLAYLIST_NOT_LOADED STALE", takeHeard().get(0));
		assertTrue(file().delete());
		send("LOAD", FILE, 86400000L);
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", takeHeard().get(0));
		// Invalid JSON gives ERROR_LOADING rather than NOT_FOUND, since the file exists.
		write("{not json");
		send("LOAD", FILE, 86400000L);
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", takeHeard().get(0));

		// EXPAND without the save flag builds the tracks of the arrays and writes nothing
		Audio573054_PlaylistManager.setCurrentPlaylist(playlist("Audio573054/playlist_1013054_833090_573054", 0));
		Intent expand = intent("EXPAND", "other.json");
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio573054_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio573054_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio573054_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio573054_track_types);
		Host.app().startService(expand);
		Host.pump();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), takeHeard());
		assertEquals("Groove Salad", Audio573054_PlaylistManager.getCurrentPlaylist().getItem(2).title);
		// No save flag was sent, so other.json stays absent.
		assertFalse(new File(Host.app().getFilesDir(), "other.json").exists());

		// An empty file name is refused with the status of the step
		send("LOAD", "", 0);
		send("SAVE", "", 0);
		// Failures of the step itself come as ERROR, unlike the PLAYLIST_NOT_LOADED sent for a
		// missing or stale file.
		assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), takeHeard());
	}

	@Test
	public void cancelEndsTheQueuedLoadOrExpand() {
		takeHeard();
		// Both intents are queued before pumping, so CANCEL arrives while the LOAD is still
		// pending; only the cancel is reported, with no load result.
		Host.app().startService(intent("LOAD", FILE));
		Host.app().startService(intent("CANCEL", null));
		Host.pump();
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), takeHeard());
		Host.app().startService(intent("EXPAND", FILE));
		Host.app().startService(intent("CANCEL", null));
		Host.pump();
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), takeHeard());
		// The last status stays readable afterwards through readStatus.
		assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio573054_PlaylistManager.readStatus(activity));
	}

	@Test
	public void refreshSpinsWhileExpandingAndStopsOnExpandedOrError() {
		MenuItem refresh = refreshItem();
		// The refresh item shows its action view while the expand runs, until pumping delivers
		// PLAYLIST_EXPANDED.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		Host.pump();
		assertFalse(refresh.isActionViewExpanded());

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Cleared after the click but before the pump, so the queued expand finds no playlist and
		// reports ERROR_EXPANDING, which also stops the spinner.
		Audio573054_PlaylistManager.setCurrentPlaylist(null);	// nothing to expand
		Host.pump();
		assertTrue(takeHeard().contains("ERROR ERROR_EXPANDING"));
		assertFalse(refresh.isActionViewExpanded());
	}

	private List<String> takeHeard() {
		// Copy, then clear: the returned list holds only the broadcasts since the last call.
		List<String> taken = new ArrayList<>(heard);
		heard.clear();
		return taken;
	}

	private Playlist shown() {
		// Reads the playlist object held by the list's adapter, so changes made through it change
		// what the screen holds.
		return ((TrackAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private String rowTitle(int index) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Uses the child index, which matches the track position only while the list is not
		// scrolled, as in these tests.
		return ((TextView)list.getChildAt(index).findViewById(R.id.track_row_title)).getText().toString();
	}

	private void assertMarked(int index) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Exactly one row, the given one, must be activated; the message names the failing
			// row.
			assertEquals("row " + i, i == index, list.getChildAt(i).isActivated());
		}
	}

	private MenuItem refreshItem() {
		return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Pumps so that work queued by the click is done before the assertions.
		Host.pump();
	}

	/** A playlist with the id and n tracks, as the screen builds one. */
	private static Playlist playlist(String id, int n) {
		// The id becomes the expander's path; the first n shipped file names serve as files,
		// titles and descriptions, and the track types are n nulls. For n = 0 the list is empty.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Host.app());
		expander.path = id;
		String[] files = Arrays.copyOf(Host.app().getResources().getStringArray(R.array.Audio573054_track_files), n);
		expander.setTracks(files, files, files, new String[n]);
		return expander.build();
	}

	private static List<Integer> sorted(List<Integer> order) {
		List<Integer> copy = new ArrayList<>(order);
		Collections.sort(copy);
		return copy;
	}

	private static Intent intent(String action, String filename) {
		Intent intent = new Intent(ACTION + action, null, Host.app(), Audio573054_PlaylistManager.class);
		// A null file name leaves the extra off, as CANCEL carries none.
		return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
	}

	private static void send(String action, String filename, long maxAge) {
		// The age extra is sent with every action; the service is started and pumped before
		// returning, so its broadcast is already recorded.
		Host.app().startService(intent(action, filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		Host.pump();
	}

	private static File file() {
		return new File(Host.app().getFilesDir(), FILE);
	}

	private static void write(String text) throws Exception {
		// Overwrites the manager's file with the given text.
		try (FileOutputStream out = new FileOutputStream(file())) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
