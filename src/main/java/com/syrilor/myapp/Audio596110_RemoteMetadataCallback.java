/*
 * Hands HttpMetadataTask's playlist result back to Audio596110. A loaded playlist goes, with the
 * item, to applyTrackData. A failed fetch may record its URL in lastBadHtml.
 */
package com.syrilor.myapp;

final class Audio596110_RemoteMetadataCallback implements HttpMetadataTask.PlaylistCallback {
    final Audio596110 outer;
    final AudioItem item;

    Audio596110_RemoteMetadataCallback(Audio596110 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedPlaylist loadedPlaylist) {
        Audio596110.applyTrackData(outer, item, loadedPlaylist);
    }

    @Override
    public final void onError(String url, int result) {
        // For results -3 and -1 the URL is kept in lastBadHtml. Other results leave that field
        // unchanged.
        if (result == -3 || result == -1) {
            outer.lastBadHtml = url;
        }
    }
}
