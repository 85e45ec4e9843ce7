package com.dorrador.songs.lasthits;

/**
 * What Audio573054_PlaylistManager last did with the playlist; kept by name in its preferences and
 * sent in the STATUS extra of its broadcasts.
 */
public enum PlaylistManagerStatus {
	/**
	 * Kept by name, so renaming a constant breaks saved values.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
