/*
 * Single callback for a finished tag lookup; implementations must accept null.
 */
package com.syrilor.myapp;

/**
 * Receives the tags read by an AssetMetadataTask or a RemoteMetadataTask: null when nothing could
 * be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
