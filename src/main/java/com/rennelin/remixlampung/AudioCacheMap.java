/*
 * Holds a bounded, insertion-ordered map of per-URI CacheItem records and stores it as a JSON
 * array in app-private storage. Writes go through item(), which creates entries on demand and may
 * push out the oldest one. Reads go through getItem(), which never adds an entry. Path helpers
 * build file locations from AudioCacheService.fileNameOf. The map's own monitor guards the items,
 * and the listeners are plain fields read at the moment they fire.
 */
package com.rennelin.remixlampung;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache of one cache file: URI to CacheItem, oldest first. Past its size the oldest entry is
 * dropped and its saved file deleted, which deleteListener hears of. statusListener hears of every
 * status change.
 */
public class AudioCacheMap {
    /**
     * Gets the evicted URI as fileName, the path it tried to delete, and whether the deletion
     * worked.
     */
    public interface DeleteListener {
        void onDeleteResult(String fileName, String filePath, boolean success);
    }

    /**
     * With a limit of 0, any entry put is evicted at once, because size() becomes 1. item() then
     * returns a detached item, so writes to this shared instance are lost and it stays empty.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Read into a local once per setStatus call; null means nobody is told.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * size is the largest number of entries kept; deleteListener may be null.
     */
    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // size() is the map's count and size is the constructor's limit. With a limit of
                // 2, the third new URI makes size() 3, so the oldest entry is dropped. Putting an
                // existing key again keeps its place, since the map uses insertion order.
                if (size() <= size) return false;
                // Only a saved entry has a file to delete. The entry is removed whatever the
                // deletion's outcome turns out to be.
                if (eldest.getValue().saved) deleteFile(eldest.getKey());
                return true;
            }
        };
    }

    /**
     * The path is worked out before the task starts, so the callback reports the same path it was
     * given. deleteListener is read when the result arrives, not when deletion begins.
     */
    private void deleteFile(final String uri) {
        final String path = getFilePath(uri);
        new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
            @Override
            public void onDeleteResult(boolean success) {
                if (deleteListener != null) deleteListener.onDeleteResult(uri, path, success);
            }
        }).execute(path);
    }

    /**
     * The put runs under this map's lock, so any eviction and its deleteFile call happen while the
     * lock is held.
     */
    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The listener is copied to a local so that another thread clearing the field between the
     * check and the call cannot cause a call on null.
     */
    void setStatus(String uri, CacheItem.CacheStatus status) {
        item(uri).status = status;
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * Progress is stored first, so a status listener already sees the new progress.
     */
    void setProgress(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    void setSaved(String uri, boolean saved) {
        item(uri).saved = saved;
    }

    void setTempPath(String uri, String tempPath) {
        item(uri).tempPath = tempPath;
    }

    /**
     * An unknown URI gets CacheItem.empty() and stays untracked, so status, file and path queries
     * never grow the map or evict anything.
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * Tells a real entry apart from the empty default that getItem hands back.
     */
    synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    boolean hasFile(String uri) {
        return getItem(uri).saved;
    }

    /**
     * The app's own cache directory, which Android names in java.io.tmpdir.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    String getCachedFileName(String uri) {
        return AudioCacheService.fileNameOf(uri);
    }

    /**
     * With directory D and fileNameOf giving N, the path is D/N and getTempPath gives D/N.tmp.
     */
    String getFilePath(String uri) {
        return new File(getDirectory(), getCachedFileName(uri)).getPath();
    }

    String getTempPath(String uri) {
        return getFilePath(uri) + ".tmp";
    }

    /**
     * Takes in the other map's entries; they replace this map's entries for the same URIs.
     */
    void absorb(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        // Copying under other's lock and then putting under this lock never holds both monitors at
        // once, so two maps absorbing each other cannot deadlock. Existing keys keep their
        // position; new keys are added at the end and can evict this map's oldest entries.
        synchronized (other) {
            taken = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }

    /**
     * Writes the entries to the app's private file of that name.
     */
    void save(Context context, String fileName) throws IOException {
        // The JSON is built under the lock and written after the lock is released, so the disk
        // write does not block other threads that use the map.
        JSONArray entries = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    entries.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
                            .put("progress", item.progress).put("saved", item.saved).put("tempPath", item.tempPath));
                }
            }
        } catch (JSONException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
        try {
            writer.write(entries.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * Reads a map that save wrote. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
        } finally {
            reader.close();
        }
        // The loaded map gets the default size and no delete listener. Entries are put in file
        // order, so a file with more entries than the limit loses its oldest entries here as well.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray entries = new JSONArray(text.toString());
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = map.item(entry.getString("uri"));
                // valueOf throws IllegalArgumentException for an unknown status name, which is why
                // that exception is caught next to JSONException.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.saved = entry.getBoolean("saved");
                item.tempPath = entry.getString("tempPath");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
