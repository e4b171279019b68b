package net.mivorio.dev24266.app186185;

/** How the audio screens play their tracks: the app has the one streaming player. */
public enum PlayerType {
    /**
     * The only constant, and the one PodcastPreferences always returns.
     */
    STREAM
}
