package net.mivorio.dev24266.app186185;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a worker thread and reports each outcome
 * through local broadcasts. The status is mirrored to shared preferences so other components can
 * query it without binding to the service.
 */
public class Audio18058_PlaylistManager extends IntentService {
// Static constants.
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_CANCEL = "net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILENAME = "net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev24266.app186185.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "net.mivorio.dev24266.app186185.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev24266.app186185.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev24266.app186185.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev24266.app186185.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev24266.app186185.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev24266.app186185.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev24266.app186185.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "net.mivorio.dev24266.app186185.Audio18058.PlaylistManager";
// Instance variables.
// Broadcast manager will parcel up events sent to registered receivers and
// send them as intents.
	private LocalBroadcastManager broadcastManager;
// Current expander or loader.
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
// The current playlist (which may not be the same as what we're
// loading, saving or expanding).
	private static Playlist currentPlaylist = null;

	public Audio18058_PlaylistManager() {
		super("Audio18058_PlaylistManager");
	}

// Builds an intent that loads the given playlist file regardless of its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio18058_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf throws if the stored string is not a current PlaylistStatus name.
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously so that readStatus in another component sees the new
				// status at once.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
// Record status in instance variable.
		this.status = status;
// Write status to shared preferences.
		writeStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
// Obtain the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	// Don't cancel the loader while a save is in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
		// Update status.
			setStatus(PlaylistStatus.LOADING);
		// Load playlist.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing max age defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms);
			// createLoadIntent passes 0, which turns the age check off.
			long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
			// No file to load from.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, max_age_millisecs);
		// If we don't have a loader running, then load is done now one way
		// or another. Do some things, depending on whether the load was
		// successful or not.
			if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
				|| playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
			// Load was successful.
			// Set current playlist.
				setCurrentPlaylist(playlist);
			// Broadcast loaded playlist.
				broadcastPlaylistLoaded(filename, playlist.id);
			}
			else {
			// Load was unsuccessful.
			// Broadcast failure to load playlist.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				// Receivers of the not-loaded broadcast depend on the filename extra to tell which
				// load failed.
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename); // Must be set.
				// The status sent here is whatever loadPlaylist last set, such as STALE, NOT_FOUND
				// or ERROR_LOADING.
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
		// Update status.
			setStatus(PlaylistStatus.EXPANDING);
		// If we're saving the expanded playlist after expanding, pick up filename
		// and any extra parameters.
			String filename = "";
			boolean saveAfterExpanding = false;
		// Expand current playlist.
			Playlist playlist = null;
			Playlist existingPlaylist = Audio18058_PlaylistManager.getCurrentPlaylist();
			if (existingPlaylist != null) {
			// Save playlist ID.
				String playlistId = existingPlaylist.id;
			// Pick up track info arrays from static resources and expand
			// current playlist with these tracks.
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// Pick up filename, which the expanded playlist is saved to when
			// the save-after-expanding extra is set.
				filename = intent.getStringExtra(EXTRA_FILENAME);
			// If we're saving the expanded playlist after expanding, pick up filename
			// and any extra parameters.
				saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Check to see we were asked to cancel before getting here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
					return;
				}
			// Create the playlist expander.
				else if (existingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistBuilder(
							existingPlaylist.id, existingPlaylist.title);
						if (playlistExpander != null) {
							// Each extra defaults to 0 when absent, and asking Resources for array
							// id 0 throws instead of returning an empty array.
							String[] files = resources.getStringArray(files_res_id);
							String[] titles = resources.getStringArray(titles_res_id);
							String[] descriptions = resources.getStringArray(descriptions_res_id);
							String[] trackTypes = resources.getStringArray(track_types_res_id);
							// The expanded playlist shares these objects with the current playlist
							// rather than receiving copies.
							playlistExpander.description = existingPlaylist.description;
							playlistExpander.artwork = existingPlaylist.artwork;
							playlistExpander.author = existingPlaylist.author;
							playlistExpander.copyright = existingPlaylist.copyright;
						// Add the tracks and perform the expansion.
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			// If we don't have an expander running, then expand is done now one way
			// or another. Do some things, depending on whether the expand was
			// successful or not.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
				// Expand was successful.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
				// Set current playlist.
					setCurrentPlaylist(playlist);
				// Broadcast expanded playlist.
					if (playlist != null) broadcastPlaylistExpanded(playlist.id);
				// Save expanded playlist, if requested.
					if (saveAfterExpanding) savePlaylist(playlist, filename);
				}
				else {
				// Expand was unsuccessful.
				// Broadcast failure to expand playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
			// There is no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
		// Update status.
			setStatus(PlaylistStatus.SAVING);
		// Save playlist.
		// Pick up filename.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Audio18058_PlaylistManager.getCurrentPlaylist(), filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
		// Nothing to do here.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may be busy, so
				// cancelling here reaches work already in progress. The flag stays set for the
				// rest of this service instance.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf causes onDestroy, which cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		// The super call queues the cancel intent as well; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the file is missing, stale, cancelled, failed or unreadable; the reason is
	 * left in status.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
			// Remember date and time we started loading playlist file.
				long started = System.currentTimeMillis();
			// Load playlist.
				playlistLoader.load(this, filename);
			// Make sure we weren't asked to cancel while loading track info.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
				// Playlist is too old, don't load.
					long age = started - playlistLoader.timestamp;
					// A negative age means the file's timestamp is later than the load start, so
					// it is treated as stale, just like a file older than the limit.
					if (max_age_millisecs > 0L && (age < 0L || age > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
				// Load playlist object from file.
					else {
						// The start time is taken before load, so time spent loading does not
						// count toward the file's age.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty playlist or filename drops through to ERROR_SAVING below instead of
		// throwing.
		if (playlist != null && filename != null && !"".equals(filename)) {
		// Update status.
			setStatus(PlaylistStatus.SAVING);
		// Save playlist.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
			// Done.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	// Update status.
		setStatus(PlaylistStatus.ERROR_SAVING);
	// Broadcast failure to save playlist.
		broadcastError(filename, null);
	}

	/**
	 * Static so the current playlist outlives each service instance, which IntentService destroys
	 * once its queue is empty.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio18058_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio18058_PlaylistManager.currentPlaylist;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev24266.app186185.Audio18058.PlaylistManager.";
	}

	private void broadcastPlaylistLoaded(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this call, because its name is taken from the instance
		// field.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
