/*
 * Checks the track context menu and toolbar actions of the launch screen: the info dialog for a
 * bundled file and for the live stream, setting a track as ringtone, notification or alarm sound,
 * and sharing. Menu choices are made by handing the activity a menu item whose group id names the
 * action and whose item id is the track's row. The live stream's statistics come from a small HTTP
 * server on loopback. Bundled tags come from Robolectric's metadata retriever, keyed by the
 * asset's offset. Each test starts from a freshly launched screen with external storage mounted.
 */
package com.dorrador.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info, ringtones and sharing through the track context menu and the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Group ids of the context menu actions, as select passes them.
	 */
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, INFO = 6;
	private static final String FOLDER = "Audio573054/playlist_1013054_833090_573054/";

	private ActivityController<Audio573054> controller;
	private Audio573054 activity;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// The device's part: a descriptor's data source is known by its asset's offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Host.launch();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// The transform is global, so it is reset after each test; a server, when one was started,
		// is stopped to free its port.
		DataSource.reset();
		if (server != null) {
			server.stop(0);
		}
	}

	private void select(int group, int track) {
		// The item id carries the track's row and the group id the action.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	/** The screen's playlist item, as its list shows it */
	private AudioItem item(int index) {
		return ((TrackAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(index);
	}

	private String text(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// Hidden parts read as null, which is how the tests check that a section is left out.
		return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null;
	}

	/** The user's answer on the system's write-settings screen */
	private void canWriteSettings(boolean allowed) {
		// Allowed or errored for this app's uid, the mode that its write-settings check reads.
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Serves the statistics page on loopback; returns the stream's URL there. */
	private String serve(String page, AtomicInteger hits) throws Exception {
		// Port 0 takes any free port; the real one is read back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The stream URL points at the server's root; the app asks for /7.html on the same host,
		// the only path served.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@Test
	public void bundledTrackShowsItsTagsAfterTheProgressDialogAndKeepsThemOnRecreation() throws Exception {
		// The offset gives the same key that the descriptor transform produces when the app opens
		// this asset.
		long offset = activity.getAssets().openFd(FOLDER + "track1.ogg").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		select(INFO, 0);
		// The progress dialog shows first; the tags arrive only after pumping.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Host.pump();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Sunrise", text(R.id.title_text));
		assertEquals("The Band", text(R.id.artist_text));
		assertEquals("1999", text(R.id.year_text));
		assertEquals("A short bundled sample", text(R.id.description_text));
		// No album tag was given, so that part is hidden; statistics are shown only for streams.
		assertNull("no album tag", text(R.id.album_text));
		assertNull("no statistics", text(R.id.shoutcast_text));

		Dialog before = ShadowDialog.getLatestDialog();
		controller.recreate();
		activity = controller.get();
		Host.pump();
		// The platform shows a managed dialog again after recreation; Robolectric's showDialog keeps
		// dialogs out of the activity's saved state, so that step is taken here
		activity.showDialog(2);
		// A new dialog instance that still shows the tags means they were kept through recreation.
		assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Sunrise", text(R.id.title_text));
		assertEquals("The Band", text(R.id.artist_text));
		assertEquals("1999", text(R.id.year_text));
		assertNull(text(R.id.album_text));
	}

	@Test
	public void liveStreamStatisticsFillTheShoutcastPart() throws Exception {
		// The expected text uses 5 and 4 for the current listeners, 9 as peak, 100 as max and 128
		// as bitrate, and appends "Blue Song" to the title after a blank line.
		item(2).uri = serve("<html><body>5,1,9,100,4,128,Blue Song</body></html>", new AtomicInteger());
		select(INFO, 2);
		Host.pump();
		assertEquals("Groove Salad\n\nBlue Song", text(R.id.title_text));
		assertEquals(activity.getString(R.string.metadata_status_online) + "\n"
				+ activity.getString(R.string.metadata_current_listeners, 5, 4) + "\n"
				+ activity.getString(R.string.metadata_peak_listeners, 9) + "\n"
				+ activity.getString(R.string.metadata_max_listeners, 100) + "\n"
				+ activity.getString(R.string.metadata_bitrate, 128), text(R.id.shoutcast_text));
	}

	@Test
	public void failedStreamShowsAtOnceWithoutStatisticsAndIsNotAskedAgain() throws Exception {
		// Unreachable: nothing listens on the port
		int port;
		// Closing the socket frees the port, so nothing listens there when the app connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		item(2).uri = "http://127.0.0.1:" + port + "/";
		select(INFO, 2);
		Host.pump();
		// Only the playlist title, with no statistics part.
		assertEquals("Groove Salad", text(R.id.title_text));
		assertNull(text(R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();

		// A reply that is no statistics line fails the same way; the next lookup shows at once
		AtomicInteger hits = new AtomicInteger();
		item(2).uri = serve("<html><body>Not a statistics page</body></html>", hits);
		for (int i = 0; i < 2; i++) {
			select(INFO, 2);
			Host.pump();
			assertEquals("Live radio stream", text(R.id.description_text));
			assertNull(text(R.id.shoutcast_text));
		}
		// Two lookups but one request: after a failure the stream is not asked again.
		assertEquals(1, hits.get());
	}

	@Test
	public void trackThatCannotBeOpenedGivesTheFailureToast() {
		// An asset name that does not exist makes opening the track fail.
		item(0).uri = "missing.ogg";
		select(INFO, 0);
		Host.pump();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Dialog 3 is the progress dialog, which must be gone along with the failure toast.
		assertNull("progress dialog removed", shadowOf(activity).getDialogById(3));
	}

	@Test
	public void eachSoundTypeGoesThroughWriteSettingsAndStorageToANewDefault() throws Exception {
		// The app targets SDK 28 (legacy storage), where the media store takes file paths; Robolectric's
		// fake media provider knows scoped storage only, so the resolver just records the entries
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		ShadowActivity screen = shadowOf(activity);
		String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		// Groups 1 to 3 index the three arrays at group - 1; each round starts denied, so both
		// steps are gone through again.
		for (int group = RINGTONE; group <= ALARM; group++) {
			canWriteSettings(false);
			shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			select(group, 1);
			AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
			// With writing settings off, confirming the dialog leads to the system write-settings
			// screen.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.pump();
			ShadowActivity.IntentForResult writeSettings = screen.getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.intent.getAction());

			canWriteSettings(true);
			// Returning with the op now allowed moves on to the storage request.
			screen.receiveResult(writeSettings.intent, Activity.RESULT_OK, null);
			// The storage permission's request screen answers "granted"
			Intent ask = screen.getNextStartedActivityForResult().intent;
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			screen.receiveResult(ask, Activity.RESULT_OK, new Intent()
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
			Host.pump();

			// The last insert is this round's entry; row 1 is track2.ogg, which is copied whole to
			// the sound type's public folder.
			List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
			ContentValues entry = inserts.get(inserts.size() - 1).getContentValues();
			assertTrue(entry.getAsBoolean(flags[group - 1]));
			String sound = Settings.System.getString(activity.getContentResolver(), settings[group - 1]);
			// The setting holds a content URI below the external audio table of the media store.
			assertTrue(sound, sound.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
			File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[group - 1]), "track2.ogg");
			// Equal lengths show that the copy is complete.
			assertEquals(activity.getAssets().openFd(FOLDER + "track2.ogg").getLength(), copy.length());
		}
	}

	@Test
	public void liveStreamNoPhoneRadioAndUnmountedStorageAreRefused() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 2 is the live stream, which cannot become a sound.
		select(ALARM, 2);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(RINGTONE, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		// Unmounted storage refuses the notification sound even though the permission is granted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(NOTIFICATION, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
				activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		// None of the refusals started a service.
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
	}

	@Test
	public void shareFromTheContextMenuAndTheToolbarSendsListeningToText() {
		// Group SHARE with row 1 shares that track's title.
		select(SHARE, 1);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Evening Tone"), sent.getStringExtra(Intent.EXTRA_TEXT));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Nothing current: the screen's title is shared
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.Audio573054_activity_title)),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
