/*
 * Binds a Playlist to a RecyclerView list. getItemCount and getItem read the playlist the adapter
 * holds, onCreateViewHolder inflates rowLayout into a RowHolder, and onBindViewHolder fills that
 * row's title and marker. Each RowHolder registers itself as its row's click and context-menu
 * listener, and passes both events, with its current adapter position, to the two listeners given
 * at construction. The playlist can be swapped with setPlaylist, after which the caller refreshes
 * the list.
 */
package com.obrovio.cliff2020;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout (views marker and title);
 * the current track's row is marked. A tap on a row goes to the ItemClickListener; a long press
 * opens the row's context menu, which the ContextMenuListener fills. Items added there with the
 * row's position as item id come back to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        /**
         * @param position the tapped row, or -1 (RecyclerView.NO_POSITION) when the row is gone
         */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private static final String CURRENT_MARKER = "\u25B6";

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null. The count is then 0, so no row is bound, and onBindViewHolder relies on that
     * when it calls playlist.isCurrent without a check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist; the caller then calls notifyDataSetChanged.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching gives the row the parent's layout
        // params; RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item shows an empty title instead of leaving the text a recycled row showed
        // before.
        holder.title.setText(item != null ? item.title : "");
        // Cleared for every other row, because a recycled holder may still carry the marker of the
        // row it showed earlier.
        holder.marker.setText(playlist.isCurrent(position) ? CURRENT_MARKER : "");
    }

    /**
     * Inner, not static, so it can reach the adapter's two listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView marker;
        final TextView title;

        RowHolder(View row) {
            super(row);
            // The row layout must hold views with these ids; without them the fields are null and
            // binding fails.
            marker = (TextView) row.findViewById(R.id.marker);
            title = (TextView) row.findViewById(R.id.title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows inserts and moves made since
            // binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Called on a long press; the menu is built for the row's position at that moment.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
