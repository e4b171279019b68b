package net.mivorio.dev24266.app186185;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the same status line as {@link RemoteTrackInfoTask}, for a remote file that is not live,
 * from the page at the item's own URL.
 */
public class HtmlTrackInfoTask extends RemoteTrackInfoTask {
    public HtmlTrackInfoTask(TaskCallback callback) {
        super(callback);
    }

    @Override
    URL getPageUrl(String url) throws MalformedURLException {
        // The page is the item's own URL unchanged; a malformed URL throws.
        return new URL(url);
    }
}
