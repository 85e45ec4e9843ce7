package com.dorrador.songs.lasthits;

/**
 * A live stream's listener statistics, as its statistics page gives them in one CSV line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */
public class ListenerStats {

	/**
	 * Shared by every empty() call, so its fields must not be changed.
	 */
	private static final ListenerStats EMPTY = new ListenerStats();

	public int currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate;
	private String songTitle = "";

	/** The one instance that stands for "no statistics". */
	public static ListenerStats empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** Reads the CSV line; null when it is not one (the song title may hold commas). */
	static ListenerStats parse(String line) {
		// Limit 7 keeps the title's commas: "3,1,5,100,4,128,A, B" gives title "A, B".
		String[] fields = line.trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ListenerStats stats = new ListenerStats();
		try {
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.streamStatus = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e) {
			// Any of the first six fields not an int, such as "n/a", gives null.
			return null;
		}
		stats.songTitle = fields[6].trim();
		return stats;
	}
}
