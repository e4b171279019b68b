/*
 * Drives the audio playback service under Robolectric and checks the local broadcasts it sends as
 * it plays, pauses, moves on by repeat mode, retries a track it cannot play and loads a cached
 * playlist. setUp registers one receiver that turns each broadcast into a short string in events.
 * It builds the service, takes the instance out of its binder and gives it the shared four-track
 * playlist. Each test sends start commands through send, which idles the main looper so queued
 * broadcasts arrive before takeEvents drains the list.
 */
package net.mivorio.dev24266.app186185;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.mivorio.dev24266.app186185.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver from setUp; takeEvents empties it between checks.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's part: every track is media of one second that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                // A state extra wins over the text and the text over the error, so a broadcast
                // with both a state and text records only the state; an empty now-playing text
                // records as "text:".
                events.add(state != null ? state : text != null ? "text:" + text : "error:" + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // The bound binder is a ServiceBinder, and its serviceReference yields the service
        // instance that the tests then call directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(P + "audio.action.START"))).serviceReference.get();
        playlist = PlaylistTest.audio18058Playlist(context);
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A track index of -1 sends the intent without the TRACK_INDEX extra, as the pause and
        // next requests here need.
        send(trackIndex != -1 ? intent.putExtra(P + "extra.TRACK_INDEX", trackIndex) : intent);
    }

    private void send(Intent intent) {
        // Every call uses no flags and start id 1; the idle afterwards runs what the service
        // posted to the main looper, including the LocalBroadcastManager deliveries.
        controller.withIntent(intent.setClass(context, AudioService.class)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeEvents() {
        // Copies before clearing so each assertion sees only the events since the last take.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playsPausesResumesAndMovesOnByTheRepeatMode() {
        send(service.getActionPlay(), 0);
        assertEquals(Arrays.asList("text:Chime", "Preparing", "Playing"), takeEvents());
        // The 1000 ms here is the duration that setUp's media info gives every track.
        assertEquals(1000, service.getDuration());

        send(service.getActionPause(), -1);
        assertEquals(Arrays.asList("Paused"), takeEvents());
        send(service.getActionPlay(), 0);
        assertEquals(Arrays.asList("Playing"), takeEvents());

        // The track ends: the next row plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList("text:Bell", "Preparing", "Playing"), takeEvents());
        assertEquals(1, playlist.getCurrentIndex());

        // One track repeats: it plays again; a manual next still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the completion replays Bell at index 1 instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList("text:Bell", "Preparing", "Playing"), takeEvents());
        // From Bell at index 1 a manual next goes to index 2, Harbour, and leaves the repeat mode
        // as it was.
        send(service.getActionNext(), -1);
        assertEquals("Harbour", service.getNowPlayingText());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Past the last track the playback stops unless all tracks repeat.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From Harbour at index 2 the first next reaches index 3, and the second wraps under
        // ALL_TRACKS to index 0, Chime.
        send(service.getActionNext(), -1);
        send(service.getActionNext(), -1);
        assertEquals("Chime", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 3 is the last of the four tracks; with repeat OFF the next after it stops
        // playback, clears the now-playing text and leaves the position at -1.
        send(service.getActionPlay(), 3);
        takeEvents();
        send(service.getActionNext(), -1);
        assertEquals(Arrays.asList("Stopped", "text:"), takeEvents());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aTrackThatCannotBePlayedIsTriedAgainThenReported() {
        // A folder that does not exist leaves the track's asset unreadable.
        playlist.folder = "no_such_folder";
        send(service.getActionPlay(), 1);
        List<String> taken = takeEvents();
        assertEquals(Arrays.asList("Stopped", "text:", "error:Unable to play Bell"), taken.subList(taken.size() - 3, taken.size()));
        // Bell is announced three times, once per attempt, and the stop, the empty text and the
        // error come last.
        assertEquals(3, taken.stream().filter("text:Bell"::equals).count());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aPlayRequestFromTheCacheLoadsItsPlaylistThroughTheManagerThenPlays() {
        // The manager saves whatever playlist is current, so it is set first; clearing the
        // service's playlist then makes the play request rely on the load intent.
        Audio18058_PlaylistManager.setCurrentPlaylist(playlist);
        PlaylistManagerTest.run(new Intent(P + "Audio18058.PlaylistManager.action.SAVE")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio18058_playlist.json"));
        service.setPlaylist(null);

        Intent load = Audio18058_PlaylistManager.createLoadIntent(context, "Audio18058_playlist.json");
        // The PendingIntent wraps the manager's LOAD intent, and the test expects the service to
        // fire it, seen below as the next started service.
        send(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), load, 0)));
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // Robolectric records started services without running them, so the test runs the load
        // through the manager and idles to deliver its broadcasts before checking that index 1
        // plays.
        PlaylistManagerTest.run(sent);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(playlist.hasSameTracks(service.getPlaylist()));
        assertEquals("Bell", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
