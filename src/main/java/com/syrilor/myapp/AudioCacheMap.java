/*
 * Keeps one CacheItem record per URL in an access-ordered LinkedHashMap, so iteration runs from
 * least to most recently used and put() evicts from the front. Setters go through record(), which
 * creates a missing record and may evict others to make room. getItem hands out item.copy() rather
 * than the live record. toJson and fromJson save and restore the records as one JSON object keyed
 * by URL. A record's fileName resolves to a path under getDirectory() unless it is absolute.
 */
package com.syrilor.myapp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records, by URL, of one cache file. It holds at most maxSize records: the least
 * recently used one is dropped, and its local file deleted, to make room. Worker services share
 * it through AudioCacheService's registry, so it is synchronised.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onDeleted(String key, String localPath, boolean result);
    }

    /**
     * With maxSize 0, put() evicts every new record at once, so EMPTY never holds one; setters
     * called on it write to a record already dropped.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * deleteCallback runs inside the lock during eviction; statusListener is called by setStatus
     * after the lock is released.
     */
    public CacheDeleteCallback deleteCallback;
    public CacheStatusObserver.CacheStatusCallback statusListener;

    private final int maxSize;
    /**
     * accessOrder true means get() and put() move the key to the end, so lookups in getItem,
     * isCached, getStatus and getLocalPath count as use; contains() uses containsKey, which leaves
     * the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, CacheDeleteCallback callback) {
        this.maxSize = maxSize;
        this.deleteCallback = callback;
    }

    /** Takes over the records of another map; its records win. */
    public synchronized void merge(AudioCacheMap other) {
        // other == this must be skipped: put() would change items while that same map's entries
        // are being iterated.
        if (other == null || other == this) {
            return;
        }
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Each record is copied so the two maps share no CacheItem; going through put()
                // means this map's maxSize still evicts during the merge.
                put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the record, or an empty record for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : new CacheItem();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cacheFlag;
    }

    public synchronized void setCached(String key, boolean cached) {
        record(key).cacheFlag = cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            record(key).state = status;
        }
        // The field is read once into a local, so a concurrent change to statusListener cannot
        // null it between the check and the call.
        CacheStatusObserver.CacheStatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int position) {
        record(key).position = position;
    }

    public void setProgressStatus(String key, int position, CacheItem.CacheState status) {
        // The two steps lock separately, so another thread can see the new position while the old
        // state is still set.
        setProgress(key, position);
        setStatus(key, status);
    }

    /**
     * Where the files are kept: the "audio_cache" folder of the app's cache directory, which
     * Android gives the app's process as java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /** A file name of its own for the URL, keeping the URL's file extension. */
    public String makeFileName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        name = query >= 0 ? name.substring(0, query) : name;
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return Integer.toHexString(url.hashCode()) + extension;
    }

    public synchronized void setFileName(String key, String fileName) {
        record(key).fileName = fileName;
    }

    /**
     * The local file of a key's record, or of a stored file name: an absolute path as it is, a bare
     * name in getDirectory(); "" when there is none.
     */
    public synchronized String getLocalPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Without a record the key itself is taken as the file name, e.g. "a.mp3" resolves to
        // getDirectory() + "/a.mp3".
        String fileName = item != null ? item.fileName : key;
        return fileName == null || fileName.length() == 0 ? "" : resolve(fileName);
    }

    /** A stored file name's path: an absolute path as it is, a bare name in getDirectory(). */
    private String resolve(String fileName) {
        return fileName.startsWith("/") ? fileName : new File(getDirectory(), fileName).getAbsolutePath();
    }

    /** Where a download of the key is written until it is complete. */
    public String getDownloadPath(String key) {
        String path = getLocalPath(key);
        // An empty local path stays empty rather than becoming a bare ".download".
        return path.length() > 0 ? path + ".download" : "";
    }

    /**
     * Callers must hold the lock; creating a record goes through put() and can evict others.
     */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Callers hold the lock. The new key sits at the back, so with maxSize 2 and records a, b,
     * adding c drops a; it drops the new key itself only when maxSize is 0.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            // Records without cacheFlag are dropped without touching any file; for flagged ones
            // the callback gets the delete result, false included.
            if (dropped.getValue().cacheFlag) {
                String path = resolve(dropped.getValue().fileName);
                boolean deleted = new File(path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(dropped.getKey(), path, deleted);
                }
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("cacheFlag", item.cacheFlag).put("fileName", item.fileName)
                    .put("state", item.state.name()).put("position", item.position));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // Records go straight into items, bypassing put(), so a file holding more than the default
        // size loads them all, and eviction starts only at the next insert. deleteCallback stays
        // null until the owner sets it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.cacheFlag = record.getBoolean("cacheFlag");
            item.fileName = record.getString("fileName");
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
            item.position = record.getInt("position");
            map.items.put(key, item);
        }
        return map;
    }
}
