/*
 * Runs playlist load, expand and save requests one at a time on a background thread, and reports
 * each outcome to the rest of the app through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so other
 * components can poll progress through the static readStatus helpers. The playlist in memory lives
 * in a static field: a successful load or expansion replaces it, and a save writes it out. Cancel
 * intents are intercepted in onStartCommand on the main thread, where they set flags that the
 * worker checks once a load or expansion returns.
 */
package net.mivorio.dev24266.app186185;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it queues incoming intents and hands them to onHandleIntent one by one on a
 * single worker thread, so a load, an expansion and a save never run at the same time.
 */
public class Audio295981_PlaylistManager extends IntentService {

    /**
     * Created in onCreate and null before it; the broadcasts it sends reach only receivers
     * registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Set when a cancel request arrives; checked while loading and
     * expanding so the work in progress is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current status of the playlist manager. It is also
     * written to the SharedPreferences store so it can be read with
     * readStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and on every save, so onDestroy and a cancel act on whichever of the
     * two was assigned last. It is volatile because the main thread cancels it while the worker is
     * using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned only by an expand request and kept after that request finishes, so the load path's
     * cancellation check also consults it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static so that it outlives each service instance; it is written on the worker thread and
     * read through getCurrentPlaylist by any caller.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor.
     */
    public Audio295981_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio295981_PlaylistManager");
    }

    /**
     * Reads the status attribute held in the SharedPreferences
     * store. The value is read at the time readStatus() is called.
     *
     * @param context A context wrapper implementation, usually an
     *                activity, service or application context wrapper.
     * @return The PlaylistStatus that was retrieved or
     * UNKNOWN if none was found.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the store has no STATUS entry, for example before the service has
        // ever run.
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        // This preferences file name and the STATUS key must match the ones used in writeStatus,
        // or no value is found.
        SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf needs the stored text to be the exact name of an enum constant, which
            // writeStatus provides by storing status.name().
            returnValue = PlaylistStatus.valueOf(
                    preferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    /**
     * Reads the store rather than the field, so it works from any component without a service
     * instance; LOADING gives true and SAVING gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy here as well as in isLoadingOrExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * An explicit intent aimed at this service, with the action set to the prefix plus
     * "action.LOAD".
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix()+"action.LOAD",
                                   null,
                                   context,
                                   Audio295981_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME", filename);
        // Load the playlist and set the status without a max age,
        // unlimited age.
        intent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Both request actions and broadcast actions are this prefix plus a suffix, so receivers must
     * build their filters the same way.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.";
    }

    /**
     *
     * @return The playlist currently held in memory or null if one
     * is not present.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Called on the worker thread after a successful load or expansion, and open to other classes
     * in the package.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Sets the current status and saves it to the SharedPreferences
     * store.
     *
     * @param status The new status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first because broadcastError and the not-loaded broadcast read
        // status.name() when they build their intents.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Saves a status attribute to the SharedPreferences store.
     *
     * @param key The key for the SharedPreferences to store the value against.
     * @param status The status value to be saved.
     */
    private void writeStatus(String key, final PlaylistStatus status) {
        SharedPreferences statusStore = getSharedPreferences("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager",
                                                             MODE_PRIVATE);
        if (statusStore != null) {
            SharedPreferences.Editor statusStoreEditor = statusStore.edit();
            if (statusStoreEditor != null) {
                statusStoreEditor.putString(key, status.name());
                // commit() writes synchronously on the calling worker thread; its boolean result
                // is not checked.
                statusStoreEditor.commit();
            }
        }
    }

    /**
     * The extra carries the current status field, so callers set the failure status before calling
     * this. A null filename or id is simply left out of the intent.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "net.mivorio.dev24266.app186185.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra(
                    "net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "net.mivorio.dev24266.app186185.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME",
                filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the save loader assigned by savePlaylist, so it is
        // left alone to let the write finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Stop a loader that is still working unless a save is
            // underway.
            if (loader.isPending() || loader.isRunning()) {
                // Cancels by assigning the loader's state field directly; the worker sees this
                // when loadPlaylist tests isCancelled.
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Dispatch compares the full action string; an action that matches none of the
            // branches is ignored.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Start the load
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and goes to the ERROR_LOADING branch.
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns. Any of the three
                    // flags marks the load as cancelled, and then the current playlist is not
                    // replaced even if a playlist was read.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                    else {
                        // Notify that the playlist has loaded
                        // successfully.
                        if (newPlaylist != null) {
                            // SEND RESPONSE
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(
                                    "net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastIntent.putExtra(
                                    "net.mivorio.dev24266.app186185.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // First make sure we have a document to expand
                // otherwise generate an error.
                Playlist expandedPlaylist = null;
                Playlist existingPlaylist = getCurrentPlaylist();
                String playlistId = null;
                // With no current playlist there is nothing to expand, so the request ends in
                // ERROR_EXPANDING with a null id.
                if (existingPlaylist != null) {
                    playlistId = existingPlaylist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    int filesResId =
                            intent.getIntExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResId =
                            intent.getIntExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResId =
                            intent.getIntExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId =
                            intent.getIntExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String filename =
                            intent.getStringExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when the filename is not empty. A null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    }
                    else if (existingPlaylist != null){
                        // Expand the playlist from the resource arrays
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is seeded with the existing id and title, so the
                            // expanded playlist keeps the same id as the one it replaces.
                            this.expander =
                                    new Playlist.PlaylistBuilder(
                                            playlistId,
                                            existingPlaylist.title);
                            if (this.expander != null) {
                                String[] files =
                                        res.getStringArray(filesResId);
                                String[] titles =
                                        res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist; only the tracks
                                // come from the resource arrays.
                                this.expander.description = existingPlaylist.description;
                                this.expander.artwork = existingPlaylist.artwork;
                                this.expander.author = existingPlaylist.author;
                                this.expander.copyright = existingPlaylist.copyright;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check that we're not being cancelled now
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            // EXPANDED is set before AudioService is told and before the
                            // broadcast. A following save then moves the status on to SAVING and
                            // then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Make the expanded playlist current
                                // and announce its id.
                                setCurrentPlaylist(expandedPlaylist);
                                intentBroadcast.putExtra(
                                        "net.mivorio.dev24266.app186185.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                                broadcaster.sendBroadcast(intentBroadcast);
                            }
                            // The save runs on the same worker thread, right after the expansion
                            // is broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist,
                                        filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Start the save
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; if there is none, savePlaylist ends in
                // ERROR_SAVING.
                savePlaylist(Audio295981_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing to do here; cancelling is handled in
                // onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * takes effect while an earlier request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even if intents are still queued;
                // the running handler carries on until it returns.
                stopSelf();
            }
        }
        // The cancel intent is still queued here and later reaches the empty CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the given file. If maxAge is positive, a
     * playlist older than maxAge milliseconds is marked stale and not
     * returned.
     *
     * @param filename The file to load the playlist from.
     * @param maxAge The maximum age in milliseconds, 0 for no limit.
     * @return The loaded playlist or null.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAge) {
        // Stays null on cancellation, failure, staleness or an exception; in each of those cases
        // the status field tells the caller which one happened.
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before the load, so the load's own duration is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge and the playlist is STALE. A negative age, meaning a
                    // timestamp in the future, is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAge > 0
                        && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on the worker thread, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // Perform save operation
        if (playlist != null
            && filename != null
            && !"".equals(filename)) {
            // Setting SAVING here also stops onDestroy from cancelling the loader that is about to
            // be assigned.
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist that is being written and replaces any loader left
            // over from a load.
            this.loader =
                new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below, which runs only for invalid
                // arguments or a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
