/*
 * Shows dialog 2 for one item of an Audio596094 screen when no lookup result is available. It
 * removes dialog 3 and calls the screen's static helpers to reset the fields, the loading state
 * and the scroll. It then copies the item in, sets showingTrackInfo and shows the dialog.
 */
package com.syrilor.myapp;

final class Audio596094_PendingErrorRunnable implements Runnable {
    final Audio596094 activity;
    final AudioItem item;
    
    Audio596094_PendingErrorRunnable(Audio596094 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This fills only title and description from the item and leaves the rest empty. Unlike
        // the listener path, the fetch is marked over before the fields are set.
        activity.removeDialog(3);
        Audio596094.resetTrackInfo(activity);
        Audio596094.clearTrackInfoLoading(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio596094.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
