package net.mivorio.dev24266.app186185;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs an audio screen as Android would: AudioService and AudioCacheService are bound to it, and
 * each service it starts runs on the instance Android would use. Every track is media of one
 * second that prepares at once. The sample hosts are served from this machine: the feed lists
 * the episodes, and every other path is a small audio file.
 */
final class AudioScreens implements AutoCloseable {
    /**
     * Package prefix with its trailing dot. It builds action names, class names, preference file
     * names and extra keys, so it must match the app's package exactly.
     */
    static final String P = "net.mivorio.dev24266.app186185.";
    /** The podcast feed Audio295981's playlist manager expands; tests may change it. */
    volatile String feed = feed(2);
    private final HttpServer server;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both services are created before any screen exists, so bind() can hand their binders out
     * when the screen asks to bind.
     */
    final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    /** Intents of services the screen started that no service here runs (SetRingtoneService's). */
    final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Maps each service type to the one instance that runs it. AudioService and AudioCacheService
     * are entered up front, so their later starts reach the bound instance and not a second copy.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
    private int startId;
    private ActivityController<? extends Activity> screen;

    AudioScreens() throws IOException {
        // Port 0 lets the system choose a free port; the chosen port is read back for the proxy
        // setting.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only a path ending in feed.xml gets the feed. Every other path gets 1000 zero bytes
            // served as audio.
            boolean isFeed = exchange.getRequestURI().getPath().endsWith("feed.xml");
            byte[] body = isFeed ? feed.getBytes(StandardCharsets.UTF_8) : new byte[1000];
            exchange.getResponseHeaders().set("Content-Type", isFeed ? "application/rss+xml" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The setting that points the sample data's hosts at this machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Every plain-HTTP request, whatever its host, goes to this server, so the sample hosts
        // such as media.mivorio.test resolve nowhere else.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Duration 1000 ms and preparation delay 0, which is the one-second media that prepares at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each run is a new process, which holds no cache map until it has read its file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        started.put(AudioService.class, player);
        started.put(AudioCacheService.class, cache);
        // This must be registered before the screen starts, or the screen's bindService finds no
        // binder. The intent carries the START action the screen binds with.
        bind(new Intent(P + "audio.action.START", null, app, AudioService.class), player.get());
        bind(new Intent(app, AudioCacheService.class), cache.get());
    }

    /** A feed of that many episodes. */
    static String feed(int episodes) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>");
        for (int i = 1; i <= episodes; i++) {
            feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"http://media.mivorio.test/Audio295981/episode-")
                    .append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        return feed.append("</channel></rss>").toString();
    }

    /** Ends the screen and the services, whose receivers would otherwise hear later tests. A second call ends nothing more. */
    @Override
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
        for (ServiceController<? extends Service> service : started.values()) {
            service.destroy();
        }
        // Emptying the map is what makes a second close() destroy nothing more.
        started.clear();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void bind(Intent intent, Service service) {
        // Binding is answered by calling onBind directly, so the screen holds the same binder the
        // test inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Starts the screen and runs until it lists its tracks. */
    <T extends Activity> T start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        this.screen = controller;
        T activity = controller.get();
        // The adapter can still be null while the tracks load, hence the null check before the
        // count.
        runUntil(() -> (list(activity).getAdapter() != null) && (list(activity).getAdapter().getItemCount() > 0));
        return activity;
    }

    void run() {
        runUntil(() -> true);
    }

    /**
     * Runs the main looper, and each service started meanwhile, until the check holds and nothing
     * is left to run. Bind requests of the bound services are passed over.
     */
    void runUntil(BooleanSupplier check) {
        // Ten-second wall-clock deadline, shared across the whole wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets queued main-thread work post its service starts before they are
            // collected.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // The check is tested only once no start is pending, so a true check never leaves
                // a start unrun.
                if (check.getAsBoolean()) {
                    return;
                }
                assertTrue("timed out", System.currentTimeMillis() < end);
                // The 5 ms pause lets the HTTP server and background download threads make
                // progress between passes.
                sleep();
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // SetRingtoneService is only recorded, never run, so tests can read its intent.
                if (type == SetRingtoneService.class) {
                    otherStarts.add(intent);
                } else if (!started.containsKey(type)) {
                    // Start ids count up across all services from 1, as the system hands them out.
                    started.put(type, Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
                } else if ((intent.getAction() != null) || (type != AudioCacheService.class)) {
                    started.get(type).withIntent(intent).startCommand(0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the list binds no rows, and
        // findViewHolderForAdapterPosition finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** The row's title and its marks, as "Title|playback|cache". */
    static String row(Activity screen, int position) {
        // The position must be among the rows laid out in the 480x1600 area, or there is no
        // holder.
        View row = list(screen).findViewHolderForAdapterPosition(position).itemView;
        // Empty marks give "Title||", for example "Chime||" before anything plays.
        return text(row, R.id.row_title) + "|" + text(row, R.id.row_playback) + "|" + text(row, R.id.row_cache);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the row's context menu, as a long press does, and chooses the entry with that title. */
    static void chooseFromRowMenu(Activity screen, int position, int titleRes) {
        View row = list(screen).findViewHolderForAdapterPosition(position).itemView;
        // performLongClick is true only when a listener handled the press, so this asserts the
        // menu was opened.
        assertTrue(row.performLongClick());
        // The menu dialog appears only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String title = screen.getString(titleRes);
        // Entries are matched by displayed text, so the string resource must equal the entry
        // exactly.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }
}
