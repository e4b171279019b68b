/*
 * Runs as an Android service that owns the audio cache map for the current cache file and
 * coordinates the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services
 * through intents and local broadcasts. Requests arrive either as onStartCommand actions or as
 * direct calls through the binder returned by onBind. onCreate registers four inner receivers;
 * their results change item states in currentMap, the pending URL set and the names of the files
 * being loaded or saved, and are then re-broadcast to the app. Maps are kept in a static registry
 * keyed by cache file name, which startSaver fills before a save starts. A download counter keeps
 * the service in the foreground while downloads run; when it drops to zero, the cache is saved if
 * it changed and the notification is removed.
 */
package net.mivorio.dev24266.app186185;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One service instance owns currentMap and the state fields below. The receivers are inner
 * classes, so they read and write those fields directly on the thread LocalBroadcastManager
 * delivers on, which is the main thread.
 */
public class AudioCacheService extends Service implements PendingInfoTask {
    /**
     * These are the actions onStartCommand accepts. ACTION_START and ACTION_SET_ITEM are accepted
     * but do nothing there.
     */
    private static final String ACTION_START = "net.mivorio.dev24266.app186185.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "net.mivorio.dev24266.app186185.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "net.mivorio.dev24266.app186185.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "net.mivorio.dev24266.app186185.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "net.mivorio.dev24266.app186185.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "net.mivorio.dev24266.app186185.AudioCache.action.DELETE";

    /**
     * These extras are read from command intents and written to the intents sent to the helper
     * services, so both sides must use the same key strings.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev24266.app186185.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "net.mivorio.dev24266.app186185.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev24266.app186185.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "net.mivorio.dev24266.app186185.extra.TO_PATH";

    /**
     * These extras go out to FileDownloader and AudioCacheUpdater and come back on their
     * broadcasts. For example, the cache file name lets FileDownloaderReceiver tell whether a
     * result belongs to the current file.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev24266.app186185.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "net.mivorio.dev24266.app186185.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev24266.app186185.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "net.mivorio.dev24266.app186185.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev24266.app186185.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "net.mivorio.dev24266.app186185.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev24266.app186185.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "net.mivorio.dev24266.app186185.extra.KEY";
    private static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev24266.app186185.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev24266.app186185.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev24266.app186185.extra.TOTAL_BYTES";

    // Broadcast actions
    public static final String BROADCAST_LOADED = "net.mivorio.dev24266.app186185.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "net.mivorio.dev24266.app186185.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev24266.app186185.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev24266.app186185.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev24266.app186185.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev24266.app186185.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "net.mivorio.dev24266.app186185.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "net.mivorio.dev24266.app186185.AudioCache.broadcast.DELETED";
    /**
     * STATUS_CHANGE is sent by itemListener on each item state change, with the state name and the
     * item key.
     */
    public static final String BROADCAST_STATUS_CHANGE = "net.mivorio.dev24266.app186185.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * These are public extras on the outgoing broadcasts. For status and error broadcasts,
     * EXTRA_FILE holds the item's URI key, and broadcastError leaves it empty.
     */
    public static final String EXTRA_FILE = "net.mivorio.dev24266.app186185.extra.FILE";
    public static final String EXTRA_PATH = "net.mivorio.dev24266.app186185.extra.PATH";
    public static final String EXTRA_STATUS = "net.mivorio.dev24266.app186185.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev24266.app186185.extra.ERROR_MESSAGE";

    // Local broadcast
    LocalBroadcastManager localBroadcast;

    /**
     * This capacity is passed to every AudioCacheMap this service creates, and getCacheCapacity
     * exposes it to package code.
     */
    private static final int CACHE_CAPACITY = 1024;

    /**
     * The registry is static, so maps outlive one service instance. It is created lazily by the
     * first registerCache call. As a ConcurrentHashMap it cannot hold null keys or values, which
     * is why registerCache filters both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public AudioCacheService() {
    }

    /**
     * This is the name of the cache file whose entries currentMap holds. It stays empty until the
     * first setCurrentFile call, and FileDownloaderReceiver and the loader receiver compare
     * incoming file names with it.
     */
    private String currentFileName = "";
    /**
     * When non-empty, this file is loaded after the running save reports back, and a load of the
     * same name clears it.
     */
    private String queuedFileName = "";
    /**
     * hasChangedSinceSave compares lastChangeTime with lastSaveTime. lastChangeTime is stamped on
     * item state changes and on applied loads; lastSaveTime is stamped only when the saver reports
     * SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * This names the file whose save or load is in flight. It stops a second request for the same
     * name until the helper reports back, and the receivers act only on results that match it.
     */
    private String savingFileName;
    private String loadingFileName;

    private NotificationManager notificationManager;
    /**
     * The builder is created on first use and reused, so progress updates rebuild the same
     * notification instead of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * These are the URIs with a download in flight that this service still counts in
     * activeDownloadCount. The set is null whenever it is empty.
     */
    private Set<String> pendingUrls;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    static int getCacheCapacity() {
        return CACHE_CAPACITY;
    }

    /**
     * A null or empty name is ignored. A null map removes the name's entry instead of storing it.
     * A later registration under the same name replaces the earlier map.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * This counts download requests that still hold the foreground notification.
     * onDownloadFinished lowers it and clamps it at zero.
     */
    private int activeDownloadCount;

    /**
     * Every download request that is not already pending raises activeDownloadCount; one that
     * queues no download finishes at once, and a queued one when its download ends.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        // Every call uses the same notification id, so concurrent downloads share one foreground
        // notification, and PROGRESS updates replace its content.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * This hands a finished download that belongs to a cache file other than the current one over
     * to AudioCacheUpdater. Nothing happens unless the file name, URI and path are all non-empty.
     * The updater's SAVED, CANCELLED and ERROR broadcasts are handled by
     * AudioCacheUpdaterReceiver.
     */
    private void startUpdater(String fileName, String fromUri, String path, Intent intent) {
        if ((fileName != null) && !fileName.isEmpty() &&
                (fromUri != null) && !fromUri.isEmpty() &&
                (path != null) && !path.isEmpty()) {
            Intent updaterIntent = new Intent("net.mivorio.dev24266.app186185.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // All extras of the downloader broadcast are copied first, including the autoplay
                // flag and the autoplay intent. The three puts below then overwrite any copies
                // under the same keys, so the explicit values always win.
                updaterIntent.putExtras(intent.getExtras());
            }
            // Add extras listing the fileName, key, and path
            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fileName);
            updaterIntent.putExtra(EXTRA_KEY, fromUri);
            updaterIntent.putExtra(EXTRA_PATH, path);
            // Start the service
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
        }
    }

    /**
     * This returns null for a null or empty name, before any registration, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        AudioCacheMap map = null;
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            map = cacheMaps.get(fileName);
        }
        return map;
    }

    /**
     * This stores a flag under the key "notfound_" plus the file name in the private preferences
     * file "AudioCacheService". apply writes it asynchronously, and the flag is never cleared
     * here. loadAndMerge reads it to skip files that were already merged or missing.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * This returns false for a null or empty name and for names that markNotFound never flagged.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean markedNotFound = false;
        if ((fileName != null) && (fileName.length() > 0)) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return markedNotFound;
    }


    /**
     * This handles the five FileDownloader broadcasts. A broadcast is acted on when its cache file
     * name equals currentFileName, or when currentMap has an entry for its URI, so a URI shared
     * between cache files still updates the displayed map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // isCurrent is computed once per broadcast. For example, if a download starts for
            // "a.cache" and the user then switches to "b.cache", isCurrent is false, and
            // currentMap changes only if "b.cache" also holds that URI.
            boolean isCurrent = ((fileName != null) && fileName.equals(currentFileName));

            if ("net.mivorio.dev24266.app186185.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The state is set to DOWNLOADING and the URI is added to the pending set, and
                    // the new state is then re-broadcast together with the target path. Adding a
                    // URI that is already pending has no effect, because the pending set holds
                    // each URI once.
                    if (isCurrent || currentMap.hasEntry(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Update cache entry Status, set to DOWNLOADING
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Add URL to pending list
                        addPendingUrl(fromUri);
                        // Issue BROADCAST_DOWNLOADING broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                        localBroadcast.sendBroadcast(broadcastIntent);
                    }
                }
            }

            // currentMap is marked cached before it is set to DOWNLOADED. The autoplay intent
            // carried by the downloader broadcast runs next, and only then is the result
            // broadcast.
            if ("net.mivorio.dev24266.app186185.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentMap.hasEntry(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Update cache entry status
                        currentMap.setCached(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Check for Autoplay, and if enabled play the media
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    // If the PendingIntent was cancelled, only the autoplay is
                                    // skipped; the rest of the result handling still runs.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // eat exception
                                }
                            }
                        }
                        // wasPending must be read before removePendingUrl. After the removal,
                        // isPending is false, so onDownloadFinished would never run, leaving the
                        // counter high and the notification shown.
                        boolean wasPending = (isCurrent || isPending(fromUri));
                        // remove url from pending list
                        removePendingUrl(fromUri);
                        // Issue BROADCAST_DOWNLOADED broadcast
                        broadcastDownloaded(fromUri, path);
                        if (wasPending) {
                            onDownloadFinished();
                        }
                    }
                    // When the result is for another cache file, AudioCacheUpdater records it
                    // there. This also happens when currentMap shares the URI and was already
                    // updated above.
                    if (!isCurrent) {
                        // Audio has been added to a cache, which is not being displayed
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Call AudioCacheUpdater to update the cache
                        startUpdater(fileName, fromUri, path, intent);
                    }
                }
                return;
            }

            // The byte counts default to 0 when the extras are missing. They are cast to int for
            // setProgress, so a total above Integer.MAX_VALUE reaches it as a different, possibly
            // negative, number.
            if ("net.mivorio.dev24266.app186185.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentMap.hasEntry(fromUri)) {
                        long bytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileLabel = "";
                        if (path != null) {
                            // Only the last path segment is shown as the notification text, for
                            // example "x.mp3" for "/cache/audio/x.mp3".
                            fileLabel = AudioCacheService.this.fileNameOf(path);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileLabel)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // Reusing the foreground notification's id updates the same notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // The state is set to CANCELLED. The counter is lowered only if this service still
            // counted the download, which is when the file is current or the URI is pending.
            if ("net.mivorio.dev24266.app186185.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentMap.hasEntry(fromUri)) {
                        // Update cache entry status
                        currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            // remove url from pending list
                            removePendingUrl(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }

            // The map entry is set to ERROR. If the downloader supplied a message, it is forwarded
            // with the URI; otherwise broadcastError sends a generic error with an empty
            // EXTRA_FILE.
            if ("net.mivorio.dev24266.app186185.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentMap.hasEntry(fromUri)) {
                        // Update cache entry status
                        currentMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastIntent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcast.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            // remove url from pending list
                            removePendingUrl(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * This acts only on results whose file name equals savingFileName, so results of a superseded
     * save are ignored. SAVED, CANCELLED and ERROR each clear savingFileName and then start any
     * queued load, so a queued load waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev24266.app186185.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String theFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((theFile != null) && theFile.equals(savingFileName)) {
                    // Only a successful save stamps lastSaveTime. After a cancelled or failed
                    // save, hasChangedSinceSave stays true, so the next saveIfChanged tries again.
                    updateLastSaveTime();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, theFile);
                    localBroadcast.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    // If a queue file is defined, start a load with this file name
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // loadFile clears queuedFileName itself when the names match, and the
                        // assignment after it leaves the field empty in every case.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("net.mivorio.dev24266.app186185.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String theFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((theFile != null) && theFile.equals(savingFileName)) {
                    broadcastCancelled(theFile);
                    savingFileName = "";
                    // If a queue file is defined, start a load with this file name
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("net.mivorio.dev24266.app186185.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String theFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((theFile != null) && theFile.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // If a queue file is defined, start a load with this file name
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * This handles the loader's results. Loads started by loadAndMerge carry
     * EXTRA_MERGE_AND_DELETE and follow the merge path. Plain loads change state only when the
     * file name matches currentFileName or loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev24266.app186185.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String theFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((theFile != null) && (theFile.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // mergeCache returns false when the loaded file is the current one or no
                        // map is registered under its name. In that case nothing is broadcast, and
                        // the code falls through to the return below.
                        if (mergeCache(theFile)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(theFile);
                            return;
                        }
                    } else {
                        // A normal load is applied only if the user is still on that file; a
                        // LOADED that arrives after switching to another file only ends its load.
                        if (theFile.equals(currentFileName)) {
                            // Because loadingFileName still equals theFile at this point, the
                            // loadFile call inside switchCache, made when no map is registered
                            // under theFile, is skipped for a load this service started.
                            switchCache(theFile, true);
                            if (theFile.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(theFile);
                            // loadingFileName is cleared last, after switchCache, so it can still
                            // block that reload.
                            loadingFileName = "";
                        } else if (theFile.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            if ("net.mivorio.dev24266.app186185.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String theFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((theFile != null) && theFile.equals(loadingFileName)) {
                    broadcastCancelled(theFile);
                    loadingFileName = "";
                }
                return;
            }

            // A missing file in a merge load is flagged, so loadAndMerge will not request it
            // again. A missing file in a normal load is reported as an error, but only for the
            // load currently tracked.
            if ("net.mivorio.dev24266.app186185.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String theFile = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, theFile);
                } else if ((theFile != null) && theFile.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            // Errors in merge loads are dropped without a flag, so a later loadAndMerge call for
            // the same file tries again.
            if ("net.mivorio.dev24266.app186185.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String theFile = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if ((theFile != null) && theFile.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * This takes the text after the last '/' and falls back to the last '\' only when there is no
     * '/'. For example, "/a/b.mp3" gives "b.mp3", "C:\x\y.mp3" gives "y.mp3", a name without
     * separators is returned unchanged, and null gives "".
     */
    private String fileNameOf(String path) {
        String result;
        if (path != null) {
            int slashpos = path.lastIndexOf('/');
            if (slashpos < 0) {
                slashpos = path.lastIndexOf('\\');
            }
            if (slashpos >= 0) {
                result = path.substring(slashpos + 1);
            } else {
                result = path;
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * This handles AudioCacheUpdater results, keyed by the download's URI. The pending set matters
     * only for balancing activeDownloadCount; a SAVED result is always re-broadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev24266.app186185.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Check for Autoplay, and if enabled play the media
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // eat exception
                            }
                        }
                    }
                    // The URI is pending only if it was queued through this service and not yet
                    // removed. In that case this result ends the download's count.
                    if (isPending(key)) {
                        // remove url from pending list
                        removePendingUrl(key);
                        // Issue BROADCAST_DOWNLOADED broadcast
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            if ("net.mivorio.dev24266.app186185.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        // remove url from pending list
                        removePendingUrl(key);
                        onDownloadFinished();
                    }
                }
                return;
            }

            if ("net.mivorio.dev24266.app186185.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        // remove url from pending list
                        removePendingUrl(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * The map reports file deletions through this listener. Success becomes a DELETED broadcast;
     * failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                final String msg = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorMessage(fromUri, msg);
            }
        }
    };

    /**
     * currentMap is replaced by switchCache and mergeCache and set to null in onDestroy, so the
     * accessors below check it for null. Field initializers run in declaration order, so
     * mapListener above is already set, while itemListener, declared later, is still null here;
     * onCreate attaches it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(CACHE_CAPACITY, mapListener);

    /**
     * This accessor and the ones below forward to currentMap. When currentMap is null they answer
     * false or "", or do nothing.
     */
    public final boolean isCached(String key) {
        boolean isCached = false;
        if (currentMap != null) {
            isCached = currentMap.isCached(key);
        }
        return isCached;
    }

    public final String getFilePath(String key) {
        return ((currentMap != null) ? currentMap.getFilePath(key) : "");
    }

    public final String getFileName(String key) {
        return ((currentMap != null) ? currentMap.getFileName(key) : "");
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    public final void setItemCached(String key, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(key, cached);
        }
    }

    public final void setItemProgress(String key, int percent) {
        if (currentMap != null) {
            currentMap.setProgress(key, percent);
        }
    }

    public final void setItemProgressState(String key, int percent, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setProgressState(key, percent, state);
        }
    }

    /**
     * Saving always takes currentMap, which startSaver registers under fileName, whatever map that
     * name held before.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, currentMap);
    }

    /**
     * This starts AudioCacheLoader for a file unless a load for the same name is already tracked.
     * The result comes back to AudioCacheLoaderReceiver. A load for a different name replaces
     * loadingFileName, so results of the earlier load are then ignored unless they match
     * currentFileName.
     */
    final void loadFile(String fileName) {
        // We are asked to load a new file into cache
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);

                // loadingFileName is set before the service starts, so a repeated request made
                // before the result arrives is dropped.
                loadingFileName = fileName;
                startService(intent);

                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * The map is registered under fileName before AudioCacheSaver starts, so
     * findCacheMap(fileName) returns the map to be written. A request for the name already being
     * saved is dropped. A different name replaces savingFileName, so the earlier save's result is
     * then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) &&
                (map != null) && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            intent.putExtra(EXTRA_FILENAME, fileName);

            savingFileName = fileName;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map for fileName, a fresh empty map is created, registered and a load
     * from disk is started. Otherwise the registered map is reused, and when mergeCurrent is true the
     * current entries are merged into it.
     */
    private void switchCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap newCache = findCacheMap(fileName);
        if (newCache == null) {
            // No existing cache exists, so create a new one
            currentMap = new AudioCacheMap(CACHE_CAPACITY, mapListener);
            // The new map gets itemListener so its state changes stamp lastChangeTime and
            // broadcast STATUS_CHANGE.
            currentMap.itemListener = this.itemListener;
            registerCache(fileName, currentMap);
            loadFile(fileName);
        } else {
            // If mergeCurrent is true, merge the current cache into the new one
            newCache.mapListener = mapListener;
            newCache.itemListener = itemListener;
            // The identity check keeps a map from merging into itself when it is already current.
            if (mergeCurrent && (currentMap != null) && (newCache != currentMap)) {
                newCache.mergeFrom(currentMap);
            }
            currentMap = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * This serves merge loads. The loaded map absorbs the current entries, becomes currentMap
     * under currentFileName, and the loaded file is deleted, flagged not found and unregistered.
     * For example, with "a" current and a merge load of "b", the map of "b" gains a's entries and
     * becomes a's map, and b's file is removed so it is not merged twice.
     */
    private boolean mergeCache(String fileName) {
        boolean merged = false;
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName)) {
            AudioCacheMap newCache = findCacheMap(fileName);
            if (newCache != null) {
                if (newCache != null) {
                    // Merge the current cache into the loaded one
                    newCache.mapListener = mapListener;
                    newCache.itemListener = itemListener;
                    if ((newCache != currentMap) && (currentMap != null)) {
                        newCache.mergeFrom(currentMap);
                    }
                    currentMap = newCache;
                    // With an empty currentFileName, registerCache ignores this call, so the
                    // merged map stays current but is not registered.
                    registerCache(currentFileName, currentMap);
                }

                // The merged file lives in the app's private files directory returned by
                // getFileStreamPath, not in the audio cache folder.
                String destPath = getFileStreamPath(fileName).getAbsolutePath();
                File destFile = new File(destPath);
                if (destFile.exists()) {
                    // The delete runs in the background, and its result is not used.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onResult(boolean deleted) {
                        }
                    });
                    deleteTask.execute(destPath);
                }

                markNotFound(AudioCacheService.this, fileName);

                if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                    cacheMaps.remove(fileName);
                }
                merged = true;
            }
        }
        return merged;
    }

    /**
     * fileName must be non-null, because length() is called on it, and an empty name does nothing.
     * The same name keeps the map as it is. When no name was set yet, the collected entries are
     * kept. Otherwise the old map is saved under its name and a registered or fresh map is
     * switched in without merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFileName)) {
                    // Don't reset cache
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // No cache file yet, so keep the entries collected so far
                    switchCache(fileName, true);
                    return;
                }
                // Save the existing cache.
                saveCurrentCache();
            }
            switchCache(fileName, false);
        }
    }

    /**
     * fileName must be non-null. Files that are flagged not found, and the current file, are
     * skipped. loadingFileName is not set, so a merge load can run alongside a normal load; the
     * merge flag routes its results in the loader receiver.
     */
    public final void loadAndMerge(String fileName) {
        if ((fileName.length() > 0)
                && !isMarkedNotFound(AudioCacheService.this, fileName)
                && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Registering here is repeated inside startSaver, but it also covers a map whose name was
     * never registered.
     */
    private void saveCurrentCache() {
        // Save immediately
        registerCache(currentFileName, currentMap);
        saveFile(currentFileName);
    }

    private void updateLastSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Both times start at 0, so this is false until the first change. For example, a change at
     * 1000 and a save at 1200 give false, and a later change at 1300 gives true.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Save immediately
            saveFile(currentFileName);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 on. The id "audio_cache" must match the one
        // getNotificationBuilder uses, and IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

            // OPTIONAL: Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // An EMPTY or missing map is replaced with a fresh one before any receiver can write to
        // it.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(CACHE_CAPACITY, mapListener);
        }
        // The listener is attached here because the field initializer of currentMap ran before
        // itemListener existed.
        currentMap.itemListener = this.itemListener;
        // The downloaded files live in the app's cache folder, which every cache map shares.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        // Each receiver is registered only once per instance. The filters include
        // CATEGORY_DEFAULT, so broadcasts that add it still match; onDestroy unregisters them in
        // the same pairs.
        if (downloaderReceiver == null) {
            IntentFilter downloaderfilter = new IntentFilter("net.mivorio.dev24266.app186185.FileDownloader.broadcast.DOWNLOADED");
            downloaderfilter.addAction("net.mivorio.dev24266.app186185.FileDownloader.broadcast.DOWNLOADING");
            downloaderfilter.addAction("net.mivorio.dev24266.app186185.FileDownloader.broadcast.PROGRESS");
            downloaderfilter.addAction("net.mivorio.dev24266.app186185.FileDownloader.broadcast.CANCELLED");
            downloaderfilter.addAction("net.mivorio.dev24266.app186185.FileDownloader.broadcast.ERROR");
            downloaderfilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, downloaderfilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverfilter = new IntentFilter("net.mivorio.dev24266.app186185.AudioCacheSaver.broadcast.SAVED");
            saverfilter.addAction("net.mivorio.dev24266.app186185.AudioCacheSaver.broadcast.CANCELLED");
            saverfilter.addAction("net.mivorio.dev24266.app186185.AudioCacheSaver.broadcast.ERROR");
            saverfilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverfilter);
                // Tracked save and load names are reset when the receivers start, so no stale name
                // blocks a new request.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderfilter = new IntentFilter("net.mivorio.dev24266.app186185.AudioCacheLoader.broadcast.LOADED");
            loaderfilter.addAction("net.mivorio.dev24266.app186185.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderfilter.addAction("net.mivorio.dev24266.app186185.AudioCacheLoader.broadcast.CANCELLED");
            loaderfilter.addAction("net.mivorio.dev24266.app186185.AudioCacheLoader.broadcast.ERROR");
            loaderfilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderfilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("net.mivorio.dev24266.app186185.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("net.mivorio.dev24266.app186185.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("net.mivorio.dev24266.app186185.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. START_NOT_STICKY below means the system does
        // not restart the service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // We are asked to save current cache file
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current file. If both are empty, startSaver ignores
            // the request.
            if (((fileName == null) || (fileName.length() == 0))
                    && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }

            // With EXTRA_ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
            // successful save.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                if (hasChangedSinceSave()) {
                    saveFile(fileName);
                }
            } else {
                saveFile(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // We are asked to load a new file into cache
            String theFile = intent.getStringExtra(EXTRA_FILENAME);
            if (((theFile == null) || (theFile.length() == 0))
                    && (currentFileName != null) && (currentFileName.length() > 0)) {
                theFile = currentFileName;
            }

            loadFile(theFile);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // We are asked to update an entry value
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The autoplay intent may be absent; downloadWithOptions then sends none to the
            // downloader.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadWithOptions(fromUri, overWrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUri);
        }

        // Don't restart if killed
        return START_NOT_STICKY;
    }

    /**
     * This is a plain download with no overwrite and no autoplay; it returns whatever
     * downloadWithOptions returns.
     */
    public final boolean downloadFile(String fromUri) {
        return downloadWithOptions(fromUri, false, false, null);
    }

    /**
     * The channel id matches the one created in onCreate. The notification is ongoing and alerts
     * only once, so repeated progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true if the URI is already pending, already cached with its file on disk, or queued
     * for download. It returns false when there is no map, the URI is empty, or downloads are not
     * allowed. With overwrite set, a cached entry is queued again, but its file on disk is kept.
     */
    public final boolean downloadWithOptions(final String fromUri,
                                             final boolean overwrite,
                                             final boolean autoPlay,
                                             final PendingIntent autoPlayIntent) {
        boolean success = false;
        // A URI already pending is neither counted nor queued again, so a duplicate request does
        // not raise activeDownloadCount.
        if (isPending(fromUri)) {
            success = true;
        } else {
            // The notification is shown and counted before any check; the check at the end
            // balances the count when nothing was queued. For example, a cached file that exists
            // raises the count to 1 and then lowers it to 0, which drops the notification again.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
                if (!overwrite && currentMap.isCached(fromUri)) {
                    String dest = currentMap.getFilePath(fromUri);
                    File destFile = new File(dest);
                    // An entry that is marked cached but whose file is gone falls through and is
                    // downloaded again.
                    if (destFile.exists()) {
                        currentMap.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, dest);
                        success = true;
                    }
                }
                if (!success) {
                    // Destination does not yet exist
                    if (CacheSettings.isDownloadAllowed()) {
                        // We should be allowed to download
                        // Set state to QUEUED
                        currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                        // Request a download. Listen in upstream for completion of this
                        File cacheDir = new File(currentMap.getDirectory());
                        // mkdirs creates the audio cache folder and its parents when they are
                        // missing; an existing folder is left as it is.
                        if (cacheDir != null) {
                            cacheDir.mkdirs();
                        }
                        String toPath = currentMap.generatePath(fromUri);
                        // The generated path is stored in the entry and then read back through
                        // getFilePath for the intent, so the downloader and the map agree on the
                        // target.
                        currentMap.setPath(fromUri, toPath);

                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        intent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(fromUri));
                        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                        }
                        intent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> mimeTypesToAvoid = new ArrayList<>();
                        mimeTypesToAvoid.add("text/html");
                        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypesToAvoid);

                        startService(intent);
                        // The URI is marked pending only after the downloader starts. Its
                        // broadcasts arrive later on the main thread, so none can be missed.
                        addPendingUrl(fromUri);
                        success = true;
                    }
                }
            }
            // A request that queued nothing is finished at once. This covers a missing map, an
            // empty URI, downloads not allowed and a cached file that exists.
            if (!isPending(fromUri)) {
                onDownloadFinished();
            }
        }
        return success;
    }


    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The map state is left as it is here;
     * FileDownloaderReceiver sets CANCELLED when a CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Check STATUS is QUEUED or DOWNLOADING
            CacheItem.CacheState state = currentMap.getState(fromUri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                // remove item from download queue.
                Intent cancelIntent = new Intent("net.mivorio.dev24266.app186185.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

                startService(cancelIntent);
            }
        }
    }

    public final boolean hasCacheEntry(String fromUri) {
        return ((currentMap != null) ? currentMap.hasEntry(fromUri) : false);
    }

    /**
     * This returns true whenever the entry is cached and downloads are allowed, even before the
     * background delete finishes and even when no path is stored. If the file is already gone, the
     * entry is reset to uncached and READY at once.
     */
    public final boolean deleteCache(final String fromUri) {
        boolean activated = false;
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (CacheSettings.isDownloadAllowed()) {
                if (currentMap.isCached(fromUri)) {
                    final String dest = currentMap.getFilePath(fromUri);
                    if ((dest != null) && (dest.length() > 0)) {
                        File destFile = new File(dest);
                        if (destFile != null) {
                            if (destFile.exists()) {
                                // The map is kept for the result, which may come after onDestroy.
                                final AudioCacheMap map = currentMap;
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                        if (deleted) {
                                            // The captured map is updated even if currentMap was
                                            // switched or cleared in the meantime.
                                            map.setCached(fromUri, false);
                                            map.setState(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, dest);
                                        } else {
                                            final String msg = getString(R.string.unable_to_delete_file, dest);
                                            broadcastErrorMessage(fromUri, msg);
                                        }
                                    }
                                });
                                task.execute(dest);
                            } else {
                                currentMap.setCached(fromUri, false);
                                currentMap.setState(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                    }
                    activated = true;
                }
            }
        }
        return activated;
    }

    /**
     * With no map, an empty item is returned instead of null.
     */
    public final CacheItem getCacheItem(String key) {
        return ((currentMap != null) ? currentMap.getItem(key) : CacheItem.createEmpty());
    }

    public final String getCurrentDirectory() {
        return ((currentMap != null) ? currentMap.getDirectory() : "");
    }

    /**
     * The set is created only when a URI is added. removePendingUrl drops it again when it becomes
     * empty, and isPending treats null as empty.
     */
    private Set<String> getPendingUrls() {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        return pendingUrls;
    }

    private void removePendingUrl(String fromUri) {
        if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    private void addPendingUrl(String fromUri) {
        getPendingUrls().add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return (pendingUrls != null) && (fromUri != null) && pendingUrls.contains(fromUri);
    }

    /**
     * All outgoing broadcasts add CATEGORY_DEFAULT and go through LocalBroadcastManager, so only
     * receivers in this process get them.
     */
    final void broadcastLoaded(String fileName) {
        // Crafting LOADED Intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        // Crafting ERROR Intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE is empty because this error is not tied to an item.
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, fileName);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The count is clamped at zero. Only the last finishing download saves and removes the
     * notification. For example, with two downloads the count is 2; the first end leaves 1 and
     * does nothing, and the second saves if changed and calls stopForeground(true), which also
     * removes the notification.
     */
    private void onDownloadFinished() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no broadcast can reach currentMap after it is
        // set to null below.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save starts while currentMap is still set, because startSaver registers that map for
        // the saver. Its SAVED broadcast is no longer received by this instance.
        saveIfChanged();

        // The listeners are detached because a registered map can outlive this instance in the
        // static registry.
        if (currentMap != null) {
            currentMap.itemListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    private ItemListener listener;
    /**
     * Each item state change stamps lastChangeTime, so the next saveIfChanged writes the file, and
     * sends STATUS_CHANGE with the state name. The state must be non-null, because name() is
     * called on it.
     */
    private ItemListener itemListener = new ItemListener() {
        @Override
        public void onStateChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, state.name());
            broadcastIntent.putExtra(EXTRA_FILE, key);
            localBroadcast.sendBroadcast(broadcastIntent);

            // The state change is also passed to listener, but only when one is set.
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStateChanged(key, state);
            }
        }
    };
}
