package net.mivorio.dev24266.app186185;

/** Gets a track info lookup's result on the main thread; null when there is none. */
public interface TaskCallback {
    /**
     * Called on the main thread, so it may touch views directly.
     */
    void onTrackInfoReady(StreamInfo streamInfo);
}
