package com.cynelia.anticatrepellentsound;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, by key (the sound's URL).
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String fullPath, boolean success);
    }

    /**
     * One shared instance, which has no delete callback.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Entries may be read and set from several threads; a null key throws NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    DeleteCallback deleteCallback;

    // told of every setStatus
    AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Takes in the other map's entries; where both hold a key, the other map's entry wins
     */
    public void merge(AudioCacheMap other) {
        // Entries are shared, not copied, so a later change to a merged entry shows in both maps.
        items.putAll(other.items);
    }

    /**
     * @return True if the key's file was downloaded; the file itself may since have gone
     */
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return The key's entry, or an empty one if there is none
     */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty entry is not stored, so setting its fields changes nothing in the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public void setFilePath(String key, String filePath) {
        // Setters create a missing entry, so they never fail on an unknown key.
        itemFor(key).filePath = filePath;
    }

    public void setStatus(String key, CacheItem.Status status) {
        itemFor(key).status = status;
        // The listener is read once into a local, so one cleared in the meantime is not called
        // through null.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    /**
     * A new entry starts as READY with an empty path, progress 0, not downloaded.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * @return The folder that downloaded sounds are kept in
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cynelia.anticatrepellentsound/files/audio").getAbsolutePath();
    }

    /**
     * @return A full path in the audio folder for the key's file, with the key's extension
     */
    public String generateFileName(String key) {
        // Key "a/b/bark.mp3" gives name "bark.mp3", extension ".mp3" and a file named the hex of
        // key.hashCode() plus ".mp3". With no dot after the last slash there is no extension, and
        // keys with equal hash codes get the same path.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0) ? name.substring(dot) : "";
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + extension).getAbsolutePath();
    }

    /**
     * Writes the entries to the app's private file of the given name
     */
    void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // A snapshot is taken so the count written matches the entries written even while
            // other threads change the map.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            // The layout is the count, then per entry its key, path, status name, progress and
            // downloaded flag; load reads in this order.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF throws on a null path or on a string over 65535 encoded bytes.
                out.writeUTF(item.filePath);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads the entries that save wrote to the app's private file of the given name
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if the file is malformed
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A loaded map has no delete callback and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A truncated file throws EOFException, which is an IOException.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.filePath = in.readUTF();
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // One unknown status name makes the whole file unreadable, not just that
                    // entry.
                    throw new IOException("unknown status in " + filename, e);
                }
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
