package net.mivorio.dev24266.app186185;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns the links of a page into the URIs that are handed to other apps.
 */
public final class UriConverter {

    private UriConverter() {
    }

    /**
     * The screens pass a number for each kind of link; no rule is known for it, so the URI is
     * handed on as it is.
     */
    static Uri rewrite(Uri uri, int code) {
        // Returns the same Uri whatever the code is.
        return uri;
    }

    /**
     * An intent: link gives the data of the intent it describes (null if it has none); any other
     * link is already one another app can open.
     */
    static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            // A malformed intent: link throws URISyntaxException to the caller. An intent with no
            // data gives null.
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}
