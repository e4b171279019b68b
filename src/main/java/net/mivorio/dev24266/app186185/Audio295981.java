/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService. An
 * AudioCacheService handles downloads and cached copies. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by the Audio295981_PlaylistManager service, which
 * reports back through local broadcasts that PlaylistManagerReceiver handles. onStart binds both
 * services and registers three receivers, and onStop undoes all of this, so service callbacks and
 * broadcasts only arrive in between. The playlist field is shared with the service: most playback
 * actions hand it over with setPlaylist and reset retryCount, and isPlayingCurrentPlaylist decides
 * whether service events may change this screen. Setting a track as a system sound runs a chain of
 * write-settings and storage-permission requests that carries a pending request code and item
 * position across callbacks.
 */
package net.mivorio.dev24266.app186185;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.text.format.DateUtils;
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
 * Receives clicks from its own control buttons and row taps and row context menus from
 * TrackAdapter; most of these routes end in playTrack or in an intent sent to AudioService.
 */
public class Audio295981 extends MivorioActivity
	implements
	View.OnClickListener,
	TrackAdapter.OnItemPlayListener,
	TrackAdapter.OnItemMenuListener
{
	private static boolean sAutoResumeEnabled = true;

	/**
	 * Static, so every instance of this activity uses one checker; isParentReachable asks it about
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	/**
	 * Assigned in onCreate, which runs before onStart; onStart and onStop use it to register and
	 * unregister the three receivers below.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Each receiver field stays null while unregistered; onStart creates and registers one only
	 * when its field is null, and onStop unregisters it and nulls the field, so none is registered
	 * twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Mirrors AudioService broadcasts on the control bar: title, play and pause buttons, seek bar
	 * and blinking time.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Every action is dropped unless the service holds the same tracks as this activity's
			// playlist, so playback of some other list leaves this screen unchanged.
			if (!isPlayingCurrentPlaylist()) return;

			if ("net.mivorio.dev24266.app186185.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.STATE");
				intent.getIntExtra("net.mivorio.dev24266.app186185.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state string, so the service must send
				// the exact name of a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				// Preparing counts as playing for the buttons, and the position is reset to zero
				// before the new track starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// onStop nulls seekBar, so the view is looked up again when a Stopped event
				// arrives after a restart.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// statusText holds the last title set; a real track title is blanked here,
					// while the no_track text is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// updatePlaybackUi reloads duration and position and, while playing, posts
				// progressUpdater, which then refreshes the bar every second.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				// While paused the elapsed time blinks: timeBlinker's runnable flips the view's
				// visibility on each tick until stopTimeBlink makes it visible again.
				case Paused:
					updatePlayPauseButtons(false);
					if (timeBlinker != null)
						timeBlinker.start();
					break;

				default:
					break;
				}

				// Rows show per-track play state, so every state change redraws the list;
				// playlistView is set in onCreate, before any receiver is registered.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// The position extra uses the same units as the duration that updatePlaybackUi sets as
			// the seek bar maximum.
			if ("net.mivorio.dev24266.app186185.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) return;

				final int seekPosition = intent.getIntExtra("net.mivorio.dev24266.app186185.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
				return;
			}

			if ("net.mivorio.dev24266.app186185.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.NOW_PLAYING_TEXT");

				// An empty or missing text turns into the no_track string. When the service is
				// stopped and a real title is showing, the title is blanked instead, which matches
				// the Stopped branch above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
				return;
			}

			// Only the ERROR action passes this test; its message replaces the title, and a
			// missing message leaves the title unchanged.
			if (!"net.mivorio.dev24266.app186185.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev24266.app186185.broadcast.ERROR".equals(action)) {
				final String errMsg = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!"net.mivorio.dev24266.app186185.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev24266.app186185.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the results of the load, expand, save and error actions that the playlist manager
	 * broadcasts after the requests made by loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True when the service is bound and either has no playlist or holds the same
				// tracks as the playlist in use before this load. For example, a null service
				// gives false, a service with no list gives true, and a service on a different
				// list gives false.
				boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(playlist));

				// Both modes are read before the playlist field is replaced and are then written
				// into the loaded list, so the current shuffle and repeat choices win over
				// whatever the stored file held.
				final Playlist.RepeatMode currentRepeat = currentRepeatMode();
				final Playlist.ShuffleMode currentShuffle = currentShuffleMode();

				// The manager passes the loaded playlist through a static slot, not through the
				// broadcast intent.
				final Playlist loadedPlaylist = Audio295981_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;
					// bindPlaylistToService hands the list over only when the service is free or
					// holds the same tracks; the refresh then rebuilds the rows and may start a
					// pending auto-play.
					bindPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					// Writes the list back to the JSON file with the modes just applied.
					savePlaylist();

					// samePlaylist was worked out against the old list; when the service was on
					// that list or had none, the new object is handed over even if
					// bindPlaylistToService returned early.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();
					// A paused track restored by the load gets its blinking time back.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
				return;
			}

			// When the manager reports no usable stored list, the list is built anew from the
			// resource arrays; expandPlaylist also starts the refresh animation.
			if ("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			// Same handover as PLAYLIST_LOADED, but without an explicit save, since expandPlaylist
			// asks the manager to save after expanding; the refresh animation stops even when no
			// playlist came back.
			if ("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(playlist));

				final Playlist.RepeatMode currentRepeat = currentRepeatMode();
				final Playlist.ShuffleMode currentShuffle = currentShuffleMode();

				final Playlist expandedPlaylist = Audio295981_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;
					bindPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}

			// Only the ERROR action passes this test; valueOf throws on a status string that is
			// not a PlaylistStatus name.
			if (!"net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only a failed expansion needs handling here, to stop the spinner that
					// expandPlaylist started; other error statuses are ignored.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Set by cacheServiceConnection; audioCacheService stays non-null after a disconnect, and
	 * cacheBound is false from then on.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Track info state for dialog 2; all of these are written to the instance state bundle and
	 * read back in onCreate, so the dialog survives rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the description in the info dialog, restored after layout by a posted
	 * scrollTo.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3; non-null means a lookup is
	 * running, and onCreate treats a restored value as a sign that info was being shown.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Uri of the last live stream whose info lookup gave nothing usable; hasNewTrackInfo compares
	 * against it. It is written from lookup callbacks, and volatile makes each write visible to
	 * other threads.
	 */
	volatile String lastBadTrackInfoHtml;
	private PendingInfoTask trackInfoAsync;

	/**
	 * The activity's list; after playTrack or bindPlaylistToService the service may hold this same
	 * object, so index and mode changes made here can reach playback.
	 */
	private Playlist playlist;
	/**
	 * Background colour from the toolbar swatch, also applied to the music control bar.
	 */
	private int toolbarColor;

	//region Service Bindings
	private AudioService audioService;

	/**
	 * On connect, syncs the activity's playlist with the service's, then runs any auto-play that
	 * was waiting for the connection.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The binder's service reference may give null; the checks below allow for that.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null)
					timeBlinker.start();
			}

			// An empty service gets this list without starting play. When the service holds the
			// same tracks, its object replaces ours, so current index and state come from the
			// player and the adapter shows that object.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Re-bind the current playlist to the service
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.hasSameTracks(servicePlaylist)) {
					// The service holds the same list of tracks, so keep its version in this object.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					TrackAdapter adapter = (TrackAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayTrack comes from the launch intent, and pendingAutoPlay plays the top
				// row. Both are cleared after one use so a later reconnect does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack (0);	// play top track
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at its file, merges this activity's cache file into it,
	 * gives the adapter the service, and starts a CacheSyncTask to reconcile cache entries.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio295981_cache.dat");

			// playlistView is set in onCreate, before onStart binds, so it is present here.
			TrackAdapter adapter = (TrackAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}
			// A new task on each connect; onStop cancels it and drops the reference.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio295981.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			trackInfoAsync = null;
		}
	};
	//endregion Service Bindings

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Toggles the elapsed-time view on each tick, so it blinks while playback is paused.
	 */
	private BlinkController timeBlinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView == null) return;
			currentTimeView.setVisibility (timeVisible ? View.VISIBLE : View.INVISIBLE);
			// timeVisible is flipped after use, so the next tick applies the opposite visibility.
			timeVisible = !timeVisible;
		}
	});

	/**
	 * Polls the service position once a second while playing, posted on the seek bar's message
	 * queue.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;
			if (seekBar == null) return;

			final int currentPosition = audioService.getCurrentPosition();
			// -1 means the service has no position; SeekBar clamps the -1 to zero and the text
			// shows 0:00.
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}

			// The chain ends by itself: once the service is no longer playing, no further run is
			// posted.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * -1 means not yet looked up; onCreate fills it from AppLabels, and the share text uses it as
	 * the app title.
	 */
	int defaultTitleRes = -1;
	private boolean pendingAutoPlay;
	/**
	 * Row to play once the service is connected and the list is ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * Set when the refresh animation was asked for before the menu item existed;
	 * onCreateOptionsMenu starts it then, and it is saved across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; true only for lists that the manager can
	 * expand.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retainingInstance;

	/**
	 * Switches for the context menu entries and the options-menu share action; each entry is
	 * added, and its handler acts, only when its flag is true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;

	/** Fields for requesting and granting permissions when saving a file **/
	private int pendingRequestCode = -1;
	/**
	 * Position of the row waiting for a permission; -1 with pendingRequestCode -1 means nothing is
	 * pending. Codes 1, 2 and 3 stand for ringtone, notification and alarm, the same values as the
	 * context menu group ids.
	 */
	private int pendingItemId = -1;
	private MenuItem refreshMenuItem;

	//region Permissions management
	private void applySoundWithPermission (int requestCode, int itemId) {
		// Stores the pending pair first, because the rationale dialog and the permission callback
		// finish later and read these fields, not the arguments.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		// Without storage permission the pair stays pending; with it, the sound is set at once and
		// the pair is cleared. For example, code 2 and position 5 with permission granted gives
		// setSoundAs(5, TYPE_NOTIFICATION).
		final int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (perm != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The answer arrives in onRequestPermissionsResult with this code,
							// which then sets the sound from pendingItemId.
							ActivityCompat.requestPermissions(Audio295981.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			} else {
				// No rationale needed, so the system prompt is shown directly;
				// onRequestPermissionsResult finishes the job.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Any code other than 1, 2 or 3 sets nothing but still clears the pending pair.
			switch (requestCode) {
			case 1:
				setSoundAs(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSoundAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSoundAs(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Before Android M write-settings access needs no user grant, so this returns true there.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings () {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestWriteSettingsThenApply (int requestCode, int itemId) {
		// Stored so that onActivityResult can resume the same sound request after the user returns
		// from the system settings screen.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		showConfirmDialog (getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data Uri names this app's package, so the settings screen opens on this
					// app's entry.
					intent.setData(Uri.parse("package:net.mivorio.dev24266.app186185"));
					// Request code 50 routes the return to onActivityResult below.
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel (DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// The grant is checked again on return, since the user may have left the screen
			// without allowing it; the resumed call still runs the storage permission check.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					// Continue with the stored operation
					applySoundWithPermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// Only one permission is requested, so the first grant result decides. The pending pair is
		// cleared after every result, including codes this activity does not handle.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundAs(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog without a button goes to cancelListener.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks run in order and each failure shows a toast and returns: storage, playlist, valid
	 * position, not a live stream, and telephony for ringtones. SetRingtoneService does the work
	 * and reports RINGTONE_SET or ERROR.
	 */
	private void setSoundAs (int position, int type)
	{
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Out-of-range positions give a null item, so they hit the toast below instead of
		// throwing.
		final AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.source.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// A ringtone needs a phone radio, while notification and alarm sounds do not.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("net.mivorio.dev24266.app186185.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("net.mivorio.dev24266.app186185.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev24266.app186185.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to user-facing names and throws for any other value;
	 * the shown callers pass only these three.
	 */
	private String getSoundTypeName (int type)
	{
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}
	//endregion	Permissions management

	//region UI Management
	private void startRefreshAnimation ()
	{
		// The action view replaces the refresh icon with a progress layout. Before the menu
		// exists, the request is remembered and onCreateOptionsMenu starts the animation later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation ()
	{
		// Clears the deferred flag too, so a menu rebuilt after a stop does not restart the
		// spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Returns true when the manager is missing, so the ringtone option is offered then as well.
	 */
	private boolean hasTelephony ()
	{
		final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted ()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks whether the current Activity is bound to an AudioService
	 * instance whose playlist is the same as the one bound to this Activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.hasSameTracks(audioService.getPlaylist()));
	}

	/**
	 * A textColor of -1 means the active colour comes from the toolbar theme, if the activity has
	 * one. The inactive colour is derived from the active one through the theme, or equals it when
	 * there is no toolbar theme.
	 */
	private void applyToolbarColors (int textColor) {
		if (textColor == -1) {
			final int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
				activeIconColor = textColor;
			}
		} else {
			activeIconColor = textColor;
		}
		// inactiveIconColor starts equal to the active colour, so it stays valid when the theme
		// lookup below finds nothing.
		inactiveIconColor = activeIconColor;
		final int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeIconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeIconColor);
		}
		TextView elapsed = (TextView) findViewById(R.id.time_current);
		if (elapsed != null) {
			elapsed.setTextColor(activeIconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeIconColor);
		}
	}

	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;
	/**
	 * bindingPending is true from the bindService call until onStop; with serviceBound it stops
	 * onStart from binding twice and tells onStop to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;

	private void setTrackTitle (String title)
	{
		// statusText keeps the text even when the view is missing; the receivers compare against
		// it, and it is saved across rotation.
		this.statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The view is looked up lazily and cached, since onStop and playTrack can null these
	 * references.
	 */
	private void setCurrentTimeText (String timeString)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText (String timeString)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void updatePlayPauseButtons (boolean playing)
	{
		// The pause button shows only when the service is playing this activity's list; exactly
		// one of the two buttons is visible whenever both exist.
		final boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private TextView currentTimeView, totalTimeView, titleView;
	/**
	 * Last title text set, compared against no_track to decide whether a real title is showing.
	 */
	private String statusText;
	private ImageButton playButton, pauseButton;
	/**
	 * Current state of the blinking time view, flipped on each blink tick.
	 */
	private boolean timeVisible = false;
	//endregion UI Management

	private void savePlaylist ()
	{
		// The intent carries only the file name; the playlist itself goes to the manager through
		// its static slot, set just before the service starts.
		final Intent save = new Intent ("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.action.SAVE", null, this, Audio295981_PlaylistManager.class);
		save.putExtra ("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME", "Audio295981_playlist.json");

		// Set currentPlaylist in PlaylistManager for the service that will save this playlist
		Audio295981_PlaylistManager.setCurrentPlaylist(playlist);

		startService(save);
	}

	final void expandPlaylist ()
	{
		// Uses the application context, so the request does not hold a reference to this activity.
		final Intent expand = new Intent("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio295981_PlaylistManager.class);

		// Only an empty shell with folder, source, modes and owner is built here; the manager
		// fills in the tracks from the four resource arrays below.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio295981/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.owner = getClass().getName();
		// Shared static slot: any later set or load replaces this object before the EXPANDED
		// broadcast reads it back.
		Audio295981_PlaylistManager.setCurrentPlaylist(builder.build());
		expand.putExtra ("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295981_track_files);
		expand.putExtra ("net.mivorio.dev24266.app186185.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295981_track_titles);
		expand.putExtra ("net.mivorio.dev24266.app186185.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295981_track_descriptions);
		expand.putExtra ("net.mivorio.dev24266.app186185.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295981_track_types);
		expand.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME", "Audio295981_playlist.json");
		// The manager saves the expanded list to the same file that loadPlaylist reads.
		expand.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);
		// Stopped by the EXPANDED broadcast or by an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * onCreate passes 0 when track info was showing and one day otherwise; onRestart passes one
	 * day. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	final void loadPlaylist (long maxAgeMillis)
	{
		final Intent load = new Intent ("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.action.LOAD", null, this, Audio295981_PlaylistManager.class);
		load.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.FILENAME", "Audio295981_playlist.json");
		load.putExtra("net.mivorio.dev24266.app186185.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}

	private SeekBar seekBar;
	/**
	 * Bound to the thread that creates the activity, so runnables posted here run on the UI
	 * thread; used to leave task callbacks.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onItemPlay (int position) {
		// A negative position, for a row that is no longer bound, is ignored.
		if (position < 0) return;
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.sendEvent ("Audio", "Play", "Audio295981");
	}

	/**
	 * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
	 * ids carry the row position; onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateItemMenu (ContextMenu menu, int position)
	{
		if (playlist == null) return;
		if (!playlist.isValidIndex(position)) return;

		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add (6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone entries are left out on devices without telephony, matching the check in
		// setSoundAs.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add (1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add (4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString (R.string.Audio295981_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() { return themeChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() {return true;}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick (View view)
	{
		// Play hands this activity's list to the service and starts at the list's current index,
		// or 0 without a list.
		if (view == null) return;

		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent play = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				play.putExtra("net.mivorio.dev24266.app186185.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				play.putExtra("net.mivorio.dev24266.app186185.extra.PLAYER_TYPE", 0);
				startService(play);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent ("Audio", "Play", "Audio295981");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pause = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
				startService(pause);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stop = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(stop);
			}
		} else if (id == R.id.prev) {
			// When the service plays this list it steps through its own order; otherwise only the
			// local current index moves, and the rows are redrawn to show it.
			if (isPlayingCurrentPlaylist()) {
				final Intent arrowStartIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
				startService(arrowStartIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				final Intent arrowStartIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
				startService(arrowStartIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, with a toast for the new state.
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			final Playlist.RepeatMode mode = currentRepeatMode();
			switch (mode) {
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

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		// The item id is the row position set in onCreateItemMenu or by the adapter; -1 marks an
		// item that is not tied to a row.
		final int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		final int groupId = item.getGroupId();

		switch (groupId)
		{
		case 1:
			// On Android M and later write-settings access is asked for first; its result resumes
			// through onActivityResult into applySoundWithPermission, which then checks storage.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					applySoundWithPermission(1, position);
				} else {
					requestWriteSettingsThenApply(1, position);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					applySoundWithPermission(2, position);
				} else {
					requestWriteSettingsThenApply(2, position);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					applySoundWithPermission(3, position);
				} else {
					requestWriteSettingsThenApply(3, position);
				}
			}
			break;

		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					final AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						// The share text is the track label; when it comes back empty, the app
						// title is used instead.
						String shareText = formatTrackLabel(playlistItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppLabels.getTitle(this, defaultTitleRes));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 6:	/** Show track info */
			if (playlist != null) {
				final AudioItem infoTrackItem = playlist.getItem(position);
				if (infoTrackItem != null) {
					// Dialog 3 is the progress dialog, and its onPrepareDialog starts the lookup
					// for this item.
					gettingTrackInfoItem = infoTrackItem;
					showDialog(3);
				}
			}
			break;

		// Builds a PLAY intent wrapped in a PendingIntent and has the cache service fire it when
		// the download ends. A second PendingIntent lets the player reload the playlist file
		// first.
		case TrackAdapter.DOWNLOAD_AND_PLAY:	/** Download and play track */
			if (playlist != null) {
				final AudioItem playTrackItem = playlist.getItem(position);
				if (playTrackItem != null && playTrackItem.isDownloadable()) {
					if (playTrackItem.source.isLive()) break;
					// A fresh request code keeps this PendingIntent from matching, and so
					// replacing, an earlier one for another row.
					final int requestId = IdGenerator.nextId();
					final Playlist curList = playlist;
					final String title = playTrackItem.title;
					Intent play = new Intent ("net.mivorio.dev24266.app186185.audio.action.PLAY", null, this, AudioService.class);
					play.putExtra("net.mivorio.dev24266.app186185.extra.TRACK_INDEX", position);
					play.putExtra("net.mivorio.dev24266.app186185.extra.PLAYER_TYPE", 0);
					if (curList != null) {
						play.putExtra("net.mivorio.dev24266.app186185.extra.PLAYLIST_ID", curList.id);
					}
					play.putExtra("net.mivorio.dev24266.app186185.extra.PLAYLIST_MANAGER_PREFIX", Audio295981_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						play.putExtra("net.mivorio.dev24266.app186185.extra.TITLE", title);
					}

					Intent loadFile = Audio295981_PlaylistManager.createLoadIntent(this, "Audio295981_playlist.json");
					play.putExtra("net.mivorio.dev24266.app186185.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadFile, 0));

					PendingIntent playIntent = PendingIntent.getService(this, requestId, play, 0);
					if (playIntent != null) {
						// A bound cache service is called directly; otherwise the same request is
						// sent as a DOWNLOAD intent that starts the service.
						if (audioCacheService != null) {
							audioCacheService.downloadWithOptions(playTrackItem.uri, false, true, playIntent);
						} else {
							Intent intent = new Intent("net.mivorio.dev24266.app186185.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev24266.app186185.extra.FROM_URI", playTrackItem.uri);
							intent.putExtra("net.mivorio.dev24266.app186185.extra.AUTOPLAY", true);
							intent.putExtra("net.mivorio.dev24266.app186185.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.sendEvent ("Audio", "Play", "Audio295981");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case TrackAdapter.DOWNLOAD:	/** Download track for caching only */
			if (playlist != null) {
				final AudioItem downloadTrackItem = playlist.getItem(position);
				if (downloadTrackItem != null && downloadTrackItem.isDownloadable()) {
					if (downloadTrackItem.source.isLive()) break;
					// Caches only, without auto-play; the two paths match the ones used for
					// download and play.
					if (audioCacheService == null) {
						Intent intent = new Intent("net.mivorio.dev24266.app186185.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev24266.app186185.extra.FROM_URI", downloadTrackItem.uri);
						intent.putExtra("net.mivorio.dev24266.app186185.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.downloadFile(downloadTrackItem.uri);
					}
				}
			}
			break;

		case TrackAdapter.CANCEL_DOWNLOAD:	/** Cancel download */
			// Cancelling needs the bound cache service; without it the menu action does nothing.
			if (playlist != null && audioCacheService != null) {
				final AudioItem cancelDownloadItem = playlist.getItem(position);
				if (cancelDownloadItem != null) {
					audioCacheService.cancelDownload (cancelDownloadItem.uri);
				}
			}
			break;

		case TrackAdapter.PLAY:
		case TrackAdapter.RESUME:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.sendEvent ("Audio", "Play", "Audio295981");
			break;

		case TrackAdapter.DELETE_CACHED_FILE:	/** Delete track from cache */
			if (playlist != null) {
				final AudioItem deleteItem = playlist.getItem(position);
				if (deleteItem != null) {
					if (audioCacheService == null) {
						Intent intent = new Intent("net.mivorio.dev24266.app186185.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev24266.app186185.extra.FROM_URI", deleteItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCache (deleteItem.uri);
					}
				}
			}
			break;

		case TrackAdapter.PAUSE:	/** Pause playing track */
			if (audioService == null || playlist == null) break;
			// Pause and stop act only when the row is the current track of the list the service
			// plays; otherwise the menu action is ignored but still counts as handled.
			boolean doIt = playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			if (!doIt) break;
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			final Intent pause = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
			startService(pause);
			break;

		case TrackAdapter.STOP:	/** Stop playing track */
			if (audioService == null || playlist == null) break;
			doIt = playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			if (!doIt) break;
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			final Intent stop = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
			startService(stop);
			break;

		case TrackAdapter.PLAY_FROM_BEGINNING:
			if (audioService == null || playlist == null) break;
			doIt = (playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
			boolean changed = false;
			// For the playing track, the player seeks to zero and the saved progress is reset. For
			// any other row, only the saved progress is reset, which needs the cache service.
			if (doIt) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				audioService.seekTo(0);
				if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
				}
				changed = true;
			} else if (audioCacheService != null) {
				audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
				changed = true;
			}

			if (changed) {
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;

		// Unknown groups go to the superclass; every case above returns true even when it did
		// nothing.
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private SharedPreferences getPrefs ()
	{
		// Named preferences file that holds the repeat and shuffle choices; the list scroll
		// position uses getPreferences instead.
		return getSharedPreferences("net.mivorio.dev24266.app186185.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode currentShuffleMode ()
	{
		// savedShuffleMode falls back to SEQUENTIAL when nothing is stored, so the fallbacks below
		// run only when no preferences object is available. On a fresh install, for example, the
		// result is SEQUENTIAL from the stored default.
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode currentRepeatMode ()
	{
		// Same lookup order as currentShuffleMode, with OFF as the stored default.
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/** Hands the given playlist to the service, carrying over the service's current track and state. */
	private void bindPlaylistToService (Playlist p)
	{
		if (audioService == null || p == null) return;

		// Without a service list there is nothing to carry over, and p is handed over as is.
		final Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// When the service list does not match the activity's playlist but has the same
			// tracks, p takes the service's current track position; a different track set leaves
			// the service untouched.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.hasSameTracks(p)) return;

				int index = servicePlaylist.getCurrentIndex();
				// When the service list has no current index, or that index holds an item other
				// than the one playing, the position is found in p by item and then by path. For
				// example, a playing item at position 4 of the service's shuffled list that p
				// holds at 2 gives p index 2.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = p.indexOf(currentItem);
						if (index == -1) {
							index = p.indexOfPath(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				// An index not found (-1) leaves p's current position unchanged.
				if (p.isValidIndex(index)) {
					p.setCurrentIndex(index);
				}
			}
			// Rows show the playing state, so p takes the service's state.
			p.playbackState = audioService.getState();
		}
		audioService.setPlaylist(p);
		audioService.retryCount = 0;
	}

	private void refreshPlaylistView ()
	{
		if (playlistView == null) return;

		// The adapter is created once, with this activity as context and as both listeners; later
		// calls only swap in the current playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new TrackAdapter(this/*Context context*/, this /*onItemPlayListener*/, this /*onItemMenuListener*/, playlist, R.layout.audio_list_row_audio295981));
			((TrackAdapter) playlistView.getAdapter()).setCacheService(audioCacheService);
		} else {
			TrackAdapter adapter = (TrackAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the first fully visible row saved by saveListPosition.
		restoreListPosition();

		if (playlist == null || audioService == null) return;

		// Auto-play starts only when the service is stopped, or paused on a different list, so an
		// active session is not interrupted; the request is cleared either way.
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.hasSameTracks(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack (autoPlayTrack);
			}
			autoPlayTrack = -1;
			pendingAutoPlay = false;
		} else if (pendingAutoPlay) {
			boolean samePlaylist = playlist.hasSameTracks(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack (0);	// play top track
			}
			pendingAutoPlay = false;
		}
	}

	private void restoreListPosition ()
	{
		// Per-activity preferences; the index defaults to 0 (top) when nothing was saved.
		final SharedPreferences mPreferences = getPreferences(Context.MODE_PRIVATE);
		if (mPreferences == null) return;

		final int index = mPreferences.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition ()
	{
		if (layoutManager == null) return;

		// -1 means no row is fully visible, as with an empty list or a row taller than the screen;
		// the saved index then becomes the top.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) index = 0;

		final SharedPreferences mPreferences = getPreferences(Context.MODE_PRIVATE);
		if (mPreferences == null) return;

		final SharedPreferences.Editor editor = mPreferences.edit();
		if (editor == null) return;

		editor.putInt("listIndex", index);

		// Save the current playlist state
		if (playlist != null) {
			// Saves the play state name and current index beside the scroll position.
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		// commit writes synchronously, so the values are on disk before the activity goes further
		// into pausing.
		editor.commit();
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio295981_activity_title);

		// The controls are inflated into the stub, and NO_ID keeps the inflated layout's own id,
		// which onToolbarSwatchReady looks up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; later code uses playlistView without checking
		// it.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = AppLabels.getDefaultTitleRes(this);
		}

		boolean wasShowingTrackInfo = false;

		// Load settings from the activity's savedInstanceState.
		if (savedInstanceState != null)
		{
			// Restores the track info state that onSaveInstanceState stored; a restored
			// gettingTrackInfoItem also counts as info being shown.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				wasShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored title is shown at once, before the service connects and may replace it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Row chosen by the launching intent, played once the service and list are ready; -1
			// means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// When the manager is already busy, no second request starts; its broadcast delivers the
		// list, and only a fresh start recomputes the flags that the bundle did not carry.
		if (!Audio295981_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio295981_track_types, R.array.Audio295981_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A zero maximum age is used when track info was showing; otherwise a stored list
				// up to one day old is accepted.
				final long maxAge = (showingTrackInfo || wasShowingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
				loadPlaylist(maxAge);
			} else {
				// Fixed lists are built at once from the four resource arrays, with the current
				// modes, so no manager round trip is needed.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio295981/playlist_1";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio295981_track_files, R.array.Audio295981_track_titles, R.array.Audio295981_track_descriptions, R.array.Audio295981_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = currentShuffleMode();
				tracksBuilder.repeatMode = currentRepeatMode();
				tracksBuilder.owner = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio295981_track_types, R.array.Audio295981_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running gets its spinner back after rotation.
			if (Audio295981_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentLayout);

		// Records the rotation at creation.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for theme-derived colours until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		// Dialog 2 shows the info fields, and its section views are filled in onPrepareDialog;
		// both buttons only clear showingTrackInfo.
		case 2:	// Track Info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle (R.string.track_info_dialog_title)
					.setView (trackInfoView)
					.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener (new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		// Dialog 3 is an indeterminate spinner shown while a lookup runs; its onPrepareDialog
		// starts that lookup.
		case 3:	// Progress dialog
			dialog = new ProgressDialog (this);
			((ProgressDialog) dialog).setMessage (getString (R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate (true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog)
				{
					// Cancelling stops the task and removes the dialog, so the next request builds
					// it anew; with no task running, cancelling does nothing extra.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog (id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action enabled it is always shown on the bar with its icon; otherwise the
		// item is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists, so the refresh animation calls have
		// a view to change; a deferred spinner start is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Restore the progress animation if we stored it in our bundle.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentLayout);
	}

	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		// No jump to the current track is done here; the toast alone tells the user there is none.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
		// restore it after the EXPANDED broadcast.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.sendEvent ("Audio", "Refresh", "Audio295981");
			Analytics.trackEvent("Audio", "Refresh", null);
			handled = true;
			break;

		// The three repeat items need a playlist and set the mode without a toast, unlike the
		// toggle button.
		case R.id.repeat_mode_off:
			if (playlist == null) break;
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			handled = true;
			break;

		case R.id.repeat_mode_single:
			if (playlist == null) break;
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist == null) break;
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			handled = true;
			break;

		// These leave handled false, so the item also goes to super.onOptionsItemSelected.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stop = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(stop);
			}
			handled = true;
			break;

		case R.id.share:
		{
			// The text prefers what the service is playing plus a shareable link, then the list's
			// current track, and finally the app title. For example, a playing title with a link
			// gives the listening_to text followed by a space and the uri.
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString (R.string.listening_to, title);
				}
				AudioItem mainItem = audioService.getCurrentItem();
				if (mainItem != null && mainItem.hasShareableLink()) {
					if (shareText.length() > 0) shareText += " ";
					shareText += mainItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Only reached when the service has no track and the list has a current index.
				shareText = formatTrackLabel (playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppLabels.getTitle(this, defaultTitleRes));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
		}
			break;

		default:
			break;
		}

		if (handled) return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Runs each time the activity leaves the foreground, so the scroll position and play state
		// are stored before it may be destroyed.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);

		// Prepare track info dialog
		if (id == 2) {
			// Sections are filled only while info is meant to be shown and the dialog view exists;
			// each optional section hides its heading, divider and text when its value is empty.
			if (!showingTrackInfo || trackInfoView == null) return;

			TextView textView;
			View heading, line;

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString (R.string.track_has_no_title)));
			}

			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null) {
					textView.setText (trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null) {
					textView.setText (trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null) {
					textView.setText (trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null) {
					textView.setText (trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null) {
					textView.setText (trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so that scrolling happens after the dialog lays out the new text;
						// before layout there is nothing to scroll.
						scrollView.post(new Runnable() {
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}

		/** Get Track Info */
		} else if (id == 3) {
			// Picks a lookup by item kind: a live stream reads a remote page unless it failed
			// before, an asset reads file metadata, and anything else goes through
			// HtmlTrackInfoTask.
			final AudioItem infoItem = gettingTrackInfoItem;
			if (infoItem == null) {
				if (handler != null) {
					// Dialog removal is posted rather than done inside onPrepareDialog, so it
					// happens after this prepare call finishes.
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
							// Reports that the track info could not be obtained.
							Toast.makeText(Audio295981.this, R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				return;
			}

			if (infoItem.source.isLive()) {
				// A stream that gave nothing usable last time skips the network and shows empty
				// stream info at once.
				if (hasNewTrackInfo(infoItem.uri)) {
					gettingTrackInfoItem = infoItem;
					final TaskCallback listener = new TaskCallback() {
						@Override
						public void onTrackInfoReady(StreamInfo info)
						{
							// Remember stream status pages that gave no usable info
							if (info == null || info == StreamInfo.empty()) {
								// An empty result marks this stream's uri as bad, so the next
								// request skips the lookup.
								lastBadTrackInfoHtml = infoItem.uri;
							}
							showTrackInfo(infoItem, info);
						}
					};
					// The page's code comes first: a bad page marks this stream bad too. The item's
					// path is kept, not the page, as hasNewTrackInfo compares paths.
					RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ItemCallback()
					{
						@Override
						public final void onResult(String html, int statusCode) {
							// Only these two status codes mark the stream; every other code
							// is ignored.
							if (statusCode == RemoteTrackInfoTask.BAD_PAGE || statusCode == RemoteTrackInfoTask.NO_PAGE) {
								// These two status codes mark the stream bad before any info
								// arrives.
								lastBadTrackInfoHtml = infoItem.uri;
							}
						}

						@Override
						public final void onStreamInfo(StreamInfo trackInfo) {
							listener.onTrackInfoReady(trackInfo);
						}
					});
					trackInfoTask = infoTask;
					infoTask.execute (new String[] { infoItem.uri });
				} else {
					showTrackInfo (infoItem, StreamInfo.empty());
				}
			} else {
				gettingTrackInfoItem = infoItem;
				final TaskCallback infoListener = new TaskCallback() {
					@Override
					public void onTrackInfoReady(StreamInfo info)
					{
						showTrackInfo(infoItem, info);
					}
				};
				// Asset items are read from the APK's assets; their metadata supplies artist,
				// album and year.
				if (infoItem.isAsset()) {
					// Shows the track info read from the media metadata.
					AdTrackInfoTask infoTask = new AdTrackInfoTask(new InfoCallback()
					{
						@Override
						public final void onTrackInfo(TrackInfo result) {
							// Runs when the metadata read ends; dialog 3 is removed and the task
							// and item are cleared before the fields are filled.
							removeDialog(3);
							clearTrackInfo();
							trackInfoTitle = infoItem.title;
							if (result != null) {
								trackInfoArtist = result.artist;
								trackInfoAlbum = result.album;
								trackInfoYear = result.year;
							}
							else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = infoItem.description;
							updateTrackInfoViews();
							// The old dialog 2 is removed so that showDialog builds it again and
							// onPrepareDialog runs with these fields.
							showingTrackInfo = true;
							// Clears the former dialog before dialog 2 is shown.
							updateTrackInfoVisibility();
							showDialog(2);
							Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					});
					trackInfoTask = infoTask;

					try {
						// The playlist folder prefixes the asset path. For example, folder
						// "Audio295981/playlist_1" and uri "a.mp3" give
						// "Audio295981/playlist_1/a.mp3"; an empty or null folder leaves the uri
						// as the path.
						String filename = infoItem.uri;
						final String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									removeDialog(3);
									// Shows the basic track info when the media metadata could not be read.
									clearTrackInfo();
									updateTrackInfoVisibility();
									trackInfoTitle = infoItem.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = infoItem.description;
									updateTrackInfoViews();
									showingTrackInfo = true;
									showDialog(2);
									Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
								}
							});
						}
					}
				} else {
					// Non-asset, non-live items use the HTML task, which reports through the
					// shared listener to showTrackInfo.
					HtmlTrackInfoTask infoTask = new HtmlTrackInfoTask(infoListener);
					trackInfoTask = infoTask;
					infoTask.execute (new String[] { infoItem.uri });
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu items that match the current modes, so the radio groups show the
		// saved state.
		MenuItem menuItem = menu.findItem (R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				final Playlist.ShuffleMode shuffle = currentShuffleMode();
				int itemId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				menuItem = submenu.findItem (itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem (R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode repeat = currentRepeatMode();

				// OFF and any other value map to the off item.
				int itemId = R.id.repeat_mode_off;
				switch (repeat) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}

				menuItem = submenu.findItem (itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	protected void onRestart ()
	{
		super.onRestart();

		// Only expandable lists are refreshed on return: an EXPANDED status triggers a new
		// expansion, and a SAVED status reloads a file up to one day old.
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Audio295981_PlaylistManager.readStatus (this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist (DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// Marks a configuration change in progress; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The item is written only when a lookup is running; onCreate reads its presence as info
		// being shown.
		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);

		savedInstanceState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		// Scroll offset is read from the live dialog view; when the dialog is hidden, the last
		// stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString ("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString ("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString ("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString ("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString ("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean ("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean ("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString ("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady (int bgColor, int textColor) {
		// -1 means no background colour came with the swatch; the text colour is applied either
		// way.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The service is bound with a START action intent, which carries player type 0; the flags
		// stop a second bind while one is pending.
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent start = new Intent("net.mivorio.dev24266.app186185.audio.action.START", null, this, AudioService.class);
			start.putExtra("net.mivorio.dev24266.app186185.extra.PLAYER_TYPE", 0);
			bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the player; its connection starts the cache sync.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each filter uses the default category together with the actions sent by its service.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("net.mivorio.dev24266.app186185.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev24266.app186185.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev24266.app186185.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev24266.app186185.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev24266.app186185.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("net.mivorio.dev24266.app186185.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev24266.app186185.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev24266.app186185.Audio295981.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the current state at once, even before the service connects.
		updatePlaybackUi();
	}

	private void updatePlaybackUi()
	{
		// Looked up on each call, since onStop nulls the field.
		seekBar = (SeekBar) findViewById (R.id.seekbar);
		if (seekBar == null) return;
		// While the service plays another list, or none, the bar is disabled and every field shows
		// its empty state.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle (getString (R.string.no_track));
			stopTimeBlink();
			final RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		} else {
			seekBar.setEnabled(true);
		}
		// Without a track the bar is enabled but stays at zero.
		if (!audioService.hasTrack()) {
			seekBar.setProgress(0);
		} else {
			seekBar.setMax(audioService.getDuration());
			// The service title replaces the current text only when none is showing or it reads
			// no_track, so an error message set by the receiver stays.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			final int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			final int totalDuration = audioService.getDuration();
			setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

			// Starts the one-second position polling while playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed (progressUpdater, 1000);
			}
		}
		// The listener is set on each call; a drag seeks only when the service plays this list,
		// while the time text follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch (SeekBar seekBar)
			{
			}
			@Override
			public void onStopTrackingTouch (SeekBar seekBar)
			{
			}
			@Override
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo (progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Applies the mode to service and playlist, updates the icon, stores the mode under
	 * REPEAT_MODE and shows the toast text when one is given.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String text)
	{
		if (audioService != null) {
			audioService.setRepeatMode (mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		final SharedPreferences mPreferences = getPrefs();
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast (text);
		}
	}

	private void setShuffleMode (Playlist.ShuffleMode mode, String text)
	{
		// The activity's list is reshuffled on each switch to SHUFFLE.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) p = audioService.getPlaylist();
		if (p != null) {
			p.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from the activity's, so a
			// list that matches after the shuffle above is not shuffled again.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist))) {
				p.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		// Stored under PLAYLIST_MODE, which currentShuffleMode reads first.
		final SharedPreferences mPreferences = getPrefs();
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast (text);
		}
	}

	private void updateRepeatIndicator (Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById (R.id.indicator_repeat);
		if (view == null) return;

		// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon in the active
		// colour; OFF and other values use the plain icon in the inactive colour.
		switch (mode) {
		case OFF:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
			break;

		case ONE_TRACK:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			break;

		case ALL_TRACKS:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
			view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updateShuffleIndicator (Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (button == null) return;

		// Only SHUFFLE gets the active colour; other modes reset the icon and use the inactive
		// colour.
		int color = inactiveIconColor;
		switch (mode) {
		case SHUFFLE:
			color = activeIconColor;
			break;

		default:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			break;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private Playlist.RepeatMode savedRepeatMode ()
	{
		final SharedPreferences mPreferences = getPrefs();
		// valueOf throws when the stored string is not a RepeatMode name; an absent key yields
		// OFF.
		return (mPreferences != null ? Playlist.RepeatMode.valueOf(mPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	private Playlist.ShuffleMode savedShuffleMode ()
	{
		final SharedPreferences mPreferences = getPrefs();
		return (mPreferences != null ? Playlist.ShuffleMode.valueOf(mPreferences.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	private void showToast (String text)
	{
		if (text == null || text.length() == 0) return;
		// Cache the toast object so it can be reused.
		if (toast == null) {
			// One Toast object is kept and its text replaced, so quick taps update the message
			// instead of queuing several toasts.
			toast = Toast.makeText(Audio295981.this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private Toast toast = null;
	private void playTrack (final int position)
	{
		// The current index is set before the checks below, so the row moves even when no service
		// is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final TrackAdapter adapter = (TrackAdapter) playlistView.getAdapter();
		final AudioItem itemToPlay = (adapter != null ? adapter.getItem(position) : null);
		// Nothing is sent without an item at that row or a bound service.
		if (itemToPlay == null || audioService == null) return;

		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoPlay(false);
		Intent playFile = new Intent (audioService.getActionPlay(), null, this, audioService.getClass());
		playFile.putExtra("net.mivorio.dev24266.app186185.extra.TRACK_INDEX", position);
		startService(playFile);
		// Nulled so the next setTrackTitle looks the view up again.
		titleView = null;	// Force a refresh of the title text view
		// When not bound, the play intent itself is bound, and the connection callback then
		// updates the UI; when bound, the UI is updated now.
		if (!serviceBound) {
			bindingPending = true;
			bindService(playFile, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	private void stopTimeBlink ()
	{
		// Returns early when the time view was never looked up; otherwise blinking stops and the
		// time is left visible.
		if (timeBlinker == null || currentTimeView == null) return;
		timeBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The list is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio295981_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancels the cache sync so it does not touch views or services after the unbind below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Only a bind that was made or requested is undone; the cache service is unbound without a
		// check, since onStart always binds it.
		if (serviceBound || bindingPending) {
			unbindService (audioServiceConnection);
			serviceBound = false;
			bindingPending = false;
		}
		unbindService(cacheServiceConnection);
		cacheBound = false;

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are nulled so they are looked up again after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Audio Cache multi-purpose task */
	private CacheSyncTask cacheTask;
	/**
	 * Reconciles cache entries with files on disk and with what the player is doing.
	 * doInBackground only changes cache service state, and onPostExecute redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * The owning activity, set before execute; the task reads its playlist and services
		 * directly.
		 */
		Audio295981 activity;
		@Override
		protected void onCancelled ()
		{
		}

		@Override
		protected Boolean doInBackground (Object[] params)
		{
			// Returns true when any entry changed, so onPostExecute knows whether to redraw.
			boolean changed = false;
			if (activity.playlist == null || activity.audioCacheService == null) {
				return changed;
			}

			final boolean cachingEnabled = CacheSettings.isCachingEnabled();
			final boolean queued = CacheSettings.isDownloadQueued();

			if (activity.audioService != null) {
				final boolean isCurrentPlaylist = activity.playlist.hasSameTracks(activity.audioService.getPlaylist());
				// curItem is the service's current item only when the service plays this list;
				// otherwise AudioItem.empty() is compared.
				final AudioItem curItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
				final int len = activity.playlist.size();
				for (int i = 0; i < len && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;

					final String fromUri = item.uri;
					final boolean playing = item.isSameAs(curItem);
					if (activity.audioCacheService.hasCacheEntry(fromUri)) {
						final CacheItem cachedItem = activity.audioCacheService.getCacheItem(fromUri);
						// A cached entry whose file is missing, or whose caching is turned off,
						// loses its cached flag; a downloaded but unflagged entry is flagged when
						// its file is valid and reset to NONE otherwise.
						if (cachedItem.cached) {	// If the track is marked as cached, verify that it still exists
							if (!(cachingEnabled && activity.isCachedFileValid(cachedItem.fileName))) {
								activity.audioCacheService.setItemCached(fromUri, false);
								changed = true;
							}
						} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {	// If not marked but downloaded, verify it still exists
							if (cachingEnabled && activity.isCachedFileValid(cachedItem.fileName)) {
								activity.audioCacheService.setItemCached(fromUri, true);
							} else {
								activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						final CacheItem.CacheState cacheState = cachedItem.state;
						// With queued downloads on, queued downloads are requested again.
						if (queued && cacheState == CacheItem.CacheState.QUEUED) {
							// Queued entries are requested again only for downloadable, non-live
							// items.
							if (item.isDownloadable() && !item.source.isLive()) {
								activity.audioCacheService.downloadFile(item.uri);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							// Stop tracks that are marked as playing but are not the current one
							if (!isCurrentPlaylist || !playing) {
								// Entries left in PLAYING or STREAMING for a track that is not the
								// current one are set to STOPPED.
								activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// Update the current track's state based on the current playing state
					if (isCurrentPlaylist && playing) {
						// The current track's entry is set from the live player state: streaming
						// or playing, or paused; other states leave it as is.
						if (activity.audioService.isPlaying()) {
							activity.audioCacheService.setItemState(fromUri, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
							changed = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without a service, only the file checks run; continue skips entries that need no
				// change.
				final int len = activity.playlist.size();
				for (int i = 0; i < len && !isCancelled(); i++) {
					final AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;

					final String fromUri = item.uri;
					if (activity.audioCacheService.hasCacheEntry(fromUri)) {
						final CacheItem cachedItem = activity.audioCacheService.getCacheItem(fromUri);
						if (cachedItem.cached) {	// If the track is marked as cached, verify that it still exists
							if (cachingEnabled && activity.isCachedFileValid(cachedItem.fileName)) {
								continue;
							}
							activity.audioCacheService.setItemCached(fromUri, false);
						} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {	// If not marked but downloaded, verify it still exists
							if (cachingEnabled && activity.isCachedFileValid(cachedItem.fileName)) {
								activity.audioCacheService.setItemCached(fromUri, true);
							} else {
								activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
							}
						} else {
							continue;
						}
						changed = true;
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute (Boolean result)
		{
			// Runs on the UI thread and redraws only when something changed and the task was not
			// cancelled.
			if (!isCancelled() && result && activity.playlistView != null) {
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isCachedFileValid (String fileName)
	{
		// Valid means the name is non-empty and the cache service's path for it exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds "title (album, artist, year)" from the fields present, then adds the uri for items
	 * with a shareable link. For example, title Song, album A and year 2001 give "Song (A, 2001)".
	 * Without a title the uri is used. The result is wrapped in listening_to.
	 */
	private String formatTrackLabel (AudioItem item)
	{
		String label = "";
		if (item != null) {
			label = item.title;
			if (label != null && label.length() > 0) {

				// Find fields in the label
				String album    = item.album;
				String artist   = item.artist;
				String year     = item.year;
				boolean hasAlbum  = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear   = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					label += " (";
					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += ", " + artist;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasArtist) {
						label += artist;
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasYear) {
						label += year;
					}
					label += ")";
				}
				if (item.hasShareableLink()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			} else {
				label = item.uri;
				if (label == null || label.length() == 0) {
					label = "";
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	private boolean hasNewTrackInfo (String fileName) {
		// False for a null uri or for the uri that last gave no usable info.
		return fileName != null && !fileName.equals(lastBadTrackInfoHtml);
	}

	private void setTrackInfo (AudioItem item, StreamInfo info)
	{
		// Usable stream info adds the stream title below the item title, after two line breaks,
		// and fills the stream status section with status, listeners and bitrate. Otherwise only
		// the item title is kept.
		if (info != null && info != StreamInfo.empty())
		{
			String endLine = System.getProperty("line.separator");
			trackInfoTitle = (info.getStreamTitle().length() > 0 ? item.title + endLine + endLine + info.getStreamTitle() : item.title);
			trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								 + endLine
								 + getString (R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endLine
								 + getString (R.string.metadata_peak_listeners, info.peakListeners) + endLine
								 + getString (R.string.metadata_max_listeners, info.maxListeners) + endLine
								 + getString (R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Streams have no artist, album or year, so those sections are hidden in dialog 2.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Drops the finished lookup, so a later rotation does not start it again. */
	private void clearTrackInfo ()
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/** New track info is shown from its top. */
	private void updateTrackInfoViews ()
	{
		// Resets the saved offset, so the posted scroll in onPrepareDialog goes to the top.
		trackInfoScrollY = 0;
	}

	/**
	 * Drops an info dialog built before, so that showing it again builds it anew, each section
	 * shown or hidden by the new values.
	 */
	private void updateTrackInfoVisibility ()
	{
		// Removing dialog 2 makes the next showDialog(2) run onCreateDialog and then
		// onPrepareDialog again.
		removeDialog(2);
	}

	private void showTrackInfo (final AudioItem item, final StreamInfo info)
	{
		// Clears the lookup at once, since this may be called from a task callback, then posts the
		// dialog swap to the UI thread.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler == null) return;

		// Replace the progress dialog with the track info dialog on the main thread.
		handler.post (new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog (3);
				setTrackInfo(item, info);
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);

				// A uri marked bad by the lookup logs the invalid event; any other uri logs the
				// valid one.
				String event = (hasNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				Analytics.trackEvent("Audio", "Show Track Info", event);
			}
		});
	}
}
