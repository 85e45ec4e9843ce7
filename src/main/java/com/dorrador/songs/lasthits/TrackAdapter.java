/*
 * Binds a Playlist to RecyclerView rows and passes taps and context-menu requests on to the two
 * listeners as adapter positions. The rows read the playlist's current track and player state at
 * bind time, so a row's look changes only when the adapter is told to rebind.
 */
package com.dorrador.songs.lasthits;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description. The current track's row is tinted and bold; while
 * the playlist plays, that row also shows the play mark.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackSelected(int index);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * Public and may be null: getItemCount then reports 0, so onBindViewHolder, which does not
	 * check for null, is never reached. Assigning the field directly skips notifyDataSetChanged,
	 * so rows keep their old binding until something notifies the adapter.
	 */
	public Playlist playlist;

	public TrackAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A whole-list refresh, since the new playlist can differ in size and in its current
		// track.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The listeners are set once per holder and read getAdapterPosition when the event fires,
		// so a recycled holder reports the row it shows now. During a removal this can be
		// RecyclerView.NO_POSITION (-1), which is passed on unchanged.
		final TrackViewHolder holder = new TrackViewHolder(
				LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// A null item clears the title, so a recycled row does not keep the text of an earlier
		// track.
		holder.title.setText(item != null ? item.title : null);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// A null or empty description hides the line instead of leaving a blank one.
		holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

		boolean current = playlist.isCurrentTrack(position);
		// The mark needs both conditions: a paused current row stays tinted and bold but shows no
		// mark.
		boolean playing = current && playlist.playerState == AudioService.State.Playing;
		holder.itemView.setActivated(current);
		// Colour 0 is transparent, which resets a recycled row that was the current one.
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// INVISIBLE, unlike GONE, keeps the mark's space in the layout.
		holder.playing.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView playing;

		TrackViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.track_row_title);
			description = view.findViewById(R.id.track_row_description);
			playing = view.findViewById(R.id.track_row_playing);
		}
	}
}
