/*
 * Binds a playlist's tracks to RecyclerView rows and routes taps and long presses back to the
 * owning screen. The current index and playerState are read at every bind and every menu, so after
 * they change the owner must call setPlaylist or a notify method before rows redraw. Menu groups
 * are 14 Play, 15 Resume, 16 Pause, 17 Stop and 18 Play from start, with 11, 12, 13 and 19 for the
 * download actions.
 */
package com.cyvivan.bolaaremusic.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track: its title and, on the current track, whether it plays or
 * pauses. A tap reports the row; a long press builds the row's context menu through the
 * listener, then adds the playback and download actions the screens handle in
 * onContextItemSelected (the group is the action, the item id the row).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the new list may differ in size and order.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayout, parent, false)) {
		};
		// The position is read at tap time and can be RecyclerView.NO_POSITION (-1) during a
		// layout change.
		holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
		holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
			int position = holder.getAdapterPosition();
			// The listener's own entries come first, even for a row without an item.
			menuListener.populateContextMenu(menu, position);
			AudioItem item = getItem(position);
			// There is no item when the position is stale, so only the listener's entries are
			// shown.
			if (item == null) {
				return;
			}
			AudioService.PlayerState state = playlist.playerState;
			// isCurrent also requires a player that is not stopped, so a stopped current track
			// offers Play.
			if (!isCurrent(position)) {
				menu.add(14, position, 0, "Play");
			} else {
				if (state == AudioService.PlayerState.Paused) {
					menu.add(15, position, 0, "Resume");
				} else {
					menu.add(16, position, 0, "Pause");
				}
				menu.add(17, position, 0, "Stop");
				menu.add(18, position, 0, "Play from start");
			}
			// Download actions are offered only for items that can be cached and are not live
			// streams.
			if (item.isCacheable() && !item.type.isLive()) {
				menu.add(11, position, 0, "Download and play");
				menu.add(12, position, 0, "Download");
				menu.add(13, position, 0, "Cancel download");
				menu.add(19, position, 0, "Delete download");
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		TextView title = holder.itemView.findViewById(R.id.row_title);
		title.setText(getItem(position).title);
		ImageView state = holder.itemView.findViewById(R.id.row_state);
		if (isCurrent(position)) {
			state.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
					? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			state.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space, so titles stay aligned across rows.
			state.setVisibility(View.INVISIBLE);
		}
	}

	/** The row that plays, is preparing or is paused. */
	private boolean isCurrent(int position) {
		// For example, with current 2 and Paused, row 2 shows the pause icon and its menu offers
		// Resume.
		return position == playlist.currentIndex() && playlist.playerState != AudioService.PlayerState.Stopped;
	}
}
