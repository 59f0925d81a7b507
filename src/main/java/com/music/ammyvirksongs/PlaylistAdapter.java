/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from audio_list_item and filled with
 * its track's title and description. Taps and context-menu requests on a row go to the two
 * listeners with the row's adapter position, and the caller decides the action. A null playlist
 * shows as an empty list.
 */
package com.music.ammyvirksongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row a track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface ItemClickListener {
        void onItemClick(int itemNum);
    }

    interface ItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemNum);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    /**
     * Not final, because setPlaylist replaces it; it may be null, which getItemCount treats as
     * zero rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist is set.
     */
    Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No null check is needed here: with a null playlist getItemCount is zero, so no row is
        // ever bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) for a row that was removed
            // but not yet redrawn; it is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Setting this listener makes the row respond to a long press, and the callback fills
            // the menu for that row's position.
            longClickListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
