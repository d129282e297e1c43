/*
 * Links one HTTP metadata fetch to the Audio596094 screen and the item it was started for. Both
 * are final fields set at construction, so every result or error the fetch reports updates that
 * same screen and item.
 */
package com.syrilor.myapp;

final class Audio596094_RemoteMetadataCallback implements HttpMetadataTask.PlaylistCallback {
    final Audio596094 activity;
    final AudioItem item;
    
    Audio596094_RemoteMetadataCallback(Audio596094 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadedPlaylist loaded) {
        // Hands the loaded playlist to the outer activity together with the item it was fetched
        // for.
        activity.loadTrackInfo(item, loaded);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml; every other code is ignored.
        if (code == -3 || code == -1)
            activity.lastBadHtml = url;
    }
}
