/*
 * Turns a tag lookup result into dialog 2 of an Audio596105 screen, for the item the callback was
 * made for. The fields are reset and refilled, and stream status is always emptied. The loading
 * state is cleared only just before the dialog is shown, after showingTrackInfo is set.
 */
package com.syrilor.myapp;

final class Audio596105_TrackInfoCallback implements TrackInfoListener {
	final Audio596105 audio;
	final AudioItem item;
	Audio596105_TrackInfoCallback(Audio596105 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info still opens dialog 2, with
		// empty artist, album and year.
		audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoLoading();
        audio.showDialog(2);
	}
}
