/*
 * Keeps a download and playback record for each URL in an access-ordered LinkedHashMap, so
 * iteration runs from least to most recently used. Setters go through track, which adds a missing
 * record and trims to the limit, and then through changed, which stamps the record's time and
 * tells the listener. merge compares those times, and read and write share one field order.
 * Lookups and setters are synchronized on the index.
 */
package com.music.ammyvirksongs;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Index of the tracks in the audio cache, by URL. Past its limit, the least recently used track
 * is dropped and its file deleted.
 */
final class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String fileName, String pathName, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheController.StatusListener listener;
    DeleteListener deleteListener;

    private final int limit;
    /**
     * The true argument selects access order, so get and put move an entry to the end. Reads
     * through getItem therefore count as use, and trim drops entries from the front.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int limit, DeleteListener deleteListener) {
        this.limit = limit;
        this.deleteListener = deleteListener;
    }

    synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    synchronized boolean isCached(String url) {
        return getItem(url).cached;
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A missing URL yields the shared CacheItem.empty() instance rather than null, and no
        // entry is added.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized CacheItem.State getState(String url) {
        return getItem(url).state;
    }

    synchronized void setState(String url, CacheItem.State state) {
        track(url).state = state;
        changed(url);
    }

    synchronized void setFlag(String url, boolean cached) {
        track(url).cached = cached;
        changed(url);
    }

    synchronized void setSize(String url, int size) {
        track(url).size = size;
        changed(url);
    }

    synchronized void setStateWithSize(String url, int size, CacheItem.State state) {
        CacheItem item = track(url);
        item.size = size;
        item.state = state;
        changed(url);
    }

    synchronized void setPosition(String url, int position) {
        track(url).position = position;
        changed(url);
    }

    synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    synchronized void setFileName(String url, String fileName) {
        track(url).fileName = fileName;
        changed(url);
    }

    /**
     * @return a file name for the track, made from its URL
     */
    String createFileName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    String getFilePath(String url) {
        return getDirectory() + getFileName(url);
    }

    /**
     * @return the cache folder on external storage, or "" when there is none
     */
    String getDirectory() {
        if (!CacheUtils.isAvailable()) {
            return "";
        }
        // With storage available, the result is the external storage root followed by
        // Android/data/com.music.ammyvirksongs/files/audio_cache/. It ends in a separator, so a
        // file name can be appended directly.
        return CacheUtils.ensureTrailingSeparator(Environment.getExternalStorageDirectory().getAbsolutePath())
                + "Android/data/com.music.ammyvirksongs/files/audio_cache/";
    }

    /**
     * Takes each track of the other index whose entry is newer than this one's.
     */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // A record is taken when this index lacks the URL or holds an older time; on equal
                // times this index keeps its own. The other index's CacheItem objects are inserted
                // as they are, so both indexes then hold the same objects.
                if (item == null || item.time < entry.getValue().time) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Merged entries can push the size past the limit, so trim runs once at the end.
        trim();
    }

    /**
     * Reads an index that {@link #write} wrote.
     */
    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // The leading count gives the number of records. A truncated stream ends in an
        // EOFException, and an unknown state name makes valueOf throw IllegalArgumentException.
        // Records replace existing ones for the same URL, and no trim runs here.
        for (int count = in.readInt(); count > 0; --count) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.state = CacheItem.State.valueOf(in.readUTF());
            item.size = in.readInt();
            item.position = in.readInt();
            item.time = in.readLong();
            items.put(url, item);
        }
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The field order here must match read exactly.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.size);
            out.writeInt(item.position);
            out.writeLong(item.time);
        }
        out.flush();
    }

    private CacheItem track(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            // Trim runs only when a record is added, since updating an existing record does not
            // change the size.
            trim();
        }
        return item;
    }

    private void changed(String url) {
        CacheItem item = items.get(url);
        // merge compares this time stamp.
        item.time = System.currentTimeMillis();
        if (listener != null) {
            listener.onStatusChanged(url, item.state);
        }
    }

    /**
     * Drops the least recently used tracks past the limit, deleting their files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > limit && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            // Only records flagged as cached have a file to delete. The listener gets the URL, the
            // full path and the result of File.delete.
            if (eldest.getValue().cached) {
                String path = getDirectory() + eldest.getValue().fileName;
                boolean result = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, result);
                }
            }
        }
    }
}
