/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the layout given to the
 * constructor and shows a track's title and description. A row is activated when its position is
 * the playlist's current index. Taps and context-menu requests on a row go to the two callbacks
 * supplied at construction, each with the row's adapter position.
 */
package com.renvanor.avc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap selects a track
 * and a long press opens its context menu.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackHolder> {
    /**
     * Receives the adapter position of a tapped row.
     */
    public interface TrackSelectionListener {
        void onTrackSelected(int index);
    }

    /**
     * Fills the context menu of the row at the given adapter position.
     */
    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter reports no rows; setPlaylist swaps it and rebinds
     * every row.
     */
    private Playlist playlist;

    public AudioTrackAdapter(Context context, TrackSelectionListener selectionListener,
                             ContextMenuCreator menuCreator, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or zero-length title shows the track's URL instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        holder.description.setText(item.description);
        // The activated state is set only when a row is bound, so a new current index shows after
        // the adapter is notified.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, and is RecyclerView.NO_POSITION (-1) when the row
            // is no longer bound to an item.
            selectionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuCreator.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
