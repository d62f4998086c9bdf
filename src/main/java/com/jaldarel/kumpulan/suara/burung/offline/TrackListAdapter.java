/*
 * Binds a Playlist to RecyclerView rows. The row count and each row's contents come straight from
 * the playlist, and its current index and playerState decide how a row is styled. Each TrackHolder
 * forwards taps and context-menu creation, with the row's adapter position, to the two listeners
 * given at construction. To change the list, call setPlaylist.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list: title and description, the current track in bold with an
 * indicator of whether it plays. A tap and a long-press context menu go to the screen.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain row_title, while row_description and
     * row_indicator are optional.
     */
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Rebinds every row rather than diffing, since any index or state in the new playlist may
     * differ.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of reaching into a missing playlist, so callers can ask before one is
     * set.
     */
    public Object getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Binding relies on a non-null playlist; RecyclerView binds only positions below
        // getItemCount, which is zero without one.
        AudioItem item = this.playlist.getItem(position);
        boolean current = this.playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // A null typeface keeps the default family and changes only the style, so only the current
        // track is bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (holder.description != null) {
            holder.description.setText(item.description);
            // A null or empty description is set to GONE, so it takes no space in the row.
            holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.indicator != null) {
            // Preparing counts as playing, so the play arrow shows as soon as a track starts
            // loading; a paused player shows the pause icon.
            boolean playing = this.playlist.playerState == AudioService.PlayerState.Playing
                    || this.playlist.playerState == AudioService.PlayerState.Preparing;
            holder.indicator.setImageResource(playing ? R.drawable.ic_play_arrow_black_24dp : R.drawable.ic_pause_black_24dp);
            // INVISIBLE rather than GONE keeps the indicator's space on every row, so titles line
            // up; a stopped player hides it even on the current row.
            holder.indicator.setVisibility(current && this.playlist.playerState != AudioService.PlayerState.Stopped
                    ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Looks up its views once; description and indicator are null when the row layout lacks them,
     * and onBindViewHolder checks for that.
     */
    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackHolder(View row) {
            super(row);
            this.title = row.findViewById(R.id.row_title);
            this.description = row.findViewById(R.id.row_description);
            this.indicator = row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at the moment of the tap, so it stays
            // right after items move without a rebind.
            TrackListAdapter.this.clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            TrackListAdapter.this.menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
