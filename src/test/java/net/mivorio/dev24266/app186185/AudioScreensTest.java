/*
 * Checks the jobs both audio screens share, running each test once per screen named in the
 * parameters, together with the titles its list should show. JUnit makes a new instance for each
 * test, so every test gets its own AudioScreens, with its own local server and bound services. The
 * constructor starts the screen and waits until its list has rows. Each test then clicks views or
 * menu entries and calls runUntil so the looper and the started services work until the awaited
 * state holds. tearDown closes everything so nothing reaches later tests.
 */
package net.mivorio.dev24266.app186185;

import static net.mivorio.dev24266.app186185.AudioScreens.P;
import static net.mivorio.dev24266.app186185.AudioScreens.chooseFromRowMenu;
import static net.mivorio.dev24266.app186185.AudioScreens.list;
import static net.mivorio.dev24266.app186185.AudioScreens.row;
import static net.mivorio.dev24266.app186185.AudioScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/** The jobs the two audio screens share, each through the screen as the app builds it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * The name pattern puts the screen's class name into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds a screen class name without the package prefix, followed by its titles in
        // list order; the Audio295981 titles end with the two episodes of the default two-episode
        // feed.
        return Arrays.asList(new Object[][] {
                {"Audio18058", new String[] {"Chime", "Bell", "Harbour", "Mivorio Live"}},
                {"Audio295981", new String[] {"Morning", "Evening", "Forest", "Mivorio Live", "Episode 1", "Episode 2"}},
        });
    }

    /**
     * Built before the constructor body runs, so the server and service bindings exist before the
     * screen starts.
     */
    private final AudioScreens screens = new AudioScreens();
    private final Activity screen;
    private final String[] titles;

    public AudioScreensTest(String name, String[] titles) throws Exception {
        this.titles = titles;
        // For example, "Audio18058" resolves to P + "Audio18058"; start returns only once the list
        // has at least one row.
        screen = screens.start(Class.forName(P + name).asSubclass(Activity.class));
    }

    @After
    public void tearDown() {
        // Ends the screen, the services and the server, and clears the proxy settings.
        screens.close();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theListShowsTheArraysTracks() {
        assertEquals(titles.length, list(screen).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // An empty playback mark and an empty cache mark give "Chime||" for the first
            // Audio18058 row.
            assertEquals(titles[i] + "||", row(screen, i));
        }
    }

    @Test
    public void playPauseAndNextReachTheServiceAndTheControlsFollowIt() {
        AudioService service = screens.player.get();
        list(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
        // isPlaying becomes true after the service has handled the start, since every track
        // prepares at once.
        screens.runUntil(service::isPlaying);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(titles[0], text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(titles[0] + "|Playing|", row(screen, 0));

        screen.findViewById(R.id.pause).performClick();
        screens.runUntil(service::isPaused);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals(titles[0] + "|Paused|", row(screen, 0));

        screen.findViewById(R.id.next).performClick();
        screens.runUntil(service::isPlaying);
        assertEquals(titles[1], service.getNowPlayingText());
        assertEquals(titles[1], text(screen.getWindow().getDecorView(), R.id.track_title));
        // After next, the earlier row loses its mark and only the new track's row shows Playing.
        assertEquals(titles[0] + "||", row(screen, 0));
        assertEquals(titles[1] + "|Playing|", row(screen, 1));

        screen.findViewById(R.id.stop).performClick();
        screens.runUntil(service::isStopped);
        assertTrue(shown(R.id.play));
    }

    private int indicator(int id) {
        // The drawable's source resource id lets the icon be compared with R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatAreStoredAndShown() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        // One click on the repeat indicator shows repeat-one; the options menu then sets all
        // tracks.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, indicator(R.id.indicator_repeat));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, indicator(R.id.indicator_repeat));

        // Both screens keep their modes in the preference file named P + "AudioActivity".
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        // The playlist plays by the modes.
        list(screen).findViewHolderForAdapterPosition(titles.length - 1).itemView.performClick();
        // Playing the last row shows that the stored modes reach the service as well as the
        // indicators.
        screens.runUntil(screens.player.get()::isPlaying);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.player.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screens.player.get().getShuffleMode());
    }

    @Test
    public void theInfoDialogShowsAnAssetsMetadata() {
        // Every file descriptor, whatever its offset, maps to the key "asset", so the metadata
        // added below is found for the track the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        try {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            chooseFromRowMenu(screen, 0, R.string.audio_context_menu_track_info);
            screens.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            // Restoring the transform in finally keeps keys per descriptor and offset even if the
            // wait fails.
            DataSource.setFileDescriptorTransform((fd, offset) -> fd.toString() + offset);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[0], text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Singer", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("1999", text(info.getWindow().getDecorView(), R.id.year_text));
        // Only artist and year were given, so the album heading stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void aRowsSetAsNotificationGoesThroughBothPermissionsAndStartsSetRingtoneServiceWithTheItem() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // With the write-settings operation errored, the screen must ask for that permission
        // before anything else.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_notification_sound);
        screens.run();

        // The write-settings request leads to the system's settings screen, and back.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.run();
        // The positive button starts the system's settings screen for a result, which is returned
        // below.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The operation is allowed before the result arrives, so the screen's check passes on
        // return.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        screens.run();
        // Nothing is started yet, because the storage permission is still outstanding.
        assertTrue(screens.otherStarts.isEmpty());

        // Then the storage permission is asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded and the result is then delivered to the screen by hand.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        screens.run();

        // AudioScreens collects SetRingtoneService intents instead of running them; the first one
        // carries the item and the ringtone type.
        Intent intent = screens.otherStarts.get(0);
        assertEquals(titles[0], ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void downloadEndsWithTheTrackCachedAndPlayingFromItsFileAndDeleteRemovesIt() {
        AudioCacheService cache = screens.cache.get();
        // The uri is read from the adapter so that isCached is asked about the same key the
        // download uses.
        String url = ((TrackAdapter) list(screen).getAdapter()).getItem(2).uri;
        chooseFromRowMenu(screen, 2, R.string.audio_context_menu_download);
        screens.runUntil(() -> cache.isCached(url));
        assertEquals(titles[2] + "||Downloaded", row(screen, 2));
        // The downloaded track plays from its file.
        list(screen).findViewHolderForAdapterPosition(2).itemView.performClick();
        screens.runUntil(() -> screens.player.get().isPlaying());
        // Not streaming shows that the player uses the cached file.
        assertFalse(screens.player.get().isStreaming());

        chooseFromRowMenu(screen, 2, R.string.audio_context_menu_delete_cached_file);
        screens.runUntil(() -> !cache.isCached(url));
        // Deleting removes only the Downloaded mark; the track keeps playing.
        assertEquals(titles[2] + "|Playing|", row(screen, 2));
    }

    @Test
    public void aTrackDownloadedInAnEarlierRunShowsAsDownloadedOnceTheCacheFileHasLoaded() throws Exception {
        AtomicBoolean saved = new AtomicBoolean();
        // Every category an intent carries must be in the filter, so the default category is added
        // to match a saved broadcast that carries it.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_SAVED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screens.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.set(true);
            }
        }, filter);
        String url = ((TrackAdapter) list(screen).getAdapter()).getItem(2).uri;
        chooseFromRowMenu(screen, 2, R.string.audio_context_menu_download);
        // The finished download saves the cache file; then the app's process ends.
        screens.runUntil(saved::get);
        // Closing stands for the process ending; the new AudioScreens registers no cache map, so
        // Downloaded can come only from reading the saved file.
        screens.close();

        try (AudioScreens again = new AudioScreens()) {
            Activity restarted = again.start(screen.getClass());
            // The cache file loads after the list is shown, so the test waits for it before
            // reading the row.
            again.runUntil(() -> again.cache.get().isCached(url));
            assertEquals(titles[2] + "||Downloaded", row(restarted, 2));
        }
    }
}
