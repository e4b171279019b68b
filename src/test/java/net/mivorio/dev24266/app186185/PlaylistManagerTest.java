/*
 * Runs the two playlist managers' intents under Robolectric and checks the local broadcasts they
 * send. The cases are saving and loading a playlist file with an age limit, loading a missing
 * file, and expanding a playlist from an RSS feed served by a local HTTP server. run dispatches
 * each intent to the manager its action names and idles the main looper afterwards;
 * AudioServiceTest uses it too. The receiver registered before each test reduces every broadcast
 * to its action's last segment plus any status.
 */
package net.mivorio.dev24266.app186185;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "net.mivorio.dev24266.app186185.";
    /**
     * Prefix of the manager extras, such as FILENAME, MAX_AGE_MILLISECS and STATUS.
     */
    private static final String Q = P + "PlaylistManager.extra.";
    /**
     * Two items, the first with a description and the second without, each with an audio/mpeg
     * enclosure; the expansion test expects them as tracks 4 and 5.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>"
            + "<item><title>Episode 1</title><description>The first.</description>"
            + "<enclosure url=\"http://media.mivorio.test/Audio295981/episode-1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://media.mivorio.test/Audio295981/episode-2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    /** Runs an intent through the manager its action names, on its worker as the IntentService does. */
    static void run(Intent intent) {
        // Actions prefixed with Audio18058 go to Audio18058_PlaylistManager, and every other
        // action, EXPAND here, goes to Audio295981_PlaylistManager.
        if (intent.getAction().startsWith(P + "Audio18058.")) {
            ServiceController<Audio18058_PlaylistManager> manager = Robolectric.buildService(Audio18058_PlaylistManager.class, intent).create();
            // onHandleIntent runs on the calling thread, so the work is done when it returns; the
            // idle then delivers the broadcasts queued on the main looper.
            manager.get().onHandleIntent(intent);
            manager.destroy();
        } else {
            ServiceController<Audio295981_PlaylistManager> manager = Robolectric.buildService(Audio295981_PlaylistManager.class, intent).create();
            manager.get().onHandleIntent(intent);
            manager.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // Registers the five broadcast names for both screens, ten actions in all, on one filter.
        for (String screen : new String[] {"Audio18058", "Audio295981"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // For "...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS STALE this
                // records "PLAYLIST_NOT_LOADED STALE"; without a status only the name is kept.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(Q + "STATUS");
                broadcasts.add(status != null ? name + " " + status : name);
            }
        }, filter);
    }

    private static Intent load(String filename, long maxAge) {
        // maxAge is in milliseconds; the tests use one day, 86400000, for a fresh file and 1 for a
        // stale one.
        return new Intent(P + "Audio18058.PlaylistManager.action.LOAD")
                .putExtra(Q + "FILENAME", filename).putExtra(Q + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void aSavedPlaylistLoadsBackUntilItIsStaleAndAMissingFileIsNotFound() throws Exception {
        Playlist playlist = PlaylistTest.audio18058Playlist(context);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio18058_PlaylistManager.setCurrentPlaylist(playlist);
        run(new Intent(P + "Audio18058.PlaylistManager.action.SAVE").putExtra(Q + "FILENAME", "Audio18058_playlist.json"));
        // Clearing the current playlist means whatever the LOAD leaves can only have come from the
        // file.
        Audio18058_PlaylistManager.setCurrentPlaylist(null);
        run(load("Audio18058_playlist.json", 86400000L));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        Playlist loaded = Audio18058_PlaylistManager.getCurrentPlaylist();
        // A new object with the same tracks, id, folder and repeat mode shows that each of these
        // fields went through the file.
        assertNotSame(playlist, loaded);
        assertTrue(loaded.hasSameTracks(playlist));
        assertEquals(playlist.id, loaded.id);
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.getItem(3).source.isLive());

        broadcasts.clear();
        // The 5 ms sleep makes the saved file older than the 1 ms limit used next, so that load
        // reports STALE.
        Thread.sleep(5);
        run(load("Audio18058_playlist.json", 1L));
        run(load("missing.json", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);
        // The status read back is the last one written, NOT_FOUND from the missing file.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio18058_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void expandingFetchesTheFeedEntryFromThisMachineAndAddsItsTracks() throws Exception {
        // Loopback address with port 0, so the system picks a free port, which getAddress reads
        // back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Audio295981/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The setting that points the sample data's host at this machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // http.proxyHost and http.proxyPort are the standard Java proxy properties for plain HTTP,
        // so the feed request reaches this server; the finally block clears them so later tests
        // connect directly.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Intent expand = new Intent(P + "Audio295981.PlaylistManager.action.EXPAND")
                    .putExtra(Q + "FILES_RES_ID", R.array.Audio295981_track_files)
                    .putExtra(Q + "TITLES_RES_ID", R.array.Audio295981_track_titles)
                    .putExtra(Q + "DESCRIPTIONS_RES_ID", R.array.Audio295981_track_descriptions)
                    .putExtra(Q + "TRACK_TYPES_RES_ID", R.array.Audio295981_track_types)
                    .putExtra(Q + "FILENAME", "Audio295981_playlist.json")
                    .putExtra(Q + "SAVE_AFTER_EXPANDING", true);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            builder.folder = "Audio295981/playlist_1";
            // The current playlist starts with only its folder, which the expanded playlist must
            // keep.
            Audio295981_PlaylistManager.setCurrentPlaylist(builder.build());
            run(expand);

            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            Playlist expanded = Audio295981_PlaylistManager.getCurrentPlaylist();
            assertEquals("Audio295981/playlist_1", expanded.folder);
            // The two feed items land at indexes 4 and 5 in feed order, and episode 1 keeps the
            // item's description.
            assertEquals(6, expanded.size());
            assertEquals("http://media.mivorio.test/Audio295981/episode-1.mp3", expanded.getItemUrl(4));
            assertEquals("The first.", expanded.getItem(4).description);
            assertEquals("Episode 2", expanded.getItem(5).title);
            assertTrue(expanded.getItem(5).isDownloadable());

            // A feed that can't be had fails the expansion.
            broadcasts.clear();
            // Without the context the server answers 404 for the feed, and the manager must send
            // ERROR with status ERROR_EXPANDING.
            server.removeContext("/Audio295981/feed.xml");
            run(expand);
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
