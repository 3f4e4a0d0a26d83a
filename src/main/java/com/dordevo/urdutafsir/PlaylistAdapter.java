/*
 * Binds a Playlist to RecyclerView rows, each showing title, description, a play icon on the
 * current index and a cache status text from the MetadataTask. setCache makes the adapter the
 * cache's status listener, and every status change posts a full notifyDataSetChanged to the main
 * thread. Row clicks and context-menu requests go to the two listeners given at construction, with
 * the row's adapter position; addTrackMenuItems builds that menu from the track, its cache entry
 * and the player's state.
 */
package com.dordevo.urdutafsir;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each, marking the current track and showing each track's cache status
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
        implements StatusListener {

    public interface ItemClickListener {
        void onItemClick(int adapterPosition);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int adapterPosition);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final ImageView icon;
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            status = (TextView) itemView.findViewById(R.id.status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener can receive NO_POSITION (-1) if a rebuild has dropped this row.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null; getItem and getItemCount then treat the list as empty.
     */
    private Playlist playlist;
    /**
     * Null until setCache; rows then show no status text.
     */
    private MetadataTask cache;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The audio cache whose status the rows show; its status changes refresh the rows */
    public void setCache(MetadataTask cache) {
        this.cache = cache;
        if (cache != null) {
            cache.setStatusListener(this);
        }
        // Also runs for a null cache, so the status texts are cleared.
        notifyDataSetChanged();
    }

    // The cache may change a status on any thread: the rows are refreshed on the main one
    @Override
    public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
        // fileName and status are not used: the whole list is rebuilt.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /** Adds a row's download, play and cache items to its context menu, each where it applies to the track */
    static void addTrackMenuItems(ContextMenu menu, int position, Playlist playlist, AudioService player,
                                  MetadataTask cache) {
        AudioItem item;
        CacheItem cacheItem;
        boolean current;
        boolean paused;
        boolean active;

        item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        // Without a cache, the checks below read CacheItem.empty().
        cacheItem = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        // The player must be on the same playlist source and this row must be its current index; a
        // null player leaves current, paused and active all false.
        current = player != null && playlist.hasSameSource(player.getPlaylist()) && playlist.isCurrentIndex(position);
        paused = current && player.isPaused();
        active = current && !player.isStopped();

        if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.downloaded
                && cacheItem.status != CacheItem.CacheStatus.QUEUED
                && cacheItem.status != CacheItem.CacheStatus.DOWNLOADING) {
            // The group id (11 to 19) names the action and the item id carries the row position,
            // so both can be read back from the chosen item.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play shows for a track that isn't active or is paused: a current paused track gets group
        // 15, while a non-current track gets 14.
        if (!active || paused) {
            menu.add(paused ? 15 : 14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && player.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (active) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart also shows for a track that isn't playing when its cache index is above 0.
        if (active || cacheItem.index > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (cacheItem.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item;

        // Only reached while playlist is non-null, since getItemCount gives 0 without one.
        item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);

        // Mark the current track
        holder.icon.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        // Unlike the menu, this checks only the playlist's current index, not the player;
        // INVISIBLE keeps the icon's space on every row.
        holder.icon.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);

        holder.status.setText(cache != null ? describe(cache.getItem(item.uri)) : "");
    }

    // What the cache is doing with the track, else whether its file is downloaded
    private String describe(CacheItem cacheItem) {
        switch (cacheItem.status) {
            case QUEUED:
                return context.getString(R.string.cache_status_queued);
            case DOWNLOADING:
                return context.getString(R.string.cache_status_downloading);
            case ERROR:
                return context.getString(R.string.cache_status_error);
            case CANCELLED:
                return context.getString(R.string.cache_status_cancelled);
            // A track whose status is none of the four cases shows the downloaded text once its
            // file is downloaded, else nothing.
            default:
                return cacheItem.downloaded ? context.getString(R.string.cache_status_downloaded) : "";
        }
    }
}
