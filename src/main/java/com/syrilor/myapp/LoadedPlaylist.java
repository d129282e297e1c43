/*
 * Holds the listener counts, bitrate and song title read from a stream's status page, plus one
 * shared empty instance that callers test by reference.
 */
package com.syrilor.myapp;

/**
 * What a live stream's server reports on its status page.
 */
public class LoadedPlaylist {
    private static final LoadedPlaylist EMPTY = new LoadedPlaylist();

    /** Non-zero while the stream is online. */
    public int streamStatus;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";

    /** The shared instance meaning "no stream details"; compared by reference. */
    public static LoadedPlaylist empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        // A null title reads as an empty string, so callers need no null check.
        return songTitle != null ? songTitle : "";
    }
}
