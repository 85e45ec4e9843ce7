package com.dorrador.songs.lasthits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file, a URL or a live stream.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET, FILE, URL, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** Reads the names of the track types array ("asset", "file", "url", "live_stream"); anything else is an asset. */
		static TrackType parse(String name) {
			for (TrackType t : values()) {
				if (t.name().equalsIgnoreCase(name)) {
					return t;
				}
			}
			// A null name also gives ASSET.
			return ASSET;
		}
	}

	public String title, description, uri, album, artist, year;
	public TrackType trackType = TrackType.ASSET;

	public AudioItem() {
	}

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** The uri is a file name inside the playlist's asset folder. */
	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		// Live streams are never downloadable. Any other type is downloadable only when its uri is
		// http or https.
		return trackType != TrackType.LIVE_STREAM && hasShareableUri();
	}

	public boolean hasShareableUri() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	public static AudioItem empty() {
		return new AudioItem();
	}

	/** The uri as the cache compares it: without query or fragment. */
	public static String getCacheUrl(String uri) {
		if (uri == null) {
			return null;
		}
		int end = uri.length();
		int query = uri.indexOf('?');
		int fragment = uri.indexOf('#');
		if (query >= 0) {
			end = query;
		}
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		return uri.substring(0, end);
	}

	/** Both are the same track: same type and the same uri as the cache compares it. */
	public static boolean same(AudioItem a, AudioItem b) {
		// Unlike equals, this ignores title and tags and compares uris case-insensitively.
		return a != null && b != null && (a == b || a.trackType == b.trackType && a.uri != null && b.uri != null
				&& getCacheUrl(a.uri).equalsIgnoreCase(getCacheUrl(b.uri)));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem)o;
		return trackType == other.trackType && eq(uri, other.uri) && eq(title, other.title)
				&& eq(description, other.description) && eq(album, other.album)
				&& eq(artist, other.artist) && eq(year, other.year);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Only uri and title are used. Both are part of equals, so equal items hash alike.
		return (uri == null ? 0 : uri.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// The type is written by name and read back with valueOf. The field order must match
		// createFromParcel.
		out.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.description = in.readString();
			item.uri = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			// A null or unknown name throws here, unlike TrackType.parse.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
