package net.mivorio.dev24266.app186185;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the kinds of links apart and turns them into text for messages.
 */
public final class UriUtils {

    /** Display text longer than this is cut short. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /** A link to one of the app's own screens, mivorio:ScreenName. */
    static boolean isInternalUri(Uri uri) {
        // The scheme is compared as written, so "MIVORIO:" is not taken as internal.
        return "mivorio".equals(uri.getScheme());
    }

    /** A page the WebView shows itself: a web page or a page bundled with the app. */
    static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /** The link as a reader would write it, without percent escapes. */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Long text is cut and ends with an ellipsis. */
    static String shortenForDisplay(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // Keeps 59 characters and adds the ellipsis, so the result is exactly 60. A 61-character
        // text loses its last two characters.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** A tel: link with the number alone: spaces, dashes and brackets dropped, letters as digits. */
    static Uri normalizePhoneUri(Uri uri) {
        // fromParts escapes the normalized number as a tel: URI needs.
        return Uri.fromParts("tel", PhoneNumberUtils.normalizeNumber(uri.getSchemeSpecificPart()), null);
    }
}
