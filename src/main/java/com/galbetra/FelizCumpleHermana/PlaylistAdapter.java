/*
 * Binds each row to the playlist item at the same position. Every bind reads the current index and
 * playerState straight from the playlist, so after the playlist changes, callers must call
 * setPlaylist or notify the adapter before rows update. Listeners are attached once per view
 * holder when it is created. They look up the holder's adapter position only when they fire, so a
 * recycled view reports the row it currently shows.
 */
package com.galbetra.FelizCumpleHermana;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of title and description. The current track's row is
 * activated and shows the player state; a click plays the row and a long press opens its context
 * menu through the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    /**
     * Not final because setPlaylist replaces it; when it is null, the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since both the count and the current row may differ.
        notifyDataSetChanged();
    }

    final Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not bind time, so a recycled holder reports
                // the row it shows now.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the holder is no longer tied to a row, so no menu items are
                // added.
                if (position != RecyclerView.NO_POSITION) {
                    contextListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The playlist needs no null check here, since a null playlist gives zero rows and so no
        // binds; getItem returns null outside the range, which leaves empty text.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // An empty or missing description hides the view (GONE), so the title takes its space.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // isCurrentIndex is false for -1, so with no current track no row is activated.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        if (current && playlist.playerState == AudioService.State.Playing) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && playlist.playerState == AudioService.State.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Stopped, or any row other than the current one, hides the icon; recycled views that
            // showed it before need this.
            holder.state.setVisibility(View.GONE);
        }
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.audio_item_title);
            description = itemView.findViewById(R.id.audio_item_description);
            state = itemView.findViewById(R.id.audio_item_state);
        }
    }
}
