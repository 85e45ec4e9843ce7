package com.dorrador.songs.lasthits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Background lookup of what the track info dialog shows. The file and asset tasks read the track's
 * tags through MediaMetadataRetriever; StreamInfoTask reads a live stream's statistics instead.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * The argument order is title, album, artist, year. It matches the array built in
	 * doInBackground and read in onPostExecute, so all three must change together.
	 */
	public interface Listener {
		void onTrackInfo(String title, String album, String artist, String year);
	}

	/** Tags of one track, read by the subclass's choice of data source. */
	abstract static class Tags<P> extends TrackInfoTask<P, String[]> {
		private final Listener listener;

		Tags(Listener listener) {
			this.listener = listener;
		}

		/**
		 * A RuntimeException thrown here yields four null tags instead of failing the task.
		 */
		abstract void setDataSource(MediaMetadataRetriever retriever, P source);

		@Override
		protected String[] doInBackground(P... sources) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				setDataSource(retriever, sources[0]);
				// extractMetadata gives null for a missing tag, so any element may be null.
				return new String[]{
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
			}
			catch (RuntimeException e) {
				// A track the retriever cannot read has no tags: the dialog shows the playlist's own text.
				return new String[4];
			}
			finally {
				// Release has its own try, because an exception thrown in finally would replace
				// the returned tags.
				try {
					retriever.release();
				}
				catch (Exception ignored) {
				}
			}
		}

		@Override
		protected void onPostExecute(String[] tags) {
			// Each array doInBackground returns has length 4, so indexes 0 to 3 are in range.
			listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
		}
	}
}
