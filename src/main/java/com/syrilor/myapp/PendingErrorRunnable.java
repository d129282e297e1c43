/*
 * Run on the activity, this closes dialog 3, clears the activity's track-info fields and marks the
 * fetch over, refills the fields from the item alone, resets the scroll and opens dialog 2 with
 * showingTrackInfo set.
 */
package com.syrilor.myapp;

final class PendingErrorRunnable implements Runnable {
    final Audio596090 activity;
    final AudioItem item;
    
    PendingErrorRunnable(Audio596090 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This fills only title and description from the item and leaves the rest empty. Unlike
        // the listener path, the fetch is marked over before the fields are set.
        activity.removeDialog(3);
        // The reset comes before the fields are written, so the empty strings below are the final
        // values, not leftovers from an earlier track.
        Audio596090.resetTrackInfo(activity);
        Audio596090.clearTrackInfoLoading(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio596090.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
