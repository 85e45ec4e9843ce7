/*
 * Checks the launch screen apart from the playlist manager: the rows and the empty now-playing
 * line, the go-to-current-track menu item, the list position kept across a rebuild, and how
 * AspectRatioImageView sizes itself. The image view tests build the view with attributes set in
 * code and give it a 100 by 50 drawable. They measure it with AT_MOST specs, so the view picks its
 * size within the given room.
 */
package com.dorrador.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The launch screen's shell: rows, the title line, the options menu, the list position, the image view. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	private static String text(View parent, int id) {
		// Text of the TextView with that id below the parent.
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	@Test
	public void launchShowsTheTrackRowsAndNoTrack() throws Exception {
		Audio573054 activity = Host.launch().get();
		Resources res = activity.getResources();
		String[] titles = res.getStringArray(R.array.Audio573054_track_titles);
		String[] descriptions = res.getStringArray(R.array.Audio573054_track_descriptions);
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			// Found by adapter position, so each row's title and description are compared with the
			// same index of the resource arrays.
			View row = list.getLayoutManager().findViewByPosition(i);
			assertEquals(titles[i], text(row, R.id.track_row_title));
			assertEquals(descriptions[i], text(row, R.id.track_row_description));
		}
		assertEquals(activity.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void goToCurrentTrackItemToastsThatThereIsNone() throws Exception {
		Audio573054 activity = Host.launch().get();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// The item must report that it handled the action before its toast is checked.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.goto_current_track, 0));
		Host.pump();
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w360dp-h300dp")	// a short screen: not every row fits
	public void listPositionSavedOnPauseComesBackWhenTheListIsRebuilt() throws Exception {
		ActivityController<Audio573054> controller = Host.launch();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		int last = list.getAdapter().getItemCount() - 1;
		list.scrollToPosition(last);
		Host.pump();
		int first = ((LinearLayoutManager)list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		// The short screen ensures that scrolling to the last row moves the first fully visible
		// row off 0, so the check below is meaningful.
		assertTrue("rows out of view", first > 0);
		// The full teardown runs through pause, where the position is stored.
		controller.pause().stop().destroy();

		RecyclerView rebuilt = Host.launch().get().findViewById(R.id.recycler);
		assertEquals(first, ((LinearLayoutManager)rebuilt.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	private static AspectRatioImageView imageView(String widthRatio, int ratioViewId) {
		// Fits on both width and height; the ancestor id and width ratio are added only when an
		// ancestor is given, the id in its "@id/name" form.
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height");
		if (ratioViewId != 0) {
			attrs.addAttribute(R.attr.ratioViewId, "@id/" + Host.app().getResources().getResourceEntryName(ratioViewId))
					.addAttribute(R.attr.widthRatio, widthRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(Host.app(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		// A 2:1 drawable: every size below keeps the width at twice the height.
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
	}

	@Test
	public void imageViewTakesTheDrawablesRatioWithinTheSpace() {
		AspectRatioImageView view = imageView(null, 0);
		// Width limits here: 300 wide gives 150 high, which fits inside 600.
		measure(view, 300, 600);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
		// Height limits here: 60 high gives 120 wide, which fits inside 300.
		measure(view, 300, 60);
		assertEquals(120, view.getMeasuredWidth());
		assertEquals(60, view.getMeasuredHeight());
	}

	@Test
	public void imageViewIsLimitedByAFractionOfTheReferenceAncestor() throws Exception {
		FrameLayout ancestor = new FrameLayout(Host.app());
		ancestor.setId(R.id.scrollview);
		// The layout params give the ancestor its 400 width without measuring it.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
		FrameLayout parent = new FrameLayout(Host.app());
		ancestor.addView(parent);
		AspectRatioImageView view = imageView("0.5", R.id.scrollview);
		parent.addView(view);
		view.setPadding(10, 0, 10, 0);
		measure(view, 300, 600);
		// 400 * 0.5 less the padding leaves 180 for the image: 180x90, plus the padding
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(90, view.getMeasuredHeight());

		// In a screen's window no ancestor holds the id: the walk ends at the window's root, and no limit is used
		AspectRatioImageView unmatched = imageView("0.5", R.id.scrollview);
		((ViewGroup)Host.launch().get().findViewById(android.R.id.content)).addView(unmatched);
		measure(unmatched, 300, 600);
		assertEquals(300, unmatched.getMeasuredWidth());
		assertEquals(150, unmatched.getMeasuredHeight());
	}
}
