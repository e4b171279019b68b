package net.mivorio.dev24266.app186185;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app's
 * files, then broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and AudioCacheUpdater show while they write a cache file.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /**
     * Broadcasts a cache file service's result with all the extras of the request it answers.
     */
    static void broadcastResult(Context context, String action, Intent request) {
        Intent broadcastIntent = new Intent(action);
        // Receivers' intent filters must list CATEGORY_DEFAULT to match.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra, so FILENAME and the caller's own extras reach the receiver.
        broadcastIntent.putExtras(request);
        // A local broadcast: only receivers in this process hear it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_notification, createNotification(this));
        // Queues the intent for the worker thread; IntentService stops itself once its queue is
        // empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.FILENAME");
        // Null when nothing is registered under the name. The result is then ERROR and no file is
        // written.
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                // FileOutputStream replaces the file's old content.
                map.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.broadcastResult(this, "net.mivorio.dev24266.app186185.AudioCacheSaver.broadcast." + result, intent);
    }
}
