/*
 * Reads the tags of one packaged asset. doInBackground opens a MediaMetadataRetriever on the first
 * descriptor's offset and length within its file, passes it to RemoteMetadataTask.read, and closes
 * the descriptor in every case. A runtime failure yields null, and onPostExecute passes the
 * result, null included, to the listener.
 */
package com.syrilor.myapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return RemoteMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                fds[0].close();
            } catch (IOException e) {
                // nothing more is read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
