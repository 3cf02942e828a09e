/*
 * Binds a Playlist's tracks to RecyclerView rows inflated from a layout the caller picks, filling
 * each row's title and description and activating the current track's row. Clicks and context-menu
 * requests on a row go to the two listeners, with the row's adapter position as the track index.
 * setPlaylist swaps the list and redraws every row, and a null playlist shows no rows.
 */
package com.obberia.gudanglaguqosidah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, each in a row of the given layout with the TextViews title and
 * description; the current track's row is activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    interface ItemClickListener {
        void onTrackClick(int index);
    }

    interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int layoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                    Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in size, tracks and current
        // index; without this the RecyclerView keeps showing the old rows.
        notifyDataSetChanged();
    }

    Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist means onBindViewHolder, which reads playlist without a
        // null check, is never reached then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the row whose position equals the current index is activated; with a current index
        // of -1, no row is.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            // The holder itself is both listeners, so each row reports its own position.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row's position is
            // pending an update, so the listener may be handed -1.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
