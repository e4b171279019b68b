package net.mivorio.dev24266.app186185;

import java.util.Locale;

/** Formats a track time for the player controls. */
public class TimeFormatter {
    /** Milliseconds as minutes and seconds, e.g. 65000 as "1:05" and 0 as "0:00". */
    public static String format(int millis) {
        // Integer division drops part seconds, so 65999 ms still shows "1:05". Locale.US keeps
        // ASCII digits.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
