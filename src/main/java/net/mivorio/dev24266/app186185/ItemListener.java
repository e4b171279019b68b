package net.mivorio.dev24266.app186185;

/**
 * Hears every state change of an entry in an AudioCacheMap.
 */
public interface ItemListener {
    void onStateChanged(String key, CacheItem.CacheState state);
}
