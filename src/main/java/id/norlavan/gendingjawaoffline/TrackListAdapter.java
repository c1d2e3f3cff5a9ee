/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller chooses. Rows are looked
 * up by position through getItem. Each holder forwards taps and context-menu creation with
 * getAdapterPosition, so the listeners receive positions, not items. The adapter keeps no per-row
 * state, so a change to the playlist or to its current index shows only after setPlaylist or
 * another notify call.
 */
package id.norlavan.gendingjawaoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title and, when it has one, its description. The
 * current track's row is activated and its title bold. A tap reports the row's position to the
 * OnItemClickListener; a long press opens a context menu built by the OnContextMenuCreateListener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuCreateListener contextMenuListener;
    private final int layoutRes;
    /**
     * May be null; every member checks it first, and a null playlist means zero rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnItemClickListener itemClickListener,
            OnContextMenuCreateListener contextMenuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the adapter cannot tell which rows changed.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null without a playlist or outside it. */
    public Object getItem(int position) {
        // A position outside the playlist gives null instead of an exception.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the view itself, while parent still supplies
        // the layout params.
        return new ViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // isCurrentIndex drives both the activated state and the bold title.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // A layout may omit either view; findViewById then returned null and this step is skipped.
        if (holder.titleView != null) {
            holder.titleView.setText(item != null ? item.title : null);
            // Both branches set a typeface because holders are recycled, so a row once bold would
            // otherwise stay bold; setActivated above is reset the same way.
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.descriptionView != null) {
            String description = item != null ? item.description : null;
            holder.descriptionView.setText(description);
            // A missing or empty description uses GONE rather than INVISIBLE, so the view takes no
            // space.
            holder.descriptionView.setVisibility(description == null || description.length() == 0
                    ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * An inner, non-static class, so its handlers can reach the adapter's listener fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable; the chosen item reaches the activity's
            // onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getAdapterPosition may be RecyclerView.NO_POSITION (-1) while the data is
                // changing, and the listener receives that value unchanged.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // The position comes from the same source as onClick, so it may also be
                // NO_POSITION.
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
