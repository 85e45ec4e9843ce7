package com.dorrador.songs.lasthits;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player type the user chose ("player_type"); streaming when none is set. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		// A saved name that is no PlayerType makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
