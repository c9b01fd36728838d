package com.daltalin.satar;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The offline copies listed in one cache file: item URI -> CacheItem. The service uses the map on
 * the main thread while the loader, saver and updater use it on their worker threads, so every
 * access holds the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told when deleting an item's file has finished.
     */
    public interface DeleteCallback {
        void onDelete(String fromUri, String filePath, boolean success);
    }

    /** Stands for "no map yet"; the service replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /** Version written at the start of a cache file. */
    private static final int FILE_VERSION = 1;

    /**
     * Volatile so a listener set on one thread is seen by the worker threads without taking the
     * lock.
     */
    public volatile PendingLoad.StatusListener onStatusCallback;
    public volatile DeleteCallback onDeleteCallback;

    /**
     * Insertion order is kept, so write() stores entries in the order they were first added and
     * read() rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback onDeleteCallback) {
        this.onDeleteCallback = onDeleteCallback;
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /**
     * @return The item stored for uri, or a new empty item (not added) when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not stored: setting its fields changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheItemState.NONE;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /**
     * @return The path of the item's file, "" when there is no entry.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.filePath : "";
    }

    /**
     * @return The folder on external storage that downloaded files go to.
     */
    public String getFolderPath() {
        // Built from external storage alone; it does not depend on the map's contents.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.daltalin.satar/files/audio_cache").getPath();
    }

    /**
     * Suggests a file name in the cache folder for uri: its last path segment with characters
     * other than letters, digits, '.', '_' and '-' replaced by '_', and "-1", "-2"... put before
     * the extension while the name is used by another entry or by a file in the folder. The
     * entry's own file may be used again.
     */
    public synchronized String suggestFileName(String uri) {
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        if (name != null) name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name, or one of dots only such as "..", falls back to "audio".
        if (name == null || name.replace(".", "").isEmpty()) name = "audio";

        CacheItem own = items.get(uri);
        // The entry's own file is only exempt from the on-disk check, so asking again for the same
        // uri gives back its current name.
        String ownName = own != null && own.filePath.length() > 0 ? new File(own.filePath).getName() : "";
        Set<String> taken = new HashSet<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            String path = entry.getValue().filePath;
            // Names of other entries count as taken even when their files do not exist yet.
            if (!Objects.equals(entry.getKey(), uri) && path.length() > 0) taken.add(new File(path).getName());
        }

        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot out of the extension: ".mp3" gives ".mp3-1", while
        // "song.mp3" gives "song-1.mp3", then "song-2.mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File folder = new File(getFolderPath());
        String candidate = name;
        for (int n = 1; taken.contains(candidate)
            || (!candidate.equals(ownName) && new File(folder, candidate).exists()); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    /**
     * Sets the item's file to fileName in the cache folder, adding the entry when missing.
     */
    public synchronized void addItem(String uri, String fileName) {
        // fileName is taken relative to the cache folder.
        itemFor(uri).filePath = new File(getFolderPath(), fileName).getPath();
    }

    /**
     * Sets the item's status (adding the entry when missing) and tells onStatusCallback.
     */
    public void updateStatus(String uri, CacheItem.CacheItemState status) {
        // The lock covers only the change, not the listener call below.
        synchronized (this) {
            itemFor(uri).status = status;
        }
        // Called without the lock held, so the listener may use the map.
        PendingLoad.StatusListener listener = onStatusCallback;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    /**
     * Sets the item's downloaded flag, adding the entry when missing.
     */
    public synchronized void updateCompleted(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    /**
     * Sets the item's download progress in percent, adding the entry when missing.
     */
    public synchronized void updateProgress(String uri, int percent) {
        itemFor(uri).progress = percent;
    }

    /**
     * Sets the item's playback position in ms, adding the entry when missing.
     */
    public synchronized void updatePlaybackPosition(String uri, int ms) {
        itemFor(uri).playbackPosition = ms;
    }

    /**
     * Adds copies of the entries of other that this map lacks. For an entry both have, other's
     * wins when it is downloaded and this one's is not.
     */
    public void merge(AudioCacheMap other) {
        // A null map or the map itself adds nothing.
        if (other == null || other == this) return;
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        // One lock at a time, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Copies, so the two maps never share a CacheItem and later updates to one do not
                // show in the other.
                copies.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: mine not downloaded and theirs downloaded, theirs replaces mine; both
                // downloaded, mine stays.
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads the cache file at file (see read()).
     */
    public static AudioCacheMap readFile(File file) throws IOException {
        // The stream is closed even when reading throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return read(in);
        }
    }

    /**
     * Reads a cache file written by write(): version, count, then per entry uri, filePath,
     * downloaded, status name and playback position.
     * @return A new map (with no callbacks) holding the entries read.
     */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        int version = in.readInt();
        // Any other version is an IOException, so the loader reports ERROR rather than reading a
        // foreign layout.
        if (version != FILE_VERSION) throw new IOException("Unknown cache file version " + version);
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        // A count of zero or less reads no entries.
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            String statusName = in.readUTF();
            try {
                // One unknown status name fails the whole read.
                item.status = CacheItem.CacheItemState.valueOf(statusName);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item status " + statusName);
            }
            // Progress is not in the file, so items read keep CacheItem's default progress.
            item.playbackPosition = in.readInt();
            // When the file holds a uri twice, the later entry wins.
            map.items.put(uri, item);
        }
        return map;
    }

    /**
     * Writes the map in the format read() reads.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        // The field order here must match read() exactly; holding the lock keeps the count equal
        // to the entries written.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException for a string longer than 65535 bytes once
            // encoded.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.playbackPosition);
        }
    }

    /**
     * Callers must hold the map's lock.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.filePath = item.filePath;
        copy.downloaded = item.downloaded;
        copy.status = item.status;
        copy.progress = item.progress;
        // Progress is copied although write() does not store it.
        copy.playbackPosition = item.playbackPosition;
        return copy;
    }
}
