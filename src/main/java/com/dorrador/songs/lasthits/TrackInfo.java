package com.dorrador.songs.lasthits;

/** A track's tags as the track info dialog shows them. */
public class TrackInfo {
	/**
	 * Any field may be null; TrackInfoDialogListener copies them unchanged.
	 */
	public String artist, album, year;
}
