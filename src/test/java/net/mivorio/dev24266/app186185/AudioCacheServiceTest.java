/*
 * Runs AudioCacheService, and each service it starts, against an HttpServer on the loopback
 * address, recording every local broadcast they send. The server sends 1000 bytes for most paths
 * and 3 MiB for paths starting with /big. After its first 2 MiB the big file waits on a latch, so
 * a download can be caught mid-way. runUntil drives everything: it idles the main looper and hands
 * each recorded service start to a kept ServiceController, because Robolectric records
 * startService calls without running them. Tests then check broadcast order, cache entries and
 * files on disk.
 */
package net.mivorio.dev24266.app186185;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with FileDownloader and its cache file services, started as the app starts
 * them, against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The package prefix that the app's broadcast actions and intent extras start with.
     */
    private static final String P = "net.mivorio.dev24266.app186185.";
    private static final String FD = P + "FileDownloader.broadcast.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    /**
     * 3 << 20 is 3,145,728 bytes (3 MiB), more than the 2 MiB the server sends before it waits.
     */
    private static final int BIG = 3 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, as Android keeps a single running instance of each
     * service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * The last start id handed to each service class. idle compares it with the id the service
     * last stopped with.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * tearDown also counts it down, so a server thread still waiting is freed instead of holding
     * on for its full 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * volatile because server threads write it and the test thread reads it.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the port back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            byte[] body = body(path.startsWith("/big") ? BIG : 1000);
            // Paths ending in .html are labelled as HTML, so the downloader's refusal of a web
            // page can be tested.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is declared up front, so a client knows the body is complete once all
            // bytes arrive.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The big file stops after one buffer's worth until the test releases it.
                int first = Math.min(body.length, 2 << 20);
                out.write(body, 0, first);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // Each request gets its own thread, so a request waiting on the latch does not block later
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "ERROR",
                FD + "CANCELLED", CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "LOADED", CACHE + "STATUS_CHANGE",
                P + "AudioCacheSaver.broadcast.SAVED", P + "AudioCacheUpdater.broadcast.SAVED")) {
            filter.addAction(action);
        }
        // Without this category the filter would not match broadcasts that carry the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Only created, not started; runUntil starts whatever the service itself starts.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        // The latch is released before services and the server stop, so waiting handler threads
        // can finish.
        release.countDown();
        for (ServiceController<? extends Service> service : started.values()) {
            service.destroy();
        }
        controller.destroy();
        server.stop(0);
    }

    private static byte[] body(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is its index mod 256, giving known contents to compare downloaded files
            // against.
            body[i] = (byte) i;
        }
        return body;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs the main looper, and each service started meanwhile on the instance Android would use,
     * until the check holds.
     */
    private void runUntil(BooleanSupplier check) throws Exception {
        // Polls every 5 ms and fails the test if the check still does not hold after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !check.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Only the first start creates the service; later starts reuse that instance, as
                // Android would.
                if (!started.containsKey(type)) {
                    started.put(type, Robolectric.buildService(type, intent).create());
                }
                // Start ids count 1, 2, 3 and so on per class, the sequence Android hands a
                // service.
                int startId = lastStartIds.merge(type, 1, Integer::sum);
                started.get(type).withIntent(intent).startCommand(0, startId);
            }
        }
    }

    private boolean has(String action) {
        return broadcasts.stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    /**
     * Gives the action suffixes in arrival order; for example FD + "PROGRESS" becomes "PROGRESS".
     */
    private List<String> received(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }

    /**
     * True once the IntentService of that type has handled every intent it was started with.
     */
    private boolean idle(Class<? extends IntentService> type) {
        // An IntentService calls stopSelf with each intent's start id after handling it. Matching
        // the last start id therefore means its queue is empty.
        return shadowOf(started.get(type).get()).getStopSelfId() == lastStartIds.get(type);
    }

    /**
     * Asks the cache, on its cache file, for the URL of the path, and runs until the broadcast.
     */
    private String request(String path, String cacheFile, String until) throws Exception {
        String url = url(path);
        // The cache file the service records this download in.
        cache.setCurrentFile(cacheFile);
        assertTrue(cache.downloadFile(url));
        runUntil(() -> has(until));
        return url;
    }

    private void assertEndedWithoutFile(String url, CacheItem.CacheState state) {
        assertEquals(state, cache.getCacheItem(url).state);
        // An ended download must leave no file behind at the URL's path.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    /**
     * Merges a cache file into the current cache, as the screens merge theirs, and checks that the
     * URL, unknown to the current cache before, comes with it as cached.
     */
    private void mergeCachedEntry(String cacheFile, String url) throws Exception {
        // Checked first, so the entry found after the merge can only have come from the merged
        // file.
        assertFalse(cache.hasCacheEntry(url));
        cache.loadAndMerge(cacheFile);
        runUntil(() -> has(CACHE + "LOADED"));
        assertTrue(cache.isCached(url));
    }

    @Test
    public void aDownloadEndsInTheCache() throws Exception {
        String url = request("/song.mp3", "download.dat", CACHE + "DOWNLOADED");

        // Exactly one PROGRESS broadcast arrives for the 1000-byte file.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), received(FD));
        // The downloader's request asks for audio content.
        assertEquals("audio/*", acceptHeader);
        assertTrue(cache.isCached(url));
        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The screens look the file up by the item's file name.
        assertArrayEquals(body(1000), Files.readAllBytes(new File(cache.getFilePath(item.fileName)).toPath()));
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(CACHE + "STATUS_CHANGE")) {
                states.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        // The status extras arrive in this order for one download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);

        // Asking again for the cached file downloads nothing, and the service leaves the foreground.
        assertTrue(cache.downloadFile(url));
        // A URL already cached starts no download, and the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDirectoryTargetTakesTheFileNameOfTheSource() throws Exception {
        File folder = new File(app.getFilesDir(), "folder");
        assertTrue(folder.mkdirs());
        // FileDownloader is started directly with its extras, without going through the cache
        // service.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("/song.mp3"))
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        runUntil(() -> has(FD + "DOWNLOADED"));

        // With a folder as the target, the file is named after the last segment of the source URL.
        assertArrayEquals(body(1000), Files.readAllBytes(new File(folder, "song.mp3").toPath()));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        String url = request("/page.html", "html.dat", FD + "ERROR");

        // Only DOWNLOADING and ERROR arrive, with no PROGRESS or DOWNLOADED for the HTML answer.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), received(FD));
        assertEndedWithoutFile(url, CacheItem.CacheState.ERROR);
    }

    @Test
    public void aCancelledDownloadReportsCancelledAndLeavesNoFile() throws Exception {
        // Waiting for PROGRESS means the cancel lands while the server is holding the big file at
        // 2 MiB.
        String url = request("/big.mp3", "cancel.dat", FD + "PROGRESS");

        cache.cancelDownload(url);
        runUntil(() -> has(FD + "CANCELLED"));
        // The held 1 MiB is released after CANCELLED, so the downloader's handler can return.
        // Idling the looper afterwards delivers any late broadcast before the checks below.
        release.countDown();
        runUntil(() -> idle(FileDownloader.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(received(FD).contains("ERROR"));
        assertFalse(received(FD).contains("DOWNLOADED"));
        assertEndedWithoutFile(url, CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void theLoaderReadsBackWhatTheSaverWrote() throws Exception {
        String url = url("/saved.mp3");
        cache.setCurrentFile("saved.dat");
        // The entry is made by hand, with no download behind it.
        cache.setItemCached(url, true);
        cache.setItemState(url, CacheItem.CacheState.DOWNLOADED);
        // Moving to another file saves the current one.
        cache.setCurrentFile("later.dat");
        runUntil(() -> has(P + "AudioCacheSaver.broadcast.SAVED"));

        // Merging saved.dat into later.dat, the current file, must bring the entry back as it was
        // saved.
        mergeCachedEntry("saved.dat", url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = url("/other.mp3");
        cache.setCurrentFile("other.dat");
        // The download starts while other.dat is current, then the service moves on to shown.dat.
        // Its completion must still be written into other.dat.
        cache.downloadFile(url);
        cache.setCurrentFile("shown.dat");
        runUntil(() -> has(P + "AudioCacheUpdater.broadcast.SAVED") && has(CACHE + "DOWNLOADED"));

        mergeCachedEntry("other.dat", url);
        assertTrue(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteCacheRemovesTheFile() throws Exception {
        String url = request("/gone.mp3", "delete.dat", CACHE + "DOWNLOADED");
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        assertTrue(cache.deleteCache(url));
        // The screen that asked may stop the service before the deletion ends.
        controller.destroy();
        runUntil(() -> has(CACHE + "DELETED"));

        assertFalse(file.exists());
        // The service's map for delete.dat no longer lists the URL as cached.
        assertFalse(AudioCacheService.findCacheMap("delete.dat").isCached(url));
    }

    @Test
    public void aFullMapDropsItsEldestEntryAndDeletesItsFile() throws IOException {
        File file = new File(cache.getCurrentDirectory(), "eldest.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        List<String> deletions = new ArrayList<>();
        // A map of capacity 2 whose listener records each call as "uri path deleted".
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, deleted) -> deletions.add(fromUri + " " + toPath + " " + deleted));
        map.setPath("a", file.getPath());
        map.setState("b", CacheItem.CacheState.QUEUED);
        // Reading "a" makes it the most recently used entry, so adding "c" evicts "b" instead.
        map.getState("a");
        map.setState("c", CacheItem.CacheState.QUEUED);
        assertTrue(map.hasEntry("a"));
        assertFalse(map.hasEntry("b"));

        // Now "a" is the eldest entry, so adding "d" evicts it and deletes its file.
        map.setState("d", CacheItem.CacheState.QUEUED);

        assertFalse(map.hasEntry("a"));
        assertFalse(file.exists());
        // Only the eviction of "a", which had a file, reached the listener; evicting "b" left no
        // entry in the list.
        assertEquals(Arrays.asList("a " + file.getPath() + " true"), deletions);
    }
}
