/*
 * Both settings are fixed: each method returns true, so caching and resuming queued downloads are
 * always on.
 */
package com.syrilor.myapp;

/**
 * The app's cache settings.
 */
public class CacheSettings {

    /** Remote tracks may be downloaded and kept for offline play. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Downloads left queued are requested again. */
    public static boolean isQueueResumeEnabled() {
        return true;
    }
}
