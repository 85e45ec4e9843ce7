/*
 * onHandleIntent reads the item, asset folder and ringtone type from the intent. copy writes the
 * track into the public folder for that type, and setDefault registers the copy with the media
 * store and makes it the default. One result broadcast goes out for every intent.
 */
package com.dorrador.songs.lasthits;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track to the shared sounds folder of a ringtone type, registers it with the media store
 * and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

	static final String PREFIX = "com.dorrador.songs.lasthits.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The action starts as ERROR and changes only after both steps succeed. A missing item or
		// uri therefore also reports ERROR.
		String action = PREFIX + "ERROR";
		try {
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			if (item != null && item.uri != null) {
				setDefault(copy(item, folder, type), item.title, type);
				action = PREFIX + "RINGTONE_SET";
			}
		}
		catch (IOException | RuntimeException e) {
			// Errors are only logged; the broadcast carries no detail.
			e.printStackTrace();
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the bundled asset (under folder, when one is given) or the file into the type's public folder. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		// Notification and alarm get their own folders; any other type value uses the ringtones
		// folder.
		String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
		File target = new File(dir, new File(path).getName());
		// An asset is read under the folder when one is given, so folder "tracks" and uri "a.mp3"
		// open "tracks/a.mp3".
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new FileInputStream(path);
		try {
			// The output is opened inside the outer try, so the input is closed even when the
			// target cannot be created.
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
		return target;
	}

	private void setDefault(File file, String title, int type) throws IOException {
		String path = file.getAbsolutePath();
		String name = file.getName();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// For each of the three known types exactly one flag is true; any other type value sets
		// none.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// A copy set before under the same name is registered once: its entry is used again.
		Uri uri = null;
		Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
				MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				uri = ContentUris.withAppendedId(table, cursor.getLong(0));
			}
			cursor.close();
		}
		if (uri == null) {
			// The values are used only for a new entry; an entry that already exists is reused
			// unchanged.
			uri = resolver.insert(table, values);
		}
		// A refused insert becomes an IOException, so the broadcast reports ERROR.
		if (uri == null) {
			throw new IOException("Media store refused " + path);
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}
}
