package net.mivorio.dev24266.app186185;

/**
 * The audio cache's settings. No screen or preference sets them, so each holds the value that
 * lets the cache work: cached files are kept, queued downloads are requested again, and downloads
 * (and the deletion of their files) are allowed.
 */
public final class CacheSettings {

    /**
     * Only static settings, so it is never instantiated.
     */
    private CacheSettings() {
    }

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isDownloadQueued() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
