/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloaded copies
 * of the same tracks. The playlist is either built straight from resource arrays or loaded and
 * expanded by the Audio18058_PlaylistManager service, whose results arrive as local broadcasts.
 * The fields playlist, audioService and cacheService are shared by every callback. When the player
 * connects, its playlist is matched against the activity's, and when the cache connects, a
 * background CacheSyncTask reconciles cache states. onStart binds both services and registers the
 * three broadcast receivers, and onStop undoes all of it. Repeat and shuffle modes are stored in a
 * named SharedPreferences file, and the list scroll position in the activity's own preferences.
 */
package net.mivorio.dev24266.app186185;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and receives the adapter's play
 * and context-menu callbacks, so the same instance wires the controls in onCreate and answers the
 * row events.
 */
public class Audio18058 extends MivorioActivity
        implements View.OnClickListener, TrackAdapter.OnItemPlayListener, TrackAdapter.OnItemMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;

    private LocalBroadcastManager broadcastManager;
    /**
     * The trackInfo fields hold the text of the track info dialog. showTrackInfo and the asset
     * lookup callback fill them, onPrepareDialog reads them, and onSaveInstanceState and onCreate
     * carry them across a recreation so the dialog shows the same content again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when the info dialog is shown and cleared by its OK button or by cancelling it. When it
     * is restored as true in onCreate, the playlist load is asked for a max age of 0 instead of a
     * day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Holds the URI of the last live item whose lookup failed. It is written from task callbacks,
     * hence volatile, and read by isDifferentFromLastBad, so a second info request for the same
     * URI skips the network lookup.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched and the task fetching it. pendingItem goes into the
     * saved bundle, so a recreated activity can start the lookup again when the progress dialog is
     * shown anew; pendingTask is cancelled when that dialog is cancelled and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Set from the toolbar swatch and painted as the music controls' background.
     */
    private int swatchColor;
    /**
     * A semi-opaque white until applyToolbarColors assigns the toolbar's text color; the controls
     * and the active indicators use it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Assigned in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it
     * set, so code here tests it for null rather than for a live connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean cacheBound;

    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is true between connect and disconnect. bindRequested is set before
     * bindService, so onStart does not bind a second time while a connection is still pending;
     * onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private Toast toast = null;

    /**
     * Whether the track resources must be expanded through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag, so it acts once.
     */
    private boolean pendingRefresh;

    /**
     * Fixed flags that gate which context-menu entries and options-menu actions are offered; the
     * same flags are tested again when an entry is picked.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    /**
     * Mirrors whatever setTitleText last wrote. Several handlers compare it with the no_track
     * string to decide whether a title may be replaced, and it is saved in the bundle.
     */
    private String statusText;
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    /**
     * The blink runnable flips the current-time label between visible and invisible on each run,
     * which makes the time blink while playback is paused; stopBlinking stops it and leaves the
     * label visible.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility((timeVisible) ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            });

    /**
     * The display rotation at creation time; -1 until onCreate reads it.
     */
    private int displayRotation = -1;

    /**
     * -1 until onCreate resolves it; the share actions use the title it names as fallback text.
     */
    int defaultTitleRes = -1;

    private boolean retainingInstance;

    /**
     * The pending sound request: code 1 is ringtone, 2 notification sound, 3 alarm, and -1 none.
     * Kept in fields because the answer comes back later through onRequestPermissionsResult or
     * onActivityResult, which read them and reset both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. The first of
     * refreshList or the player connection that sees it set consumes it and resets it.
     */
    private int autoPlayIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingInfoTask pendingCacheTask;

    /**
     * The saved preference wins. loadSavedRepeatMode returns null only when getPrefs returns null,
     * and a missing key yields OFF, so the playlist and service fallbacks apply only without a
     * preferences object. Example: nothing stored and the playlist set to ALL_TRACKS gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored mode, or SEQUENTIAL when the key is absent; the
     * playlist and service are consulted only when there is no preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name, so
     * the key must only ever hold RepeatMode names, as setRepeatMode writes them.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads the key "PLAYLIST_MODE", which setShuffleMode writes with ShuffleMode names.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Uses the activity-private preferences from getPreferences, a different file from getPrefs.
     * With nothing stored the list scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row so restoreListPosition can scroll back to it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager reports -1 when no row is fully visible, for example while a tall
            // row fills the screen, and 0 is stored instead so the restore scroll gets a valid
            // index.
            int listIndex = (firstCompletelyVisibleItem != -1) ? firstCompletelyVisibleItem : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on the calling thread, here the UI thread,
                    // before onPause or the refresh continues.
                    edit.commit();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference whose get() may return null; the null checks on
            // audioService below cover that case.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the controls first reflect the
            // activity's own playlist; the state broadcasts that follow bring them up to date.
            updateUi();

            // Restarts the time blink when this playlist is already paused in the service, since
            // no Paused broadcast will arrive for a pause that happened before binding.
            if ((audioService != null) &&
                    isPlaylistActive() &&
                    ((audioService.getState() == AudioService.PlaybackState.Paused))) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist with the
            // same tracks, the activity adopts that object so both share its current index and
            // state. If the service has none or an empty one, it gets the activity's. A service
            // playlist with different tracks is left untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.hasSameTracks(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            // The adapter is switched to the shared object too, so the rows read
                            // the service's current index.
                            TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
                            if (trackAdapter != null) {
                                trackAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }

                    // An auto-play request from the intent takes priority over a pending refresh,
                    // and both are cleared so neither fires on a later reconnection.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        pendingRefresh = false;
                    } else if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }

            // Indicators are redrawn last, from the stored preferences, because the adopted
            // service playlist may carry different modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private CacheSyncTask cacheTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The same cast as for the player: the binder hands out the cache service's reference.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at its current data file and then merges the entries
            // stored in this activity's own cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio18058_cache.dat");

            // The adapter reads cache states for its rows from this service, so it receives it as
            // soon as the connection exists.
            TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setCacheService(cacheService);
            }
            // A fresh sync task starts on every connection. It reads the activity's fields from
            // its background thread, and onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio18058.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Moves the seek bar and time label once a second. It reposts itself through the seek bar only
     * while the service is playing, so the chain ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Exactly one of the play and pause buttons is visible. Playing counts only when this
     * activity's playlist is the one loaded in the service: if the service plays another list, the
     * play button shows even though isPlaying is true.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares the track lists with hasSameTracks rather than object identity, so a separately
     * loaded playlist holding the same tracks still counts as active.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.hasSameTracks(audioService.getPlaylist()));
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so no
     * runtime check is needed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE, as on a device
     * with no telephony radio, is the one case that returns false, and it hides the ringtone
     * entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to a label for the error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int idRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                idRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                idRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                idRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(idRes);
    }

    /**
     * If the refresh menu item does not exist yet, the flag stays true and onCreateOptionsMenu
     * starts the spinner once the menu is built; the flag is also saved across recreation.
     */
    private void startProgress() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clears the spinner and the deferred request, so a menu built later will not start it.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private void updateUi() {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch: enables seeking and fills the title, times and buttons from the
            // service. The other branch resets everything to the no-track state.
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The duration in the service's units becomes the bar's maximum, so progress
                    // values and seekTo use the same units.
                    seekBar.setMax(audioService.getDuration());

                    // Only set the title when none is shown yet
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // -1 means no position yet; the bar and label then start at zero.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    setTotalTimeText((dur != -1) ? TimeFormatter.format(dur) : "0:00");

                    // Starts the once-a-second progress chain; progressUpdater keeps it going
                    // while playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Installed again on each updateUi call. Checking fromUser keeps the programmatic
                // setProgress calls here and in the receivers from seeking the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Seeking happens only for the active playlist, but the label
                                // follows the thumb in either case.
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The button state follows the service, not any broadcast, because updateUi also
                // runs on start and on connection.
                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Inactive state: no seeking, zeroed times and the no_track title. The adapter is
                // refreshed so rows drop any playing marks.
                updatePlayPause(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the player's
     * state, off the UI thread. The activity field must be set before execute; the task reads the
     * activity's playlist, audioService and cacheService directly. It returns whether any entry
     * changed so the list is redrawn only when needed.
     */
    static final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio18058 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean dataSetChanged = false;
            // Nothing happens unless both a playlist and a bound cache service exist; the result
            // is then false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // keepCached decides whether cached and downloaded entries may stay cached, and
                // queued whether QUEUED entries are downloaded now.
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean queued = CacheSettings.isDownloadQueued();
                // With a player, entries are also reconciled with playback; without one, the later
                // branch only checks the cached files.
                if (activity.audioService != null) {
                    boolean playlistIsActive = (activity.audioService != null) &&
                            (activity.playlist.hasSameTracks(activity.audioService.getPlaylist()));
                    // Outside the active playlist AudioItem.empty() is compared against instead of
                    // the service's current item, and the playlistIsActive checks below keep any
                    // item from being treated as current.
                    AudioItem currentItem =
                            (playlistIsActive)
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked on each item so that onStop's cancel(true) ends the loop at the
                        // next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.hasCacheEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A cached entry stays pinned only when caching is enabled and its
                                // file name resolves to a file that exists. Example: with caching
                                // disabled, every cached entry is unpinned and the result becomes
                                // true.
                                if (cacheItem.cached) {
                                    boolean unpin = true;
                                    if (keepCached &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        unpin = false;
                                    }
                                    if (unpin) {
                                        activity.cacheService.setItemCached(fromUri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepItem = false;
                                    if (keepCached &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        keepItem = true;
                                    }

                                    if (keepItem) {
                                        activity.cacheService.setItemCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    dataSetChanged = true;
                                }

                                // The state comes from the CacheItem fetched above, before the
                                // changes made for this item.
                                CacheItem.CacheState state = cacheItem.state;
                                if (queued && (state == CacheItem.CacheState.QUEUED)) {
                                    // Queued downloads start only for downloadable, non-live
                                    // items, and only when queued downloads are enabled.
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any item that is not the
                                    // service's current one is stale and is turned into STOPPED.
                                    if (!playlistIsActive || !itemIsCurrent) {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // The current item takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the mark as it is.
                            if (playlistIsActive && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataSetChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached-file rules apply; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.hasCacheEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean unpin = true;
                                    if (keepCached
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        unpin = false;
                                    }
                                    if (unpin) {
                                        activity.cacheService.setItemCached(fromUri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepItem = false;
                                    if (keepCached
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        keepItem = true;
                                    }

                                    if (keepItem) {
                                        activity.cacheService.setItemCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return dataSetChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                boolean dataSetChanged = result.booleanValue();
                if (dataSetChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player's local broadcasts, which onStart registers. Every action is ignored
     * unless this activity's playlist is the one loaded in the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev24266.app186185.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.STATE");
                intent.getIntExtra("net.mivorio.dev24266.app186185.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a missing or unknown state name, so the sender must
                // always include a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // The seek bar may be null after onStop cleared it, so it is looked up
                        // again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPause(false);
                        stopBlinking();

                        // Clear the title unless it already shows the no-track text
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // The pause button shows while the track prepares, so playback can be
                        // stopped before sound starts.
                        updatePlayPause(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        // updateUi reads the new duration and starts the progress chain for the
                        // track that just began.
                        updateUi();
                        updatePlayPause(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // The blink marks the paused position; Preparing, Playing and Stopped all
                        // stop it.
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so their play marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev24266.app186185.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position from the broadcast is applied directly; a missing extra counts
                    // as 0.
                    int position = intent.getIntExtra("net.mivorio.dev24266.app186185.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev24266.app186185.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.NOW_PLAYING_TEXT");
                // An empty text is replaced by no_track. While the service is stopped and the
                // title shows something other than no_track, the new text is dropped. Example:
                // stopped with "Song A" shown: title becomes "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            } else if (!"net.mivorio.dev24266.app186185.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev24266.app186185.broadcast.ERROR".equals(action)) {
                // Only ERROR changes anything here: its message replaces the title when present.
                // TRACK_CHANGED has no effect.
                String errorMessage = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * The pending fields are cleared at once on the calling thread; the rest is posted to the UI
     * thread because the callers may be task callbacks. The progress dialog is removed before the
     * info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String shoutcast;
                            String lineSeparator = System.getProperty("line.separator");
                            // StreamInfo.empty() is compared by reference, so only that exact
                            // object, or null, takes the plain-title branch.
                            if ((info != null) && (info != StreamInfo.empty())) {
                                // A non-empty stream title is added below the track title after a
                                // blank line. Example: item "Radio" and stream title "Live Set"
                                // give "Radio", a blank line, then "Live Set".
                                trackInfoTitle =
                                        (info.getStreamTitle().length() > 0)
                                                ? item.title + lineSeparator + lineSeparator + info.getStreamTitle()
                                                : item.title;

                                // One line each for online status, current and unique listeners,
                                // peak, maximum and bitrate; online is any streamStatus other than
                                // 0.
                                shoutcast = getString(
                                        (info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                shoutcast = "";
                            }

                            trackInfoShoutcast = shoutcast;
                            // Artist, album and year are blanked so onPrepareDialog hides those
                            // sections for stream info.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            // The label depends on the lookup's outcome: a failed lookup sets
                            // lastBadHtml to this URI before showTrackInfo runs, so the second
                            // label is chosen.
                            Analytics.trackEvent("Audio",
                                    "Show Track Info",
                                    isDifferentFromLastBad(item.uri)
                                            ? "Valid 7.html"
                                            : "Invalid 7.html");
                        }
                    });
        }
    }

    /**
     * Drops the finished lookup, so a later rotation does not start it again.
     */
    private void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    private void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops an info dialog built before, so that showing it again builds it anew, each section
     * shown or hidden by the new values.
     */
    private void updateTrackInfoVisibility() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * A null URL returns false, so such an item is treated like a known bad one and skips the
     * lookup.
     */
    private boolean isDifferentFromLastBad(String url) {
        return ((url != null) &&
                (!url.equals(lastBadHtml)));
    }

    /**
     * SHUFFLE recolors the icon but keeps the current drawable. A null mode would throw when
     * switched on, so callers pass a resolved mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's, then redraws the
     * indicator, stores the mode and shows the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            // The service's copy is reshuffled only when its order differs from the activity's.
            // Example: when both fields hold the same object, the shuffle above already changed
            // it, the orders match and it is not shuffled twice.
            boolean shuffle = (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || (!audioServicePlaylist.hasSameOrder(playlist)));
            if (shuffle) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", which getShuffleMode reads before anything else,
                // so the choice survives restarts.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK has its own icon. OFF and ALL_TRACKS share the plain icon and differ only in
     * color: secondary for off, primary for all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service receives the mode through its own setter rather than
     * through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "REPEAT_MODE" so getRepeatMode returns it next time.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * A named private file, distinct from the activity preferences used for the list position; it
     * holds the repeat and shuffle keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev24266.app186185.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * One Toast is created and reused, so repeated taps replace its text instead of queueing more
     * toasts.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The view is found lazily and cached in the field; onStop does not clear it.
     */
    private void setCurrentTimeText(String msg) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    private void setTotalTimeText(String msg) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(msg);
        }
    }

    /**
     * statusText is recorded even when the view is missing, because other handlers compare it with
     * the no_track string.
     */
    private void setTitleText(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Records the type and track, then takes one of three paths: explain and ask, ask directly
     * with the type as request code, or, when already granted, set the sound now and clear the
     * request. Types 1, 2 and 3 map to ringtone, notification sound and alarm.
     */
    private void handleStoragePermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the
            // explanation dialog comes first and the request is sent only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used as request code, so
                                        // onRequestPermissionsResult sees 1, 2 or 3 and finds the
                                        // track in permissionTrackIndex.
                                        ActivityCompat.requestPermissions(Audio18058.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any other button drops the stored request so a later
                                        // result cannot act on it.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                showPermissionDialog(message, listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio18058.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The sound was set immediately, so nothing remains pending.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument; a back-press
     * cancel goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Write-settings cannot be asked for with a runtime dialog, so after confirmation the system
     * settings screen for this app's package is opened with request code 50. onActivityResult then
     * continues with the storage step.
     */
    private void requestSettingsPermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev24266.app186185"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
        showPermissionDialog(message, listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for a ringtone, that the device has phone service. Each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setSoundFromItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file that could be stored as a sound.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev24266.app186185.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev24266.app186185.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev24266.app186185.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text: the title with artist, album and year in parentheses, then the
     * shareable link. Example: title "Song", artist "A", no album, year "Y" gives "Song (A, Y)".
     * Without a title the URI alone is used, and a null item leaves the description empty.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasShareableLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                itemDescription = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    itemDescription = item.uri;
                }
            }
        }

        // The description is always wrapped in the listening_to string, including when it is
        // empty.
        return getString(R.string.listening_to, itemDescription);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The title is set before any views are wired.
        setToolbarTitle(R.string.Audio18058_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub becomes the control bar; View.NO_ID keeps whatever id the inflated layout's
            // root declares. If inflation yields nothing the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is found once and routed to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler is expected in the layout; it is dereferenced without a null check. Its
        // size does not depend on the adapter's content, which setHasFixedSize tells it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AppLabels.getDefaultTitleRes(this);
        }

        // isRotated is true when the saved state held an open info dialog or a running lookup; it
        // is only used to choose the playlist load age.
        boolean isRotated = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            isRotated = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            isRotated |= (pendingItem != null);
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title is shown straight away, before any broadcast arrives.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is consumed later by refreshList or the player connection.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // When the manager is not already busy, an expandable playlist is loaded from its saved
        // file, while a plain one is built here from the resource arrays.
        if (!Audio18058_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio18058_track_types, R.array.Audio18058_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86,400,000 ms (24 × 60 × 60 × 1000), or 0 when recreating with
                // the dialog or a lookup pending. The result arrives as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(((showingTrackInfo || isRotated) ? 0 : 24 * 60 * 60 * 1000));
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio18058/playlist_3";

                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio18058_track_files,
                        R.array.Audio18058_track_titles,
                        R.array.Audio18058_track_descriptions,
                        R.array.Audio18058_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.owner = getClass().getName();
                // Built with the stored modes and this class as owner; refreshList then fills the
                // adapter straight away.
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already at work, so its broadcast will supply the playlist. After a
            // recreation the flags come from the bundle; otherwise they are computed again here.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio18058_track_types, R.array.Audio18058_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress gets the spinner again; stopProgress runs when the
            // expansion broadcast or its error arrives.
            if (Audio18058_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colors from the toolbar theme until the swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog's
     * inflated view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_TRACK_INFO:
                AlertDialog.Builder builder;
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface diag, int whichButton) {
                                        // Closing the dialog clears the flag so a later save does
                                        // not record an open dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog stops the running lookup and forgets the item, so
                // a recreation does not start it again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog, so the info dialog is refilled and a lookup is
     * started every time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty; otherwise all three
                // are GONE.
                if (showingTrackInfo && (trackInfoView != null)) {
                    boolean hasTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0));
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (hasTitle) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            // An empty title still shows a line, the track_has_no_title text.
                            titleView.setText(R.string.track_has_no_title);
                        }
                    }
                    boolean hasArtist = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
                    View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (hasArtist) {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    boolean hasAlbum = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
                    View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (hasAlbum) {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    boolean hasYear = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
                    View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (hasYear) {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    boolean hasShoutcast = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
                    View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (hasShoutcast) {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    boolean hasDescription = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
                    View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (hasDescription) {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the text is laid out;
                                // trackInfoScrollY is 0 for new info and the saved offset after a
                                // recreation.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Also runs when the framework shows this dialog again after a recreation, with
                // pendingItem restored from the bundle, so the lookup starts over.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // For live streams, download the shoutcast info
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;

                            // A null result marks the URI bad before the dialog opens, which also
                            // picks the failure label in showTrackInfo.
                            final TaskCallback trackLoaded = new TaskCallback() {
                                @Override
                                public void onTrackInfoReady(StreamInfo streamInfo) {
                                    if (streamInfo == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, streamInfo);
                                }
                            };
                            // The page's code comes first: a bad page marks this URL bad
                            // too. The item's URL is kept, not the page, as the check above
                            // compares URLs.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ItemCallback() {
                                @Override
                                public final void onResult(String html, int statusCode) {
                                    // For codes -3 and -1 the item's URL is kept on the activity
                                    // as its last bad one; other codes are ignored.
                                    if (statusCode == RemoteTrackInfoTask.BAD_PAGE || statusCode == RemoteTrackInfoTask.NO_PAGE) {
                                        lastBadHtml = item.uri;
                                    }
                                }

                                @Override
                                public final void onStreamInfo(StreamInfo streamInfo) {
                                    trackLoaded.onTrackInfoReady(streamInfo);
                                }
                            });
                            // Kept so that cancelling the progress dialog or destroying the
                            // activity can cancel it.
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Non-live items are either app assets, read for their media tags, or
                        // other items looked up by URI.
                        pendingItem = item;
                        TaskCallback trackLoaded = new TaskCallback() {
                            @Override
                            public void onTrackInfoReady(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };

                        if (item.isAsset()) {
                            // The asset's media metadata (artist, album, year) fills the dialog.
                            AdTrackInfoTask task = new AdTrackInfoTask(new InfoCallback() {
                                @Override
                                public final void onTrackInfo(TrackInfo trackInfo) {
                                    // The progress dialog is removed before the info dialog is
                                    // shown, so the two are never shown together.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    clearTrackInfo();
                                    trackInfoTitle = item.title;
                                    if (trackInfo != null) {
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                    } else {
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    updateTrackInfoViews();
                                    showingTrackInfo = true;
                                    updateTrackInfoVisibility();
                                    showDialog(DIALOG_TRACK_INFO);
                                    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                                }
                            });
                            pendingTask = task;
                            // The asset path joins the playlist folder and the item URI. Example:
                            // folder "Audio18058/playlist_3" and URI "a.mp3" give
                            // "Audio18058/playlist_3/a.mp3"; an empty or null folder leaves just
                            // the URI.
                            try {
                                String fileName = item.uri;
                                String audioFolder = playlist.folder;
                                String assetName = ((audioFolder != null) && !"".equals(audioFolder))
                                        ? audioFolder + "/" + fileName
                                        : fileName;
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed, which leads to the fallback below.
                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The failed task is forgotten at once; the toast and dialog
                                // changes are posted to the UI thread.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio18058.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                            // The dialog still shows the item's own title and
                                            // description.
                                            clearTrackInfo();
                                            // Removing the old info dialog means the next show
                                            // builds it anew.
                                            updateTrackInfoVisibility();
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            updateTrackInfoViews();
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are looked up by URI; the result reaches showTrackInfo
                            // through trackLoaded.
                            HtmlTrackInfoTask task = new HtmlTrackInfoTask(trackLoaded);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // Posted so the progress dialog is removed after the framework has
                        // finished showing it, rather than in the middle of preparing it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio18058.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container once the delayed load is due.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Moves the playlist's current index first, so even without a service the row marks follow.
     * Playback starts only when the adapter has the item and the service exists: the playlist is
     * handed over and a play intent carrying the index is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev24266.app186185.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                // The same play intent is used to bind; bindRequested keeps onStart from binding a
                // second time.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been found, because stopping the blink must also
        // make the label visible again.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 means the color comes from the toolbar theme. The secondary color used for the shuffle
     * and repeat indicators is that theme's dimmed text color, or equal to the primary one when
     * no theme resolves or the theme has none.
     */
    private void applyToolbarColors(int color) {
        // With -1 and no toolbar theme, primaryColor keeps its earlier value, at first the
        // semi-opaque white default.
        if (color == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // The secondary color starts equal to the primary and is dimmed only when a toolbar theme
        // resolves.
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        // Buttons, titles and times take the primary color; the shuffle and repeat indicators
        // start with the secondary one until their own update methods recolor them.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public final void onItemPlay(int position) {
        // A negative position from the adapter means no row and is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio18058");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the settings screen opened by requestSettingsPermission. If
        // write-settings is now allowed, the stored request continues with the storage permission
        // step; otherwise it is dropped. super still sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    handleStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play needs a connected service. It hands over the activity's playlist and plays its
            // current index, or 0 without a playlist.
            if ((audioService != null)) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev24266.app186185.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev24266.app186185.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Play", "Audio18058");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // For the active playlist the service moves tracks. Otherwise only the local index
            // moves and the rows are redrawn, without starting playback.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step with its own
            // toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id is the track index, which
     * onContextItemSelected decodes. Groups: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4
     * share. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int menuId) {
        if ((playlist != null) && playlist.isValidIndex(menuId)) {
            final AudioItem item = playlist.getItem(menuId);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Show track info options
                menu.add(6, menuId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires phone service, matching the check in
            // setSoundFromItem.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, menuId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, menuId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, menuId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, menuId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index from onCreateItemMenu; -1 goes straight to super. Groups 1 to
     * 4 and 6 are this activity's own entries; other groups fall to the adapter's row actions
     * below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id != -1) {
            Intent intent = null;
            boolean dataSetChanged = false;

            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    // Write-settings is checked first. If missing, the settings screen is opened
                    // and the storage step follows in onActivityResult; otherwise the storage
                    // permission is handled now.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, id);
                        } else {
                            requestSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, id);
                        } else {
                            requestSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, id);
                        } else {
                            requestSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String text = describeItem(item);
                                // The fallback uses the app title when the description text is
                                // empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppLabels.getTitle(this, defaultTitleRes));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // Setting pendingItem before showDialog is what gives onPrepareDialog
                            // an item to look up.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    // The adapter's row actions. Their constants are matched only here, so a
                    // TrackAdapter value equal to 1–4 or 6 would be taken by the outer cases
                    // instead.
                    boolean played = false;
                    switch (groupId) {
                        default:
                            return super.onContextItemSelected(menuItem);
                        case TrackAdapter.PLAY:
                        case TrackAdapter.RESUME:
                            playTrack(id);
                            played = true;
                            break;
                        case TrackAdapter.DOWNLOAD_AND_PLAY:
                            // Download and play once ready
                            if ((playlist != null)) {
                                AudioItem item = playlist.getItem(id);
                                if ((item != null) && item.isDownloadable() && !item.source.isLive()) {
                                    // A fresh request code per download keeps PendingIntents for
                                    // different tracks from replacing each other, since
                                    // PendingIntents that differ only in extras count as the same.
                                    int serialId = IdGenerator.nextId();
                                    Playlist localPlaylist = playlist;
                                    String title = item.title;

                                    // The play intent carries what the service needs to play the
                                    // track later: index, playlist id, manager action prefix,
                                    // title and a pending intent to load the saved playlist.
                                    Intent playIntent = new Intent("net.mivorio.dev24266.app186185.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                    playIntent.putExtra("net.mivorio.dev24266.app186185.extra.TRACK_INDEX", id);
                                    playIntent.putExtra("net.mivorio.dev24266.app186185.extra.PLAYER_TYPE", 0);
                                    if (localPlaylist != null) {
                                        playIntent.putExtra("net.mivorio.dev24266.app186185.extra.PLAYLIST_ID",
                                                localPlaylist.id);
                                    }
                                    playIntent.putExtra("net.mivorio.dev24266.app186185.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio18058_PlaylistManager.getActionPrefix());
                                    if ((title != null) && !title.isEmpty()) {
                                        playIntent.putExtra("net.mivorio.dev24266.app186185.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio18058_PlaylistManager.createLoadIntent(this, "Audio18058_playlist.json");
                                    playIntent.putExtra("net.mivorio.dev24266.app186185.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this,
                                                    IdGenerator.nextId(),
                                                    loadIntent,
                                                    0));
                                    PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                            serialId,
                                            playIntent,
                                            0);
                                    if (autoPlayIntent != null) {
                                        // A bound cache service takes the download with the
                                        // auto-play intent directly; otherwise the cache service
                                        // is started with an equivalent DOWNLOAD intent.
                                        if (cacheService != null) {
                                            cacheService.downloadWithOptions(item.uri, false, true, autoPlayIntent);
                                        } else {
                                            Intent serviceIntent = new Intent("net.mivorio.dev24266.app186185.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            serviceIntent.putExtra("net.mivorio.dev24266.app186185.extra.FROM_URI", item.uri);
                                            serviceIntent.putExtra("net.mivorio.dev24266.app186185.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("net.mivorio.dev24266.app186185.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(serviceIntent);
                                        }
                                        // Counted as played for analytics even though sound starts
                                        // only once the download completes.
                                        played = true;
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case TrackAdapter.DOWNLOAD:
                            // Cache item
                            if ((playlist != null)) {
                                AudioItem item = playlist.getItem(id);
                                if ((item != null) && item.isDownloadable() && !item.source.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(item.uri);
                                    } else {
                                        // Without a bound cache service the download intent is
                                        // kept and started after the switch.
                                        intent = new Intent("net.mivorio.dev24266.app186185.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        intent.putExtra("net.mivorio.dev24266.app186185.extra.FROM_URI", item.uri);
                                        intent.putExtra("net.mivorio.dev24266.app186185.extra.AUTOPLAY", false);
                                    }
                                }
                            }
                            break;
                        case TrackAdapter.CANCEL_DOWNLOAD:
                            // Cancel cache download
                            if ((playlist != null) && (cacheService != null)) {
                                AudioItem item = playlist.getItem(id);
                                if (item != null) {
                                    cacheService.cancelDownload(item.uri);
                                }
                            }
                            break;
                        case TrackAdapter.PLAY_FROM_BEGINNING:
                            // Play from beginning
                            if ((audioService != null) && (playlist != null)) {
                                if (playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getItemUrl(id), 0);
                                    }
                                    dataSetChanged = true;
                                } else if ((cacheService != null)) {
                                    cacheService.setItemProgress(playlist.getItemUrl(id), 0);
                                    dataSetChanged = true;
                                }

                                if (dataSetChanged) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case TrackAdapter.DELETE_CACHED_FILE:
                            // Delete cached file
                            if ((playlist != null)) {
                                AudioItem item = playlist.getItem(id);
                                if (item != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteCache(item.uri);
                                    } else {
                                        // Without a bound cache service the delete is sent as an
                                        // intent, started after the switch.
                                        intent = new Intent("net.mivorio.dev24266.app186185.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        intent.putExtra("net.mivorio.dev24266.app186185.extra.FROM_URI", item.uri);
                                    }
                                }
                            }
                            break;
                        case TrackAdapter.PAUSE:
                            // Pause play
                            if ((audioService != null) && (playlist != null) &&
                                    playlist.hasSameTracks(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            }
                            break;
                        case TrackAdapter.STOP:
                            // Stop play
                            if ((audioService != null) && (playlist != null) &&
                                    playlist.hasSameTracks(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                            }
                            break;
                    }

                    // Collects the intents prepared by the cases above and sends them to their
                    // services.
                    if (intent != null) {
                        startService(intent);
                    }

                    if (played) {
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.sendEvent("Audio", "Play", "Audio18058");
                    }
                    break;
            }

            // Every group handled above reports the event as consumed.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch color other than -1 paints the control bar. The contrasting color is passed on even
     * when it is -1, which falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastingColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(contrastingColor);
    }

    /**
     * The share action is pinned to the toolbar or removed; the refresh item is kept only when the
     * playlist can be refreshed. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removed rather than hidden, so it never appears in the overflow menu either.
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the stored modes, so the menu reflects changes made
     * with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem toCheck = subMenu.findItem(id);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem toCheck = subMenu.findItem(id);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // handled stays true for the actions consumed here; the rest are passed to super at the
        // end.
        switch (item.getItemId()) {
            default:
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one they fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries change the mode and are still passed on to super afterwards.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshList can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Refresh", "Audio18058");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.share:
                String msg = "";
                // With a loaded track, the message is the now-playing text plus its shareable
                // link. Example: "Song A" with a link gives listening_to("Song A") followed by a
                // space and the URI. Without a track, the playlist's current item is described; an
                // empty message falls back to the app title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) &&
                            (trackName.length() > 0) &&
                            (!trackName.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableLink()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppLabels.getTitle(this, defaultTitleRes));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Codes 1 to 3 are the types passed from handleStoragePermission; a grant sets the stored
     * track's sound. The stored request is cleared afterwards in every case, refusals and other
     * codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults array, as when the request is interrupted, counts as refused.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. A pending auto-play or refresh starts only when the service is
     * stopped, or paused on a different list. Example: the service playing another list skips the
     * auto-play but still clears the index.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if ((recyclerView.getAdapter() == null)) {
            int resId = R.layout.audio_list_row_audio18058;

            TrackAdapter adapter = new TrackAdapter(this,
                    this,
                    this,
                    playlist,
                    resId);
            // cacheService may still be null; the cache connection hands it to the adapter when it
            // arrives.
            adapter.setCacheService(cacheService);

            recyclerView.setAdapter(adapter);
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean isSame = playlist.hasSameTracks(audioService.getPlaylist());
                    boolean shouldPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !isSame);
                    if (shouldPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    boolean isSame = playlist.hasSameTracks(audioService.getPlaylist());
                    boolean shouldPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !isSame);
                    if (shouldPlay) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * Ids of the managed dialogs, used with showDialog, removeDialog and the dialog callbacks.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    // Hands the given playlist to the audio service, carrying over its current track and state
    private void adoptPlaylist(Playlist source) {
        // Keeps the service's current track when a freshly loaded copy replaces its playlist. A
        // service playlist that does not match the activity's and holds different tracks is left
        // unchanged.
        if ((audioService != null) && (source != null)) {
            Playlist dest = audioService.getPlaylist();
            if (dest != null) {
                Playlist.prepare();
                if (!dest.matches(playlist)) {
                    if (!dest.hasSameTracks(source)) {
                        return;
                    }

                    int currentIndex = dest.getCurrentIndex();
                    // When the service playlist's index does not point at the playing item, the
                    // item is searched in the new list, first as an item and then by its URI.
                    // Example: a playing item found at index 5 of the new list makes 5 current
                    // there.
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(dest.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = source.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = source.indexOfPath(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (source.isValidIndex(currentIndex)) {
                        source.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state so the rows show it correctly.
                source.playbackState = audioService.getState();
            }

            audioService.setPlaylist(source);
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives the playlist manager's local broadcasts, which onStart registers. Load and expand
     * results replace the activity's playlist, keeping the stored modes, and pass it to the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist; a service without a playlist also counts as the
                // same.
                boolean isSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().hasSameTracks(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio18058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateUi();

                    // A paused session gets its blink back, as in onServiceConnected.
                    if ((audioService != null) &&
                        isPlaylistActive() &&
                        ((audioService.getState() == AudioService.PlaybackState.Paused))) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved playlist the tracks are expanded again from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().hasSameTracks(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio18058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    // No save here: expandPlaylist asks the manager to save after expanding.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager has no playlist, so the spinner does not stay up.
                stopProgress();
            } else if ("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions; neither action changes
     * anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev24266.app186185.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("net.mivorio.dev24266.app186185.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio18058_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities that may act as this screen's parent, read from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onStart() {
        // Reads the player type preference on each start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The player is bound only once per start cycle; bindRequested covers the time until the
        // connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("net.mivorio.dev24266.app186185.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev24266.app186185.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player; its connection starts the cache sync.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop sets the fields back
        // to null after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app186185.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev24266.app186185.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev24266.app186185.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev24266.app186185.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev24266.app186185.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app186185.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev24266.app186185.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date straight away, even before the service connects.
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is itself saving or expanding, so the
        // two do not overlap.
        if (playlistExpandable && !Audio18058_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the cache sync stops its loop at the next item and keeps its result from
        // redrawing a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The player is unbound whenever a bind was made or requested, so a pending connection is
        // also released.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are cleared so the next updateUi and the receivers look them up again.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup so its callbacks do not show dialogs on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist: an EXPANDED status starts expansion again and a
        // SAVED one reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio18058_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * maxAge is in milliseconds and travels to the manager as an extra; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.action.LOAD", null, this,
                Audio18058_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME", "Audio18058_playlist.json");
        intent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent =
                new Intent("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio18058_PlaylistManager.class);

        // The manager is first given a playlist holding only the folder, modes and owner; the
        // resource array ids in the extras supply the tracks, and the manager saves the result
        // when done.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio18058/playlist_3";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.owner = getClass().getName();
        Audio18058_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio18058_track_files);
        intent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio18058_track_titles);
        intent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio18058_track_descriptions);
        intent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio18058_track_types);
        intent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME", "Audio18058_playlist.json");
        intent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Stopped again by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error.
        startProgress();
    }

    private void savePlaylist() {
        Intent intent =
                new Intent("net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.action.SAVE", null, this,
                        Audio18058_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME", "Audio18058_playlist.json");
        // The manager saves whatever playlist it holds, so the activity's playlist is handed over
        // before the service is started.
        Audio18058_PlaylistManager.setCurrentPlaylist(Audio18058.this.playlist);
        startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that this instance is being retained for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on each pause means the next restoreListPosition scrolls back to where the user
        // left.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item goes into the bundle only while a lookup is running; onCreate treats its
        // presence as a reason to reload with max age 0.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view; without an open dialog the restore
        // reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * An empty body means the superclass's handling for this hint does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }
}
