package net.mivorio.dev24266.app186185;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets from the playlist's asset folder, remote files and
 * live streams by their URL. The audio screens bind it to read its state and hand it their
 * playlist, and start it with the play, pause, stop, next and previous actions. It reports its
 * state, position, now-playing text, track changes and errors through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** The names go out in the STATE extra and are stored by the screens. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "net.mivorio.dev24266.app186185.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.mivorio.dev24266.app186185.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.mivorio.dev24266.app186185.audio.action.STOP";
    private static final String ACTION_NEXT = "net.mivorio.dev24266.app186185.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "net.mivorio.dev24266.app186185.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev24266.app186185.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev24266.app186185.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev24266.app186185.extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev24266.app186185.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev24266.app186185.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev24266.app186185.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev24266.app186185.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev24266.app186185.broadcast.ERROR";
    private static final String EXTRA_STATE = "net.mivorio.dev24266.app186185.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev24266.app186185.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev24266.app186185.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev24266.app186185.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev24266.app186185.extra.ERROR_MESSAGE";
    /** How often a track that fails is tried again before the service gives up on it. */
    private static final int MAX_RETRIES = 2;

    /** The running service, which the playlist managers' calls reach on the main thread. */
    private static AudioService instance;

    /** How often the current track has been tried again after an error. */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set only for tracks that are not assets. isStreaming checks the source as well, since an
     * asset track leaves the last value here.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /** A play request for a playlist the service does not hold: the row to play once that playlist is loaded. */
    private boolean autoPlay;
    /**
     * Set together with autoPlay. onPlaylistExpanded clears only the flag.
     */
    private String autoPlayPlaylistId;
    private int autoPlayIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Holds the latest created instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Another instance may already hold the field, so it is cleared only when it is still this
        // one.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action) && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Without a playlist, play stops the service.
            play(playlist != null ? playlist.advance(Playlist.AdvanceReason.MANUAL) : -1);
        } else if (ACTION_PREVIOUS.equals(action)) {
            play(playlist != null ? playlist.previous() : -1);
        }
        // If the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    /**
     * Plays the requested row, or the first in play order when none is given; a paused track
     * resumes. A request from a finished download names its playlist: when the service holds
     * another, it has the playlist's manager load it and plays the row once it arrives.
     */
    private void onPlay(Intent intent) {
        // -1 means no row was named.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The named playlist is absent or differs, so playing waits until its manager loads it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without the load intent the playlist can't be fetched, so the request is dropped.
            if (load == null) return;
            // Set before send, so onPlaylistLoaded finds the request however soon the playlist
            // arrives.
            autoPlay = true;
            autoPlayPlaylistId = playlistId;
            autoPlayIndex = index;
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent means the playlist won't come, so the service stops
                // waiting.
                autoPlay = false;
            }
            return;
        }
        if (playlist == null) return;
        // No row was named, so the playlist's advance picks one.
        if (index == -1) index = playlist.advance(Playlist.AdvanceReason.MANUAL);
        // Resumes only when the paused track is the one asked for; otherwise that row starts
        // afresh. player is set while paused.
        if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    /** Starts preparing the item at a row; with no item there, playback stops. */
    private void play(int index) {
        // A null item, from having no playlist or no track at that row, stops playback.
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before the new one is made, so only one holds the audio.
        releasePlayer();
        // The current row and currentItem change before the broadcasts, so receivers that read
        // them see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets live under the playlist's folder in the app's assets.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                fd.close();
            } else {
                // A download in the audio cache plays from its file; otherwise the track streams.
                File cached = AudioCacheMap.findCachedFile(item.uri);
                streaming = (cached == null);
                player.setDataSource(streaming ? item.uri : cached.getPath());
            }
            // Returns at once. onPrepared starts playback when the player is ready, and the state
            // stays Preparing until then.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // A data source that can't be set takes the same retry path as a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        // Ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A successful start clears the retries, so each track gets its own.
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track the playlist picks the next row; with none, playback stops.
        play(playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1);
    }

    /** Tries the track again a few times; then stops and reports that it can't be played. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES at 2, a failing track is tried three times in all: once plus two
        // retries.
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            // The track is retried by its uri, not by a stored row.
            play(playlist.indexOfPath(currentItem.uri));
            // Returning true marks the error as handled, so MediaPlayer does not call
            // onCompletion.
            return true;
        }
        retryCount = 0;
        // The title is read before stop clears currentItem.
        String title = getNowPlayingText();
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_unable_to_play, title));
        broadcast(error);
        return true;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // Copied into the playlist, so whoever holds it sees the state too.
        if (playlist != null) playlist.playbackState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type sent is always STREAM's ordinal, whatever the track's source.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' intent filters must list CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** A playlist manager loaded a playlist (null if none): the service waiting for it plays the row it was asked for. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Nothing was loaded, so a waiting request keeps waiting.
        if (loaded == null) return;
        // Posted to the main thread, so the service's fields change only there, whatever thread
        // calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the playlist that was asked for is taken; other loads leave the service's
                // playlist alone.
                if (service != null && service.autoPlay && loaded.id != null && loaded.id.equals(service.autoPlayPlaylistId)) {
                    // Cleared first, so a second load of the same playlist does not play it again.
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.play(service.autoPlayIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expands a playlist, which it does when its saved file could not be
     * loaded: the service stops waiting for that file.
     */
    static void onPlaylistExpanded(final Playlist expanding) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the flag is cleared; the id stays until the next request.
                if (service != null && expanding.id != null && expanding.id.equals(service.autoPlayPlaylistId)) {
                    service.autoPlay = false;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a play request waiting for its playlist to load still plays when it arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track plays from its URL, not from the app's assets or the audio cache. */
    public boolean isStreaming() {
        // streaming may be left over from an earlier track, so the source is checked first.
        return currentItem != null && !currentItem.isAsset() && streaming;
    }

    /** A track is ready in the player: playing or paused. */
    public boolean hasTrack() {
        // Preparing does not count, as the player can't give a duration or position yet.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track's length in milliseconds, or -1 with no track. */
    public int getDuration() {
        // player is always set while the state is Playing or Paused.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The position in the track in milliseconds, or -1 with no track. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (!hasTrack()) return;
        // MediaPlayer seeks asynchronously, so the broadcast goes out before the seek completes.
        player.seekTo(millis);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, millis);
        broadcast(intent);
    }

    /** The title of the current track, or an empty text with none. */
    public String getNowPlayingText() {
        return (currentItem != null && currentItem.title != null ? currentItem.title : "");
    }

    /** The track in the player, which may differ from the playlist's current row. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat is OFF and shuffle is SEQUENTIAL.
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored when there is no playlist; getRepeatMode then reports OFF.
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }
}
