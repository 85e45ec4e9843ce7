package com.dorrador.songs.lasthits;

import java.io.IOException;

/**
 * Fetches a live stream's listener statistics. A failure is reported with onError (-1: the stream
 * cannot be reached, -3: its reply cannot be read), followed by onStats(ListenerStats.empty()) so
 * the dialog shows at once without statistics.
 */
public class StreamInfoTask extends TrackInfoTask<String, ListenerStats> {

	private final AudioLoader.LoadListener listener;
	private String url;
	private int errorCode;

	public StreamInfoTask(AudioLoader.LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ListenerStats doInBackground(String... urls) {
		url = urls[0];
		try {
			ListenerStats stats = AudioLoader.loadStats(url);
			if (stats != null) {
				return stats;
			}
			// loadStats returning null means the reply could not be read. The error code is
			// reported before onStats, and empty statistics still open the dialog.
			errorCode = -3;
		}
		catch (IOException e) {
			errorCode = -1;
		}
		return ListenerStats.empty();
	}

	@Override
	protected void onPostExecute(ListenerStats stats) {
		// errorCode stays 0 on success, so onError runs only after a failure, and always before
		// onStats.
		if (errorCode != 0) {
			listener.onError(url, errorCode);
		}
		listener.onStats(stats);
	}
}
