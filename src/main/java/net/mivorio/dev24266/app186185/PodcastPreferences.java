package net.mivorio.dev24266.app186185;

import android.content.Context;

/** The audio screens' player settings. */
public class PodcastPreferences {
    /** The player type the screens use; the app has only the streaming player. */
    public static PlayerType getPlayerType(Context context) {
        // The context is unused, and every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
