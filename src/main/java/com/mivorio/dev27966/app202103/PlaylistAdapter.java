/*
 * Holds a Playlist that setPlaylist may swap or null out, and draws every row from it and from the
 * AudioCacheService map for "audio_cache.dat", which is read afresh on each bind and each menu
 * build. Attaching to a RecyclerView registers a local receiver for cache status and load
 * broadcasts, and each broadcast redraws all rows; detaching unregisters it, so attach and detach
 * must come in pairs. Click and context-menu listeners are set once per holder and read the
 * holder's position only when they fire, so a reused holder reports its current row.
 */
package com.mivorio.dev27966.app202103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item, marking the current item with its playback state and each item with
 * its cache state. A tap reports the row; its context menu holds the screen's entries followed by
 * the play and cache entries the item's state allows, each with the row position as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextListener
    {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Each action goes in a menu entry's group id and the row position in its item id, so a
     * handler tells entries apart by group; the screen's own entries need group ids outside 11 to
     * 19 to stay distinguishable.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int RESUME = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET_PROGRESS = 18;
    private static final int DELETE = 19;

    /**
     * Views are looked up once per inflated row; the state, description and cache views may be
     * null when rowLayout lacks them, which setIcon and onBindViewHolder allow for, but the title
     * view is used unchecked.
     */
    static final class RowHolder extends RecyclerView.ViewHolder
    {
        final ImageView state;
        final TextView title;
        final TextView description;
        final ImageView cache;

        RowHolder(View row)
        {
            super(row);
            state = (ImageView) row.findViewById(R.id.row_state);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            cache = (ImageView) row.findViewById(R.id.row_cache);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter shows no rows and getItem returns null for every
     * position.
     */
    private Playlist playlist;

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any cache status change or loaded map can alter any row's icon, so all rows are
            // rebound rather than one item.
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
                           Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The item at the position, or null when there is none.
     */
    public AudioItem getItem(int position)
    {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202103.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev27966.app202103.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        // Pairs with the registration in onAttachedToRecyclerView; without it the receiver would
        // keep rebinding a detached adapter.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read at click time because the holder is rebound to other rows;
                // it can be RecyclerView.NO_POSITION while the row is being removed or its data is
                // pending.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
            {
                int position = holder.getAdapterPosition();
                contextListener.onItemContextMenu(menu, position);
                addEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        if (item == null)
        {
            return;
        }
        // Only the playlist's current index gets a bold title and a state icon; for other rows 0
        // tells setIcon to hide the state view.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (holder.description != null)
        {
            holder.description.setText(item.description);
        }
        setIcon(holder.state, current ? stateIcon(playlist.playbackState) : 0);
        setIcon(holder.cache, cacheIcon(item));
    }

    private static void setIcon(ImageView view, int resId)
    {
        if (view != null)
        {
            if (resId != 0)
            {
                view.setImageResource(resId);
            }
            // INVISIBLE rather than GONE keeps the icon's space in the row, and with resId 0 the
            // old image stays set but hidden.
            view.setVisibility(resId != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private static int stateIcon(AudioService.PlaybackState state)
    {
        // Preparing, Playing and Paused have their own icons; any other state still marks the
        // current row with the plain current icon.
        switch (state)
        {
            case Preparing:
                return R.drawable.ic_row_preparing;
            case Playing:
                return R.drawable.ic_row_playing;
            case Paused:
                return R.drawable.ic_row_paused;
            default:
                return R.drawable.ic_row_current;
        }
    }

    private static int cacheIcon(AudioItem item)
    {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // No loaded map, or a URL the map does not know, shows no cache icon.
        if (cache == null || !cache.contains(item.url))
        {
            return 0;
        }
        // The downloaded flag decides first, so a downloaded item shows the downloaded icon
        // whatever its status; otherwise QUEUED and DOWNLOADING share one icon, ERROR has its own
        // and every other status hides the icon.
        if (cache.isDownloaded(item.url))
        {
            return R.drawable.ic_cache_downloaded;
        }
        switch (cache.getStatus(item.url))
        {
            case QUEUED:
            case DOWNLOADING:
                return R.drawable.ic_cache_downloading;
            case ERROR:
                return R.drawable.ic_cache_error;
            default:
                return 0;
        }
    }

    private void addEntries(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);
        if (item == null)
        {
            return;
        }
        // Pause or resume plus stop are offered only when isPlayable holds for this position and
        // the playlist is Playing or Paused; every other case, Preparing included, offers play.
        boolean current = playlist.isPlayable(position);
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing)
        {
            menu.add(PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        else if (current && playlist.playbackState == AudioService.PlaybackState.Paused)
        {
            menu.add(RESUME, position, Menu.NONE, R.string.audio_context_menu_resume);
            menu.add(STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        else
        {
            menu.add(PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        // Items that are not downloadable, and live streams, stop here with only the play entries,
        // so they also get no reset-progress entry.
        if (!item.isDownloadable() || item.source.isLiveStream())
        {
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        boolean known = cache != null && cache.contains(item.url);
        // An unknown URL counts as NONE and lands in the download branch below; a URL with status
        // ERROR and no download likewise gets download and download-and-play.
        CacheItem.CacheItemStatus status = known ? cache.getStatus(item.url) : CacheItem.CacheItemStatus.NONE;
        if (known && cache.isDownloaded(item.url))
        {
            menu.add(DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
        else if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
        {
            menu.add(CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        else
        {
            menu.add(DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
        }
        menu.add(RESET_PROGRESS, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
    }
}
