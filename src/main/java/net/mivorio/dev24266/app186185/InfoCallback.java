package net.mivorio.dev24266.app186185;

/** Gets an asset's media metadata on the main thread; null when it could not be read. */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
