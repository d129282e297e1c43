/*
 * Declares the callback that receives a key together with its new cache state.
 */
package com.syrilor.myapp;

/**
 * Something that reports the status changes of cache items.
 */
public interface CacheStatusObserver {

    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
