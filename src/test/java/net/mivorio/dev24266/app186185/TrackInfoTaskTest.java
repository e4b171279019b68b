/*
 * Runs the track-info tasks against a loopback HTTP server and Robolectric's metadata shadow, and
 * checks what reaches their callbacks. These are stream figures parsed from a status page, the raw
 * page and status code for item callbacks, nothing from a cancelled task, and tag metadata or null
 * for a local asset. Each test puts pages by path, starts a task, and then calls finish, which
 * waits for the background work and idles the main looper where results are posted. The results
 * list collects what every callback receives, in arrival order.
 */
package net.mivorio.dev24266.app186185;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * The body's first six comma-separated numbers become current listeners 12, stream status 1,
     * peak 30, max 100, unique 9 and bitrate 128; the rest, comma included, is the title "Artist -
     * Song, Live".
     */
    private static final String GOOD_PAGE = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>12,1,30,100,9,128,Artist - Song, Live</body></html>";

    /** Pages the loopback server serves by path; other paths get 404. */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Counted down by the first request of any path, so a test can wait until a task has reached
     * the server.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Null unless a test sets it; while it is set, the handler holds each request until it is
     * counted down or 10 seconds pass.
     */
    private CountDownLatch release;
    private HttpServer server;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                if (release != null) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers the request.
                Thread.currentThread().interrupt();
            }
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = (page != null) ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer to send no body, which the 404 uses; a found page
            // sends its exact length.
            exchange.sendResponseHeaders((page != null) ? 200 : 404, (body.length > 0) ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits for the background work, then runs the main looper, where results arrive. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits for the background result; onPostExecute runs afterwards from the main looper,
        // hence the idle.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records the html and status code from onResult, then the StreamInfo, so the tests can check
     * their order in results.
     */
    private final RemoteTrackInfoTask.ItemCallback itemCallback = new RemoteTrackInfoTask.ItemCallback() {
        @Override
        public void onResult(String html, int statusCode) {
            results.add(html);
            results.add(statusCode);
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            results.add(streamInfo);
        }
    };

    @Test
    public void goodStatusPageGivesListenersBitrateAndTitle() throws Exception {
        // A live stream's info comes from its server's 7.html; a file's from its own URL.
        pages.put("/7.html", GOOD_PAGE);
        pages.put("/notes.html", "3,0,4,50,2,64,Other");
        RemoteTrackInfoTask remote = new RemoteTrackInfoTask(results::add);
        remote.execute(url("/;stream.mp3"));
        finish(remote);
        // The HTML task reads the given URL itself; its page has no markup and gives listeners 3,
        // status 0, bitrate 64 and title "Other".
        HtmlTrackInfoTask html = new HtmlTrackInfoTask(results::add);
        html.execute(url("/notes.html"));
        finish(html);

        StreamInfo live = (StreamInfo) results.get(0);
        assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(live.currentListeners, live.streamStatus,
                live.peakListeners, live.maxListeners, live.uniqueListeners, live.bitrate));
        assertEquals("Artist - Song, Live", live.getStreamTitle());
        StreamInfo file = (StreamInfo) results.get(1);
        assertEquals(Arrays.asList(3, 0, 64), Arrays.asList(file.currentListeners, file.streamStatus, file.bitrate));
        assertEquals("Other", file.getStreamTitle());
    }

    @Test
    public void itemCallbackGetsThePageAndItsCodeBeforeTheInfo() throws Exception {
        pages.put("/7.html", GOOD_PAGE);
        RemoteTrackInfoTask good = new RemoteTrackInfoTask(itemCallback);
        good.execute(url("/good"));
        finish(good);
        assertEquals(Arrays.asList(GOOD_PAGE, 200), results.subList(0, 2));
        assertEquals(12, ((StreamInfo) results.get(2)).currentListeners);
        results.clear();

        // A page without the status line: -3.
        pages.put("/7.html", "<html><body>Server busy, 1, 2</body></html>");
        // The item callback gets the page and -3 and then a null StreamInfo, and the plain task
        // callback below gets only null, four entries in all.
        RemoteTrackInfoTask bad = new RemoteTrackInfoTask(itemCallback);
        bad.execute(url("/bad"));
        finish(bad);
        RemoteTrackInfoTask badToTask = new RemoteTrackInfoTask(results::add);
        badToTask.execute(url("/bad"));
        finish(badToTask);
        assertEquals(Arrays.asList("<html><body>Server busy, 1, 2</body></html>", -3, null, null), results);
        results.clear();

        // No page (HTTP error): -1.
        pages.clear();
        RemoteTrackInfoTask missing = new RemoteTrackInfoTask(itemCallback);
        missing.execute(url("/missing"));
        finish(missing);
        // With no page the server answers 404, so onResult gets null and -1 and onStreamInfo gets
        // null.
        assertEquals(Arrays.asList(null, -1, null), results);
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        pages.put("/7.html", GOOD_PAGE);
        // The release latch keeps the server from answering, so the cancel lands while the request
        // is in flight.
        release = new CountDownLatch(1);
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(results::add);
        task.execute(url("/stream"));
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        task.cancel(true);
        release.countDown();
        // Polls up to 500 rounds of 10 ms, five seconds, idling the looper each round so the task
        // can reach FINISHED.
        for (int i = 0; (i < 500) && (task.getStatus() != AsyncTask.Status.FINISHED); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no callback is
        // expected.
        assertTrue(results.isEmpty());
    }

    /** A descriptor of a small file, as the screens get from getAssets().openFd. */
    private static AssetFileDescriptor openAsset() throws Exception {
        // A temp file of 64 zero bytes, deleted on exit; the descriptor covers all of it from
        // offset 0.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[64]);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, file.length());
    }

    private static DataSource dataSource(AssetFileDescriptor asset) {
        // Built from the asset's own descriptor, offset and length, so metadata and exceptions
        // registered under it apply to the asset handed to the task.
        return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    @Test
    public void assetMetadataReachesTheInfoCallback() throws Exception {
        AssetFileDescriptor asset = openAsset();
        ShadowMediaMetadataRetriever.addMetadata(dataSource(asset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(dataSource(asset), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(dataSource(asset), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The cast picks the InfoCallback form; the same method reference also fits TaskCallback,
        // which is used below.
        AdTrackInfoTask task = new AdTrackInfoTask((InfoCallback) results::add);
        task.execute(asset);
        finish(task);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(Arrays.asList("Singer", "Album", "1999"), Arrays.asList(info.artist, info.album, info.year));
        // A TaskCallback gets the "no stream info" marker.
        AdTrackInfoTask toTask = new AdTrackInfoTask((TaskCallback) results::add);
        toTask.execute(openAsset());
        finish(toTask);
        // The TaskCallback receives the shared StreamInfo.empty() instance, not the TrackInfo.
        assertSame(StreamInfo.empty(), results.get(1));
    }

    @Test
    public void unreadableAssetGivesNull() throws Exception {
        AssetFileDescriptor asset = openAsset();
        // The registered exception makes the retriever fail on this source, and the callback must
        // receive exactly one null.
        ShadowMediaMetadataRetriever.addException(dataSource(asset), new IllegalArgumentException("not media"));
        AdTrackInfoTask task = new AdTrackInfoTask((InfoCallback) results::add);
        task.execute(asset);
        finish(task);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
