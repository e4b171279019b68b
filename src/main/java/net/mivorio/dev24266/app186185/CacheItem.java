package net.mivorio.dev24266.app186185;

/**
 * One entry of an audio cache: the name of its file in the cache folder, whether the file is kept
 * as cached, the entry's state and its download progress in percent.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A new entry is not cached, has no file name, has state NONE and has progress 0.
     */
    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
