package com.dorrador.songs.lasthits;

import android.content.Context;

public final class ActivityTitles {
	private ActivityTitles() {
	}

	/** The title of the screen at this index of activity_000_classes; the app's name for an unknown index. */
	public static String getTitle(Context context, int activityIndex) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		if (activityIndex >= 0 && activityIndex < titles.length) {
			return titles[activityIndex];
		}
		// Any index outside the titles array, negative included, falls back to the app's label.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
