/*
 * Holds the per-URL cache record. It starts as not cached, with an empty file name, state NONE and
 * position 0, and copy gives a separate record with the same field values.
 */
package com.syrilor.myapp;

/**
 * The cache record of one URL: whether a local file is kept, its name, the download or playback
 * state, and the playback position.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Every empty() call returns this one shared record.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** A local file is kept for the item. */
    public boolean cacheFlag;
    /** The stored file's name. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Playback position, in ms. */
    public int position;

    /** The item of no cache. */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cacheFlag = cacheFlag;
        item.fileName = fileName;
        item.state = state;
        item.position = position;
        return item;
    }
}
