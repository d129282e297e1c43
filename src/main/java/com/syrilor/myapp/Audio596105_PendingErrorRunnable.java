/*
 * Shows dialog 2 for one item of an Audio596105 screen without a lookup result. Unlike the
 * listener, it clears the loading state right after the reset, before any field is filled. It sets
 * showingTrackInfo just before the dialog is shown.
 */
package com.syrilor.myapp;

final class Audio596105_PendingErrorRunnable implements Runnable {
	final Audio596105 audio;
	final AudioItem item;
	
	Audio596105_PendingErrorRunnable(Audio596105 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Path with no track info: it fills the same fields as the listener, leaving artist, album
		// and year empty.
		audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.clearTrackInfoLoading();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
