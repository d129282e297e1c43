/*
 * Brings a finished track-info lookup back to the Audio596090 activity. It writes the looked-up
 * tags and the item's own text into the activity's trackInfo fields, then replaces dialog 3 with
 * dialog 2.
 */
package com.syrilor.myapp;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio596090 activity;
    final AudioItem item;
    
    TrackInfoCallback(Audio596090 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Old track info is cleared before the fields are filled, so nothing stale is left. A null
        // result still shows the dialog, with artist, album and year empty.
        activity.removeDialog(3);
        Audio596090.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank here, even when info is non-null.
        activity.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the lookup.
        activity.trackInfoDescription = item.description;
        Audio596090.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // Loading is cleared only once every field is set, just before the dialog is shown.
        Audio596090.clearTrackInfoLoading(activity);
        activity.showDialog(2);
    }
}
