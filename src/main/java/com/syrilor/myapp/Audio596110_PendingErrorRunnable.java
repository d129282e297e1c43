/*
 * Shows track info for an AudioItem when no metadata came back. It closes dialog 3, resets
 * Audio596110's track info and loading state through its static helpers, fills the fields from the
 * item, and opens dialog 2.
 */
package com.syrilor.myapp;

final class Audio596110_PendingErrorRunnable implements Runnable {
    final Audio596110 outer;
    final AudioItem item;

    Audio596110_PendingErrorRunnable(Audio596110 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback when no track info is available. Only the title and description
        // come from the item, and the other fields are blanked.
        outer.removeDialog(3);
        // These helpers run before the assignments, so whatever they set on the track info fields
        // is replaced by the values below.
        Audio596110.resetTrackInfo(outer);
        Audio596110.clearTrackInfoLoading(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio596110.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
