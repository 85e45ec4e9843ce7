/*
 * Stand-in for the ad service, which cannot be had here: it loads no ad, so the ad area stays
 * empty, and refresh does nothing.
 */
package com.dorrador.songs.lasthits;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	/** Leaves the ad area empty. */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	public static void refresh() {
	}
}
