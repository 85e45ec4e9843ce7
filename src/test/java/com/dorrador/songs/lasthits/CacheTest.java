/*
 * Tests the download cache end to end against a loopback HTTP server. Each path replies with SIZE
 * bytes, and the slow path has the downloader cancelled halfway. launch adds the three paths to
 * the activity's playlist as URL tracks and records the download notification at each PROGRESS
 * broadcast. menu picks a context-menu action by group for the track found by name, then pumps
 * until the app is quiet. The tests check the files on disk, the item statuses, the map files
 * written and read back, the loader's answers, the merge of the per-activity file and the sync of
 * missing files.
 */
package com.dorrador.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The download cache, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix of the extra keys; names such as FROM_URI or FILENAME are appended to it.
	 */
	private static final String X = "com.dorrador.songs.lasthits.extra.";
	/**
	 * Sent as the Content-Length and written in two halves of 10000 bytes; downloaded file lengths
	 * and the progress maximum are compared with it.
	 */
	private static final int SIZE = 20000;

	private HttpServer server;
	private ActivityController<Audio573054> controller;
	private Audio573054 activity;
	private AudioCacheService cache;
	private Playlist playlist;
	private String base;
	/** Notification shown while PROGRESS broadcasts arrive. */
	private final List<Notification> progressShown = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source gets a 2000 ms track with no preparation delay, so a downloaded file
		// can be played without any setup per file.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Process state: a new process starts without the last test's cache maps and receivers
		Host.reset();
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", false));
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", false));
		server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", true));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void reply(HttpExchange exchange, String type, boolean cancelMidway) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// Declaring the full length up front gives the downloader its total, and the first
		// PROGRESS notification is checked to carry it as its maximum.
		exchange.sendResponseHeaders(200, SIZE);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(new byte[SIZE / 2]);
			// Flushing the first half makes sure the downloader is in the middle of reading when
			// the cancel arrives.
			out.flush();
			if (cancelMidway) {
				// The screen's cancel reaches the downloader while it is reading
				Intent cancel = new Intent("com.dorrador.songs.lasthits.FileDownloader.action.CANCEL")
						.putExtra(X + "FROM_URI", base + "/slow.mp3")
						.putExtra(X + "TIMESTAMP", System.currentTimeMillis());
				// Delivered straight to the live FileDownloader on the server's thread, with start
				// id 1000. This expects the downloader to be in Host.services while the request
				// runs.
				Host.services.get(FileDownloader.class).onStartCommand(cancel, 0, 1000);
			}
			// Once the downloader has hung up, this write fails, and the catch below takes the
			// IOException.
			out.write(new byte[SIZE / 2]);
		} catch (IOException e) {
			// the downloader hung up
		}
	}

	private void launch() throws Exception {
		controller = Host.launch();
		activity = controller.get();
		cache = Host.service(AudioCacheService.class);
		// Reflection reads the activity's private playlist field; the items added below join that
		// same object.
		playlist = ReflectionHelpers.getField(activity, "playlist");
		for (String name : new String[]{"song.mp3", "page.mp3", "slow.mp3"}) {
			// Tracks are appended to whatever the playlist already holds, which is why indexOf
			// finds them by the end of their URI and not by position.
			playlist.items.add(new AudioItem(base + "/" + name, name, "", AudioItem.TrackType.URL));
		}
		// The notification is read as each broadcast arrives, because by the end of a download it
		// has been removed again.
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
				progressShown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
			}
		}, filter("PROGRESS"));
	}

	private static IntentFilter filter(String broadcast) {
		IntentFilter filter = new IntentFilter("com.dorrador.songs.lasthits.FileDownloader.broadcast." + broadcast);
		// The default category is added so broadcasts that carry it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** The context menu's item for a track: the group is the action, the id the track's index. */
	private void menu(int group, String name) {
		RoboMenuItem item = new RoboMenuItem(indexOf(name));
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		// Pumping runs the started services, tasks and loopers, so the action has finished before
		// any assertion.
		Host.pump();
	}

	private int indexOf(String name) {
		for (int i = 0; i < playlist.size(); i++) {
			if (playlist.getItem(i).uri.endsWith("/" + name)) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	private static AudioCacheMap read(String filename) throws IOException {
		// Loads the named file with a fresh CancellationFlag, reading it back the same way the
		// service would.
		AudioCacheMap map = new AudioCacheMap(null);
		map.load(Host.app(), filename, new CancellationFlag());
		return map;
	}

	@Test
	public void downloadStoresMarksSavesAndAutoplays() throws Exception {
		launch();
		String uri = base + "/song.mp3";
		menu(11, "song.mp3");

		File file = new File(cache.getLocalPath(uri));
		assertEquals(SIZE, file.length());
		assertTrue(cache.isDownloaded(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(uri).status);
		// The progress notification was shown, then dropped with the foreground
		assertFalse(progressShown.isEmpty());
		// The first progress notification's maximum is SIZE, the length the server declared.
		assertEquals(SIZE, progressShown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertNull(shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification));
		// AudioCacheSaver wrote the map to the shared cache file
		AudioCacheMap saved = read("audio_cache.dat");
		assertTrue(saved.isDownloaded(uri));
		assertEquals(file.getPath(), saved.getLocalPath(uri));
		// The autoplay intent made the player take up the downloaded track
		assertEquals(indexOf("song.mp3"), Host.service(AudioService.class).getPlaylist().getCurrentIndex());

		// Asked again, the track is already in the cache: no download is counted or shown
		menu(12, "song.mp3");
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThroughUpdater() throws Exception {
		launch();
		String uri = base + "/song.mp3";
		// Started without a pump, so the switch to other.dat comes first and the finished download
		// is written to audio_cache.dat, not to the now-current map.
		cache.downloadFile(uri);
		// The service moves to another cache file before the download finishes
		cache.selectCache("other.dat", false);
		Host.pump();

		assertFalse(cache.isDownloaded(uri));
		AudioCacheMap shared = read("audio_cache.dat");
		assertTrue(shared.isDownloaded(uri));
		assertEquals(SIZE, new File(shared.getLocalPath(uri)).length());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void refusedTypeAndCancelledDownloadsLeaveNoFile() throws Exception {
		launch();
		// A text/html reply is refused
		String page = base + "/page.mp3";
		List<String> errors = new ArrayList<>();
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
			}
		}, filter("ERROR"));
		menu(12, "page.mp3");
		// Exactly one ERROR broadcast, and its message names the refused content type.
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).contains("text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(page).status);
		assertFalse(new File(cache.getLocalPath(page)).exists());

		// Cancel from the screen while the download is queued
		String song = base + "/song.mp3";
		RoboMenuItem download = new RoboMenuItem(indexOf("song.mp3"));
		download.setGroupId(12);
		// Selected without pumping, so the download is still queued when group 13 arrives.
		activity.onContextItemSelected(download);
		menu(13, "song.mp3");
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(song).status);
		assertFalse(new File(cache.getLocalPath(song)).exists());

		// Cancel while the download runs
		String slow = base + "/slow.mp3";
		// The slow path cancels from the server thread in the middle of the body; afterwards the
		// status is CANCELLED and no partial file is left.
		menu(12, "slow.mp3");
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(slow).status);
		assertFalse(cache.isDownloaded(slow));
		assertFalse(new File(cache.getLocalPath(slow)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndSaveLoadRoundTrips() throws Exception {
		launch();
		String uri = base + "/song.mp3";
		menu(12, "song.mp3");
		File file = new File(cache.getLocalPath(uri));
		assertTrue(file.exists());
		// After group 19 the file is gone and the status is back to READY.
		menu(19, "song.mp3");
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
		assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(uri).status);

		// Sets the flags and a progress of 1234, saves them under copy.dat, then loads them back.
		// The loaded map is a separate object that holds the same values.
		cache.setDownloaded(uri, true);
		cache.setProgress(uri, 1234);
		Host.app().startService(new Intent("com.dorrador.songs.lasthits.AudioCache.action.SAVE_CACHE", null,
				Host.app(), AudioCacheService.class).putExtra(X + "FILENAME", "copy.dat"));
		Host.pump();
		Host.app().startService(new Intent("com.dorrador.songs.lasthits.AudioCache.action.LOAD_CACHE", null,
				Host.app(), AudioCacheService.class).putExtra(X + "FILENAME", "copy.dat"));
		Host.pump();
		AudioCacheMap loaded = AudioCacheService.getCacheMap("copy.dat");
		assertNotSame(cache.cacheMap, loaded);
		assertTrue(loaded.isDownloaded(uri));
		assertEquals(CacheItem.CacheStatus.READY, loaded.getStatus(uri));
		assertEquals(1234, loaded.getItem(uri).progress);
		assertEquals(file.getPath(), loaded.getLocalPath(uri));
	}

	@Test
	public void loaderAnswersARequestWithoutNameAndACancelDuringTheLoad() throws Exception {
		// Action prefix of the loader's answers; only the suffix after it is recorded.
		String answer = "com.dorrador.songs.lasthits.AudioCacheLoader.broadcast.";
		List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter(answer + "ERROR");
		filter.addAction(answer + "CANCELLED");
		filter.addAction(answer + "LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction().substring(answer.length()));
			}
		}, filter);
		// An intent without FILENAME gets ERROR as its answer.
		Host.app().startService(new Intent(Host.app(), AudioCacheLoader.class));
		Host.pump();
		assertEquals(Arrays.asList("ERROR"), answers);

		// The cache file is a pipe, so the load waits on it while the cancel stops the service
		File pipe = Host.app().getFileStreamPath("pipe.dat");
		pipe.getParentFile().mkdirs();
		// Needs a host where the mkfifo command exists; waitFor returns its exit code, and 0 means
		// the pipe was created.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		AudioCacheLoader loader = Host.service(AudioCacheLoader.class);
		// Runs on its own thread, because opening a FIFO to read blocks until a writer opens the
		// other end.
		Thread worker = new Thread(() -> loader.onHandleIntent(new Intent(Host.app(), AudioCacheLoader.class)
				.putExtra(X + "FILENAME", "pipe.dat")));
		worker.start();
		// Opening the writer end lets the reader go on. The cancel and onDestroy happen before any
		// bytes are sent, and writeInt(0) then gives the read data so the load reaches the point
		// where it sees the cancel.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pipe))) {
			loader.onStartCommand(new Intent("com.dorrador.songs.lasthits.AudioCacheLoader.action.CANCEL"), 0, 1);
			loader.onDestroy();
			out.writeInt(0);
		}
		// Waits at most 10 seconds, so a load that never returns cannot stall the test run.
		worker.join(10000);
		// Delivers the broadcasts the worker thread posted to the main looper.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("ERROR", "CANCELLED"), answers);
	}

	@Test
	public void bindMergesTheActivityCacheFileOnce() throws Exception {
		AudioCacheMap own = new AudioCacheMap(null);
		own.setStatus("http://example.invalid/a.mp3", CacheItem.CacheStatus.QUEUED);
		// Saved before launch, so the first bind merges this per-activity file into the shared
		// cache and deletes it.
		own.save(Host.app(), "Audio573054_cache.dat", new CancellationFlag());
		launch();
		assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem("http://example.invalid/a.mp3").status);
		assertFalse(Host.app().getFileStreamPath("Audio573054_cache.dat").exists());
		assertEquals("audio_cache.dat", cache.currentFile);

		// A new per-activity file is not merged on the next bind
		own.setStatus("http://example.invalid/b.mp3", CacheItem.CacheStatus.QUEUED);
		own.save(Host.app(), "Audio573054_cache.dat", new CancellationFlag());
		// Pausing, stopping and restarting binds again; the rewritten file must now stay unmerged
		// and on disk.
		controller.pause().stop();
		controller.restart().start().resume();
		Host.pump();
		assertFalse(cache.isCached("http://example.invalid/b.mp3"));
		assertTrue(Host.app().getFileStreamPath("Audio573054_cache.dat").exists());
	}

	@Test
	public void syncUnmarksEntriesWhoseFileIsGone() throws Exception {
		launch();
		// Both keys are marked downloaded with a local path, but only kept gets a file, so the
		// sync should unmark gone alone.
		String gone = playlist.getCacheKey(0), kept = playlist.getCacheKey(1);
		for (String key : new String[]{gone, kept}) {
			cache.setDownloaded(key, true);
			cache.cacheMap.setLocalPath(key, cache.cacheMap.makeLocalPath(key));
		}
		File keptFile = new File(cache.getLocalPath(kept));
		keptFile.getParentFile().mkdirs();
		assertTrue(keptFile.createNewFile());

		// Binding again runs the sync task
		controller.pause().stop();
		controller.restart().start().resume();
		Host.pump();
		assertFalse(cache.isDownloaded(gone));
		assertTrue(cache.isDownloaded(kept));
	}
}
