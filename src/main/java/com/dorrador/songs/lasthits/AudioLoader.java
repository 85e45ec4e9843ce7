package com.dorrador.songs.lasthits;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's statistics page, <scheme://host:port>/7.html. */
public final class AudioLoader {

	public interface LoadListener {
		void onStats(ListenerStats stats);
		void onError(String url, int errorCode);
	}

	private AudioLoader() {
	}

	/**
	 * Fetches the statistics of the stream at streamUrl (blocking). Throws IOException when the
	 * server cannot be reached; returns null when its reply cannot be read as statistics.
	 */
	static ListenerStats loadStats(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		// Only the scheme, host and port are kept. A URL without a port gives -1, which URL takes
		// as the scheme's default.
		HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(),
				stream.getPort(), "/7.html").openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The server answers a player agent with the stream itself, a browser with the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any status but 200 counts as unreadable statistics, not as a network failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try {
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				// The size is checked before each write, so the page can reach 65535 + 4096 bytes.
				for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; ) {
					page.write(buffer, 0, n);
				}
				in.close();
			}
			catch (IOException e) {
				// A read failure after a 200 reply returns null instead of throwing.
				return null;
			}
			// The CSV line sits inside an HTML body: keep the text alone.
			return ListenerStats.parse(Html.fromHtml(page.toString("UTF-8")).toString());
		}
		finally {
			// This runs on every path, including the early null returns.
			connection.disconnect();
		}
	}
}
