package com.dorrador.songs.lasthits;

/** Receives a track's tags; null when none were found. */
public interface TrackInfoListener {
	/**
	 * Implementations must accept null and still decide what to show.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
