/*
 * Passes a metadata fetch's outcome to the activity: a loaded result is shown as track info for
 * the captured item, and a failure with code -3 or -1 records its url on the activity.
 */
package com.syrilor.myapp;

final class RemoteMetadataCallback implements HttpMetadataTask.PlaylistCallback {
    final Audio596090 activity;
    final AudioItem item;
    
    RemoteMetadataCallback(Audio596090 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadedPlaylist loaded) {
        // Hands the loaded playlist to the outer activity together with the item it was fetched
        // for.
        activity.showTrackInfo(item, loaded);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml; every other code is ignored.
        if (code == -3 || code == -1)
            activity.lastBadHtml = url;
    }
}
