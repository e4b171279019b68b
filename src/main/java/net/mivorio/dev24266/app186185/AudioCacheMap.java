package net.mivorio.dev24266.app186185;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache file, keyed by the item's URI, least recently used first. A full
 * map drops its eldest entry and deletes that entry's file. Every method locks the map, since the
 * screens' background task reaches it through AudioCacheService.
 */
public class AudioCacheMap {

    /**
     * Hears about the deletions that the map starts itself.
     */
    public interface MapListener {
        /**
         * deleted is false when the file existed but could not be deleted.
         */
        void onDelete(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Stands for no cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the cached files, shared by every map; AudioCacheService sets it.
     */
    static volatile String directory;

    /**
     * Both are volatile because they are set without the lock. Each is read once into a local
     * before it is called.
     */
    volatile ItemListener itemListener;
    volatile MapListener mapListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, MapListener mapListener) {
        this.mapListener = mapListener;
        // Access order (the third argument is true): every get and put moves the entry to the end,
        // so the eldest is the least recently used. Plain reads such as getState and isCached
        // reorder the entries too.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. With capacity 3, the fourth key evicts the eldest and
                // deletes its file. With capacity 0, as in EMPTY, every put is dropped at once.
                boolean full = (size() > capacity);
                if (full) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                }
                return full;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        String path = pathOf(item.fileName);
        File file = new File(path);
        // An empty path means the entry has no file name, so there is nothing to delete or report.
        if ((path.length() > 0) && file.exists()) {
            boolean deleted = file.delete();
            MapListener listener = mapListener;
            if (listener != null) {
                listener.onDelete(key, path, deleted);
            }
        }
    }

    private static String pathOf(String fileName) {
        // While directory is unset, the path is the bare file name.
        return ((fileName != null) && (fileName.length() > 0)) ? new File(directory, fileName).getPath() : "";
    }

    /**
     * The key's entry, made with state NONE if the map has none.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.createEmpty();
            // This put may evict the eldest entry and delete its file.
            items.put(key, item);
        }
        return item;
    }

    private void stateChanged(String key, CacheItem.CacheState state) {
        // Read once, so a listener cleared on another thread is never called as null.
        ItemListener listener = itemListener;
        if (listener != null) {
            listener.onStateChanged(key, state);
        }
    }

    /**
     * Copies every field. A field added to CacheItem must be copied here too, or getItem and
     * mergeFrom lose it.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = CacheItem.createEmpty();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the key's entry, so later changes do not reach it; an empty item if there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? copyOf(item) : CacheItem.createEmpty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        // Listeners hear only real changes; setting the same state again is silent.
        if (item.state != state) {
            item.state = state;
            stateChanged(key, state);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /**
     * The downloaded file of key in the audio cache that the screens share, or null while that
     * cache holds none.
     */
    static File findCachedFile(String key) {
        // Only the shared audio_cache.dat map is looked up; other registered cache files are not.
        AudioCacheMap map = AudioCacheService.findCacheMap("audio_cache.dat");
        File file = ((map != null) && map.isCached(key)) ? new File(map.getFilePath(key)) : null;
        // An entry can say cached while its file is gone. Then this is null and the caller streams
        // instead.
        return ((file != null) && file.isFile()) ? file : null;
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized void setProgress(String key, int percent) {
        entry(key).progress = percent;
    }

    public synchronized void setProgressState(String key, int percent, CacheItem.CacheState state) {
        // Progress is set first, so a listener told of the new state reads the new progress.
        setProgress(key, percent);
        setState(key, state);
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder for the URI's file: the URI's hash keeps apart files of the same
     * name.
     */
    public String generatePath(String fromUri) {
        // Example: a URI ending in /song.mp3 whose hashCode is 31 gives 1f_song.mp3. A negative
        // hash gives eight hex digits, so -1 gives ffffffff_song.mp3.
        return pathOf(Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null));
    }

    public synchronized void setPath(String key, String path) {
        // Only the name is kept. The folder comes from directory whenever the path is rebuilt, so
        // a path in another folder is later resolved inside the cache folder.
        entry(key).fileName = new File(path).getName();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty name.
        return (item != null) ? item.fileName : "";
    }

    /**
     * The path of the key's file in the cache folder. A name that is no key is taken as a file name
     * in that folder, so a CacheItem's fileName gives its file's path too.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return pathOf((item != null) ? item.fileName : key);
    }

    /**
     * Puts copies of the other map's entries into this one; they replace entries of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and put under this map's lock, and both are
        // never held at once. So two maps merging into each other can't deadlock.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem.CacheState state = entry.getValue().state;
                // An existing key moves to the most recent end. New keys may evict the eldest
                // entries, including ones just merged, when this map's capacity is smaller.
                CacheItem replaced = items.put(entry.getKey(), entry.getValue());
                // A new key counts as coming from NONE, so merging in a NONE entry stays silent.
                if (((replaced != null) ? replaced.state : CacheItem.CacheState.NONE) != state) {
                    stateChanged(entry.getKey(), state);
                }
            }
        }
    }

    /**
     * Adds the entries written by writeTo, eldest first.
     */
    synchronized void readFrom(File file) throws IOException {
        // Entries are put in file order, so the first one written stays eldest and the entries
        // read end up newer than existing ones. A file with more entries than the capacity drops
        // its first ones and deletes their files. If reading fails part-way, the entries read so
        // far remain.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A count of zero or less reads no entries.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = CacheItem.createEmpty();
                String key = in.readUTF();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown state name throws IllegalArgumentException, which the loader and the
                // updater catch.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                items.put(key, item);
            }
        }
    }

    /**
     * Layout: the entry count, then for each entry its key, file name, cached flag, state name and
     * progress. readFrom reads the fields in this same order.
     */
    synchronized void writeTo(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // A string longer than 65535 encoded bytes makes writeUTF throw
                // UTFDataFormatException, which is an IOException.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }
}
