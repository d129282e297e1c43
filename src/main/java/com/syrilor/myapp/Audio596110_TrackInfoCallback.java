/*
 * Receives the TrackInfo fetched for an AudioItem and shows it. Dialog 3 is closed, and
 * Audio596110's track info fields are rebuilt from the item and the info. The title and
 * description always come from the item and the shoutcast field is always blank.
 */
package com.syrilor.myapp;

final class Audio596110_TrackInfoCallback implements TrackInfoListener {
    final Audio596110 outer;
    final AudioItem item;

    Audio596110_TrackInfoCallback(Audio596110 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The fields are set, the dialog is scrolled to the top and the fetch marked over; dialog 2
        // opens last.
        outer.removeDialog(3);
        Audio596110.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null info is accepted; artist, album and year then become empty strings rather than
        // null.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio596110.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio596110.clearTrackInfoLoading(outer);
        outer.showDialog(2);
    }
}
