package net.mivorio.dev24266.app186185;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from the status page of its server, 7.html at the server's root:
 * one comma-separated line of current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and song title. A page that gives no such line gives null.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    /*
     * Codes handed to an ItemCallback with the page. A usable page comes with its HTTP status.
     * -1 and -3 tell of a bad page, which the screens remember so as not to ask for it again;
     * -2 tells of a page that could not be fetched at all, which may pass.
     */
    /** The server answered with an HTTP error instead of the page; the page is null. */
    static final int NO_PAGE = -1;
    /** The page could not be fetched (bad URL, no connection, broken read); the page is null. */
    static final int NOT_FETCHED = -2;
    /** The page holds no status line. */
    static final int BAD_PAGE = -3;

    /** A status page is one short line, so no more is read (nor a whole media file downloaded). */
    private static final int MAX_PAGE_LENGTH = 16 * 1024;

    /** Gets the page with its code, then the StreamInfo read from it (null for a bad page). */
    public interface ItemCallback {
        void onResult(String html, int statusCode);

        void onStreamInfo(StreamInfo streamInfo);
    }

    private final ItemCallback itemCallback;
    private String page;
    private int statusCode;

    public RemoteTrackInfoTask(TaskCallback callback) {
        super(callback);
        itemCallback = null;
    }

    public RemoteTrackInfoTask(ItemCallback callback) {
        super(null);
        itemCallback = callback;
    }

    /** The page that tells of the item at url: its server's status page. */
    URL getPageUrl(String url) throws MalformedURLException {
        return new URL(new URL(url), "/7.html");
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) getPageUrl(urls[0]).openConnection();
            // Stream servers send their status page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                statusCode = connection.getResponseCode();
                // Any status other than 200 is reported as NO_PAGE, and the real code is lost.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    statusCode = NO_PAGE;
                    return null;
                }
                page = read(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            statusCode = NOT_FETCHED;
            return null;
        }
        // Reached only with a page from a 200 answer. parse gives null when the page has no status
        // line.
        StreamInfo info = StreamInfo.parse(page);
        if (info == null) {
            statusCode = BAD_PAGE;
        }
        return info;
    }

    private static String read(Reader reader) throws IOException {
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            // The limit is checked before each read, so the text can pass it by less than one
            // buffer: at most 16383 + 4096 = 20479 chars.
            while ((text.length() < MAX_PAGE_LENGTH) && ((count = reader.read(buffer)) != -1)) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        if (itemCallback != null) {
            // Only the ItemCallback constructor gets these, onResult always before onStreamInfo.
            itemCallback.onResult(page, statusCode);
            itemCallback.onStreamInfo(streamInfo);
        }
        super.onPostExecute(streamInfo);
    }
}
