package com.daltalin.satar;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's tracks, one row each, with the current track marked. A tap selects a track;
 * a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        /** The row's own background (the touch feedback), put back when it is not the current track. */
        final Drawable defaultBackground;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.playlist_item_title);
            defaultBackground = itemView.getBackground();
        }
    }

    Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /** A light tint of the theme's primary colour behind the current track. */
    private final int highlightColor;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
        ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        // Keeps the RGB of the primary colour with alpha 0x33 (51 of 255, about 20%): 0xFF3F51B5
        // becomes 0x333F51B5.
        this.highlightColor = (ThemeUtils.resolveColor(context, R.attr.colorPrimary) & 0x00FFFFFF) | 0x33000000;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because rows cannot be matched between two playlists.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.audio_playlist_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while layout changes;
                // the listener receives it as is.
                itemClickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // The listener also makes the row long-clickable; a long press shows the context menu,
        // whose choice reaches the activity's onContextItemSelected.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItemCount is 0 for a null playlist, so binding never sees null. An out-of-range
        // position yields null and an empty row.
        AudioItem item = playlist.getItem(position);
        String text = "";
        if (item != null)
            text = item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        holder.titleView.setText(text);

        boolean current = playlist.isCurrentIndex(position);
        // Typeface and background are set on every bind because a recycled row keeps the previous
        // row's look.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current)
            holder.itemView.setBackgroundColor(highlightColor);
        else
            holder.itemView.setBackground(holder.defaultBackground);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
