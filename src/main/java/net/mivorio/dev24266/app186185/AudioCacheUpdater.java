package net.mivorio.dev24266.app186185;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY cached and
 * DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, or else the one read
 * from the file) and writes that map to its file, then broadcasts SAVED or ERROR with all the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.KEY");
        File file = getFileStreamPath(fileName);
        String result = "SAVED";
        try {
            // A registered map is changed in place, so its listeners hear the new state. Otherwise
            // the map is read from the file and has no listeners.
            AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                // A missing file starts an empty map that holds only this entry.
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            // setPath keeps only the file name, so the download must lie in the cache folder to be
            // found again.
            map.setPath(key, intent.getStringExtra("net.mivorio.dev24266.app186185.extra.PATH"));
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Written even for a registered map, so the file agrees with it.
            map.writeTo(file);
        } catch (IOException | IllegalArgumentException e) {
            // A failure part-way can leave a registered map changed while its file is not written.
            result = "ERROR";
        }
        AudioCacheSaver.broadcastResult(this, "net.mivorio.dev24266.app186185.AudioCacheUpdater.broadcast." + result, intent);
    }
}
