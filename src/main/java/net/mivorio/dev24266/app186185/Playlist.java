package net.mivorio.dev24266.app186185;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of an audio screen, in the order the screen lists them, with the current row and the
 * repeat and shuffle modes that decide which row plays next. Its id is also the folder of its
 * assets, so a playlist rebuilt from its id keeps its folder.
 */
public class Playlist {
    /** The names are stored in the screens' preferences. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** The names are stored in the screens' preferences. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the listener asked for the next track, or a track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Who made a playlist: the screens build theirs from their resources. */
    public enum PlaylistSource { AUTOMATIC }

    /** The track type of an entry that is a podcast feed: it expands into the tracks the feed lists. */
    private static final String TYPE_FEED = "feed";

    public String id;
    public String title;
    public String folder;
    public String description, artwork, author, copyright;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current row; setCurrentIndex turns any index out of range into -1.
     */
    private int currentIndex = -1;
    /** The rows in the order shuffle plays them, made by shuffle(). */
    private int[] order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when the screen's track types hold a feed, which only a playlist manager can expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An entry with an empty file doesn't count as a feed. The loop stops at the shorter
            // of the two arrays.
            if (TYPE_FEED.equals(types[i]) && files[i].length() > 0) return true;
        }
        return false;
    }

    /** Nothing needs preparing before the screens compare playlists. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at a row, or null for a row that does not exist. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current row, or -1 when none is. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Checked against -1 first, so no row matches while nothing is current.
        return index != -1 && index == currentIndex;
    }

    /** The key of the item at a row (its uri), or null. */
    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The row of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The first row whose item has this uri, or -1. */
    public int indexOfPath(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** True for this very playlist object only; a copy with the same tracks is another playlist. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same rows; other may be null. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /** The same tracks, which shuffle plays in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals counts two null orders as equal, so two playlists never shuffled have the
        // same order.
        return hasSameTracks(other) && Arrays.equals(order, other.order);
    }

    /** Draws a new order for shuffle to play the rows in. */
    public void shuffle() {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) rows.add(i);
        // Each call draws a new order, so shuffling again changes what hasSameOrder sees.
        Collections.shuffle(rows);
        order = new int[rows.size()];
        for (int i = 0; i < order.length; i++) order[i] = rows.get(i);
    }

    /**
     * Makes the next row in play order current and returns it. A completed track plays again
     * while one track repeats. Past the last track the list starts over while all tracks repeat;
     * otherwise -1 comes back and the current row stays.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) return -1;
        // Only a completed track repeats under ONE_TRACK; a manual next still moves on, and with
        // no current row there is nothing to repeat.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        // With no current row stepOf gives -1, so play starts at step 0. With 3 rows and the
        // current one at step 2, step becomes 3, the size, so the list has ended.
        int step = stepOf(currentIndex) + 1;
        if (step == items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            step = 0;
        }
        currentIndex = rowAt(step);
        return currentIndex;
    }

    /**
     * Makes the row before the current one in play order current and returns it. Before the first
     * track the list goes round to the last while all tracks repeat; otherwise it stays on the first.
     */
    public int previous() {
        if (items.isEmpty()) return -1;
        int step = stepOf(currentIndex) - 1;
        // Under ALL_TRACKS, step 0 wraps to the last step (size - 1). Otherwise, or with nothing
        // current, it stays at step 0, the first track in play order.
        if (step < 0) step = (repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1 ? items.size() - 1 : 0);
        currentIndex = rowAt(step);
        return currentIndex;
    }

    /** The rows in play order, or null while the rows play as listed. */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return null;
        // The order is drawn the first time shuffle mode needs it and kept until shuffle is called
        // again.
        if (order == null) shuffle();
        return order;
    }

    /** Where a row comes in play order; -1 for no row. */
    private int stepOf(int row) {
        int[] rows = playOrder();
        // Playing as listed, a row's step is the row itself.
        if (rows == null || row == -1) return row;
        for (int step = 0; step < rows.length; step++) {
            if (rows[step] == row) return step;
        }
        return -1;
    }

    private int rowAt(int step) {
        int[] rows = playOrder();
        // step must lie in 0..size-1; advance and previous keep it there.
        return rows == null ? step : rows[step];
    }

    /**
     * Builds a playlist from a screen's four arrays (files, titles, descriptions, track types).
     * The screens build with their context and set the folder; a playlist manager rebuilds one
     * from its id and title on its worker thread, while another thread may cancel it.
     */
    public static class PlaylistBuilder {
        public String folder;
        /** The class name of the screen that builds the playlist. */
        public String owner;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, artwork, author, copyright;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel is called from another thread while the worker reads the flags
         * between entries and feed events.
         */
        private volatile boolean started, finished, cancelled, failed;

        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds a track for each entry. A feed entry is fetched and adds the tracks it lists, so a
         * list with a feed must be built off the main thread. Stops when cancelled; a feed that
         * can't be read makes build return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            // titles, descriptions and trackTypes are indexed by the files index, so each must be
            // at least as long as files. A cancel or failure ends the loop after the entry in
            // progress.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                if (TYPE_FEED.equals(trackTypes[i])) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // Failing stops the remaining entries and makes build return null.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.Source.valueOf(trackTypes[i].toUpperCase(Locale.US))));
                }
            }
            return this;
        }

        /** Adds the enclosure of each item of an RSS feed as a remote track, with the item's title and description. */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With a null encoding the parser takes it from the XML declaration.
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    // getName is null for text events, so the tag name is compared by its
                    // constant.
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.Source.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && item != null && "title".equals(name)) {
                        item.title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && item != null && "description".equals(name)) {
                        item.description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && item != null && "enclosure".equals(name)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item without an enclosure url adds no track.
                        if (item.uri != null) items.add(item);
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            // Set even when a feed failed, so isRunning turns false either way.
            finished = true;
            if (failed) return null;
            Playlist playlist = new Playlist(items);
            // id and folder stand in for each other: a screen's playlist gets its folder as id,
            // and one rebuilt from an id gets that id as folder.
            playlist.id = (id != null ? id : folder);
            playlist.folder = (folder != null ? folder : id);
            playlist.title = title;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.copyright = copyright;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !finished;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and reads it back.
     * Another thread may cancel a load by setting its state.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file that load read was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads a saved playlist file and its save time; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it ran stays cancelled and reads nothing.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // readLine drops line breaks. JSON written by save keeps breaks inside strings
                // escaped, so the joined text still parses.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line);
                }
                // A cancel during the read ends with state CANCELLED, nothing parsed and no
                // exception.
                if (isCancelled()) return;
                saved = new JSONObject(text.toString());
                timestamp = saved.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // Callers handle only IOException: a JSONException, such as one for a missing
                // timestamp, is wrapped, and FileNotFoundException passes as it is.
                throw (e instanceof IOException ? (IOException) e : new IOException(e));
            }
        }

        /** The playlist of the file that load read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Needs a load that ended DONE; the JSON comes from that read.
                JSONArray tracks = saved.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // optString with a null fallback turns a missing key back into null. save
                    // leaves a key out when its value was null.
                    items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source"))));
                }
                Playlist read = new Playlist(items);
                read.id = saved.optString("id", null);
                read.title = saved.optString("title", null);
                read.folder = saved.optString("folder", null);
                read.description = saved.optString("description", null);
                read.artwork = saved.optString("artwork", null);
                read.author = saved.optString("author", null);
                read.copyright = saved.optString("copyright", null);
                // The mode must be an enum constant's name; any other name throws
                // IllegalArgumentException, which comes back as an IOException.
                read.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
                read.shuffleMode = ShuffleMode.valueOf(saved.getString("shuffleMode"));
                return read;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces an earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("copyright", playlist.copyright)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw (e instanceof IOException ? (IOException) e : new IOException(e));
            }
        }
    }
}
