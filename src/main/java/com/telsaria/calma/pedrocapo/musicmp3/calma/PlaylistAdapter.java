/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the held playlist, and an
 * absent playlist counts as empty. onBindViewHolder compares each position with the playlist's
 * current index to style that row. The ViewHolder turns taps and long presses into the two
 * listener callbacks with the row's adapter position. setPlaylist swaps the data and rebinds every
 * row.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row a track with its title and description. The current track's row is
 * selected, its title bold and tinted with the accent colour. A tap calls onItemClick, a long
 * press opens the row's context menu through onItemContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	private final int accentColor;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater=LayoutInflater.from(context);
		this.clickListener=clickListener;
		this.contextMenuListener=contextMenuListener;
		this.playlist=playlist;
		this.rowLayout=rowLayout;
		final TypedValue value=new TypedValue();
		// The accent is resolved once, at construction; a theme without colorAccent gets the fixed
		// fallback colour instead.
		this.accentColor=context.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? value.data : 0xff808080;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist=playlist;
		// A whole-data notification rebinds every row, so the current-track styling follows the
		// new playlist too.
		notifyDataSetChanged();
	}

	/**
	 * @return the track at position, or null.
	 */
	public AudioItem getItem(int position) {
		return playlist!=null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist!=null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final AudioItem item=getItem(position);
		// With no playlist no row is current, so every row gets the plain styling.
		final boolean current=playlist!=null && playlist.getCurrentIndex()==position;
		holder.title.setText(item!=null ? item.title : "");
		final String description=item!=null ? item.description : null;
		holder.description.setText(description);
		// GONE rather than INVISIBLE lets a row without a description collapse to the title's
		// height.
		holder.description.setVisibility(description!=null && description.length()>0 ? View.VISIBLE : View.GONE);
		// Every styling call sets both the current and the plain value because holders are
		// recycled; a row bound once as current would otherwise keep its bold tint.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.title.setTextColor(current ? accentColor : holder.titleColor);
		// Keeps the accent's RGB and replaces its alpha with 0x22; for example 0xFFFF4081 becomes
		// 0x22FF4081. Plain rows get 0, fully transparent.
		holder.itemView.setBackgroundColor(current ? (accentColor & 0x00ffffff) | 0x22000000 : 0);
		holder.itemView.setSelected(current);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final int titleColor;

		ViewHolder(View view) {
			super(view);
			title=view.findViewById(R.id.audio_row_title);
			description=view.findViewById(R.id.audio_row_description);
			titleColor=title.getCurrentTextColor();
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener!=null) {
				// getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
				// removed, and the listener receives that value as is.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener!=null) {
				contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
