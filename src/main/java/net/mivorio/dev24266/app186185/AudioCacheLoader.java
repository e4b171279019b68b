package net.mivorio.dev24266.app186185;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map of the file named by FILENAME from the app's files and registers it with
 * AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder.
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                map.readFrom(file);
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        // The request's extras go along, so receivers can tell which request this answers.
        AudioCacheSaver.broadcastResult(this, "net.mivorio.dev24266.app186185.AudioCacheLoader.broadcast." + result, intent);
    }
}
