/*
 * Opens the track for MediaMetadataRetriever from a bundled asset's descriptor, offset and length.
 */
package com.dorrador.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track, and closes its descriptor. */
public class AssetTrackInfoTask extends TrackInfoTask.Tags<AssetFileDescriptor> {

	public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		finally {
			// Runs whether or not setDataSource threw, so the descriptor is never left open; a
			// failure to close is dropped, and an exception from setDataSource still propagates.
			try {
				afd.close();
			}
			catch (IOException ignored) {
			}
		}
	}
}
