package net.mivorio.dev24266.app186185;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, a row each in the screen's row layout: the title, in bold on the
 * current track, the current track's playback state and the track's cache state. A tap plays the
 * row; a long press opens its context menu, where the screen adds its entries and the row the
 * cache and playback actions that fit the track. Each entry's item id is the track's row and its
 * group id the action. The cache state comes from the screen's bound AudioCacheService, and the
 * rows are drawn again on each change it broadcasts.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

    /**
     * position comes from getAdapterPosition and may be RecyclerView.NO_POSITION (-1).
     */
    public interface OnItemPlayListener {
        void onItemPlay(int position);
    }

    /**
     * Called before the row adds its own actions, so the screen's entries come first in the menu.
     */
    public interface OnItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    /** The context menu's groups of the rows' actions, as the screens' onContextItemSelected reads them. */
    static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY = 14, RESUME = 15,
            PAUSE = 16, STOP = 17, PLAY_FROM_BEGINNING = 18, DELETE_CACHED_FILE = 19;

    private final Context context;
    private final OnItemPlayListener playListener;
    private final OnItemMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    private AudioCacheService cacheService;

    /**
     * Any cache broadcast redraws every row; this receiver does not work out which row changed.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public TrackAdapter(Context context, OnItemPlayListener playListener, OnItemMenuListener menuListener,
                        Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.playListener = playListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The screen's bound cache service, whose entries the rows show. */
    public void setCacheService(AudioCacheService cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    /** The track at a row, or null for a row that does not exist. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Registered only while attached and unregistered on detach, so a detached adapter gets no
        // broadcasts.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        // An intent matches only if all its categories are in the filter, so the default category
        // lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist is not null here: with no playlist the count is 0 and no row is bound.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText((item != null) ? item.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Only the current row shows a playback state; other rows get empty text.
        holder.playback.setText(text(current ? playbackText(playlist.playbackState) : 0));
        holder.cache.setText(text((item != null) ? cacheText(getCacheItem(item)) : 0));
    }

    /**
     * 0 clears the text, so a recycled row does not keep the text of the track it showed before.
     */
    private CharSequence text(int stringRes) {
        return (stringRes != 0) ? context.getText(stringRes) : "";
    }

    /** The track's entry in the cache, or an empty one. */
    private CacheItem getCacheItem(AudioItem item) {
        // Until the screen binds the service, every row reads an empty entry.
        return (cacheService != null) ? cacheService.getCacheItem(item.uri) : CacheItem.createEmpty();
    }

    /**
     * Stopped and any other state show no text.
     */
    private static int playbackText(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return R.string.track_preparing;
            case Playing:
                return R.string.track_playing;
            case Paused:
                return R.string.track_paused;
            default:
                return 0;
        }
    }

    private static int cacheText(CacheItem cacheItem) {
        // A cached file shows as cached whatever state its last download left.
        if (cacheItem.cached) {
            return R.string.track_cached;
        }
        switch (cacheItem.state) {
            case QUEUED:
                return R.string.track_queued;
            case DOWNLOADING:
                return R.string.track_downloading;
            case ERROR:
                return R.string.track_download_failed;
            default:
                return 0;
        }
    }

    /** Adds the row's cache and playback actions that fit its track, after the screen's entries. */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // Live sources and tracks that cannot be downloaded get no cache actions.
        if (item.isDownloadable() && !item.source.isLive()) {
            // While a download is queued or running, cancelling is the only cache action offered.
            if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.cached) {
                menu.add(DELETE_CACHED_FILE, position, 0, R.string.audio_context_menu_delete_cached_file);
            } else {
                menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }

        // Every row but the current one counts as stopped, so it offers Play.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playbackState
                : AudioService.PlaybackState.Stopped;
        // Preparing matches none of these, so a preparing track offers only Stop and no Pause,
        // Resume or Play.
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(RESUME, position, 0, R.string.audio_context_menu_resume);
        } else if (state == AudioService.PlaybackState.Stopped) {
            menu.add(PLAY, position, 0, R.string.audio_context_menu_play);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // A stopped track gets this too when its cache entry has progress above 0.
        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Paused)
                || (cacheItem.progress > 0)) {
            menu.add(PLAY_FROM_BEGINNING, position, 0, R.string.audio_context_menu_play_from_beginning);
        }
    }

    /**
     * Not static, so rows reach the adapter's listeners and addRowActions.
     */
    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView playback;
        final TextView cache;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            playback = itemView.findViewById(R.id.row_playback);
            cache = itemView.findViewById(R.id.row_cache);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // During a layout change this can be NO_POSITION (-1); the listener gets it as it is.
            playListener.onItemPlay(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen adds its entries before the row's actions.
            menuListener.onCreateItemMenu(menu, position);
            addRowActions(menu, position);
        }
    }
}
