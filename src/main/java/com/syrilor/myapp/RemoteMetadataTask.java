/*
 * On the task's worker thread, opens a remote url with MediaMetadataRetriever and reads its title,
 * artist, album and year; the result, or null, goes to the listener on the main thread. read is
 * static so the tag extraction can be used with any retriever already given a source.
 */
package com.syrilor.myapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A url that cannot be opened makes setDataSource throw a RuntimeException, which
            // becomes a null result instead of a crash.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask skips this after a cancel, so only a finished task reaches the listener, which
        // must accept null.
        listener.onTrackInfo(info);
    }

    /**
     * The retriever's tags, or null when it has none. The retriever has no description tag.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        try {
            // Released only after all four tags are read, since extractMetadata needs the open
            // source.
            retriever.release();
        } catch (IOException e) {
            // the tags are read already
        }
        // All four missing gives null, so listeners can tell no tags from empty ones; otherwise
        // each missing tag becomes an empty string, so a file with only a title gets an empty
        // artist, album and year.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.title = title != null ? title : "";
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        return info;
    }
}
