/*
 * Runs the app under Robolectric as a plain start rather than a check. It launches the screen and
 * prints the toolbar title, each row's texts with the activated row tagged as current, the
 * now-playing title, and the state of each player control and of the seek bar. It then draws the
 * whole window into a bitmap and writes it to target/screen.png. Native graphics mode is what
 * makes the drawing produce real pixels.
 */
package com.dorrador.songs.lasthits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** The start: runs the app under Robolectric, prints what the screen shows and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		// The device's part: every data source plays as a two-second track
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Audio573054 activity = Host.launch().get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Toolbar: " + ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Child order is the order of the visible rows.
			System.out.println("Row " + i + ": " + (row.isActivated() ? "[current] " : "") + texts(row));
		}
		System.out.println("Now playing: " + ((TextView)activity.findViewById(R.id.track_title)).getText());
		for (int id : new int[]{R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			View v = activity.findViewById(id);
			System.out.println("Control " + activity.getResources().getResourceEntryName(id) + ": "
					+ (v.getVisibility() == View.VISIBLE ? "shown" : "hidden") + (v.isEnabled() ? ", enabled" : ", disabled"));
		}
		SeekBar seek = activity.findViewById(R.id.seekbar);
		System.out.println("Seek bar: " + seek.getProgress() + "/" + seek.getMax() + (seek.isEnabled() ? "" : " (disabled)")
				+ ", times " + ((TextView)activity.findViewById(R.id.time_current)).getText()
				+ " / " + ((TextView)activity.findViewById(R.id.time_total)).getText());
		// The decor view's laid-out size sets the image size; ARGB_8888 keeps full colour and
		// alpha.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory; mkdirs leaves an existing folder as it is.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}

	private static String texts(View view) {
		// A TextView's text is returned as it is, without looking further.
		if (view instanceof TextView) {
			return ((TextView)view).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String t = texts(group.getChildAt(i));
				if (t.length() > 0) {
					// Empty texts are skipped, so a row with a title and a description yields
					// "title | description".
					sb.append(sb.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return sb.toString();
	}
}
