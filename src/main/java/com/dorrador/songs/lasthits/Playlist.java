package com.dorrador.songs.lasthits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, their play order and the current track. Built from the four track arrays
 * (by PlaylistExpander on the screen, by Expander in the playlist manager) and kept on disk as JSON
 * by FileStore. A playlist's id is the asset folder of its bundled tracks.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** How the list is kept up to date; the screens here only use AUTOMATIC. */
	public enum UpdateMode { AUTOMATIC }

	/** Why the player moves on: the user asked, or the track played to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id, type, name, description, version, metadata, assetFolder;
	public List<AudioItem> items = new ArrayList<>();
	/** Play order while shuffling: item indexes; null or out of date until shuffle() fills it. */
	public List<Integer> order;
	public AudioService.State playerState = AudioService.State.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * -1 means no current track; the setters keep it a valid index or -1.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/** The playlist a FileStore has loaded; the context is not needed to read it. */
	public Playlist(FileStore store, Context context) {
		// Without loaded JSON the playlist stays empty with default modes.
		if (store.json != null) {
			readJson(store.json);
		}
	}

	public int size() {
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index that names no item leaves no current track (-1). */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentTrack(int index) {
		return index != -1 && index == currentIndex;
	}

	public boolean isSameAs(Playlist other) {
		// Two null ids count as the same playlist.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	public String getCacheKey(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** Moves to the track before the current one in play order, wrapping around. */
	public boolean previous() {
		return moveTo(step(-1, true));
	}

	/**
	 * Moves to the track after the current one in play order. A manual move wraps around; after a
	 * completed track ONE_TRACK keeps the track, ALL_TRACKS wraps and OFF stops at the end (false).
	 */
	public boolean next(AdvanceReason reason) {
		// ONE_TRACK repeats only after completion and only with a valid current track; a manual
		// next still moves.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// Completion under OFF does not wrap: at the end it returns false and the current index
		// stays.
		return moveTo(step(1, reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.OFF));
	}

	private boolean moveTo(int index) {
		if (index < 0) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	/** The item index one step from the current track along the play order, or -1. */
	private int step(int delta, boolean wrap) {
		int n = size();
		if (n == 0) {
			return -1;
		}
		List<Integer> seq = null;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// An order that is missing or of another size than items is rebuilt, reshuffling after
			// tracks are added or removed.
			if (order == null || order.size() != n) {
				shuffle();
			}
			seq = order;
		}
		// In shuffle, pos is the current index's place in order: order [2,0,1] with current 0
		// gives pos 1, and next plays item 1.
		int pos = seq == null ? currentIndex : seq.indexOf(currentIndex);
		if (pos < 0) {
			// No current track: next starts at the first, previous at the last
			pos = delta > 0 ? -1 : n;
		}
		pos += delta;
		if (pos < 0 || pos >= n) {
			if (!wrap) {
				return -1;
			}
			// With n = 3, pos -1 becomes 2 and pos 3 becomes 0.
			pos = (pos + n) % n;
		}
		return seq == null ? pos : seq.get(pos);
	}

	/** A new random play order over all items. */
	public void shuffle() {
		List<Integer> newOrder = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			newOrder.add(i);
		}
		Collections.shuffle(newOrder);
		order = newOrder;
	}

	/** Whether the playlist manager keeps this screen's list: when any track is not a bundled asset. */
	public static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Audio573054_track_types)) {
			if (AudioItem.TrackType.parse(type) != AudioItem.TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/** Nothing to check: every playlist is made valid when it is built or loaded. */
	public static void validate() {
	}

	/** The one builder both expanders use: a playlist of the four track arrays (files decide the count). */
	private static Playlist fromTracks(String id, String type, String[] files, String[] titles,
									   String[] descriptions, String[] types, Expander run) {
		Playlist p = new Playlist();
		p.id = id;
		p.type = type;
		p.assetFolder = id;
		// files sets the count; a null files array gives an empty playlist.
		for (int i = 0; files != null && i < files.length; i++) {
			if (run != null && run.isCancelled()) {
				// A cancel between tracks gives null, never a partial playlist.
				return null;
			}
			p.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
					AudioItem.TrackType.parse(at(types, i))));
		}
		return p;
	}

	private static String at(String[] values, int i) {
		// A shorter or null array gives "" for the missing entries.
		return values != null && i < values.length ? values[i] : "";
	}

	JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("type", type);
		o.put("name", name);
		o.put("description", description);
		o.put("version", version);
		o.put("metadata", metadata);
		o.put("assetFolder", assetFolder);
		o.put("repeatMode", repeatMode.name());
		o.put("shuffleMode", shuffleMode.name());
		o.put("currentIndex", currentIndex);
		if (order != null) {
			o.put("order", new JSONArray(order));
		}
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			JSONObject t = new JSONObject();
			t.put("uri", item.uri);
			t.put("title", item.title);
			t.put("description", item.description);
			t.put("album", item.album);
			t.put("artist", item.artist);
			t.put("year", item.year);
			t.put("trackType", item.trackType.name());
			tracks.put(t);
		}
		o.put("items", tracks);
		return o;
	}

	private void readJson(JSONObject o) {
		id = str(o, "id");
		type = str(o, "type");
		name = str(o, "name");
		description = str(o, "description");
		version = str(o, "version");
		metadata = str(o, "metadata");
		assetFolder = str(o, "assetFolder");
		// An unknown saved mode name makes valueOf throw IllegalArgumentException.
		repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
		shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		JSONArray tracks = o.optJSONArray("items");
		for (int i = 0; tracks != null && i < tracks.length(); i++) {
			JSONObject t = tracks.optJSONObject(i);
			AudioItem item = new AudioItem(str(t, "uri"), str(t, "title"), str(t, "description"),
					AudioItem.TrackType.parse(t.optString("trackType")));
			item.album = str(t, "album");
			item.artist = str(t, "artist");
			item.year = str(t, "year");
			items.add(item);
		}
		JSONArray playOrder = o.optJSONArray("order");
		if (playOrder != null) {
			order = new ArrayList<>();
			for (int i = 0; i < playOrder.length(); i++) {
				order.add(playOrder.optInt(i));
			}
		}
		// Set after items are read so the range check sees them; an out-of-range index loads as
		// -1.
		setCurrentIndex(o.optInt("currentIndex", -1));
	}

	private static String str(JSONObject o, String key) {
		// A missing key or JSON null gives null; other values come back as strings, 3 as "3".
		return o.isNull(key) ? null : o.optString(key);
	}

	/**
	 * Activity side: builds the screen's playlist from the track arrays given to setTracks, or,
	 * without them, the empty playlist the manager's Expander fills.
	 */
	public static class PlaylistExpander {
		public enum ExpanderState { CREATED, LOADED }

		/** The asset folder of the bundled tracks; it is also the playlist's id. */
		public String path;
		public ExpanderState state = ExpanderState.CREATED;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The screen that shows the playlist; kept as the playlist's type. */
		public String ownerClassName;
		private String[] files, titles, descriptions, types;

		public PlaylistExpander(Context context) {
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		public Playlist build() {
			// No Expander is passed, so this never returns null; without tracks the playlist is
			// empty.
			Playlist p = fromTracks(path, ownerClassName, files, titles, descriptions, types, null);
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			// The order is made at build so it is ready before the first move.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}
	}

	/** Manager side: expands the playlist with the given id and type from the track arrays; can be cancelled. */
	public static class Expander {
		public enum State { CREATED, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile so a cancel from another thread is seen by the running build loop.
		 */
		public volatile State state = State.CREATED;
		public String name, description, version, metadata;
		private final String id, type;
		private Playlist result;

		public Expander(String id, String type) {
			this.id = id;
			this.type = type;
		}

		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Cancelled before starting: result stays null and build returns null.
			if (isCancelled()) {
				return this;
			}
			state = State.RUNNING;
			// Passes itself so fromTracks checks for a cancel before each track.
			result = fromTracks(id, type, files, titles, descriptions, trackTypes, this);
			if (result != null) {
				result.name = name;
				result.description = description;
				result.version = version;
				result.metadata = metadata;
			}
			return this;
		}

		/** The expanded playlist; null when cancelled or when there were no track files. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			// An expansion with no tracks counts as failed.
			if (result == null || result.size() == 0) {
				state = State.FAILED;
				return null;
			}
			state = State.DONE;
			return result;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/** Reads and writes a playlist file (JSON, with the time it was written) in the app's files. */
	public static class FileStore {
		public enum State { CREATED, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile State state = State.CREATED;
		/** When the file was written, in epoch milliseconds. */
		public long timestamp;
		private final Playlist playlist;
		JSONObject json;

		public FileStore() {
			this(null);
		}

		public FileStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none, IOException when it cannot be read. */
		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					if (isCancelled()) {
						// A cancelled load returns with json unset and state CANCELLED; the stream
						// is still closed.
						return;
					}
					bytes.write(buffer, 0, n);
				}
				// The file must hold one JSON object with a numeric "timestamp"; otherwise state
				// FAILED and an IOException.
				JSONObject o = new JSONObject(bytes.toString("UTF-8"));
				timestamp = o.getLong("timestamp");
				json = o;
			}
			catch (IOException | JSONException e) {
				state = State.FAILED;
				throw e instanceof IOException ? (IOException)e : new IOException("Bad playlist file " + filename, e);
			}
			finally {
				in.close();
			}
			// A cancel that lands during parsing keeps CANCELLED although json is set.
			if (!isCancelled()) {
				state = State.DONE;
			}
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				// Needs the playlist given to the constructor; a store made with FileStore() can
				// only load.
				JSONObject o = playlist.toJson();
				timestamp = System.currentTimeMillis();
				o.put("timestamp", timestamp);
				// The stream is neither flushed nor closed here; the caller owns it.
				out.write(o.toString().getBytes("UTF-8"));
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
