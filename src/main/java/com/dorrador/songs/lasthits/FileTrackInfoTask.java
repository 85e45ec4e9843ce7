package com.dorrador.songs.lasthits;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a track given by its path or URI. */
public class FileTrackInfoTask extends TrackInfoTask.Tags<String> {

	public FileTrackInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String uri) {
		// An unreadable path makes setDataSource throw IllegalArgumentException.
		retriever.setDataSource(uri);
	}
}
